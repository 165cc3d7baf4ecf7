// Stand-in for the Gizwits SDK's device states (com.gizwits.gizwifisdk), written from GizSDK's calls.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiDeviceNetStatus {
    GizDeviceOffline, GizDeviceOnline, GizDeviceControlled
}
