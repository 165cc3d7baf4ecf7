/*
 * Runs the mesh library under Robolectric against a MeshLight placed on MeshAir: autoConnect
 * scans, matches the light and logs in, then sent requests change the light's state. Other tests
 * cover a wrong password, the scan filter, and restarting a scan after release. setUp prepares
 * Bluetooth, GPS and location permission through BleHost and puts the light on air. tearDown
 * disconnects the shared MainConnection.share() instance and clears MeshAir, so no link or light
 * carries over to the next test.
 */
package com.mivedex.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import org.robolectric.RuntimeEnvironment;

import com.gartalin.eiq.MsgCenter;
import com.mivedex.mesh.core.AutoLoginFilter;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.core.MeshAdapter;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.model.Alarm;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.request.LightRequest;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MeshLight light = new MeshLight("A4:C1:38:00:00:01", 0x0103, 7);

    @Before
    public void setUp() {
        BleHost.ready(app);
        MeshAir.put(light);
    }

    @After
    public void tearDown() {
        MainConnection.share().disconnect();
        MeshAir.clear();
    }

    @Test
    public void scanLoginSendAndNotify() {
        // This test initialises through MsgCenter because it checks MsgCenter's status array at
        // the end.
        MsgCenter.getInstance().init(app);
        MainConnection.share().autoConnect(new AutoLoginFilter("Mesh", "123"));
        MeshAdapter adapter = MainConnection.share().getMeshAdapter();
        // The light is passed to await so it advertises to the running scan. Status 200 is the
        // logged-in state that these tests wait for.
        assertTrue(BleHost.await(() -> adapter.getConnectionInfo().getStatus() == 200, 15000, light));
        assertEquals(light.getMac(), adapter.getConnectionInfo().getDevice().mac);

        adapter.sendMessage(LightRequest.setOnoff(false));
        // No lights are passed here: the link is already up, so no advertising is needed.
        assertTrue(BleHost.await(() -> !light.isOn(), 3000));
        adapter.sendMessage(LightRequest.setColor(10, 20, 30));
        assertTrue(BleHost.await(() -> light.getRed() == 10 && light.getGreen() == 20 && light.getBlue() == 30, 3000));

        // The status array must gain an entry under 7, the number this light was built with.
        assertTrue(BleHost.await(() -> MsgCenter.getInstance().getStatusSparse().get(7) != null, 3000));
    }

    @Test
    public void wrongPasswordFailsLogin() {
        MainConnection.share().init(app);
        MainConnection.share().autoConnect(new AutoLoginFilter("Mesh", "999"));
        // The subscription records only statuses published from here on; the login outcome comes
        // only after the scan has found the light.
        List<Integer> seen = BleHost.statuses(MainConnection.share().getMeshAdapter());
        assertTrue(BleHost.await(() -> seen.contains(-200), 15000, light));
        // The failed login must show -200 and never 200.
        assertFalse(seen.contains(200));
    }

    @Test
    public void filterKeepsRssiFloorAndPids() {
        AutoLoginFilter filter = new AutoLoginFilter("Mesh", "123");
        filter.setPids(0x4501);
        // The RSSI floor is -80: a reading of -70 passes, and -90 fails below.
        filter.setRssi(-80);
        MeshDevice dev = new MeshDevice();
        dev.load("A4:C1:38:00:00:02", "Mesh", -70, new MeshLight("A4:C1:38:00:00:02", 0x4501, 9).scanRecord());
        assertTrue(filter.isTarget(dev));
        dev.rssi = -90;
        assertFalse(filter.isTarget(dev));
        dev.rssi = -70;
        // With the RSSI back above the floor, a product id outside the filter's list still rejects
        // the device.
        dev.pid = 0x0103;
        assertFalse(filter.isTarget(dev));
        // ids and addresses with a byte of 0x80 or above read unsigned
        dev.load("A4:C1:38:00:00:03", "Mesh", -70, new MeshLight("A4:C1:38:00:00:03", 0x4390, 9).scanRecord());
        filter.setPids(0x4390);
        assertTrue(filter.isTarget(dev));
        Alarm alarm = new Alarm();
        alarm.parse(new byte[]{0, 0, 0, 0x01, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xa5, 1, 0x01, 0, 0, 0, 0, 0, 0, 0});
        // Bytes 0x01 and 0x80 at indexes 3 and 4 combine low byte first, giving 0x01 | 0x80 << 8 =
        // 0x8001. A signed read of 0x80 would produce a negative value instead.
        assertEquals(0x8001, alarm.meshAddress);
    }

    @Test
    public void scanAfterReleaseLosesNoError() {
        List<Throwable> lost = Collections.synchronizedList(new ArrayList<>());
        // Errors that RxJava cannot deliver to any subscriber go to this handler, so a report into
        // an ended stream shows up in lost.
        RxJavaPlugins.setErrorHandler(lost::add);
        try {
            MainConnection.share().init(app);
            // a scan stopped by release leaves its ended stream; the next scan must not report into it
            for (int i = 0; i < 2; i++) {
                MyScanner.share().execute();
                // The test waits until exactly one scan callback is registered and the scanner
                // says it is scanning, before that scan is released.
                assertTrue(BleHost.await(() -> shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size() == 1
                        && MyScanner.share().isScanning(), 8000));
                MyScanner.share().release();
            }
            // The looper runs up to half a second more, so that a late error still has time to
            // arrive.
            BleHost.await(() -> !lost.isEmpty(), 500);
            assertEquals(List.of(), lost);
        } finally {
            // Resetting the handler to null restores RxJava's default error handling for later
            // tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }
}
