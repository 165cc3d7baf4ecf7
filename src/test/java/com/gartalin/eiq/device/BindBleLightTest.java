/*
 * Exercises BindBleDeviceActivity, which finds mesh lights over Bluetooth and binds them to the
 * account and, when a room id is given, to that room. Lights are put in range with MeshAir, and
 * the screen is driven by clicks on its category list, tips, device list and bind button. Results
 * are read back from the DeviceDao, CloudStore and the MeshLight objects. Scans that come up short
 * are retried through the refresh button. The last test turns Bluetooth off and expects the flow
 * to open RequirementActivity instead of scanning.
 */
package com.gartalin.eiq.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.requirement.RequirementActivity;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.giz.GizSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class BindBleLightTest {
    private final DataRepository repo = DataRepository.getInstance();
    private Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.launched("bind@example.com");
        // what the home screen has done before its menu opens binding
        MsgCenter.getInstance().init(AppHost.app());
        GizSDK.getInstance().syncBoundDevice(account.uid, account.token);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * The room id travels as the "gid" extra; the Bluetooth test passes an empty string where no
     * room is involved.
     */
    private static BindBleDeviceActivity open(String gid) {
        Intent intent = new Intent(AppHost.app(), BindBleDeviceActivity.class).putExtra("gid", gid);
        return Robolectric.buildActivity(BindBleDeviceActivity.class, intent).setup().get();
    }

    private static RecyclerView list(BindBleDeviceActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Waits until the category list has more than index rows, clicks that row, then idles the main
     * looper so the screen the click leads to is laid out before the caller goes on.
     */
    private static void pickCategory(BindBleDeviceActivity a, int index) {
        assertTrue(AppHost.await(() -> list(a, R.id.product_list_view) != null
                && list(a, R.id.product_list_view).getChildCount() > index, 5000));
        list(a, R.id.product_list_view).getChildAt(index).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    /**
     * Collects each row's mac_tx text in on-screen order, so index 0 is the top row.
     */
    private static List<String> macs(RecyclerView rows) {
        List<String> macs = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            macs.add(((TextView) rows.getChildAt(i).findViewById(R.id.mac_tx)).getText().toString());
        }
        return macs;
    }

    @Test
    public void bindsDiscoveredLightsIntoRoomAndUnbindsTheFailedOne() throws Exception {
        // An already bound light with mesh id "01" is synced into the database first; the final
        // checks expect it to stay, and the row search skips it by mesh address 1.
        String light = MyProduct.LIGHT_RGB.getKey();
        CloudStore.bind(account.uid, light, "A4C138000401", "01", "Old", null);
        repo.syncDevices(AppHost.app()).blockingFirst();
        GizGroup kitchen = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        MeshLight near = new MeshLight("A4:C1:38:00:04:02", 0x4303, 0x21);
        MeshLight far = new MeshLight("A4:C1:38:00:04:03", 0x4303, 0x22);
        // near gets the stronger signal (-40 against -80); although far is put in the air first,
        // the sort must bring near to the top.
        near.setRssi(-40);
        far.setRssi(-80);
        MeshAir.put(far);
        MeshAir.put(near);

        BindBleDeviceActivity a = open(kitchen.getId());
        pickCategory(a, 0); // Light v1 -> reset tips
        View next = a.findViewById(R.id.next_btn);
        // Next stays disabled until the conformation box is ticked.
        assertTrue(!next.isEnabled());
        a.findViewById(R.id.conform_check_box).performClick();
        next.performClick();
        shadowOf(a.getMainLooper()).idle();

        // Up to three waits of 12 s for both lights to be listed, pressing refresh after each
        // miss; the count is then asserted once more so a final miss fails here.
        for (int i = 0; i < 3 && !AppHost.await(() -> list(a, R.id.device_list_view).getChildCount() == 2, 12000); i++) {
            a.findViewById(R.id.refresh_btn).performClick(); // a scan missed while the host was busy
        }
        assertEquals(2, list(a, R.id.device_list_view).getChildCount());
        // stale keeps the second row's view from before sorting, so its power button belongs to a
        // position that the sort is about to change.
        View stale = list(a, R.id.device_list_view).getChildAt(1);
        a.findViewById(R.id.sort_btn).performClick();
        stale.findViewById(R.id.power_btn).performClick(); // before the next layout pass: ignored
        assertTrue(AppHost.await(() -> macs(list(a, R.id.device_list_view)).get(0).equals(near.getMac()), 3000));
        // the power toggle goes over the discovery link to that light
        for (int i = 0; i < 3 && !AppHost.await(() -> MyScanner.share().getConnecton().getConnectionInfo().getStatus() == 200, 12000); i++) {
            a.findViewById(R.id.refresh_btn).performClick();
        }
        // After sorting, row 1 is far, the weaker signal, so this toggle must switch far off.
        list(a, R.id.device_list_view).getChildAt(1).findViewById(R.id.power_btn).performClick();
        assertTrue(AppHost.await(() -> !far.isOn(), 3000));
        View bind = a.findViewById(R.id.bind_btn);
        // Bind stays disabled until at least one row is checked; both rows are then checked.
        assertTrue(!bind.isEnabled());
        for (int i = 0; i < 2; i++) {
            list(a, R.id.device_list_view).getChildAt(i).findViewById(R.id.check_box).performClick();
        }
        // the far light leaves before it is bound
        MeshAir.clear();
        MeshAir.put(near);
        bind.performClick();

        // Two local rows (Old plus near) and two cloud devices are expected within 40 s; far was
        // checked but left the air, so it appears in neither.
        assertTrue(AppHost.await(() -> AppDatabase.getInstance(a).getDeviceDao().queryDevices(account.uid).size() == 2
                && CloudStore.devices(account.uid).size() == 2, 40000));
        // A bound light takes the account's mesh name and password and has joined the room's group
        // 0x8001.
        assertEquals(account.getMeshName(), near.getName());
        assertEquals(account.getMeshPassword(), near.getPassword());
        assertTrue(near.getGroups().contains(0x8001));
        Set<String> cloudMacs = new TreeSet<>();
        for (CloudStore.Device d : CloudStore.devices(account.uid)) cloudMacs.add(d.mac);
        assertEquals(new TreeSet<>(List.of("a4c138000401", "a4c138000402")), cloudMacs);
        // The row whose mesh address is not 1 is the newly bound light; its address must match
        // near's and be 2 or 3.
        MyDevice row = null;
        for (MyDevice d : AppDatabase.getInstance(a).getDeviceDao().queryDevices(account.uid)) {
            if (d.meshAddress != 1) row = d;
        }
        assertEquals(near.getMeshAddress(), row.meshAddress);
        assertTrue(row.meshAddress == 2 || row.meshAddress == 3);
        assertEquals(kitchen.getId(), row.gid);
        // The repository's Kitchen member list must hold exactly this one did.
        assertEquals(List.of(row.did), repo.getGroupDevices(kitchen.getId()).blockingFirst()
                .stream().map(g -> g.getDid()).toList());
    }

    @Test
    public void failedRoomJoinShowsTheLightFailed() throws Exception {
        GizGroup kitchen = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        MeshLight light = new MeshLight("A4:C1:38:00:04:05", 0x4303, 0x25);
        MeshAir.put(light);
        BindBleDeviceActivity a = open(kitchen.getId());
        pickCategory(a, 0);
        a.findViewById(R.id.conform_check_box).performClick();
        a.findViewById(R.id.next_btn).performClick();
        shadowOf(a.getMainLooper()).idle();
        for (int i = 0; i < 3 && !AppHost.await(() -> list(a, R.id.device_list_view).getChildCount() == 1, 12000); i++) {
            a.findViewById(R.id.refresh_btn).performClick();
        }
        list(a, R.id.device_list_view).getChildAt(0).findViewById(R.id.check_box).performClick();
        AppHost.cloud.stop(); // the room join cannot reach the cloud
        a.findViewById(R.id.bind_btn).performClick();
        // Polls the result list until it has a single row whose result icon was created from
        // ic_bind_fail.
        assertTrue(AppHost.await(() -> {
            RecyclerView rows = list(a, R.id.target_list_view);
            ImageView result = rows == null || rows.getChildCount() != 1 ? null : rows.getChildAt(0).findViewById(R.id.result_iv);
            return result != null && result.getDrawable() != null
                    && shadowOf(result.getDrawable()).getCreatedFromResId() == R.drawable.ic_bind_fail;
        }, 20000));
        // The light keeps the name "Mesh", unlike the account mesh name a successful bind gives
        // it.
        assertEquals("Mesh", light.getName());
    }

    @Test
    public void scanningWithBluetoothOffOpensRequirements() throws Exception {
        // The shadow adapter reports Bluetooth as disabled before the screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BindBleDeviceActivity a = open("");
        pickCategory(a, 1); // a sensor category goes straight to discovery
        assertTrue(AppHost.await(() -> {
            // peekNextStartedActivity reads the recorded intent without consuming it, so the check
            // can repeat while waiting.
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            return next != null && RequirementActivity.class.getName().equals(next.getComponent().getClassName());
        }, 5000));
    }
}
