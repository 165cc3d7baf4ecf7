/*
 * Tests room management screens against the in-memory cloud store and local database: syncing,
 * renaming, gateway linking and deletion on the room list, and adding a room with a gateway and
 * then linking mesh lights. Two edge cases are also covered: leaving the add screen mid-request,
 * and linking into a room the database lacks. setUp launches an account, calls the mesh SDK's
 * bound-device sync, and binds a mesh gateway named Hub in the store, keeping its did in hub. The
 * helpers idle the looper to find the latest dialog fragment of a type, and find list rows by a
 * text view. Another helper reads a group back from a fresh cloud sync, so checks reflect the
 * cloud rather than only the screen.
 */
package com.gartalin.eiq.room;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.dialog.BottomMenuDialog;
import com.gartalin.eiq.dialog.InputDialog;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.model.MyProduct;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.core.MeshAdapter;
import com.mivedex.mesh.giz.GizSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.CloudStore;
import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private final DataRepository repo = DataRepository.getInstance();
    private Account account;
    /**
     * The did of the Hub gateway, compared against a room's gw_did after linking.
     */
    private String hub;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.launched("rooms@example.com");
        GizSDK.getInstance().syncBoundDevice(account.uid, account.token);
        // The gateway is bound on the cloud only; each test syncs devices before a screen needs
        // it.
        hub = CloudStore.bind(account.uid, MyProduct.GATEWAY_MESH.getKey(), "A4C1380005FF", "255", "Hub", null).did;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * After idling, the found variable is overwritten on each match, so the last added fragment of
     * the type is returned, or null. The unchecked cast is guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T dialog(AppCompatActivity a, Class<T> type) {
        shadowOf(a.getMainLooper()).idle();
        T found = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) found = (T) f;
        }
        return found;
    }

    private static View row(RecyclerView list, String name) {
        return row(list, R.id.nameTx, name);
    }

    /**
     * Only laid-out children of the RecyclerView are scanned, so a row not yet bound or scrolled
     * off returns null.
     */
    private static View row(RecyclerView list, int id, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(((TextView) v.findViewById(id)).getText().toString())) return v;
        }
        return null;
    }

    /**
     * Each call runs a full cloud sync. A null result means the cloud no longer has the room,
     * which is how deletion is proven.
     */
    private GizGroup cloudGroup(String id) {
        for (GizGroup g : repo.syncGroups(AppHost.app()).blockingFirst()) {
            if (g.getId().equals(id)) return g;
        }
        return null;
    }

    @Test
    public void listRenamesLinksGatewayAndDeletesEmptyRooms() throws Exception {
        // Syncing before the list opens puts Hub in the local store for the gateway menu.
        repo.syncDevices(AppHost.app()).blockingFirst();
        String lamp = CloudStore.bind(account.uid, MyProduct.LIGHT_RGB.getKey(), "A4C138000501", "01", "Lamp", null).did;
        GizGroup kitchen = repo.addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        GizGroup hall = repo.addGroup(AppHost.app(), "Hall", "", 0x8002).blockingFirst();
        // Lamp joins Kitchen so that room is not empty when deletion is tried later.
        repo.joinGroup(kitchen.getId(), List.of(lamp)).blockingFirst();
        // the rooms are on the cloud only; the list syncs them
        AppDatabase db = AppDatabase.getInstance(AppHost.app());
        // Clearing local rooms leaves them only on the cloud, so the rows below prove the list
        // syncs them.
        db.getGroupDao().delete(db.getGroupDao().queryGroups(account.uid));

        RoomListActivity a = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.room_list_view);
        assertTrue(AppHost.await(() -> row(list, "Kitchen") != null && row(list, "Hall") != null, 5000));

        row(list, "Kitchen").findViewById(R.id.edit_name_btn).performClick();
        InputDialog input = dialog(a, InputDialog.class);
        EditText name = input.getView().findViewById(R.id.content_et);
        // Each refused name keeps the input dialog open. A blank name and "Kitchen-Pantry1" give
        // invalid_name, while "Hall", already used, gives name_already_use.
        for (String refused : new String[]{" ", "Kitchen-Pantry1", "Hall"}) {
            name.setText(refused);
            input.getView().findViewById(R.id.submit_btn).performClick();
            assertNotNull(dialog(a, InputDialog.class));
            assertEquals(a.getString(refused.equals("Hall") ? R.string.name_already_use : R.string.invalid_name),
                    ShadowToast.getTextOfLatestToast());
        }
        name.setText("Pantry");
        input.getView().findViewById(R.id.submit_btn).performClick();
        // The rename must reach both the row and the cloud record under Kitchen's unchanged id.
        assertTrue(AppHost.await(() -> row(list, "Pantry") != null, 5000));
        assertEquals("Pantry", cloudGroup(kitchen.getId()).getGroup_name());
        // The wait dialog must be gone before the next step so dialog() doesn't return a stale
        // one.
        assertTrue(AppHost.await(() -> dialog(a, WaitDialog.class) == null, 3000));

        row(list, "Hall").findViewById(R.id.link_gateway_btn).performClick();
        RecyclerView gateways = dialog(a, BottomMenuDialog.class).getDialog().findViewById(R.id.item_list_view);
        // Only Hub can be offered, since it is the account's sole gateway.
        assertTrue(AppHost.await(() -> gateways.getChildCount() == 1, 3000));
        row(gateways, R.id.name_tx, "Hub").performClick();
        assertTrue(AppHost.await(() -> "Hub".equals(((TextView) row(list, "Hall").findViewById(R.id.gatewayTx)).getText().toString()), 5000));
        // Linking stores Hub's did as the room's gateway on the cloud.
        assertEquals(hub, cloudGroup(hall.getId()).getGw_did());
        assertTrue(AppHost.await(() -> dialog(a, WaitDialog.class) == null, 3000));

        // Pantry, the renamed Kitchen, still holds Lamp. Deletion is therefore refused with a
        // message in the wait dialog, and the room stays on the cloud.
        row(list, "Pantry").findViewById(R.id.delete_btn).performClick();
        dialog(a, SelectDialog.class).getView().findViewById(R.id.submit_btn).performClick();
        TextView msg = dialog(a, WaitDialog.class).getView().findViewById(R.id.msg_tv);
        assertTrue(AppHost.await(() -> a.getString(R.string.please_remove_device_from_room_first).equals(msg.getText().toString()), 5000));
        assertNotNull(cloudGroup(kitchen.getId()));
        assertTrue(AppHost.await(() -> dialog(a, WaitDialog.class) == null, 3000));
        // Hall holds no device, so confirming removes both its row and its cloud record.
        row(list, "Hall").findViewById(R.id.delete_btn).performClick();
        dialog(a, SelectDialog.class).getView().findViewById(R.id.submit_btn).performClick();
        assertTrue(AppHost.await(() -> row(list, "Hall") == null, 5000));
        assertEquals(null, cloudGroup(hall.getId()));
    }

    @Test
    public void addRoomWithGatewayAndLinkLights() throws Exception {
        MsgCenter.getInstance().init(AppHost.app());
        // Two mesh lights that differ in MAC and in the last argument.
        MeshLight desk = new MeshLight("A4:C1:38:00:05:01", 0x4303, 1);
        MeshLight lamp = new MeshLight("A4:C1:38:00:05:02", 0x4303, 2);
        AppHost.bindToMesh(account, desk, lamp);
        String d1 = CloudStore.bind(account.uid, MyProduct.LIGHT_RGB.getKey(), desk.getMac(), "01", "Desk", null).did;
        CloudStore.bind(account.uid, MyProduct.LIGHT_RGB.getKey(), lamp.getMac(), "02", "Lamp", null);
        repo.syncDevices(AppHost.app()).blockingFirst();
        MeshAdapter mesh = MainConnection.share().getMeshAdapter();
        // Up to three connect attempts, each waiting up to 15 s for status 200. Nothing is
        // asserted here; the group checks below depend on the connection.
        for (int i = 0; i < 3 && mesh.getConnectionInfo().getStatus() != 200; i++) {
            MsgCenter.getInstance().connect(account); // as the home screen does on resume
            AppHost.await(() -> mesh.getConnectionInfo().getStatus() == 200, 15000);
        }

        RoomListActivity rooms = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        rooms.findViewById(R.id.add_room_btn).performClick();
        AddRoomActivity add = (AddRoomActivity) AppHost.follow();
        RecyclerView gateways = add.findViewById(R.id.gateway_list_view);
        assertTrue(AppHost.await(() -> gateways.getChildCount() == 1 && row(gateways, R.id.name_tx, "Hub") != null, 3000));
        add.findViewById(R.id.next_btn).performClick();
        // An empty name sets an error on the field and the screen stays open.
        assertEquals(add.getString(R.string.invalid_name), ((EditText) add.findViewById(R.id.name_et)).getError().toString());
        ((EditText) add.findViewById(R.id.name_et)).setText("Office");
        add.findViewById(R.id.next_btn).performClick();
        assertTrue(AppHost.await(add::isFinishing, 5000));
        // The new room is looked up locally by the account uid and String.valueOf(0x8001), which
        // is "32769".
        GizGroup office = AppDatabase.getInstance(add).getGroupDao().queryGroup(account.uid, String.valueOf(0x8001));
        assertEquals("Office", cloudGroup(office.getId()).getGroup_name());
        // The room was added with Hub, the only gateway listed.
        assertEquals(hub, cloudGroup(office.getId()).getGw_did());

        // Finishing the add screen leads to the device-linking screen for the new room.
        GroupLinkDeviceActivity link = (GroupLinkDeviceActivity) AppHost.follow();
        RecyclerView devices = link.findViewById(R.id.device_list_view);
        // Three rows are awaited, and the account has three bound devices.
        assertTrue(AppHost.await(() -> devices.getChildCount() == 3, 3000));
        row(devices, R.id.name_tx, "Desk").findViewById(R.id.check_iv).performClick();
        link.findViewById(R.id.bind_btn).performClick();
        // Binding writes 0x8001 into Desk's mesh groups and finishes the screen. Lamp, left
        // unchecked, gets no group.
        assertTrue(AppHost.await(() -> desk.getGroups().contains(0x8001) && link.isFinishing(), 5000));
        assertTrue(lamp.getGroups().isEmpty());
        assertEquals(office.getId(), AppDatabase.getInstance(link).getDeviceDao().queryDevice(d1).gid);
        // The repository lists only Desk as a member of the new room.
        assertEquals(List.of(d1), repo.getGroupDevices(office.getId()).blockingFirst()
                .stream().map(g -> g.getDid()).toList());
    }

    @Test
    public void leftAddRoomAndUnstoredRoomLink() throws Exception {
        String lamp = CloudStore.bind(account.uid, MyProduct.LIGHT_RGB.getKey(), "A4C138000501", "01", "Lamp", null).did;
        repo.syncDevices(AppHost.app()).blockingFirst();
        // the user leaves the add screen while the room is being added
        ActivityController<AddRoomActivity> screen = Robolectric.buildActivity(AddRoomActivity.class).setup();
        AddRoomActivity add = screen.get();
        ((EditText) add.findViewById(R.id.name_et)).setText("Den");
        // Next is pressed and the screen is left and destroyed while the add request is still
        // running.
        add.findViewById(R.id.next_btn).performClick();
        add.findViewById(R.id.back_btn).performClick();
        screen.pause().stop().destroy();
        // Destroying the screen must dispose its pending task.
        assertTrue(AppHost.await(() -> add.task.isDisposed(), 5000));
        // An await on false always runs its full 300 ms, giving any late callback time to start an
        // activity before the queue is checked.
        AppHost.await(() -> false, 300);
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // a room the cloud has but the database does not
        GizGroup study = repo.addGroup(AppHost.app(), "Study", "", 0x8002).blockingFirst();
        AppDatabase db = AppDatabase.getInstance(AppHost.app());
        // Deleting local rooms after the cloud add leaves Study known only to the cloud.
        db.getGroupDao().delete(db.getGroupDao().queryGroups(account.uid));
        // The screen is opened directly with Study's id as its "gid" extra.
        GroupLinkDeviceActivity link = Robolectric.buildActivity(GroupLinkDeviceActivity.class,
                new Intent(AppHost.app(), GroupLinkDeviceActivity.class).putExtra("gid", study.getId())).setup().get();
        RecyclerView devices = link.findViewById(R.id.device_list_view);
        assertTrue(AppHost.await(() -> row(devices, R.id.name_tx, "Lamp") != null, 3000));
        row(devices, R.id.name_tx, "Lamp").findViewById(R.id.check_iv).performClick();
        link.findViewById(R.id.bind_btn).performClick();
        TextView msg = dialog(link, WaitDialog.class).getView().findViewById(R.id.msg_tv);
        // Linking must succeed even though the room was missing locally, shown by the success text
        // in the wait dialog.
        assertTrue(AppHost.await(() -> link.getString(R.string.success).equals(msg.getText().toString()), 5000));
        assertTrue(AppHost.await(link::isFinishing, 5000));
        // Lamp's local record now carries Study's id as its room.
        assertEquals(study.getId(), db.getDeviceDao().queryDevice(lamp).gid);
    }
}
