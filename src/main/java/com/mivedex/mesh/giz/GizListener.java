/*
 * Callback base for GizSDK events. Each method has an empty body, so a subclass overrides only the
 * events it needs, and GizSDK can call every method on every registered listener. SDK results
 * arrive as plain ints, and SDK devices arrive as GizDevice wrappers.
 */
package com.mivedex.mesh.giz;

import com.mivedex.mesh.model.GizLightPoint;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class GizListener {

    /**
     * eventType is the 0 to 5 code that GizSDK picks from the SDK event kind; errorCode is the
     * result int of the SDK error.
     */
    public void didNotifyEvent(int eventType, int errorCode, String errorMessage) {
    }

    /**
     * 收到数据点
     * @param point
     */
    public void onDataPointResult(GizLightPoint point) {
    }

    public void onNotify(byte[] data){};

    public void didUserLogin(int result, String uid, String uToken) {
    }

    public void didChangeUserPassword(int result) {
    }

    public void didRegisterUser(int result, String uid, String uToken) {
    }

    /**
     * 注册设备
     *
     * @param deviceList
     * @param successList
     */
    public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> deviceList,
                                        List<ConcurrentHashMap<String, Object>> successList) {
    }

    /**
     * 解绑结果
     *
     * @param result
     * @param did
     */
    public void didUnbindDevice(int result, String did) {
    }

    /**
     * errorCode is the result int of the SDK error; device is a wrapper that GizSDK creates for
     * this callback.
     */
    public void didSetDeviceOnboarding(int errorCode, GizDevice device) {
    }

    /**
     * 被发现的设备
     *
     * @param deviceList
     */
    public void didDiscovered(List<GizDevice> deviceList) {
    }
}
