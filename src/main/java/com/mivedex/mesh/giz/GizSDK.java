/*
 * Singleton bridge between the app and the Gizwits Wi-Fi SDK. init starts the SDK and installs
 * sdkListener; after that, SDK callbacks are converted to ints and GizDevice wrappers and passed
 * to every GizListener added with addListener. Discovery drives a chain: didDiscovered subscribes
 * bound devices that are not yet controlled and attaches deviceListener. A successful subscription
 * writes the enableWifiNotify payload, and later attribute reports are forwarded as data points or
 * raw bytes. Outgoing writes in requestDeviceStatus and sendMessage go only to controlled gateway
 * devices and share one sequenceNumber counter with deviceListener.
 */
package com.mivedex.mesh.giz;

import android.content.Context;
import android.util.Log;

import com.gartalin.eiq.model.MyProduct;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;
import com.mivedex.mesh.model.GizLightPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GizSDK {

    private static final String TAG = "GizSDK";
    /**
     * Int codes that callers can compare against the results forwarded to GizListener methods,
     * which come from GizWifiErrorCode.getResult.
     */
    public static final int GIZ_SDK_SUCCESS = 0;
    public static final int GIZ_SDK_DEVICE_CONFIG_IS_RUNNING = 8022;
    public static final int GIZ_SDK_DEVICE_CONFIG_TIMEOUT = 8023;
    public static final int GIZ_SDK_REQUEST_TIMEOUT = 8308;
    public static final int GIZ_SDK_START_SUCCESS = 8316;
    /**
     * Shared by every write in this class. requestDeviceStatus and sendMessage bump it once up
     * front and again for each device written. For example, starting from 0, a call that writes to
     * two devices sends 1 and 2 and leaves the counter at 3.
     */
    private int sequenceNumber;
    /**
     * Fixed binary payload written to a device once its subscription succeeds; it is never built
     * or changed at runtime.
     */
    private static final byte[] enableWifiNotify = new byte[]{0, 2, 20, 16, 0, 4, 0, 18, 18, 0, 1};
    /**
     * Fixed binary payload that requestDeviceStatus sends to each controlled mesh gateway.
     */
    private static final byte[] refreshWifiNotify = new byte[]{0, 2, 8, 4, 0, 4, 0, 18, 18, 0, 1};
    /**
     * Copy-on-write, so a listener may add or remove listeners while a dispatch loop runs.
     */
    private List<GizListener> gizListenerList = new CopyOnWriteArrayList<>();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final GizSDK ourInstance = new GizSDK();

    public static GizSDK getInstance() {
        return ourInstance;
    }

    private GizSDK() {
    }

    /**
     * sdkListener is installed only here, so no GizListener hears from the SDK until this has run.
     * The app, product and cloud settings are passed to the SDK unchanged.
     */
    public void init(Context context, ConcurrentHashMap<String, String> appInfo,
                     List<ConcurrentHashMap<String, String>> productInfo, ConcurrentHashMap<String, String> cloudInfo,
                     boolean isDebugMode) {
        GizWifiSDK.sharedInstance().startWithAppInfo(context, appInfo, productInfo, cloudInfo, isDebugMode);
        GizWifiSDK.sharedInstance().setListener(sdkListener);
    }

    public void registerEmail(String email, String password) {
        // Registers with the email account type and passes null for the verify code.
        GizWifiSDK.sharedInstance().registerUser(email, password, null, GizUserAccountType.GizUserEmail);
    }

    public void login(String account, String password) {
        GizWifiSDK.sharedInstance().userLogin(account, password);
    }

    public void forgot(String account) {
        // Requests a reset for an email account, passing null for both the verify code and the new
        // password.
        GizWifiSDK.sharedInstance().resetPassword(account, null, null, GizUserAccountType.GizUserEmail);
    }

    /**
     * Receives SDK-level callbacks once init has registered it. Each override first lets the
     * superclass run, then forwards the converted result to each GizListener in the order they
     * were added.
     */
    private GizWifiSDKListener sdkListener = new GizWifiSDKListener() {

        @Override
        public void didNotifyEvent(GizEventType eventType, Object eventSource, GizWifiErrorCode eventID,
                                   String eventMessage) {
            super.didNotifyEvent(eventType, eventSource, eventID, eventMessage);

            Log.e(TAG, "init: " + GizWifiSDK.sharedInstance().getVersion());


            // Event codes passed to listeners: 0 other, 1 device, 2 M2M, 3 OpenAPI, 4 product, 5 token
            int type = 5;
            // Token events leave type at its starting value of 5; any kind not listed below maps
            // to 0.
            switch (eventType) {
                case GizEventToken:
                    // token失效
                    Log.i("GizWifiSDK", "token " + (String) eventSource + " expired: " + eventMessage);
                    break;
                case GizEventM2MService:
                    // M2M服务异常
                    Log.i("GizWifiSDK", "M2M domain " + eventSource + " exception happened, eventID: " + eventID
                            + ", eventMessage: " + eventMessage);
                    type = 2;
                    break;
                case GizEventDevice:
                    // 设备连接断开
                    GizWifiDevice mDevice = (GizWifiDevice) eventSource;
                    Log.i("GizWifiSDK", "device mac: " + mDevice.getMacAddress() + " disconnect caused by eventID: "
                            + eventID + ", eventMessage: " + eventMessage);
                    type = 1;
                    break;
                case GizEventOpenAPIService:
                    type = 3;
                    break;
                case GizEventProductService:
                    type = 4;
                    break;
                default:
                    Log.i("GizWifiSDK", "SDK event happened: " + eventID + ", " + eventMessage);
                    type = 0;
                    break;
            }

            for (GizListener listener : gizListenerList) {
                // eventMessage is forwarded as it is, while eventID is reduced to its int result.
                listener.didNotifyEvent(type, eventID.getResult(), eventMessage);
            }
        }

        @Override
        public void didUserLogin(GizWifiErrorCode result, String uid, String token) {
            super.didUserLogin(result, uid, token);
            for (GizListener listener : gizListenerList) {
                listener.didUserLogin(result.getResult(), uid, token);
            }
        }

        @Override
        public void didChangeUserPassword(GizWifiErrorCode result) {
            super.didChangeUserPassword(result);
            for (GizListener listener : gizListenerList) {
                listener.didChangeUserPassword(result.getResult());
            }
        }

        @Override
        public void didRegisterUser(GizWifiErrorCode result, String uid, String token) {
            super.didRegisterUser(result, uid, token);
            for (GizListener listener : gizListenerList) {
                listener.didRegisterUser(result.getResult(), uid, token);
            }
        }

        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> deviceList,
                                            List<ConcurrentHashMap<String, Object>> successList) {
            super.didDeviceSafetyRegister(deviceList, successList);
            for (GizListener listener : gizListenerList) {
                listener.didDeviceSafetyRegister(deviceList, successList);
            }
        }

        @Override
        public void didUnbindDevice(GizWifiErrorCode result, String did) {
            super.didUnbindDevice(result, did);
            for (GizListener listener : gizListenerList) {
                listener.didUnbindDevice(result.getResult(), did);
            }
        }

        @Override
        public void didSetDeviceOnboarding(GizWifiErrorCode result, GizWifiDevice device) {
            super.didSetDeviceOnboarding(result, device);
            // All listeners receive the same wrapper for this callback.
            GizDevice gizDevice = new GizDevice(device);
            for (GizListener listener : gizListenerList) {
                listener.didSetDeviceOnboarding(result.getResult(), gizDevice);
            }
        }

        @Override
        public void didDiscovered(GizWifiErrorCode result, List<GizWifiDevice> deviceList) {
            super.didDiscovered(result, deviceList);
            // The devices are wrapped before dispatch so listeners never see the SDK type, and
            // every listener receives the same list instance.
            List<GizDevice> list = new ArrayList<>();
            for (GizWifiDevice device : deviceList) {
                list.add(new GizDevice(device));
            }
            for (GizListener listener : gizListenerList) {
                listener.didDiscovered(list);
            }
            Log.e(TAG, "didDiscovered:size " + deviceList.size());
            // After the listeners run, each bound device that is not yet controlled is subscribed
            // using its product's secret, looked up by product key. It also gets deviceListener,
            // so its subscription result and attribute reports come back here. Controlled or
            // unbound devices are skipped.
            for (GizWifiDevice device : deviceList) {
                if (device.isBind() && device.getNetStatus() != GizWifiDeviceNetStatus.GizDeviceControlled) {
                    device.setSubscribe(MyProduct.getProduct(device.getProductKey()).getSecret(), true);
                    device.setListener(deviceListener);
                }
            }
        }
    };

    /**
     * Per-device callbacks for the devices attached in didDiscovered. A successful subscription
     * becomes the enable write, and attribute reports become listener calls.
     */
    private GizWifiDeviceListener deviceListener = new GizWifiDeviceListener() {
        @Override
        public void didReceiveAttrStatus(GizWifiErrorCode result, GizWifiDevice device,
                                         ConcurrentHashMap<String, Object> dataMap, ConcurrentHashMap<String, Object> alertMap, int sn) {
            super.didReceiveAttrStatus(result, device, dataMap, alertMap, sn);
            // Failed reports, and reports with no data map, are dropped without notifying any
            // listener.
            if (result == GizWifiErrorCode.GIZ_SDK_SUCCESS) {
                if (dataMap != null) {
                    // 解析获取二进制数据点的值
                    if (dataMap.get("data") != null && dataMap.get("data") instanceof ConcurrentHashMap) {
                        ConcurrentHashMap<String, Object> dp = (ConcurrentHashMap<String, Object>) dataMap.get("data");
                        if (dp != null) {
                            GizLightPoint point = new GizLightPoint(dp);
                            for (GizListener listener : gizListenerList) {
                                listener.onDataPointResult(point);
                            }
                        }
                    }

                    // A non-null "binary" entry is cast to byte[] and passed raw to onNotify. A
                    // single report can carry both entries, in which case both callbacks fire.
                    if (dataMap.get("binary") != null) {
                        byte[] data = (byte[]) dataMap.get("binary");
                        for (GizListener listener : gizListenerList) {
                            listener.onNotify(data);
                        }
                    }
                }
            }
        }

        @Override
        public void didSetSubscribe(GizWifiErrorCode result, GizWifiDevice device, boolean isSubscribed) {
            super.didSetSubscribe(result, device, isSubscribed);
            // Unsubscribe results do nothing. On subscribe, the enable payload is written with the
            // current counter value, and the counter then advances by one.
            if (isSubscribed) {
                ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<>();
                hashMap.put("binary", enableWifiNotify);
                device.write(hashMap, sequenceNumber++);
            }
        }
    };

    /**
     * Writes only to devices in the SDK's current list that match either mesh gateway key and are
     * controlled. The counter still advances by one even if no device matches.
     */
    public void requestDeviceStatus() {
        sequenceNumber++;
        for (GizWifiDevice device : GizWifiSDK.sharedInstance().getDeviceList()) {
            if ((device.getProductKey().equals(MyProduct.GATEWAY_MESH.getKey())
                    || device.getProductKey().equals(MyProduct.GATEWAY_MESH_V2.getKey()))
                    && device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
                ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<>();
                hashMap.put("binary", refreshWifiNotify);
                device.write(hashMap, sequenceNumber++);
            }
        }

    }

    /**
     * Builds fresh wrappers on every call, so which devices are in the list is fixed at call time,
     * while each wrapper still reads its device live.
     */
    public List<GizDevice> getGizDevices() {
        List<GizDevice> list = new ArrayList<>();
        for (GizWifiDevice device : GizWifiSDK.sharedInstance().getDeviceList()) {
            list.add(new GizDevice(device));
        }

        return list;
    }

    public void deviceSafetyRegister(GizDevice gizDevice, String product, List<ConcurrentHashMap<String, String>> deviceInfoList) {
        // A null gizDevice is passed on to the SDK as null; the result comes back through
        // didDeviceSafetyRegister.
        GizWifiSDK.sharedInstance().deviceSafetyRegister(gizDevice != null ? gizDevice.getDevice() : null, product, deviceInfoList);
    }

    public void syncBoundDevice(String uid, String token) {
        GizWifiSDK.sharedInstance().getBoundDevices(uid, token);
    }

    public void unbindDevice(String uid, String token, String did) {
        // The result reaches listeners through didUnbindDevice as an int plus the did.
        GizWifiSDK.sharedInstance().unbindDevice(uid,token,did);
    }

    public void disableLAN(boolean disable){
        GizWifiSDK.sharedInstance().disableLAN(disable);
    }

    /**
     * Matches only the first mesh gateway key, not the V2 key, and only devices that are
     * controlled. When nothing matches, the data goes nowhere, but the counter still advances by
     * one.
     */
    public void sendMessage(byte[] data) {
        sequenceNumber++;
        for (GizWifiDevice device : GizWifiSDK.sharedInstance().getDeviceList()) {
            if (device.getProductKey().equals(MyProduct.GATEWAY_MESH.getKey())
                    && device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled) {
                ConcurrentHashMap<String, Object> hashMap = new ConcurrentHashMap<>();
                hashMap.put("binary", data);
                device.write(hashMap, sequenceNumber++);
            }
        }
    }

    public void airLink(String ssid, String password) {

        // Only the ESP agent type is requested.
        List<GizWifiGAgentType> typeList = new ArrayList<>();
        typeList.add(GizWifiGAgentType.GizGAgentESP);
        // Uses AirLink mode with 60 passed as the timeout. The outcome reaches listeners through
        // didSetDeviceOnboarding with a wrapped device.
        GizWifiSDK.sharedInstance().setDeviceOnboardingDeploy(ssid, password,
                GizWifiConfigureMode.GizWifiAirLink, null, 60, typeList, true);
    }

    public void addListener(GizListener listener) {
        // The contains check keeps each listener in the list only once, so it is called once per
        // event even if added repeatedly; matching uses the listener's equals.
        if (!gizListenerList.contains(listener)) {
            gizListenerList.add(listener);
        }
    }

    public void removeListener(GizListener listener) {
        // Removing a listener that was never added leaves the list unchanged.
        gizListenerList.remove(listener);
    }

    public void cancelAirLink(){
        // Stops the onboarding started by airLink.
        GizWifiSDK.sharedInstance().stopDeviceOnboarding();
    }
}
