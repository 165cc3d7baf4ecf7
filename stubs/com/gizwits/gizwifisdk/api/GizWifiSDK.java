// Stand-in for the Gizwits SDK entry point (com.gizwits.gizwifisdk): accounts and bound devices live in
// standin.CloudStore, gateways relay mesh packets through standin.MeshAir. Every callback is posted to the
// main looper, so it arrives after the call returns.
package com.gizwits.gizwifisdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gizwits.gizwifisdk.enumration.GizEventType;
import com.gizwits.gizwifisdk.enumration.GizUserAccountType;
import com.gizwits.gizwifisdk.enumration.GizWifiConfigureMode;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;
import com.gizwits.gizwifisdk.enumration.GizWifiGAgentType;
import com.gizwits.gizwifisdk.listener.GizWifiSDKListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

public class GizWifiSDK {
    private static final GizWifiSDK instance = new GizWifiSDK();
    private final Map<String, String> productSecrets = new HashMap<>();
    private final Map<String, GizWifiDevice> handles = new HashMap<>();
    private GizWifiSDKListener listener;
    private String uid;
    private boolean lanDisabled;
    private Runnable onboarding;
    private ConcurrentHashMap<String, String> cloudServiceInfo;

    private interface Callback {
        void call(GizWifiSDKListener listener);
    }

    public static GizWifiSDK sharedInstance() {
        return instance;
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void notify(Callback callback) {
        post(() -> {
            if (listener != null) callback.call(listener);
        });
    }

    private void notifyDiscovered() {
        notify(l -> l.didDiscovered(GizWifiErrorCode.GIZ_SDK_SUCCESS, getDeviceList()));
    }

    /**
     * Context, appInfo and autoSetDeviceDomain are ignored, so start success is always reported,
     * whatever app ID is given. Only the product secrets and the cloud domains are kept.
     */
    public void startWithAppInfo(Context context, ConcurrentHashMap<String, String> appInfo, List<ConcurrentHashMap<String, String>> productInfo,
                                 ConcurrentHashMap<String, String> cloudServiceInfo, boolean autoSetDeviceDomain) {
        this.cloudServiceInfo = cloudServiceInfo;
        productSecrets.clear();
        for (ConcurrentHashMap<String, String> product : productInfo) {
            productSecrets.put(product.get("productKey"), product.get("productSecret"));
        }
        notify(l -> l.didNotifyEvent(GizEventType.GizEventSDK, null, GizWifiErrorCode.GIZ_SDK_START_SUCCESS, "start success"));
    }

    /** The cloud domains (openAPIInfo, siteInfo, pushInfo) the SDK was last started with. */
    public ConcurrentHashMap<String, String> getCloudServiceInfo() {
        return cloudServiceInfo;
    }

    public void setListener(GizWifiSDKListener listener) {
        this.listener = listener;
    }

    /**
     * This returns a fixed string, whereas the real SDK returns its own version.
     */
    public String getVersion() {
        return "standin-1.0";
    }

    /**
     * verifyCode and accountType are ignored. A user name that already exists gives
     * GIZ_SDK_USER_EXISTS.
     */
    public void registerUser(String userName, String password, String verifyCode, GizUserAccountType accountType) {
        CloudStore.User user = CloudStore.addUser(userName, password);
        if (user != null) uid = user.uid;
        notify(l -> l.didRegisterUser(user != null ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_USER_EXISTS,
                user != null ? user.uid : null, user != null ? user.token : null));
    }

    public void userLogin(String userName, String password) {
        CloudStore.User user = CloudStore.login(userName, password);
        if (user != null) uid = user.uid;
        notify(l -> l.didUserLogin(user != null ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_LOGIN_FAILED,
                user != null ? user.uid : null, user != null ? user.token : null));
    }

    /**
     * The code and the new password are ignored and nothing changes. The result depends only on
     * whether the user name is known, whereas the real SDK resets the password in its cloud.
     */
    public void resetPassword(String userName, String verifyCode, String newPassword, GizUserAccountType accountType) {
        boolean known = CloudStore.userByEmail(userName) != null;
        notify(l -> l.didChangeUserPassword(known ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_USER_NOT_FOUND));
    }

    /** The logged-in user's bound devices. */
    public List<GizWifiDevice> getDeviceList() {
        List<GizWifiDevice> list = new ArrayList<>();
        if (uid == null) return list;
        for (CloudStore.Device record : CloudStore.devices(uid)) {
            list.add(handle(record.did, record.productKey, record.mac));
        }
        return list;
    }

    synchronized GizWifiDevice handle(String did, String productKey, String mac) {
        GizWifiDevice device = handles.get(did);
        if (device == null) {
            device = new GizWifiDevice(did, productKey, mac);
            handles.put(did, device);
        }
        return device;
    }

    boolean isBound(String did) {
        CloudStore.Device record = CloudStore.device(did);
        return uid != null && record != null && record.users.contains(uid);
    }

    public void deviceSafetyRegister(GizWifiDevice gateway, String productKey, List<ConcurrentHashMap<String, String>> devices) {
        List<ConcurrentHashMap<String, String>> success = new ArrayList<>();
        List<ConcurrentHashMap<String, Object>> failed = new ArrayList<>();
        for (ConcurrentHashMap<String, String> device : devices) {
            String mac = device.get("mac");
            if (uid == null || productKey == null || mac == null || (gateway != null && !gateway.isBind())) {
                ConcurrentHashMap<String, Object> failure = new ConcurrentHashMap<>();
                if (mac != null) failure.put("mac", mac);
                failed.add(failure);
                continue;
            }
            CloudStore.Device record = CloudStore.bind(uid, productKey, mac, device.get("meshID"), device.get("alias"),
                    gateway == null ? null : gateway.getDid());
            ConcurrentHashMap<String, String> result = new ConcurrentHashMap<>();
            result.put("did", record.did);
            result.put("mac", mac);
            success.add(result);
        }
        notify(l -> l.didDeviceSafetyRegister(success, failed));
        notifyDiscovered();
    }

    public void getBoundDevices(String uid, String token) {
        CloudStore.User user = CloudStore.user(uid, token);
        if (user == null) {
            notify(l -> l.didDiscovered(GizWifiErrorCode.GIZ_SDK_TOKEN_INVALID, new ArrayList<>()));
            return;
        }
        this.uid = uid;
        notifyDiscovered();
    }

    public void unbindDevice(String uid, String token, String did) {
        boolean ok = CloudStore.user(uid, token) != null && CloudStore.unbind(uid, did);
        if (ok) handles.remove(did);
        notify(l -> l.didUnbindDevice(ok ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_FOUND, did));
        if (ok) notifyDiscovered();
    }

    public void disableLAN(boolean disable) {
        lanDisabled = disable;
    }

    /**
     * AirLink: a stand-in gateway already bound into a mesh (name not "Mesh"), preferably the user's, comes
     * online and is bound to the user; with none on the air the attempt times out.
     */
    public void setDeviceOnboardingDeploy(String ssid, String key, GizWifiConfigureMode mode, String softAPSSIDPrefix, int timeout,
                                          List<GizWifiGAgentType> gagentTypes, boolean bind) {
        // ssid, key, mode, softAPSSIDPrefix and gagentTypes are ignored, and a found gateway is
        // bound even when bind is false. The real SDK sends the Wi-Fi credentials to the device.
        stopDeviceOnboarding();
        MeshLight found = null;
        for (MeshLight light : MeshAir.all()) {
            if (uid != null && light.isGateway() && !"Mesh".equals(light.getName())
                    && (found == null || light.getName().equals(uid.substring(0, 6)))) {
                found = light;
            }
        }
        if (found == null) {
            onboarding = () -> {
                onboarding = null;
                if (listener != null) listener.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_DEVICE_CONFIG_TIMEOUT, null);
            };
            new Handler(Looper.getMainLooper()).postDelayed(onboarding, timeout * 1000L);
            return;
        }
        CloudStore.Device record = CloudStore.bind(uid, CloudStore.GATEWAY_PRODUCT_KEY, found.getWifiMac(),
                String.format("%02X", found.getMeshAddress()), null, null);
        GizWifiDevice device = handle(record.did, record.productKey, record.mac);
        notify(l -> l.didSetDeviceOnboarding(GizWifiErrorCode.GIZ_SDK_SUCCESS, device));
        notifyDiscovered();
    }

    public void stopDeviceOnboarding() {
        if (onboarding != null) new Handler(Looper.getMainLooper()).removeCallbacks(onboarding);
        onboarding = null;
    }

    /** Subscribing needs the product secret given at start; a change of state is reported as a new device list. */
    void subscribe(GizWifiDevice device, String productSecret, boolean subscribe) {
        GizWifiDeviceNetStatus before = device.getNetStatus();
        boolean ok = device.isBind() && (!subscribe || (productSecret != null && productSecret.equals(productSecrets.get(device.getProductKey()))));
        if (ok) device.subscribed = subscribe;
        if (!device.subscribed) device.notifying = false;
        post(() -> {
            if (device.listener != null) device.listener.didSetSubscribe(
                    ok ? GizWifiErrorCode.GIZ_SDK_SUCCESS : GizWifiErrorCode.GIZ_SDK_SUBSCRIBE_FAILED, device, device.subscribed);
        });
        if (device.getNetStatus() != before) notifyDiscovered();
    }

    /**
     * A controlled gateway takes 10-byte-header frames: byte 8 0x12 switches its reports on (byte 10 = 1) or off,
     * 0x15 carries a plain mesh packet that goes onto the mesh; the mesh's answers come back as "binary" reports.
     */
    void write(GizWifiDevice device, ConcurrentHashMap<String, Object> data, int sn) {
        Object binary = data.get("binary");
        MeshLight gateway = device.gateway();
        if (device.getNetStatus() != GizWifiDeviceNetStatus.GizDeviceControlled || !device.isGateway() || gateway == null
                || !(binary instanceof byte[]) || ((byte[]) binary).length <= 10) {
            post(() -> {
                if (device.listener != null) device.listener.didReceiveAttrStatus(GizWifiErrorCode.GIZ_SDK_DEVICE_NOT_FOUND, device, null, null, sn);
            });
            return;
        }
        byte[] frame = (byte[]) binary;
        if (frame[8] == 0x12) {
            device.notifying = frame[10] == 1;
        } else if (frame[8] == 0x15) {
            List<byte[]> answers = MeshAir.relay(gateway.getWifiMac(), Arrays.copyOfRange(frame, 10, frame.length));
            for (byte[] answer : answers) {
                post(() -> {
                    if (device.notifying && device.listener != null) {
                        ConcurrentHashMap<String, Object> report = new ConcurrentHashMap<>();
                        report.put("binary", answer);
                        device.listener.didReceiveAttrStatus(GizWifiErrorCode.GIZ_SDK_SUCCESS, device, report, new ConcurrentHashMap<>(), sn);
                    }
                });
            }
        }
    }
}
