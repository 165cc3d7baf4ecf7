/*
 * Callbacks a dashboard host gives its pages: sending mesh requests and opening settings.
 */
package com.gartalin.eiq.dashboard;

import com.mivedex.mesh.request.MeshRequest;

public interface OnDashBoardFunction {
    void onRequest(MeshRequest request, boolean first);
    void gotoSetting();
}
