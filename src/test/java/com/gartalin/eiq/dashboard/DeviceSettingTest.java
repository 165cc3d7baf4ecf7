/*
 * Drives the device settings screen under Robolectric for a signed-in account with one mesh light
 * bound both to the mesh and to CloudStore. Each test reaches the screen through the dashboard's
 * settings button and changes the room, name or gateway. It then checks that the local DeviceDao
 * row, the cloud record and the MeshLight's own state agree. settings() reopens the screen
 * directly for later steps, and navigated() checks that a save or removal moved on to
 * NavigationActivity. The did captured in setUp ties every lookup to the same device.
 */
package com.gartalin.eiq.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizGroupDevice;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.model.ServerArea;
import com.mivedex.mesh.giz.GizSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingTest {
    private Account account;
    private MeshLight light;
    /**
     * Cloud device id returned by CloudStore.bind in setUp; every DAO, cloud and room lookup in
     * these tests keys on it.
     */
    private String did;
    private DeviceDao dao;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.signedIn("settings@example.com");
        MsgCenter.getInstance().init(AppHost.app());
        // The 5 given here also appears as the mesh id string passed to CloudStore.bind and as the
        // argument to DashboardTest.dashboard, so the three views of the light line up.
        light = new MeshLight("A4:C1:38:00:08:05", 0x0101, 5);
        AppHost.bindToMesh(account, light);
        // Bound under the BULB_RGB_YW product with alias "Desk" and a null last argument (no
        // gateway); the first name assertion starts from "Desk".
        did = CloudStore.bind(account.uid, MyProduct.BULB_RGB_YW.getKey(), light.getMac(), "5", "Desk", null).did;
        dao = AppDatabase.getInstance(AppHost.app()).getDeviceDao();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Opens settings straight from an intent carrying the did, skipping the dashboard; setup()
     * takes the activity through create, start and resume before it is returned.
     */
    private DeviceSettingActivity settings() {
        Intent intent = new Intent(AppHost.app(), DeviceSettingActivity.class).putExtra("did", did);
        return Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();
    }

    /**
     * Takes the first emission of the room's member list with blockingFirst, so the call waits on
     * the repository; true only if some member has this test's did.
     */
    private boolean inCloudGroup(GizGroup group) {
        for (GizGroupDevice d : DataRepository.getInstance().getGroupDevices(group.getId()).blockingFirst()) {
            if (d.getDid().equals(did)) return true;
        }
        return false;
    }

    /**
     * Consumes the next started activity through AppHost.follow and reports whether it is the home
     * screen.
     */
    private static boolean navigated() throws Exception {
        Activity next = AppHost.follow();
        return next instanceof NavigationActivity;
    }

    @Test
    public void moveToARoomThenRenameKeepsTheRoom() throws Exception {
        // The room's group address 0x8001 is what the save must later write into the light's own
        // group list.
        GizGroup kitchen = DataRepository.getInstance().addGroup(AppHost.app(), "Kitchen", null, 0x8001).blockingFirst();
        DashboardActivity d = DashboardTest.dashboard(did, 5);
        d.findViewById(R.id.setting_btn).performClick();
        DeviceSettingActivity s = (DeviceSettingActivity) AppHost.follow();
        assertEquals("Desk", ((EditText) s.findViewById(R.id.name_et)).getText().toString());
        s.findViewById(R.id.group_et).performClick();
        DashboardTest.pick(s, "Kitchen");
        s.findViewById(R.id.save_btn).performClick();
        // The light must hold exactly [0x8001], not merely contain it, and the local row's gid
        // must point at Kitchen before the cloud membership is checked.
        assertTrue(AppHost.await(() -> kitchen.getId().equals(dao.queryDevice(did).gid)
                && light.getGroups().equals(Collections.singletonList(0x8001)), 10000));
        assertTrue(inCloudGroup(kitchen));
        assertTrue(navigated());

        // Second pass: reopened settings must show the room already chosen, and a rename alone
        // must leave that room untouched everywhere.
        s = settings();
        assertEquals("Kitchen", ((EditText) s.findViewById(R.id.group_et)).getText().toString());
        ((EditText) s.findViewById(R.id.name_et)).setText("Lamp");
        s.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(() -> "Lamp".equals(CloudStore.device(did).alias)
                && "Lamp".equals(dao.queryDevice(did).name), 10000));
        assertEquals(kitchen.getId(), dao.queryDevice(did).gid);
        // The condition never holds, so this only gives 500 ms for any group command the rename
        // might send to reach the light before its groups are compared.
        AppHost.await(() -> false, 500);
        assertEquals(Collections.singletonList(0x8001), light.getGroups());
        assertTrue(inCloudGroup(kitchen));
        assertTrue(navigated());

        // A name of only spaces must raise the invalid_name dialog and leave both the local and
        // the cloud name at "Lamp".
        s = settings();
        ((EditText) s.findViewById(R.id.name_et)).setText("  ");
        s.findViewById(R.id.save_btn).performClick();
        AppHost.await(() -> false, 300);
        assertTrue(DashboardTest.dialogs(s).contains(s.getString(R.string.invalid_name)));
        assertEquals("Lamp", dao.queryDevice(did).name);
        assertEquals("Lamp", CloudStore.device(did).alias);
    }

    @Test
    public void changeGatewayThenRemove() throws Exception {
        MeshLight hub = new MeshLight("A4:C1:38:00:08:01", MeshLight.GATEWAY_PID, 0xFF);
        MeshAir.put(hub);
        // as the launch screen does
        GizSDK.getInstance().init(AppHost.app(), DataRepository.getInstance().getGizCloudAppInfo(),
                DataRepository.getInstance().getProductInfo(), ServerArea.US.getGizCloudDomain(), false);
        String hubDid = CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, hub.getWifiMac(), "FF", "hall", null).did;
        DashboardActivity d = DashboardTest.dashboard(did, 5);
        // Waits until the repository reports at least one gateway for the dashboard, so the
        // gateway picker opened below has an entry to choose.
        assertTrue(AppHost.await(() -> !DataRepository.getInstance().getGateways(d).isEmpty(), 10000));
        d.findViewById(R.id.setting_btn).performClick();
        DeviceSettingActivity s = (DeviceSettingActivity) AppHost.follow();
        s.findViewById(R.id.gateway_et).performClick();
        DashboardTest.pick(s, "hall");
        // Picking "hall" stores the hub's did as gw_id in the local row; the field text and the
        // cloud gwDid are checked against the same hub.
        assertTrue(AppHost.await(() -> hubDid.equals(dao.queryDevice(did).gw_id), 10000));
        assertEquals("hall", ((EditText) s.findViewById(R.id.gateway_et)).getText().toString());
        assertEquals(hubDid, CloudStore.device(did).gwDid);

        // a second gateway comes: the dialog opened again links the one picked
        String porchDid = CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, "a4c138000903", "FE", "porch", null).did;
        // porch is written to the DAO by hand, with only did, uid, mac and productKey set, so it
        // is known locally without a sync.
        MyDevice porch = new MyDevice();
        porch.did = porchDid;
        porch.uid = account.uid;
        porch.mac = "A4:C1:38:00:09:03";
        porch.productKey = CloudStore.GATEWAY_PRODUCT_KEY;
        dao.insert(porch);
        s.findViewById(R.id.gateway_et).performClick();
        DashboardTest.pick(s, "porch");
        assertTrue(AppHost.await(() -> porchDid.equals(dao.queryDevice(did).gw_id), 10000));

        // rebuilt without finishing (a rotation), the old screen leaves no listener with the SDK
        DeviceSettingActivity turned = s;
        s.recreate();
        AppHost.await(() -> false, 300);
        // Reads the SDK's private listener list through DashboardTest.field; the listener of the
        // screen that was recreated must no longer be in it.
        assertFalse(((List<?>) DashboardTest.field(GizSDK.getInstance(), "gizListenerList")).contains(turned.changeGatewayListener));
        s = settings();

        s.findViewById(R.id.remove_btn).performClick();
        AppHost.await(() -> false, 300);
        // The remove button opens a confirmation dialog; the loop clicks submit_btn in every shown
        // DialogFragment whose dialog has one.
        for (Fragment f : s.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().findViewById(R.id.submit_btn) != null) {
                ((DialogFragment) f).getDialog().findViewById(R.id.submit_btn).performClick();
            }
        }
        // Removal deletes the local row and the light's name returns to "Mesh"; the cloud record
        // is then checked to have no users left.
        assertTrue(AppHost.await(() -> dao.queryDevice(did) == null && "Mesh".equals(light.getName()), 10000));
        assertTrue(CloudStore.device(did).users.isEmpty());
        assertTrue(navigated());
    }
}
