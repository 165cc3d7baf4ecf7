package com.gartalin.eiq;

import android.app.Activity;

import com.gartalin.eiq.launch.LaunchScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MeshAir;
import standin.MeshLight;

/**
 * The app's start in its host (README: mvn test -Dtest=AppStart): the cloud stand-in runs, eiq.cloud
 * points at it, stand-in lights and a gateway are on the air, LaunchScreenActivity is launched, and
 * each activity it starts is followed and printed. It drives nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.start();
        try {
            System.out.println("cloud stand-in: " + AppHost.cloud.url());
            // Put on the air before launch, so scans can see them from the first screen.
            MeshAir.put(new MeshLight("A4:C1:38:00:00:11", 0x0103, 0x11));
            MeshAir.put(new MeshLight("A4:C1:38:00:00:12", 0x0101, 0x12));
            MeshAir.put(new MeshLight("A4:C1:38:00:00:01", MeshLight.GATEWAY_PID, 0xFF));
            Activity activity = AppHost.open(LaunchScreenActivity.class, null);
            // Ends when a screen starts nothing further; screens that keep starting each other
            // would loop forever.
            while (activity != null) {
                // The condition never holds, so this runs the looper for a fixed 1.5 s and lets
                // each screen settle before it is printed.
                AppHost.await(() -> false, 1500);
                System.out.println(AppHost.describe(activity));
                activity = AppHost.follow();
            }
        } finally {
            // Runs even when a screen throws, so the server and static state do not leak into
            // other tests.
            AppHost.stop();
        }
    }
}
