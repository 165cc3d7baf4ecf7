/*
 * Robolectric tests drive the home navigation activity: the colour of its mesh status line,
 * bottom-navigation tab switching before and after the activity is recreated, the add menu's three
 * destinations, and the batch room following the room pager. Each test gets a fresh app host and
 * launched account in setUp and stops the host in tearDown. The repository singleton is read by
 * both the tests and the screens, so rooms added through it reach the activity. Helpers read a
 * view's solid background colour, find a tab fragment only while it is visible, and find a room
 * page's device list by its "gid" argument.
 */
package com.gartalin.eiq.index;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.GizCloud;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.gateway.bind.BindGatewayActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.model.ServerArea;
import com.gartalin.eiq.room.RoomListActivity;
import com.gartalin.eiq.scheduler.SchedulerFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivedex.mesh.core.MainConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import standin.CloudStore;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class HomeShellTest {
    private final DataRepository repo = DataRepository.getInstance();
    /**
     * Set in setUp. Its uid and token feed the mesh binding and every cloud call below.
     */
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The host must be started before an account can be launched; tearDown's stop pairs with
        // this call.
        AppHost.start();
        account = AppHost.launched("home@example.com");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Returns 0 for any background that is not a ColorDrawable, including none, because instanceof
     * is false on null. A line painted Color.RED gives 0xFFFF0000, while a gradient gives 0, which
     * matches neither DKGRAY nor RED.
     */
    private static int color(View v) {
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /**
     * A tab fragment that was only hidden by a tab switch is still found by its tag, so isAdded
     * and isHidden are checked too. This makes a hidden tab count as not shown.
     */
    private static Fragment shown(NavigationActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && !f.isHidden() ? f : null;
    }

    /**
     * Walks the child fragments of the "home" fragment and returns the device list of the page
     * whose "gid" argument equals gid and whose view exists, or null. It assumes the "home"
     * fragment is present.
     */
    private static RecyclerView deviceList(NavigationActivity a, String gid) {
        for (Fragment f : a.getSupportFragmentManager().findFragmentByTag("home").getChildFragmentManager().getFragments()) {
            if (f.getView() != null && f.getArguments() != null && gid.equals(f.getArguments().getString("gid"))) {
                return f.getView().findViewById(R.id.device_list_view);
            }
        }
        return null;
    }

    @Test
    public void tabsMeshStatusAndSwitchAfterRecreate() throws Exception {
        // Initialised before the activity starts, since the screen connects through MsgCenter when
        // it resumes.
        MsgCenter.getInstance().init(AppHost.app());
        AppHost.bindToMesh(account, new MeshLight("A4:C1:38:00:02:01", 0x4303, 1));
        ActivityController<NavigationActivity> c = Robolectric.buildActivity(NavigationActivity.class).setup();
        NavigationActivity a = c.get();
        View line = a.findViewById(R.id.state_line);
        // a scan window missed while the host was busy is retried by resuming, as the screen connects on resume
        for (int i = 0; i < 3 && !AppHost.await(() -> color(line) == Color.DKGRAY, 15000); i++) c.pause().resume();
        // The line shows dark gray while connected. It turns red once the adapter disconnects, as
        // the next lines check.
        assertEquals(Color.DKGRAY, color(line));
        MainConnection.share().getMeshAdapter().disconnect();
        assertTrue(AppHost.await(() -> color(line) == Color.RED, 3000));

        BottomNavigationView nav = a.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_scene);
        // Idling the main looper runs the fragment transaction the tab selection posted, so
        // shown() sees the new tab.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shown(a, "scene") != null && shown(a, "home") == null);
        nav.setSelectedItemId(R.id.navigation_personal);
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shown(a, "personal") != null && shown(a, "scene") == null);

        // recreated on the personal tab; the timer tab was never opened
        c.recreate();
        // The controller now holds a new activity instance, and the old reference's views are
        // detached, so every view must be looked up again.
        a = c.get();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_timer);
        shadowOf(a.getMainLooper()).idle();
        // The scheduler fragment must be created and shown on its first selection after
        // recreation, while the restored personal tab is hidden.
        assertTrue(shown(a, "scheduler") instanceof SchedulerFragment);
        assertTrue(shown(a, "personal") == null);
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_scene);
        shadowOf(a.getMainLooper()).idle();
        assertTrue(shown(a, "scene") != null && shown(a, "scheduler") == null);
    }

    @Test
    public void addMenuOpensBindingGatewayAndRooms() throws Exception {
        // The room is created before the activity is built, so the first load of the pager
        // includes it.
        GizGroup room = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        NavigationActivity a = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Page index 1 is Kitchen, as the batch check after setCurrentItem(1) shows.
        assertTrue(AppHost.await(() -> a.findViewById(R.id.roomTabLayout) != null
                && ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.roomTabLayout)).getTabCount() == 2, 5000));
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.roomViewpager)).setCurrentItem(1);
        // Entering batch mode takes the room on the current page as the batch group.
        a.findViewById(R.id.batchTx).performClick();
        assertEquals(room.getId(), repo.getBatchGroup().getId());

        a.findViewById(R.id.addBtn).performClick();
        assertTrue(a.bottomSheetDialog.isShowing());
        // Choosing a menu item closes the sheet and starts binding with the current room's id as
        // the "gid" extra.
        a.bottomSheetDialog.findViewById(R.id.menu_add_device).performClick();
        assertFalse(a.bottomSheetDialog.isShowing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BindBleDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(room.getId(), next.getStringExtra("gid"));

        // Each choice closes the sheet, so it is reopened before every item.
        a.findViewById(R.id.addBtn).performClick();
        a.bottomSheetDialog.findViewById(R.id.menu_add_gateway).performClick();
        assertEquals(BindGatewayActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.addBtn).performClick();
        a.bottomSheetDialog.findViewById(R.id.menu_manager_room).performClick();
        assertEquals(RoomListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // a room the cloud keeps with an empty multicast id: in batch mode a tap toggles the light alone
        String desk = CloudStore.bind(account.uid, MyProduct.LIGHT_RGB.getKey(), "A4C138000401", "01", "Desk", null).did;
        // The room is made straight through the cloud API and the response is closed. The local
        // store only learns of it through the sync below.
        new GizCloud(ServerArea.US.getAppDomain(), DataRepository.APP_ID, account.token).addGroup("Hall", "", "").blockingFirst().close();
        // Relies on the cloud listing Kitchen first and Hall second.
        GizGroup hall = repo.syncGroups(AppHost.app()).blockingFirst().get(1);
        repo.joinGroup(hall.getId(), Collections.singletonList(desk)).blockingFirst();
        repo.syncIndexData(AppHost.app());
        assertTrue(AppHost.await(() -> ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.roomTabLayout)).getTabCount() == 3, 5000));
        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.roomViewpager)).setCurrentItem(2);
        // Batch mode is still on, so paging alone moves the batch group to Hall without another
        // batch tap.
        assertEquals(hall.getId(), repo.getBatchGroup().getId());
        assertTrue(AppHost.await(() -> deviceList(a, hall.getId()) != null && deviceList(a, hall.getId()).getChildCount() == 1, 5000));
        // Nothing is asserted after the tap; the test passes if the tap completes without an
        // exception.
        deviceList(a, hall.getId()).getChildAt(0).performClick();
    }
}
