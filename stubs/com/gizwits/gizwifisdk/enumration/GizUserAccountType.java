// Stand-in for the Gizwits SDK's account kinds (com.gizwits.gizwifisdk), written from GizSDK's calls.
package com.gizwits.gizwifisdk.enumration;

public enum GizUserAccountType {
    GizUserEmail
}
