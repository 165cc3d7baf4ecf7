/*
 * Logs in to one MeshLight, sends a 640-byte image through MeshUpgrading, and checks that the
 * light holds exactly those bytes after onSuccess. It then starts and releases a second upgrade on
 * a link that is already closed, and checks that the listener receives no further call. tearDown
 * disconnects the shared MainConnection and clears MeshAir.
 */
package com.mivedex.mesh.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivedex.mesh.BleHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class UpgradingTest {

    @After
    public void tearDown() {
        MainConnection.share().disconnect();
        MeshAir.clear();
    }

    @Test
    public void sendsImageTheLightAccepts() {
        BleHost.ready(RuntimeEnvironment.getApplication());
        MainConnection.share().init(RuntimeEnvironment.getApplication());
        MeshAdapter adapter = MainConnection.share().getMeshAdapter();
        MeshLight light = new MeshLight("A4:C1:38:00:00:21", 0x0103, 3);
        MeshAir.put(light);
        adapter.connect(BindingTest.scanned(light), "123");
        assertTrue(BleHost.await(() -> adapter.getConnectionInfo().getStatus() == 200, 8000));

        byte[] image = new byte[16 * 40];
        // Each byte is i * 7 cut to a byte, so misplaced chunks would show: image[37] is 259,
        // stored as 3.
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        List<String> result = new ArrayList<>();
        MeshUpgrading.OnUpgradeListener listener = new MeshUpgrading.OnUpgradeListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess() {
                result.add("ok");
            }

            @Override
            public void onFailed() {
                result.add("failed");
            }
        };
        new MeshUpgrading(adapter, 0).start(image, listener);
        assertTrue(BleHost.await(() -> !result.isEmpty(), 10000));
        assertTrue(result.contains("ok"));
        assertArrayEquals(image, light.otaImage());

        // the link is gone and the upgrade is released before its failed write reports back
        MeshUpgrading dropped = new MeshUpgrading(adapter, 0);
        adapter.disconnect();
        dropped.start(image, listener);
        dropped.release();
        // This await never succeeds; it only runs the looper for 300 ms so that any late callback
        // would arrive.
        BleHost.await(() -> false, 300);
        // Only the first upgrade's "ok" may be present; the released upgrade must add neither "ok"
        // nor "failed".
        assertEquals(List.of("ok"), result);
    }
}
