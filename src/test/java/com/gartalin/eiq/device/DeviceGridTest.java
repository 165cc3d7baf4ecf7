/*
 * Tests the home screen's device grid in NavigationActivity: a pager of DeviceFragment pages under
 * tabs, one for each room plus an "all" page. page() finds the fragment for a room id among the
 * children of the "home" fragment, and names(), tile() and icon() read the tiles of its
 * RecyclerView. The first test checks that tabs and pages follow rooms and devices added in
 * CloudStore. The second links to the mesh and checks that tapping tiles switches the MeshLight
 * objects, one at a time or a whole room in batch mode.
 */
package com.gartalin.eiq.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.google.android.material.tabs.TabLayout;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.request.MeshRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudStore;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class DeviceGridTest {
    private final DataRepository repo = DataRepository.getInstance();
    /**
     * Product key shared by every ordinary light bound in these tests.
     */
    private static final String LIGHT = MyProduct.LIGHT_RGB.getKey();
    private Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.launched("grid@example.com");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /** The device page of the given room id ("all" for the first tab). */
    private static DeviceFragment page(NavigationActivity a, String gid) {
        Fragment room = a.getSupportFragmentManager().findFragmentByTag("home");
        for (Fragment f : room.getChildFragmentManager().getFragments()) {
            // Only pages that still have a view match, so a page the pager has taken down makes
            // this return null.
            if (f instanceof DeviceFragment && gid.equals(f.getArguments().getString("gid")) && f.getView() != null) {
                return (DeviceFragment) f;
            }
        }
        return null;
    }

    /**
     * Sorted so comparisons ignore tile order; a missing page gives an empty list instead of an
     * exception.
     */
    private static List<String> names(NavigationActivity a, String gid) {
        List<String> names = new ArrayList<>();
        DeviceFragment f = page(a, gid);
        if (f == null) return names;
        RecyclerView list = f.getView().findViewById(R.id.device_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_tx)).getText().toString());
        }
        names.sort(null);
        return names;
    }

    /**
     * Returns the first tile whose name text matches, or null when none does.
     */
    private static View tile(NavigationActivity a, String gid, String name) {
        RecyclerView list = page(a, gid).getView().findViewById(R.id.device_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(R.id.name_tx)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * Resource id the tile's icon drawable was created from, compared with the product's on and
     * off images.
     */
    private static int icon(View tile) {
        return shadowOf(((ImageView) tile.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the mesh link the home screen opens on resume; a scan window missed while the host was busy is retried by resuming. */
    private static void linked(ActivityController<?> c) {
        for (int i = 0; i < 3; i++) {
            if (AppHost.await(() -> MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus() == 200, 15000)) return;
            c.pause().resume();
        }
        // Reached only after three waits of 15 s each have failed, with a pause and resume between
        // them.
        throw new AssertionError("no mesh link");
    }

    @Test
    public void gridShowsRoomsFromCloudAndRefreshes() throws Exception {
        // The room exists before the screen opens, so the first load must show two tabs: All and
        // Kitchen.
        GizGroup kitchen = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        NavigationActivity a = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        TabLayout tabs = a.findViewById(R.id.roomTabLayout);
        assertTrue(AppHost.await(() -> tabs.getTabCount() == 2 && page(a, "all") != null
                && page(a, "all").getView().findViewById(R.id.add_device_btn).getVisibility() == View.VISIBLE, 5000));
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Kitchen", tabs.getTabAt(1).getText().toString());
        page(a, "all").getView().findViewById(R.id.add_device_btn).performClick();
        // getNextStartedActivity consumes the intent the add button recorded; its gid extra
        // carries "all" from this page.
        Intent bind = shadowOf(a).getNextStartedActivity();
        assertEquals(BindBleDeviceActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("all", bind.getStringExtra("gid"));
        // a third room moves the "all" page out of the pager; its old view must stop following the list
        View gone = page(a, "all").getView();
        repo.addGroup(AppHost.app(), "Hall", "", 0x8002).blockingFirst();
        ViewPager pager = a.findViewById(R.id.roomViewpager);
        assertTrue(AppHost.await(() -> tabs.getTabCount() == 3, 5000));
        // Moving to the third tab takes the "all" page beyond the pager's default single
        // neighbouring page, so its view is torn down and page(a, "all") turns null.
        pager.setCurrentItem(1);
        pager.setCurrentItem(2);
        assertTrue(AppHost.await(() -> page(a, "all") == null, 5000));

        String uid = account.uid;
        // Two lights and a mesh gateway are bound in the cloud; only Desk joins Kitchen, and the
        // gateway Hub must appear in neither grid.
        CloudStore.Device desk = CloudStore.bind(uid, LIGHT, "A4C138000301", "01", "Desk", null);
        CloudStore.bind(uid, LIGHT, "A4C138000302", "02", "Lamp", null);
        CloudStore.bind(uid, MyProduct.GATEWAY_MESH.getKey(), "A4C1380003FF", "255", "Hub", null);
        repo.joinGroup(kitchen.getId(), Arrays.asList(desk.did)).blockingFirst();
        page(a, kitchen.getId()).onRefresh();
        assertTrue(AppHost.await(() -> names(a, kitchen.getId()).equals(Arrays.asList("Desk")), 5000));
        // The old "all" view from before it left the pager had its list hidden rather than filled
        // with the new devices.
        assertEquals(View.GONE, gone.findViewById(R.id.device_list_view).getVisibility());
        pager.setCurrentItem(0);
        assertTrue(AppHost.await(() -> names(a, "all").equals(Arrays.asList("Desk", "Lamp")), 5000));
        pager.setCurrentItem(1);
        assertTrue(AppHost.await(() -> names(a, kitchen.getId()).equals(Arrays.asList("Desk")), 5000));
    }

    @Test
    public void tapTogglesOneLightAndBatchTheRoom() throws Exception {
        // This test sends group commands through MsgCenter below, so it is initialised here rather
        // than in setUp.
        MsgCenter.getInstance().init(AppHost.app());
        MeshLight desk = new MeshLight("A4:C1:38:00:03:01", 0x4303, 1);
        MeshLight lamp = new MeshLight("A4:C1:38:00:03:02", 0x4303, 2);
        AppHost.bindToMesh(account, desk, lamp);
        String d1 = CloudStore.bind(account.uid, LIGHT, desk.getMac(), "01", "Desk", null).did;
        String d2 = CloudStore.bind(account.uid, LIGHT, lamp.getMac(), "02", "Lamp", null).did;
        GizGroup kitchen = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        repo.joinGroup(kitchen.getId(), Arrays.asList(d1, d2)).blockingFirst();

        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity a = c.get();
        linked(c);
        assertTrue(AppHost.await(() -> names(a, "all").size() == 2, 5000));
        for (MeshLight light : Arrays.asList(desk, lamp)) {
            // Each light is told directly to join 0x8001, the Kitchen group address, so a command
            // aimed at the room reaches both lights.
            MsgCenter.getInstance().send(MeshRequest.joinGroup(0x8001).setMeshAddress(light.getMeshAddress()), false);
        }
        assertTrue(AppHost.await(() -> desk.getGroups().contains(0x8001) && lamp.getGroups().contains(0x8001), 5000));
        int on = MyProduct.LIGHT_RGB.getOnRes(), off = MyProduct.LIGHT_RGB.getOffRes();
        // Both tiles must first show the product's on image.
        assertTrue(AppHost.await(() -> icon(tile(a, "all", "Desk")) == on && icon(tile(a, "all", "Lamp")) == on, 5000));

        ((ViewPager) a.findViewById(R.id.roomViewpager)).setCurrentItem(1);
        assertTrue(AppHost.await(() -> names(a, kitchen.getId()).size() == 2, 5000));
        // batchTx turns batch mode on; in it a single tap on Desk in the room page switches the
        // whole room, so both lights go off.
        a.findViewById(R.id.batchTx).performClick();
        tile(a, kitchen.getId(), "Desk").performClick();
        assertTrue(AppHost.await(() -> !desk.isOn() && !lamp.isOn(), 5000));

        // A second click leaves batch mode; Lamp's tile must show off first, and tapping it then
        // toggles only Lamp back on while Desk stays off.
        a.findViewById(R.id.batchTx).performClick();
        assertTrue(AppHost.await(() -> icon(tile(a, kitchen.getId(), "Lamp")) == off, 5000));
        tile(a, kitchen.getId(), "Lamp").performClick();
        assertTrue(AppHost.await(() -> lamp.isOn() && icon(tile(a, kitchen.getId(), "Lamp")) == on, 5000));
        assertFalse(desk.isOn());
    }
}
