/*
 * Drives the timers tab of the home screen and the timer editor under Robolectric, checking the
 * timer bytes a MeshLight receives, the local scheduler table and the cloud's room and scene
 * timers. kitchenAndEvening sets the static account, room and scene that timersTab, cloudTimers
 * and the tests read, so it has to run first. open records the started intent and follows it to
 * the editor; save clicks save, waits for the editor to finish and returns RESULT_OK to the home
 * screen with that intent, so each save needs an earlier open. One test creates, lists, toggles,
 * edits and deletes timers. The other covers refusals, the limit of 16 timers, a cloud error on a
 * toggle, and leaving the screen while a toggle is pending.
 */
package com.gartalin.eiq.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.GizCloud;
import com.gartalin.eiq.api.entity.GizScheduler;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.ServerArea;
import com.gartalin.eiq.widget.WheelView;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.plugins.RxJavaPlugins;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.MeshLight;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    /**
     * Static and set by kitchenAndEvening; the timer helpers read the account's uid and token.
     */
    public static Account account;
    public static GizGroup room;
    public static MyScene scene;
    /**
     * Set by timersTab; tearDown destroys it unless a test has already done so and cleared it.
     */
    private ActivityController<NavigationActivity> screen;
    private NavigationActivity home;
    /**
     * The intent captured by open, which save hands back with the result.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // The RxJava error handler is global, so the one installed by a test is removed before the
        // next test.
        RxJavaPlugins.setErrorHandler(null);
        if (screen != null) screen.pause().stop().destroy();
        AppHost.stop();
    }

    /** A signed-in user with room "Kitchen" (group 0x8001) and scene "Evening" (scene 2), in the cloud and the tables. */
    public static void kitchenAndEvening() throws Exception {
        account = AppHost.signedIn("timer@example.com");
        MsgCenter.getInstance().init(AppHost.app());
        room = repo().addGroup(AppHost.app(), "Kitchen", "", 0x8001).blockingFirst();
        SceneRequest request = new SceneRequest();
        request.setScene_name("Evening");
        request.setTasks(Collections.emptyList());
        scene = new MyScene();
        // The cloud scene's id is read from the "id" field of the JSON response body; the table
        // row pairs it with scene id 2.
        scene.sid = new JSONObject(repo().addScene(request).blockingFirst().string()).getString("id");
        scene.uid = account.uid;
        scene.name = "Evening";
        scene.sceneId = 2;
        AppDatabase.getInstance(AppHost.app()).getSceneDao().insert(scene);
    }

    /** Once the app is connected to the mesh, puts the light into the Kitchen group as linking it to the room does. */
    public static void joinKitchen(MeshLight light) {
        // Waits up to 30 s for the mesh connection, since the join request below travels over it.
        assertTrue(AppHost.await(() -> MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus() == 200, 30000));
        MsgCenter.getInstance().send(MeshRequest.joinGroup(0x8001).setMeshAddress(light.getMeshAddress()), false);
        // Confirms within 3 s that the light has applied the join.
        assertTrue(AppHost.await(() -> light.getGroups().contains(0x8001), 3000));
    }

    /** The home screen on its timers tab. */
    private View timersTab(MeshLight light) throws Exception {
        // The light goes on the mesh before the screen is built.
        if (light != null) AppHost.bindToMesh(account, light);
        screen = Robolectric.buildActivity(NavigationActivity.class).setup();
        home = screen.get();
        if (light != null) {
            // Robolectric loads the screen so slowly that the scan of onResume may end before the
            // lights advertise; coming back to the screen scans again.
            screen.pause().resume();
            joinKitchen(light);
        }
        home.findViewById(R.id.navigation_timer).performClick();
        // Waits for the fragment tagged "scheduler" to exist and to have a view.
        assertTrue(AppHost.await(() -> tab() != null && tab().getView() != null, 3000));
        return tab().getView();
    }

    private SchedulerFragment tab() {
        return (SchedulerFragment) home.getSupportFragmentManager().findFragmentByTag("scheduler");
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Each text is followed by '|', so a row reads as "07:30|Kitchen|"; buttons and switches
        // are TextViews too and add their own text.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View find(View view, String text) {
        // The first depth-first match, with no visibility check.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Clicks the row of the open bottom sheet that shows text. */
    public static void pick(String text) {
        // Waits up to 2 s for the text to appear in the latest dialog, then clicks the matched
        // view itself.
        assertTrue(text, AppHost.await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null, 2000));
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    /** Whether a shown dialog has a text view with this text. */
    public static boolean shown(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs already closed are skipped.
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    /** The row of the list that shows text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A substring match against the row's joined texts, over laid-out rows only.
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    public static DataRepository repo() {
        return DataRepository.getInstance();
    }

    /** The cloud's timers of the Kitchen and the scene, read as another client would (the tables stay as they are). */
    public static List<GizScheduler> cloudTimers() {
        GizCloud cloud = new GizCloud(ServerArea.US.getAppDomain(), DataRepository.APP_ID, account.token);
        // The room's group timers first, then the scene's timers, in one list.
        List<GizScheduler> all = new ArrayList<>(cloud.getGroupScheduler(room.getId()).blockingFirst());
        all.addAll(cloud.getSceneScheduler(scene.sid).blockingFirst());
        return all;
    }

    /** Clicks a view that opens the timer editor and returns the editor. */
    private EditSchedulerActivity open(View button) throws Exception {
        button.performClick();
        // The peek leaves the intent in place and is taken before follow, so save can later return
        // the result with it.
        opened = shadowOf(home).peekNextStartedActivity();
        return (EditSchedulerActivity) AppHost.follow();
    }

    /** Saves in the editor, waits for it to close and hands its result back to the timers tab. */
    private void save(EditSchedulerActivity edit) {
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(edit::isFinishing, 5000));
        // Robolectric does not deliver the result on its own, so the test hands it to the home
        // screen.
        shadowOf(home).receiveResult(opened, Activity.RESULT_OK, null);
    }

    /**
     * Sets each wheel by item index, which is a fixed offset above the wanted hour or minute.
     */
    private static void setTime(Activity edit, int hour, int min) {
        ((WheelView) edit.findViewById(R.id.hour_wheel)).setCurrentItem(48 + hour);
        ((WheelView) edit.findViewById(R.id.min_wheel)).setCurrentItem(120 + min);
    }

    @Test
    public void createListEnableEditDelete() throws Exception {
        kitchenAndEvening();
        MeshLight light = new MeshLight("A4:C1:38:00:02:01", 0x0103, 7);
        RecyclerView list = timersTab(light).findViewById(R.id.timer_list_view);
        EditSchedulerActivity edit = open(home.findViewById(R.id.add_scheduler_btn));
        // The first free timer id is 1.
        assertEquals(1, edit.getIntent().getIntExtra("timerId", 0));
        edit.findViewById(R.id.target_btn).performClick();
        pick("Kitchen");
        setTime(edit, 7, 30);
        // Tapping the Sun and Sat chips leaves the weekdays the bytes below check for.
        edit.findViewById(R.id.sun_chip).performClick();
        edit.findViewById(R.id.sat_chip).performClick();
        save(edit);
        // [flags 00 days h m 00 scene]: enabled, power on, weekly; Mon-Fri at 07:30
        assertTrue(AppHost.await(() -> light.getTimers().containsKey(1), 3000));
        assertEquals("[-111, 0, 62, 7, 30, 0, 0]", Arrays.toString(light.getTimers().get(1)));
        // Saving a timer also sets the light's clock, whose first field carries the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), light.getTime()[0]);
        assertTrue(AppHost.await(() -> row(list, "07:30|Kitchen|") != null, 5000));

        edit = open(home.findViewById(R.id.add_scheduler_btn));
        assertEquals(2, edit.getIntent().getIntExtra("timerId", 0));
        edit.findViewById(R.id.target_btn).performClick();
        // Scenes opens the scene list, from which Evening is picked.
        pick("Scenes");
        pick("Evening");
        // A scene target hides the power switch.
        assertEquals(View.GONE, edit.findViewById(R.id.power_switch).getVisibility());
        setTime(edit, 21, 5);
        save(edit);
        assertTrue(AppHost.await(() -> light.getTimers().containsKey(2), 3000));
        assertEquals("[-110, 0, 127, 21, 5, 0, 2]", Arrays.toString(light.getTimers().get(2)));
        assertTrue(AppHost.await(() -> row(list, "21:05|Evening|") != null, 5000));

        // Switching off clears bit 0x80 of the first byte on the light and disables the timer in
        // both the table and the cloud; the cloud copy is the one whose remark begins with "1:".
        row(list, "07:30").findViewById(R.id.enable_switch).performClick();
        assertTrue(AppHost.await(() -> (light.getTimers().get(1)[0] & 0x80) == 0, 5000));
        assertFalse(AppDatabase.getInstance(AppHost.app()).getSchedulerDao().queryScheduler(account.uid, 1).enabled);
        assertFalse(cloudTimers().stream().filter(t -> t.getRemark().startsWith("1:")).findFirst().get().isEnabled());

        // Tapping a row opens the editor for that saved timer.
        edit = open(row(list, "07:30").findViewById(R.id.content_layout));
        setTime(edit, 7, 45);
        edit.findViewById(R.id.power_switch).performClick();
        save(edit);
        assertTrue(AppHost.await(() -> light.getTimers().get(1)[4] == 45, 3000));
        assertEquals("[-112, 0, 62, 7, 45, 0, 0]", Arrays.toString(light.getTimers().get(1)));
        assertTrue(AppHost.await(() -> row(list, "07:45|Kitchen|") != null, 5000));

        // Deleting removes the timer from the light, from the list and from the cloud, which keeps
        // one timer.
        row(list, "21:05").findViewById(R.id.delete_btn).performClick();
        assertTrue(AppHost.await(() -> !light.getTimers().containsKey(2) && row(list, "21:05") == null, 5000));
        assertEquals(1, cloudTimers().size());
    }

    @Test
    public void refusesNoTargetNewTargetSeventeenthTimerAndRevertsOnCloudError() throws Exception {
        kitchenAndEvening();
        // One object is reused for every add: timers 1 to 15 for the room on "mon", timer n at
        // hour n ("01:00" through "15:00").
        MyScheduler timer = new MyScheduler();
        timer.targetId = room.getId();
        timer.repeat = "mon";
        for (timer.timerId = 1; timer.timerId <= 15; timer.timerId++) {
            timer.time = String.format("%02d:00", timer.timerId);
            repo().addScheduler(timer).blockingFirst().close();
        }
        RecyclerView list = timersTab(null).findViewById(R.id.timer_list_view);
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 15, 5000));

        EditSchedulerActivity edit = open(home.findViewById(R.id.add_scheduler_btn));
        // The next free id after 15 stored timers is 16.
        assertEquals(16, edit.getIntent().getIntExtra("timerId", 0));
        // Saving without a target shows a prompt, keeps the editor open and adds nothing to the
        // cloud.
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(() -> shown("Please choose a target"), 2000));
        assertFalse(edit.isFinishing());
        assertEquals(15, cloudTimers().size());
        edit.findViewById(R.id.back_btn).performClick();

        // The loop exits with timerId at 16, so this adds timer 16 at "16:00".
        timer.time = "16:00";
        repo().addScheduler(timer).blockingFirst().close();
        tab().onRefresh();
        assertTrue(AppHost.await(() -> list.getAdapter().getItemCount() == 16, 5000));
        home.findViewById(R.id.add_scheduler_btn).performClick();
        // With 16 timers the add button only shows the limit message and starts no screen.
        assertTrue(AppHost.await(() -> shown("You can have at most 16 timers"), 2000));
        assertNull(shadowOf(home).peekNextStartedActivity());

        View first = list.getChildAt(0);
        // Timer n was given hour n, so the first two characters of the time give this row's timer
        // id.
        String time = ((TextView) first.findViewById(R.id.time_tx)).getText().toString();
        edit = open(first.findViewById(R.id.content_layout));
        edit.findViewById(R.id.target_btn).performClick();
        // A saved timer's target is locked.
        assertTrue(AppHost.await(() -> shown("The target of a saved timer cannot be changed"), 2000));
        edit.findViewById(R.id.back_btn).performClick();

        // another phone deleted the timer: the cloud refuses the update and the switch goes back
        MyScheduler stored = AppDatabase.getInstance(AppHost.app()).getSchedulerDao().queryScheduler(account.uid, Integer.parseInt(time.substring(0, 2)));
        // Deletes the cloud copy by its stored id while the table row stays.
        repo().removeScheduler(stored.id).blockingFirst();
        CompoundButton enable = first.findViewById(R.id.enable_switch);
        enable.performClick();
        // The cloud refuses the update, so the switch turns back on and a Failed dialog shows; the
        // table still reads enabled.
        assertTrue(AppHost.await(() -> enable.isChecked() && shown("Failed"), 5000));
        assertTrue(AppDatabase.getInstance(AppHost.app()).getSchedulerDao().queryScheduler(account.uid, stored.timerId).enabled);
        // a row bound again still shows the saved state
        list.getAdapter().notifyDataSetChanged();
        // Waits until the rebind has been applied and laid out before reading the row.
        assertTrue(AppHost.await(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested(), 2000));
        assertTrue(((CompoundButton) row(list, time).findViewById(R.id.enable_switch)).isChecked());

        // leaving the screen while a switch waits for the cloud
        List<Throwable> errors = new ArrayList<>();
        // Errors that reach RxJava's global handler are collected here instead.
        RxJavaPlugins.setErrorHandler(errors::add);
        // Waits for the earlier toggle's wait dialog to go, so the next click starts a fresh
        // request.
        assertTrue(AppHost.await(() -> tab().getChildFragmentManager().getFragments().stream().noneMatch(f -> f instanceof WaitDialog), 3000));
        list.getChildAt(1).findViewById(R.id.enable_switch).performClick();
        // The screen is destroyed straight after the click, while the cloud request is still
        // pending.
        screen.pause().stop().destroy();
        screen = null;
        // Used only as a 1.5 s pause; its false result is ignored.
        AppHost.await(() -> false, 1500);
        // No error may reach the global handler after the screen is gone.
        assertEquals("[]", errors.toString());
    }
}
