// Stand-in for the Gizwits SDK's event kinds (com.gizwits.gizwifisdk), written from GizSDK's calls.
package com.gizwits.gizwifisdk.enumration;

public enum GizEventType {
    GizEventSDK, GizEventDevice, GizEventM2MService, GizEventOpenAPIService, GizEventToken, GizEventProductService
}
