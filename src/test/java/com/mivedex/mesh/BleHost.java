package com.mivedex.mesh;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.mivedex.mesh.core.MeshAdapter;

import standin.MeshLight;

/** Test host: Bluetooth on, GPS on, location granted; hands stand-in advertisements to the scan callbacks. */
public final class BleHost {

    public static void ready(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Every connection status the adapter publishes from now on. */
    public static List<Integer> statuses(MeshAdapter adapter) {
        // The list is synchronized because statuses can arrive off the test thread while the test
        // reads them.
        List<Integer> seen = Collections.synchronizedList(new ArrayList<>());
        adapter.getConnectionPublish().subscribe(info -> seen.add(info.getStatus()));
        return seen;
    }

    /**
     * Runs the main looper (fake clock kept near real time) until cond holds or ms pass; meanwhile
     * the lights advertise to every running scan, as real ones do, every 100 ms.
     */
    public static boolean await(BooleanSupplier cond, long ms, MeshLight... lights) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The deadline is wall-clock time. Each pass idles the fake clock 10 ms and sleeps 10 ms
        // real, so both clocks advance together.
        long end = System.currentTimeMillis() + ms;
        for (int i = 0; System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The condition is checked after every idle, before any advertising.
            if (cond.getAsBoolean()) {
                return true;
            }
            // Every 10th pass of about 10 ms gives the 100 ms advertising period.
            if (i % 10 == 0) {
                List<BluetoothAdapter.LeScanCallback> scans;
                try {
                    // A copy is taken so that callbacks started or stopped during onLeScan do not
                    // alter the list being walked.
                    scans = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    // a scan started or stopped on the io thread just now
                    continue;
                }
                for (BluetoothAdapter.LeScanCallback cb : scans) {
                    for (MeshLight light : lights) {
                        cb.onLeScan(adapter.getRemoteDevice(light.getMac()), light.getRssi(), light.scanRecord());
                    }
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }
}
