// Stand-in for the Gizwits SDK's Wi-Fi module kinds (com.gizwits.gizwifisdk), written from GizSDK's calls.
package com.gizwits.gizwifisdk.enumration;

public enum GizWifiGAgentType {
    GizGAgentESP
}
