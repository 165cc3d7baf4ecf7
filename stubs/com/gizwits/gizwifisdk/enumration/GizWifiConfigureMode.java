// Stand-in for the Gizwits SDK's onboarding modes (com.gizwits.gizwifisdk), written from GizSDK's calls.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiConfigureMode {
    GizWifiAirLink
}
