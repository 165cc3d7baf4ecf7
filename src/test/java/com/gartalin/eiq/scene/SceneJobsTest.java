/*
 * Drives the scenes tab of the home screen and the scene editor under Robolectric, checking each
 * step in three places: the scene bytes stored on two MeshLight lights, the cloud's scene list and
 * the local scene table. setUp signs in a user, connects the message centre, puts desk (mesh
 * address 5) and lamp (6) on the mesh, binds both plus a third light in the cloud, and adds room
 * group 0x8001 named Lounge. Each test first opens the home screen through home(), which waits
 * until both lights report status, then taps views and follows each started screen with next().
 * The tests therefore depend on the app opening screens in the order each flow expects. The click
 * helpers idle the main looper so that posted UI work has run before the next assertion.
 */
package com.gartalin.eiq.scene;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.scene.action.SceneColorActivity;
import com.gartalin.eiq.scene.action.SceneMoreActivity;
import com.gartalin.eiq.scene.action.SceneOnOffActivity;
import com.gartalin.eiq.scene.edit.EditSceneActivity;
import com.gartalin.eiq.scene.target.ChooseTargetActivity;
import com.gartalin.eiq.widget.ColorPicker;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.CloudStore;
import standin.MeshLight;

/** The scenes tab: list (cloud sync, run) and the editor (targets, actions, save, remove, delete, refusals). */
@RunWith(RobolectricTestRunner.class)
public class SceneJobsTest {
    private Account account;
    private MeshLight desk, lamp;
    /**
     * Cloud device id returned when desk is bound; the edit test checks that the saved task
     * targets it.
     */
    private String deskDid;
    /**
     * Controller of the screen last built by home(); the edit test pauses and resumes it so the
     * home screen syncs again after a delete.
     */
    private ActivityController<NavigationActivity> homeScreen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        account = AppHost.signedIn("scene@example.com");
        MsgCenter.getInstance().init(AppHost.app());
        desk = new MeshLight("A4:C1:38:00:07:05", 0x0103, 5);
        lamp = new MeshLight("A4:C1:38:00:07:06", 0x0103, 6);
        AppHost.bindToMesh(account, desk, lamp);
        // The fourth argument matches each light's mesh address, "5" for desk and "6" for lamp.
        deskDid = CloudStore.bind(account.uid, MyProduct.BULB_RGB.getKey(), desk.getMac(), "5", "Desk", null).did;
        CloudStore.bind(account.uid, MyProduct.BULB_RGB.getKey(), lamp.getMac(), "6", "Lamp", null);
        // a light bound in the cloud that is not on the air
        CloudStore.bind(account.uid, MyProduct.BULB_RGB.getKey(), "A4:C1:38:00:07:09", "9", "Attic", null);
        // blockingFirst waits for the room to exist before any test starts.
        DataRepository.getInstance().addGroup(AppHost.app(), "Lounge", null, 0x8001).blockingFirst();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    @Test
    public void sceneListSyncsFromTheCloudAndRunsACard() throws Exception {
        // Scene ids 2, 3, 3 and 20: the sync is expected to keep Dinner and Late and to drop Old,
        // whose id Late also uses, and Stray, whose id lies outside the kept range.
        addCloudScene("Dinner", 2);
        addCloudScene("Old", 3);
        addCloudScene("Late", 3);
        addCloudScene("Stray", 20);
        // a plain numeric remark in the kept range
        SceneRequest numbered = new SceneRequest();
        numbered.setScene_name("Numbered");
        numbered.setRemark("17");
        numbered.setTasks(new ArrayList<>());
        DataRepository.getInstance().addScene(numbered).blockingFirst().close();
        NavigationActivity home = home();
        // Four fixed cards come first, then the cloud scenes; Numbered is stored but gets no card.
        assertTrue(AppHost.await(() -> cards(home).equals(List.of("Reading", "Movie", "Party", "Sleep", "Dinner", "Late")), 10000));
        // The sync also deletes Old and Stray from the cloud, which leaves three scenes.
        assertTrue(AppHost.await(() -> cloudNames().equals(List.of("Dinner", "Late", "Numbered")), 10000));
        // The plain remark "17" alone is enough to file the scene under scene id 17.
        assertEquals("Numbered", storedScene(17).name);

        // Added after the list has loaded, so only a refresh can bring Brunch in.
        addCloudScene("Brunch", 4);
        SceneFragment scenes = fragmentOf(home, SceneFragment.class);
        SwipeRefreshLayout refresh = scenes.getView().findViewById(R.id.refresh_layout);
        // Called directly, standing in for the swipe gesture.
        scenes.onRefresh();
        // the synced scenes are stored on a worker; the spinner stops on the main thread, when its looper runs
        for (long end = System.currentTimeMillis() + 10000; storedScene(4) == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Half a second of wall time with no looper idling, so the refreshing flag is read while
        // its stop is still queued.
        Thread.sleep(500);
        // Still spinning proves that the stop waits for the main looper and not for the worker.
        assertTrue(refresh.isRefreshing());
        assertTrue(AppHost.await(() -> cards(home).contains("Brunch") && !refresh.isRefreshing(), 10000));

        // Stores scene 2 on desk straight through the message centre, so that running Dinner
        // (scene id 2) has something to recall.
        MsgCenter.getInstance().send(LightRequest.addScene(2, 0, 0, 0, 255, 0, 0).setMeshAddress(5), false);
        assertTrue(AppHost.await(() -> desk.getScenes().containsKey(2), 10000));
        cardOf(home, "Dinner").findViewById(R.id.content_layout).performClick();
        // Running the card recalls scene 2 on desk, which turns it on with the stored red of 255.
        assertTrue(AppHost.await(() -> desk.getRed() == 255 && desk.isOn(), 10000));
    }

    @Test
    public void sceneEditBuildsSavesRemovesAndDeletesAScene() throws Exception {
        // With one cloud scene at id 1, the editor's next free id is 2.
        addCloudScene("Dinner", 1);
        NavigationActivity home = home();
        // Makes lamp a member of group 0x8001, so the Lounge room later has a light to receive the
        // scene.
        MsgCenter.getInstance().send(MeshRequest.joinGroup(0x8001).setMeshAddress(6), false);
        // Five cards: the four fixed ones plus Dinner.
        assertTrue(AppHost.await(() -> cards(home).size() == 5 && lamp.getGroups().contains(0x8001), 10000));
        click(home, R.id.add_scene_btn);
        EditSceneActivity edit = next(EditSceneActivity.class);
        assertEquals(2, edit.sceneId);

        // a light, switched on with a colour
        ((EditText) edit.findViewById(R.id.name_et)).setText("Evening");
        // Adding a target walks through ChooseTarget, then OnOff, then Color.
        click(edit, R.id.add_target_btn);
        clickText(next(ChooseTargetActivity.class), "Desk");
        click(next(SceneOnOffActivity.class), R.id.on_btn);
        SceneColorActivity color = next(SceneColorActivity.class);
        // opening the screen leaves the light's colour alone; the save keeps the lowered brightness
        assertFalse(AppHost.await(() -> desk.getRed() != 255, 1000));
        ((SeekBar) color.findViewById(R.id.brightness_bar)).setProgress(48);
        // The expected colour is the picker's colour with its HSV value forced to 0.5, the result
        // the test pairs with brightness 48.
        float[] hsv = new float[3];
        Color.colorToHSV(((ColorPicker) color.findViewById(R.id.colorPicker)).getDisplayColor(), hsv);
        hsv[2] = 0.5F;
        int c = Color.HSVToColor(hsv);
        click(color, R.id.save_btn);
        edit = next(EditSceneActivity.class);
        // The save writes scene 2 to desk before the editor comes back: four zero bytes, then the
        // red, green and blue of c.
        assertArrayEquals(new byte[]{0, 0, 0, 0, (byte) Color.red(c), (byte) Color.green(c), (byte) Color.blue(c)}, desk.getScenes().get(2));
        GizScene saved = cloudScene("Evening");
        // The scene id is carried in the cloud scene's remark JSON.
        assertTrue(saved.getRemark().contains("\"sceneId\":2"));
        assertEquals(deskDid, saved.getTasks().get(0).getDid());
        assertEquals("Evening", storedScene(2).name);

        // a room, switched off
        click(edit, R.id.add_target_btn);
        ChooseTargetActivity choose = next(ChooseTargetActivity.class);
        // Switches the chooser to its room list before picking Lounge.
        click(choose, R.id.choose_room_btn);
        clickText(choose.findViewById(R.id.choose_room_frag), "Lounge");
        click(next(SceneOnOffActivity.class), R.id.off_btn);
        edit = next(EditSceneActivity.class);
        // Lamp, the only member of the room, gets scene 2 as seven zero bytes; the cloud and the
        // table each now hold two tasks.
        assertArrayEquals(new byte[7], lamp.getScenes().get(2));
        assertEquals(2, cloudScene("Evening").getTasks().size());
        assertEquals(2, storedScene(2).parseTaskBeans().size());

        // the light's task edited again: an effect
        clickText(edit, "Desk");
        click(next(SceneOnOffActivity.class), R.id.on_btn);
        click(next(SceneColorActivity.class), R.id.more_btn);
        SceneMoreActivity more = next(SceneMoreActivity.class);
        click(more, R.id.flash_radio);
        click(more, R.id.save_btn);
        edit = next(EditSceneActivity.class);
        // The flash effect sets the first scene byte on desk to 1.
        assertEquals(1, desk.getScenes().get(2)[0]);
        assertEquals(2, cloudScene("Evening").getTasks().size());

        // rename, remove the room's task, then delete the scene
        EditSceneActivity last = edit;
        ((EditText) edit.findViewById(R.id.name_et)).setText("Night");
        click(edit, R.id.save_btn);
        // Waits for the rename to reach the cloud and for the wait dialog, the one holding msg_tv,
        // to close.
        assertTrue(AppHost.await(() -> cloudNames().contains("Night") && dialogView(last, R.id.msg_tv) == null, 10000));
        assertEquals("Night", storedScene(2).name);
        // an unsaved name and picture outlast the task's removal
        ((EditText) edit.findViewById(R.id.name_et)).setText("Late");
        RecyclerView pics = edit.findViewById(R.id.pic_list_view);
        // Takes the first visible picture, or the second when the first sits at adapter position
        // 2; picked records that position's image name for the check below.
        View pic = pics.getChildAt(pics.getChildAdapterPosition(pics.getChildAt(0)) == 2 ? 1 : 0);
        String picked = SceneRemarkUtils.getImg(pics.getChildAdapterPosition(pic));
        pic.performClick();
        // Removing the Lounge row clears scene 2 from lamp and drops one task from the table and
        // the cloud; the cloud name stays Night because Late was never saved.
        rowOf(edit, "Lounge").findViewById(R.id.delete_btn).performClick();
        assertTrue(AppHost.await(() -> !lamp.getScenes().containsKey(2) && dialogView(last, R.id.msg_tv) == null, 10000));
        assertEquals(1, storedScene(2).parseTaskBeans().size());
        assertEquals(1, cloudScene("Night").getTasks().size());
        clickText(edit, "Desk");
        // Reopening Desk hands the unsaved name and picture to the on/off screen as intent extras.
        Intent onOff = next(SceneOnOffActivity.class).getIntent();
        assertEquals("Late", onOff.getStringExtra("sceneName"));
        assertEquals(picked, onOff.getStringExtra("imageNamed"));
        click(edit, R.id.delete_btn);
        // Confirms the delete in the dialog.
        dialogView(edit, R.id.submit_btn).performClick();
        // NavigationActivity is singleTask: the home screen comes back and syncs its scenes tab
        assertTrue(AppHost.await(() -> {
            // getNextStartedActivity removes each intent it returns, so the loop consumes started
            // screens until the home screen's intent appears.
            Intent i = shadowOf(AppHost.app()).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(NavigationActivity.class.getName());
        }, 10000));
        // Pausing and resuming the original controller is what makes the scenes tab sync.
        homeScreen.pause().resume();
        // The table row and the card are gone; the four fixed cards and Dinner remain.
        assertTrue(AppHost.await(() -> storedScene(2) == null && cards(home).size() == 5, 10000));
        assertFalse(desk.getScenes().containsKey(2));
        assertEquals(List.of("Dinner"), cloudNames());
    }

    @Test
    public void sceneEditRefusesBadNamesAndOfflineLights() throws Exception {
        addCloudScene("Dinner", 1);
        addCloudScene("Party time", 2);
        NavigationActivity home = home();
        // Six cards: the four fixed ones plus the two cloud scenes.
        assertTrue(AppHost.await(() -> cards(home).size() == 6, 10000));
        // The card's edit button opens the editor with the scene's name filled in.
        cardOf(home, "Dinner").findViewById(R.id.edit_scene_btn).performClick();
        EditSceneActivity edit = next(EditSceneActivity.class);
        EditText name = edit.findViewById(R.id.name_et);
        assertEquals("Dinner", name.getText().toString());

        name.setText("");
        click(edit, R.id.save_btn);
        // An empty name is refused on save with the name_is_illegal dialog.
        assertEquals(edit.getString(R.string.name_is_illegal), dialogText(edit, R.id.content_tx));
        dismissDialogs(edit);
        name.setText("Party time");
        click(edit, R.id.add_target_btn);
        // The name of another scene is refused even when the user only adds a target, before any
        // screen starts.
        assertEquals(edit.getString(R.string.name_already_use), dialogText(edit, R.id.content_tx));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertEquals(List.of("Dinner", "Party time"), cloudNames());

        dismissDialogs(edit);
        // The scene's own name passes the duplicate check.
        name.setText("Dinner");
        click(edit, R.id.add_target_btn);
        clickText(next(ChooseTargetActivity.class), "Attic");
        SceneOnOffActivity onOff = next(SceneOnOffActivity.class);
        click(onOff, R.id.off_btn);
        // Attic is bound in the cloud but absent from the mesh, so the on/off screen reports it
        // offline.
        assertTrue(AppHost.await(() -> onOff.getString(R.string.device_offline).equals(dialogText(onOff, R.id.msg_tv)), 10000));
        // Nothing is saved after the refusal, either in the cloud or in the table.
        assertEquals(0, cloudScene("Dinner").getTasks().size());
        assertEquals(0, storedScene(1).parseTaskBeans().size());
    }

    /** The home screen, synced and connected to the mesh, on its scenes tab. */
    private NavigationActivity home() {
        // Keeps the controller in homeScreen so that a test can pause and resume it later.
        ActivityController<NavigationActivity> c = homeScreen = Robolectric.buildActivity(NavigationActivity.class).setup();
        // a slow first start can outlast the app's single 10 s scan; coming back to the screen scans again
        for (int i = 0; i < 3 && !AppHost.await(() -> online(5) && online(6), 12000); i++) {
            c.pause().resume();
        }
        assertTrue(online(5) && online(6));
        click(c.get(), R.id.navigation_scene);
        return c.get();
    }

    /**
     * True only when a status entry exists for the address with a non-zero seq; an entry whose seq
     * is 0 counts as offline.
     */
    private static boolean online(int address) {
        DeviceStatus s = MsgCenter.getInstance().getStatusSparse().get(address);
        return s != null && s.seq != 0;
    }

    private static void addCloudScene(String name, int sceneId) {
        SceneRequest scene = new SceneRequest();
        scene.setScene_name(name);
        // The remark JSON carries the image and the scene id the sync reads; the task list is
        // empty.
        scene.setRemark("{\"imageNamed\":\"scener_img02\",\"sceneId\":" + sceneId + "}");
        scene.setTasks(new ArrayList<>());
        // blockingFirst waits for the cloud add, and the returned response is then closed.
        DataRepository.getInstance().addScene(scene).blockingFirst().close();
    }

    private static List<String> cloudNames() {
        List<String> names = new ArrayList<>();
        // Reads the live cloud list on every call, in the cloud's order.
        for (GizScene s : DataRepository.getInstance().getSceneList().blockingFirst()) names.add(s.getScene_name());
        return names;
    }

    private static GizScene cloudScene(String name) {
        for (GizScene s : DataRepository.getInstance().getSceneList().blockingFirst()) {
            if (s.getScene_name().equals(name)) return s;
        }
        // A missing scene fails the test with its name.
        throw new AssertionError("no cloud scene " + name);
    }

    private MyScene storedScene(int sceneId) {
        // Looks up by the account's uid and the scene id; it returns null when no row exists,
        // which the delete check relies on.
        return AppDatabase.getInstance(AppHost.app()).getSceneDao().queryScene(account.uid, sceneId);
    }

    /**
     * Only rows currently laid out, in child order; empty while the list view does not exist yet.
     */
    private static List<String> cards(NavigationActivity home) {
        RecyclerView list = home.findViewById(R.id.scene_list_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_tx)).getText().toString());
        }
        return names;
    }

    private static View cardOf(NavigationActivity home, String name) {
        RecyclerView list = home.findViewById(R.id.scene_list_view);
        // Child index equals the name's place in cards, since both walk the same laid-out
        // children.
        return list.getChildAt(cards(home).indexOf(name));
    }

    /**
     * Searches only the activity's top-level fragments, not child fragments.
     */
    private static <T> T fragmentOf(AppCompatActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type);
    }

    private static View dialogView(AppCompatActivity a, int id) {
        // Idling first lets a pending dialog show or close before the search; null means no dialog
        // holds the id.
        shadowOf(getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView().findViewById(id);
            }
        }
        return null;
    }

    private static String dialogText(AppCompatActivity a, int id) {
        View v = dialogView(a, id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /**
     * Dismisses every dialog fragment, then idles so the dismissals take effect before the next
     * step.
     */
    private static void dismissDialogs(AppCompatActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismiss();
        }
        shadowOf(getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // Depth-first; the root itself matches whether shown or not, while a match inside a child
        // counts only if it is shown, so hidden copies of the text are skipped.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null && f.isShown()) return f;
        }
        return null;
    }

    /** The list row that shows this text. */
    private static View rowOf(Activity a, String text) {
        // Climbs from the matched text until its parent is the RecyclerView; text outside any list
        // makes the climb fail.
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    private static void clickText(Activity a, String text) {
        clickText(a.getWindow().getDecorView(), text);
    }

    /** Taps what shows this text (its nearest clickable parent). */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The activity the app starts next. */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // Array holder, so the lambda can hand back the activity it followed.
        Activity[] a = new Activity[1];
        assertTrue(type + " not started", AppHost.await(() -> {
            try {
                // follow returns null until a screen has started; a ClassNotFoundException is
                // turned into a test failure.
                return (a[0] = AppHost.follow()) != null;
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }, 10000));
        // Demands the exact class, not a subclass.
        assertEquals(type, a[0].getClass());
        return type.cast(a[0]);
    }
}
