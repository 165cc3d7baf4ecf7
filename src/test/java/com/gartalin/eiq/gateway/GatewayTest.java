/*
 * Tests the gateway screens: GatewayActivity lists the account's gateways with their online state
 * and renames and unbinds them, BindGatewayActivity onboards a new gateway over Wi-Fi, and
 * LinkDevicesActivity assigns lights to a gateway. setUp leaves the SDK synced with the user,
 * MsgCenter started, the phone on a Wi-Fi network named "home" and the hub MeshLight in the air.
 * rows() flattens a list into one string, so a whole screen state is checked in a single
 * comparison. form() and linkedGateway() split onboarding so both pairing modes share it, and the
 * last test checks that recreated screens leave no old listener in the SDK.
 */
package com.gartalin.eiq.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.gateway.bind.BindGatewayActivity;
import com.gartalin.eiq.model.MyProduct;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.List;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    Account account;
    /**
     * Gateway-type light created with 0x01; after onboarding linkedGateway expects its mesh
     * address to read 0xFF.
     */
    final MeshLight hub = new MeshLight("A4:C1:38:00:04:01", MeshLight.GATEWAY_PID, 0x01);

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.launched("gw@example.com");
        // as the start and the home screen leave them: SDK started and knowing the user, mesh library up
        GizSDK.getInstance().syncBoundDevice(account.uid, account.token);
        MsgCenter.getInstance().init(AppHost.app());
        // The shadow WifiManager reports the SSID "home"; the bind form must show it, and the
        // Wi-Fi password is saved under it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        MeshAir.put(hub);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    <T extends Activity> T open(Class<T> type) {
        return AppHost.open(type, new Intent(AppHost.app(), type));
    }

    /** Each row as "name state", state being the gateway's online text or + / - for a checked light. */
    static String rows(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Gateway rows and light rows use different name view ids, chosen from the list's own
            // id.
            TextView name = row.findViewById(list.getId() == R.id.gateway_list_view ? R.id.nameTx : R.id.name_tx);
            sb.append(name.getText()).append(' ');
            if (list.getId() == R.id.gateway_list_view) {
                sb.append(((TextView) row.findViewById(R.id.gatewayTx)).getText()).append('|');
            } else {
                ImageView check = row.findViewById(R.id.check_icon);
                // "+" when the check icon was created from ic_checked, "-" otherwise; every row
                // ends with "|", so "lamp +|desk -|" describes two rows.
                sb.append(shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_checked ? '+' : '-').append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Takes the most recently added fragment as a DialogFragment and returns its content text;
     * with no fragment shown, fs.get(-1) throws.
     */
    static String prompt(Activity activity) {
        List<androidx.fragment.app.Fragment> fs = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        DialogFragment dialog = (DialogFragment) fs.get(fs.size() - 1);
        return ((TextView) dialog.requireView().findViewById(R.id.content_tx)).getText().toString();
    }

    @Test
    public void listsGatewaysAndUnbinds() throws Exception {
        // Only hall is bound with the hub's Wi-Fi MAC; the expected string lists hall as Online
        // and attic as Offline, in binding order.
        CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, hub.getWifiMac(), "FF", "hall", null);
        CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, "a4c138000301", "FF", "attic", null);

        Activity activity = open(GatewayActivity.class);
        RecyclerView list = activity.findViewById(R.id.gateway_list_view);
        assertTrue(AppHost.await(() -> "hall Online|attic Offline|".equals(rows(list)), 5000));
        assertEquals(2, AppDatabase.getInstance(activity).getDeviceDao().queryDevices(account.uid).size());

        // delete_btn on the first row unbinds hall, leaving only attic listed.
        list.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        assertTrue(AppHost.await(() -> "attic Offline|".equals(rows(list)), 5000));
        // the wait dialog covers the screen until it closes
        assertTrue(AppHost.await(() -> ((FragmentActivity) activity).getSupportFragmentManager().getFragments().isEmpty(), 3000));
        // The second removal uses the row's slide_remove_btn, after the first removal's wait
        // dialog has closed.
        list.getChildAt(0).findViewById(R.id.slide_remove_btn).performClick();
        assertTrue(AppHost.await(() -> list.getChildCount() == 0, 5000));
        // Both the cloud and the local table must end up empty for this account.
        assertTrue(CloudStore.devices(account.uid).isEmpty());
        assertTrue(AppDatabase.getInstance(activity).getDeviceDao().queryDevices(account.uid).isEmpty());
    }

    @Test
    public void renamesGateway() throws Exception {
        CloudStore.Device gateway = CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, "a4c138000301", "FF", "attic", null);
        Activity activity = open(GatewayActivity.class);
        RecyclerView list = activity.findViewById(R.id.gateway_list_view);
        assertTrue(AppHost.await(() -> list.getChildCount() == 1, 5000));
        list.getChildAt(0).findViewById(R.id.edit_name_btn).performClick();
        Activity edit = AppHost.follow();
        EditText name = edit.findViewById(R.id.name_et);
        assertEquals("attic", name.getText().toString());

        // A name of only spaces is refused with the invalid_name prompt, and the cloud alias stays
        // "attic".
        name.setText("   ");
        edit.findViewById(R.id.save_btn).performClick();
        AppHost.await(() -> false, 300);
        assertEquals(edit.getString(R.string.invalid_name), prompt(edit));
        assertEquals("attic", gateway.alias);

        name.setText("loft");
        edit.findViewById(R.id.save_btn).performClick();
        // A valid name must reach the local row and the cloud alias.
        assertTrue(AppHost.await(() -> "loft".equals(AppDatabase.getInstance(edit).getDeviceDao().queryDevice(gateway.did).name), 5000));
        assertEquals("loft", gateway.alias);
    }

    /** Home add menu: reset tips, then the Wi-Fi form filled with this password and mode. */
    Activity form(String password, boolean airLink) {
        Activity activity = open(BindGatewayActivity.class);
        ((CheckBox) activity.findViewById(R.id.check_box)).setChecked(true);
        activity.findViewById(R.id.next_btn).performClick();
        // Waits up to 2 s for the form; its network field must already hold the SSID from the
        // shadow connection.
        AppHost.await(() -> activity.findViewById(R.id.wifi_et) != null, 2000);
        assertEquals("home", ((EditText) activity.findViewById(R.id.wifi_et)).getText().toString());
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        ((EditText) activity.findViewById(R.id.gateway_et)).setText("porch");
        ((ToggleButton) activity.findViewById(R.id.toggleButton)).setChecked(airLink);
        activity.findViewById(R.id.next_btn).performClick();
        return activity;
    }

    /** The bind screen closed into LinkDevicesActivity for the stand-in gateway, bound into the user's mesh. */
    GizDevice linkedGateway(Activity activity, String password) throws Exception {
        // Onboarding gets up to 40 s before the bind screen must be finishing.
        assertTrue(AppHost.await(activity::isFinishing, 40000));
        AppHost.await(() -> false, 300);
        Activity link = AppHost.follow();
        assertTrue(link instanceof LinkDevicesActivity);
        // After follow() has taken LinkDevicesActivity, no further started screen may remain.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        // The onboarded device arrives as the Parcelable extra "gateway"; its MAC, cloud alias and
        // the saved password are checked against what the form sent.
        GizDevice gateway = link.getIntent().getParcelableExtra("gateway");
        assertEquals(account.getMeshName(), hub.getName());
        assertEquals(0xFF, hub.getMeshAddress());
        assertEquals(hub.getWifiMac(), gateway.getMacAddress());
        assertEquals("porch", CloudStore.device(gateway.getDid()).alias);
        assertEquals(password, DataRepository.getInstance().getWifiPassword(activity, "home"));
        return gateway;
    }

    @Test
    public void airLinkOnboardsGateway() throws Exception {
        // In air-link mode the returned device must also be subscribed.
        GizDevice gateway = linkedGateway(form("password1", true), "password1");
        assertTrue(gateway.isSubscribed());
    }

    @Test
    public void blePairSendsWifiAndRegistersGateway() throws Exception {
        // In Bluetooth mode the SSID and password must have been written into the hub itself.
        linkedGateway(form("password2", false), "password2");
        assertEquals("home", hub.getSsid());
        assertEquals("password2", hub.getWifiPassword());
    }

    @Test
    public void shortPasswordIsRefused() {
        // "short12" has seven characters and is refused: the password field shows the error, and
        // the stored password for "home" is still the empty string.
        Activity activity = form("short12", true);
        AppHost.await(() -> false, 300);
        EditText password = activity.findViewById(R.id.password_et);
        assertEquals(activity.getString(R.string.error_wifi_password_invaild), password.getError().toString());
        assertEquals("", DataRepository.getInstance().getWifiPassword(activity, "home"));
    }

    @Test
    public void linksCheckedLightsThroughGateway() throws Exception {
        String bulb = MyProduct.BULB_RGB.getKey();
        CloudStore.Device gateway = CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, hub.getWifiMac(), "FF", "hall", null);
        // lamp is bound already pointing at hall (last argument); desk has no gateway and a mesh
        // id written with a "0x" prefix.
        CloudStore.Device lamp = CloudStore.bind(account.uid, bulb, "a4c138000502", "05", "lamp", gateway.did);
        // a mesh id with the hex prefix, as the cloud may send it
        CloudStore.Device desk = CloudStore.bind(account.uid, bulb, "a4c138000503", "0x1A2B", "desk", null);
        Activity activity = open(GatewayActivity.class);
        RecyclerView list = activity.findViewById(R.id.gateway_list_view);
        assertTrue(AppHost.await(() -> "hall Online|".equals(rows(list)), 5000));
        list.getChildAt(0).findViewById(R.id.link_gateway_btn).performClick();

        LinkDevicesActivity link = (LinkDevicesActivity) AppHost.follow();
        RecyclerView grid = link.findViewById(R.id.device_list_view);
        // Rows are read only once the screen's disposable reports disposed.
        assertTrue(AppHost.await(() -> link.disposable.isDisposed(), 5000));
        // lamp starts checked because its gateway is already hall; desk starts unchecked.
        assertEquals("lamp +|desk -|", rows(grid));
        link.findViewById(R.id.check_all_btn).performClick();
        AppHost.await(() -> false, 100);
        assertEquals("lamp +|desk +|", rows(grid));
        link.findViewById(R.id.clear_btn).performClick();
        AppHost.await(() -> false, 100);
        assertEquals("lamp -|desk -|", rows(grid));
        // Tapping row 1 toggles only desk.
        grid.getChildAt(1).performClick();
        assertEquals("lamp -|desk +|", rows(grid));

        // Linking must finish the screen, give desk this gateway in the cloud and in its local
        // gw_id, and store its mesh id without the "0x" prefix.
        link.findViewById(R.id.link_btn).performClick();
        assertTrue(AppHost.await(link::isFinishing, 5000));
        assertEquals(gateway.did, desk.gwDid);
        assertEquals(gateway.did, AppDatabase.getInstance(link).getDeviceDao().queryDevice(desk.did).gw_id);
        assertEquals("1A2B", desk.meshId);
    }

    @SuppressWarnings("unchecked")
    static List<GizListener> sdkListeners() throws Exception {
        // Reads the SDK's private gizListenerList by reflection; Field.get returns the list object
        // itself, so contains() sees the current registrations.
        Field f = GizSDK.class.getDeclaredField("gizListenerList");
        f.setAccessible(true);
        return (List<GizListener>) f.get(GizSDK.getInstance());
    }

    @Test
    public void screensOpenFromAppAndLeaveNoListenerWhenRecreated() throws Exception {
        // The static start helper launches the bind screen from the application context; the
        // recorded intent names its class.
        BindGatewayActivity.start(AppHost.app());
        assertEquals(BindGatewayActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        CloudStore.bind(account.uid, CloudStore.GATEWAY_PRODUCT_KEY, hub.getWifiMac(), "FF", "hall", null);
        ActivityController<GatewayActivity> gateways = Robolectric.buildActivity(GatewayActivity.class).setup();
        GizListener old = gateways.get().gizListener;
        // recreate() builds a new instance; the first instance's gizListener must be gone from the
        // SDK list.
        gateways.recreate();
        assertFalse(sdkListeners().contains(old));
        RecyclerView list = gateways.get().findViewById(R.id.gateway_list_view);
        assertTrue(AppHost.await(() -> "hall Online|".equals(rows(list)), 5000));
        list.getChildAt(0).findViewById(R.id.link_gateway_btn).performClick();
        // The link screen is built from the intent that the link button recorded.
        ActivityController<LinkDevicesActivity> link = Robolectric.buildActivity(LinkDevicesActivity.class,
                shadowOf(AppHost.app()).getNextStartedActivity()).setup();
        old = link.get().gizListener;
        link.recreate();
        assertFalse(sdkListeners().contains(old));
        // After its recreate, the new link screen's own listener must be registered.
        assertTrue(sdkListeners().contains(link.get().gizListener));
        // Both controllers are torn down, link screen first, so neither screen stays open after
        // the test.
        link.pause().stop().destroy();
        gateways.pause().stop().destroy();
    }
}
