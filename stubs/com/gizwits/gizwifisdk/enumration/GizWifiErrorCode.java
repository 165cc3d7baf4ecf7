// Stand-in for the Gizwits SDK's result codes (com.gizwits.gizwifisdk): the ones GizSDK names, plus this stand-in's failures.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiErrorCode {
    GIZ_SDK_SUCCESS(0),
    GIZ_SDK_DEVICE_CONFIG_IS_RUNNING(8022),
    GIZ_SDK_DEVICE_CONFIG_TIMEOUT(8023),
    GIZ_SDK_REQUEST_TIMEOUT(8308),
    GIZ_SDK_START_SUCCESS(8316),
    GIZ_SDK_USER_EXISTS(9001),
    GIZ_SDK_LOGIN_FAILED(9002),
    GIZ_SDK_USER_NOT_FOUND(9003),
    GIZ_SDK_TOKEN_INVALID(9004),
    GIZ_SDK_DEVICE_NOT_FOUND(9005),
    GIZ_SDK_SUBSCRIBE_FAILED(9006);

    private final int result;

    GizWifiErrorCode(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
