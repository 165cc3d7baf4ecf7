/*
 * Binds two factory-named lights in one BatchBinding run, then confirms each new name, mesh
 * address and group on the MeshLight itself and through a fresh scan record. A login with the new
 * password must succeed and a login with the old one must fail. setUp prepares the BLE host and
 * the shared MainConnection and keeps its adapter. tearDown disconnects and clears MeshAir.
 */
package com.mivedex.mesh.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivedex.mesh.BleHost;
import com.mivedex.mesh.model.MeshDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {
    private MeshAdapter adapter;

    @Before
    public void setUp() {
        BleHost.ready(RuntimeEnvironment.getApplication());
        MainConnection.share().init(RuntimeEnvironment.getApplication());
        adapter = MainConnection.share().getMeshAdapter();
    }

    @After
    public void tearDown() {
        MainConnection.share().disconnect();
        MeshAir.clear();
    }

    /**
     * Builds the record a scan would give at RSSI -50 from the light's current advertisement.
     * Called after binding, it therefore picks up the new name and address.
     */
    static MeshDevice scanned(MeshLight light) {
        MeshDevice dev = new MeshDevice();
        dev.load(light.getMac(), light.getName(), -50, light.scanRecord());
        return dev;
    }

    /** Logs in straight through the adapter and waits for the outcome, then for the link to close. */
    static int login(MeshAdapter adapter, MeshDevice dev, String password) {
        List<Integer> seen = BleHost.statuses(adapter);
        adapter.connect(dev, password);
        BleHost.await(() -> seen.contains(200) || seen.contains(-200), 8000);
        adapter.disconnect();
        BleHost.await(() -> seen.contains(-1), 3000);
        return seen.contains(200) ? 200 : seen.contains(-200) ? -200 : 0;
    }

    @Test
    public void batchBindsTwoFactoryLights() {
        List<MeshLight> lights = Arrays.asList(new MeshLight("A4:C1:38:00:00:11", 0x0103, 0x11),
                new MeshLight("A4:C1:38:00:00:12", 0x0103, 0x12));
        List<BindTask> tasks = new ArrayList<>();
        for (MeshLight light : lights) {
            MeshAir.put(light);
            BindTask task = new BindTask(scanned(light), "123", "home", "pw1");
            // Addresses follow list order: the first light gets 0 + 5 = 5 and the second gets 1 +
            // 5 = 6.
            task.meshAddress = tasks.size() + 5;
            task.groupId = 0x8001;
            tasks.add(task);
        }
        // a light that went off air fails, and the batch goes on with the others
        tasks.add(0, new BindTask(scanned(new MeshLight("A4:C1:38:00:00:13", 0x0103, 0x13)), "123", "home", "pw1"));
        List<List<BindTask>> result = new ArrayList<>();
        new BatchBinding().start(tasks, new BatchBinding.OnBatchBindListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onTargetStart(BindTask task) {
            }

            @Override
            public void onResult(boolean success, BindTask task, String msg) {
            }

            @Override
            public void onFinish(List<BindTask> successList, List<BindTask> failList) {
                // The success list is stored first and the fail list second, and the assertions
                // read them in that order.
                result.add(successList);
                result.add(failList);
            }
        });
        assertTrue(BleHost.await(() -> !result.isEmpty(), 30000));
        assertEquals(2, result.get(0).size());
        assertEquals(1, result.get(1).size());

        for (int i = 0; i < lights.size(); i++) {
            MeshLight light = lights.get(i);
            assertEquals("home", light.getName());
            assertEquals(i + 5, light.getMeshAddress());
            assertTrue(light.getGroups().contains(0x8001));
            MeshDevice now = scanned(light);
            assertEquals("home", now.deviceName);
            assertEquals(i + 5, now.meshAddress);
            assertEquals(200, login(adapter, now, "pw1"));
            // The record scanned before binding, used with the old password, must now be refused.
            assertEquals(-200, login(adapter, tasks.get(i + 1).device, "123"));
        }
    }
}
