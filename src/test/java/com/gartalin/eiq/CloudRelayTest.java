package com.gartalin.eiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.BleHost;
import com.mivedex.mesh.core.BatchBinding;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.request.LightRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class CloudRelayTest {
    private final Account account = new Account();

    private final GizListener accountListener = new GizListener() {
        @Override
        public void didRegisterUser(int result, String uid, String uToken) {
            account.uid = uid;
            account.token = uToken;
        }
    };

    @After
    public void tearDown() {
        GizSDK.getInstance().removeListener(accountListener);
        MainConnection.share().disconnect();
        MeshAir.clear();
        CloudStore.clear();
    }

    private static BindTask task(MeshLight light, Account account, int address) {
        MeshDevice device = new MeshDevice();
        device.load(light.getMac(), light.getName(), -50, light.scanRecord());
        BindTask task = new BindTask(device, "123", account.getMeshName(), account.getMeshPassword());
        task.meshAddress = address;
        return task;
    }

    @Test
    public void sendWhileBleIsDownGoesThroughTheGateway() {
        Application app = RuntimeEnvironment.getApplication();
        BleHost.ready(app);
        MsgCenter.getInstance().init(app);
        GizSDK.getInstance().addListener(accountListener);
        GizSDK.getInstance().init(app, DataRepository.getInstance().getGizCloudAppInfo(),
                DataRepository.getInstance().getProductInfo(), ServerArea.US.getGizCloudDomain(), false);
        GizSDK.getInstance().registerEmail("relay@example.com", "secret1");
        assertTrue(BleHost.await(() -> account.uid != null, 3000));

        MeshLight gateway = new MeshLight("A4:C1:38:00:01:01", MeshLight.GATEWAY_PID, 0x21);
        MeshLight light = new MeshLight("A4:C1:38:00:01:02", 0x0103, 0x22);
        MeshAir.put(gateway);
        MeshAir.put(light);
        List<List<BindTask>> bound = new ArrayList<>();
        new BatchBinding().start(Arrays.asList(task(gateway, account, 0xFF), task(light, account, 5)),
                new BatchBinding.OnBatchBindListener() {
                    public void onStart() {
                    }

                    public void onTargetStart(BindTask task) {
                    }

                    public void onResult(boolean success, BindTask task, String msg) {
                    }

                    public void onFinish(List<BindTask> successList, List<BindTask> failList) {
                        bound.add(successList);
                    }
                });
        assertTrue(BleHost.await(() -> !bound.isEmpty(), 30000));
        assertEquals(2, bound.get(0).size());

        ConcurrentHashMap<String, String> info = new ConcurrentHashMap<>();
        info.put("mac", gateway.getWifiMac());
        info.put("meshID", "255");
        info.put("alias", "hub");
        GizSDK.getInstance().deviceSafetyRegister(null, MyProduct.GATEWAY_MESH.getKey(), Arrays.asList(info));
        assertTrue(BleHost.await(() -> {
            for (GizDevice device : GizSDK.getInstance().getGizDevices()) {
                if (device.isControlled()) return true;
            }
            return false;
        }, 3000));
        assertNotEquals(200, MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus());

        MsgCenter.getInstance().send(LightRequest.setOnoff(false).setMeshAddress(5), false);
        assertTrue(BleHost.await(() -> MsgCenter.getInstance().getStatusSparse().get(5) != null, 3000));
        assertFalse(light.isOn());
        DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(5);
        assertEquals(0, status.brightness);
        assertTrue(status.seq != 0);
    }
}
