/*
 * Checks that a light command still reaches the mesh while the BLE main connection is not logged
 * in. The test signs in, binds a gateway and a light into the account's mesh, and registers the
 * gateway with the Gizwits cloud until it is controlled. It then sends an off command and expects
 * both the light and MsgCenter's status cache to reflect it.
 */
package com.gartalin.eiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class CloudRelayTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void sendWhileBleIsDownGoesThroughTheGateway() {
        Application app = AppHost.app();
        Account account = AppHost.signedIn("relay@example.com");
        MsgCenter.getInstance().init(app);
        GizSDK.getInstance().init(app, DataRepository.getInstance().getGizCloudAppInfo(),
                DataRepository.getInstance().getProductInfo(), ServerArea.US.getGizCloudDomain(), false);
        GizSDK.getInstance().syncBoundDevice(account.uid, account.token);
        MeshLight gateway = new MeshLight("A4:C1:38:00:01:01", MeshLight.GATEWAY_PID, 0xFF);
        MeshLight light = new MeshLight("A4:C1:38:00:01:02", 0x0103, 5);
        // bindToMesh waits up to 30 s and throws if any bind fails, so the later steps run with
        // both nodes in the mesh.
        AppHost.bindToMesh(account, gateway, light);

        ConcurrentHashMap<String, String> info = new ConcurrentHashMap<>();
        info.put("mac", gateway.getWifiMac());
        // 255 is the gateway's mesh address, 0xFF, given above.
        info.put("meshID", "255");
        info.put("alias", "hub");
        GizSDK.getInstance().deviceSafetyRegister(null, MyProduct.GATEWAY_MESH.getKey(), Arrays.asList(info));
        assertTrue(AppHost.await(() -> {
            for (GizDevice device : GizSDK.getInstance().getGizDevices()) {
                if (device.isControlled()) return true;
            }
            return false;
        }, 3000));
        // 200 marks a logged-in connection in ConnectionInfo, so any other status means the send
        // below is made without a logged-in BLE link.
        assertNotEquals(200, MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus());

        MsgCenter.getInstance().send(LightRequest.setOnoff(false).setMeshAddress(5), false);
        // Status for mesh address 5 is polled until it appears; brightness 0 and a nonzero seq are
        // then checked against the off command.
        assertTrue(AppHost.await(() -> MsgCenter.getInstance().getStatusSparse().get(5) != null, 3000));
        assertFalse(light.isOn());
        DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(5);
        assertEquals(0, status.brightness);
        assertTrue(status.seq != 0);
    }
}
