/*
 * Drives Scheduler2Fragment, attached by hand to a bare AppCompatActivity, and the
 * EditScheduler2Activity it starts, then checks each change in three places: the timer bytes held
 * by the MeshLight, the local scheduler table or the cloud timer list (cloudTimers), and the rows
 * of the RecyclerView. setUp starts AppHost and tearDown stops it around each test. Fixtures such
 * as account, room, row lookup and target picking come from SchedulerTest. The helpers act on the
 * UI only through view ids, and every asynchronous step is polled with AppHost.await under a
 * timeout rather than assumed finished.
 */
package com.gartalin.eiq.scheduler2;

import static com.gartalin.eiq.scheduler.SchedulerTest.account;
import static com.gartalin.eiq.scheduler.SchedulerTest.cloudTimers;
import static com.gartalin.eiq.scheduler.SchedulerTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.AppHost;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizScheduler;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.gartalin.eiq.scheduler.SchedulerTest;
import com.gartalin.eiq.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.MeshLight;

/** Scheduler2Fragment and EditScheduler2Activity: no screen opens them, so the test attaches the fragment itself. */
@RunWith(RobolectricTestRunner.class)
public class Scheduler2Test {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stop();
    }

    /**
     * Sets the three wheels by item index: the hour item is hour plus 36 and the minute item is
     * minute plus 120, so 7:30 selects items 43 and 150. The pm value goes in unchanged as the
     * AM/PM item index (1 in the create path, 0 in the edit path).
     */
    private static void wheels(View root, int hour, int min, int hourId, int minId, int ampmId, int pm) {
        ((WheelView) root.findViewById(hourId)).setCurrentItem(36 + hour);
        ((WheelView) root.findViewById(minId)).setCurrentItem(120 + min);
        ((WheelView) root.findViewById(ampmId)).setCurrentItem(pm);
    }

    /** Clicks the header row showing text and returns the editor row it opens under it. */
    private static View expand(RecyclerView list, String text) {
        // The index is read before the click because the click inserts the editor row directly
        // after the header, at position at + 1.
        int at = list.indexOfChild(row(list, text));
        row(list, text).performClick();
        // Both conditions are required, so a following header row is not mistaken for the editor:
        // the child must exist and must contain a save button.
        assertTrue(AppHost.await(() -> list.getChildCount() > at + 1 && list.getChildAt(at + 1).findViewById(R.id.save_btn) != null, 3000));
        return list.getChildAt(at + 1);
    }

    @Test
    public void createEnableEditDeleteThroughTheList() throws Exception {
        SchedulerTest.kitchenAndEvening();
        MeshLight light = new MeshLight("A4:C1:38:00:02:02", 0x0103, 8);
        AppHost.bindToMesh(account, light);
        AppCompatActivity host = AppHost.open(AppCompatActivity.class, null);
        Scheduler2Fragment fragment = new Scheduler2Fragment();
        // commitNow makes the fragment's views exist at once, so the findViewById calls below do
        // not return null.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // the home screen's part: connect to the account's mesh
        MsgCenter.getInstance().connect(account);
        SchedulerTest.joinKitchen(light);
        RecyclerView list = host.findViewById(R.id.timer_list_view);

        host.findViewById(R.id.add_scheduler_btn).performClick();
        // The started intent is captured now so the same intent can later be answered with a
        // result on the host.
        Intent opened = shadowOf(host).peekNextStartedActivity();
        EditScheduler2Activity edit = (EditScheduler2Activity) AppHost.follow();
        // With no timers yet, the editor is expected to get timerId 1, and the light's timer map
        // is later checked under that same key.
        assertEquals(1, edit.getIntent().getIntExtra("timerId", 0));
        edit.findViewById(R.id.target_btn).performClick();
        SchedulerTest.pick("Kitchen");
        wheels(edit.getWindow().getDecorView(), 7, 30, R.id.hour_wheel, R.id.min_wheel, R.id.ampm_wheel, 1);
        // the first save finds no cloud; the second still adds the new timer
        System.setProperty("eiq.cloud", "http://127.0.0.1:1/");
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(() -> SchedulerTest.shown("failed"), 5000));
        // The test waits until the editor has no fragments left, so the second save starts only
        // after the failed first one has fully unwound.
        assertTrue(AppHost.await(() -> edit.getSupportFragmentManager().getFragments().isEmpty(), 5000));
        System.setProperty("eiq.cloud", AppHost.cloud.url());
        edit.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(edit::isFinishing, 5000));
        // Robolectric does not hand a finished activity's result back on its own, so RESULT_OK is
        // delivered to the host by hand for the captured intent.
        shadowOf(host).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(AppHost.await(() -> light.getTimers().containsKey(1), 3000));
        // Index 3 holds the hour in 24-hour form and index 4 holds the minute: 7:30 PM is stored
        // as 19 and 30.
        assertEquals("[-111, 0, 127, 19, 30, 0, 0]", Arrays.toString(light.getTimers().get(1)));
        assertTrue(AppHost.await(() -> row(list, "07:30|PM|Kitchen|") != null, 5000));

        row(list, "07:30").findViewById(R.id.enable_switch).performClick();
        // Byte 0 starts at -111, which is 0x91 and has bit 0x80 set; turning the row's switch off
        // must clear that bit.
        assertTrue(AppHost.await(() -> (light.getTimers().get(1)[0] & 0x80) == 0, 5000));
        assertFalse(AppDatabase.getInstance(AppHost.app()).getSchedulerDao().queryScheduler(account.uid, 1).enabled);
        // the wait dialog closes half a second after the result
        assertTrue(AppHost.await(() -> fragment.getChildFragmentManager().getFragments().isEmpty(), 3000));

        View editor = expand(list, "07:30");
        editor.findViewById(R.id.time_tx).performClick();
        // The picker dialog may appear a little later, so the test waits for its OK button before
        // reading the latest dialog.
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null, 3000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        wheels(sheet.getWindow().getDecorView(), 8, 15, R.id.hour_wheel_view, R.id.min_wheel_view, R.id.apm_wheel_view, 0);
        sheet.findViewById(R.id.ok_btn).performClick();
        editor.findViewById(R.id.save_btn).performClick();
        assertTrue(AppHost.await(() -> light.getTimers().get(1)[3] == 8, 5000));
        // Saving from the editor also turns the timer back on: byte 0 is -111 again, and 8:15 AM
        // is stored as 8 and 15.
        assertEquals("[-111, 0, 127, 8, 15, 0, 0]", Arrays.toString(light.getTimers().get(1)));
        // A forced refresh makes the row check and the cloud check below see the edited timer.
        fragment.onRefresh();
        assertTrue(AppHost.await(() -> row(list, "08:15|AM|Kitchen|") != null, 5000));
        assertEquals("08:15", cloudTimers().get(0).getTime());
        assertTrue(AppHost.await(() -> fragment.getChildFragmentManager().getFragments().isEmpty(), 3000));

        expand(list, "08:15").findViewById(R.id.delete_btn).performClick();
        // Deleting must empty both the light's timer map and the adapter before the empty layout
        // and the cloud list are checked.
        assertTrue(AppHost.await(() -> light.getTimers().isEmpty() && list.getAdapter().getItemCount() == 0, 5000));
        assertEquals(View.VISIBLE, host.findViewById(R.id.empty_layout).getVisibility());
        assertTrue(cloudTimers().isEmpty());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Tapping the time of an open row starts the picker at that row's time. */
    private static String picked(View row) {
        row.findViewById(R.id.time_tx).performClick();
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null, 3000));
        Dialog sheet = ShadowDialog.getLatestDialog();
        WheelView hour = sheet.findViewById(R.id.hour_wheel_view), apm = sheet.findViewById(R.id.apm_wheel_view);
        String at = hour.getDatas().get(hour.getPosition()) + " " + apm.getDatas().get(apm.getPosition());
        // Cancelling closes the picker without applying the time it was opened at, so reading a
        // row's time leaves the row unchanged.
        sheet.findViewById(R.id.cancel_btn).performClick();
        return at;
    }

    /**
     * Returns true only when all seven day chips match checked; the first mismatch returns false.
     */
    private static boolean days(View row, boolean checked) {
        for (int id : new int[]{R.id.sun_chip, R.id.mon_chip, R.id.tue_chip, R.id.wed_chip, R.id.thu_chip, R.id.fri_chip, R.id.sat_chip}) {
            if (((CheckBox) row.findViewById(id)).isChecked() != checked) return false;
        }
        return true;
    }

    @Test
    public void twoOpenRowsKeepTheirOwnTimeDaysAndPower() throws Exception {
        SchedulerTest.kitchenAndEvening();
        MyScheduler timer = new MyScheduler();
        timer.targetId = SchedulerTest.room.getId();
        timer.onoff = true;
        timer.timerId = 1;
        timer.time = "12:30";
        timer.repeat = "mon";
        // blockingFirst waits for the first add to finish before the same MyScheduler object is
        // changed and added again as timer 2.
        SchedulerTest.repo().addScheduler(timer).blockingFirst().close();
        timer.timerId = 2;
        timer.time = "19:05";
        timer.repeat = "tue";
        SchedulerTest.repo().addScheduler(timer).blockingFirst().close();
        AppCompatActivity host = AppHost.open(AppCompatActivity.class, null);
        // No mesh connection is made here; the rows come only from the schedulers stored above.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Scheduler2Fragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.timer_list_view);
        // half past noon is PM, in the 00-11 hours of the picker
        assertTrue(AppHost.await(() -> row(list, "12:30|PM|Kitchen|") != null && row(list, "07:05|PM|") != null, 5000));
        View noon = expand(list, "12:30");
        View evening = expand(list, "07:05");
        // The row's text shows noon as hour 00 with PM, the same hour the picker uses.
        assertEquals("00:30 PM", text(noon, R.id.time_tx) + " " + text(noon, R.id.ampm_tx));
        assertEquals("00 pm", picked(noon));
        assertEquals("07 pm", picked(evening));

        // each row's days and repeat box answer to that row
        noon.findViewById(R.id.mon_chip).performClick();
        // The noon row started with Monday only, so this click leaves it with no day, and the
        // repeat box stays unselected.
        assertFalse(noon.findViewById(R.id.repeat_check_box).isSelected());
        evening.findViewById(R.id.tue_chip).performClick();
        assertFalse(evening.findViewById(R.id.repeat_check_box).isSelected());
        noon.findViewById(R.id.repeat_check_box).performClick();
        // The repeat box checks all seven days on the noon row only; the evening row, which lost
        // its one day (Tuesday) to the click above, keeps all seven unchecked.
        assertTrue(days(noon, true) && days(evening, false));
        evening.findViewById(R.id.repeat_check_box).performClick();
        assertTrue(days(evening, true));

        // the row's switch turned off saves the timer as a power-off one, still at half past noon
        CompoundButton power = noon.findViewById(R.id.enable_switch);
        // The switch starts checked because the stored scheduler has onoff set to true.
        assertTrue(power.isChecked());
        power.performClick();
        noon.findViewById(R.id.save_btn).performClick();
        // The cloud entry is picked out by its remark, which must become exactly "1:0" after the
        // save.
        assertTrue(AppHost.await(() -> cloudTimers().stream().anyMatch(t -> t.getRemark().equals("1:0")), 5000));
        GizScheduler saved = cloudTimers().stream().filter(t -> t.getRemark().startsWith("1:")).findFirst().get();
        // Expected: the time is still 12:30, all seven days come from the repeat box, and the
        // enabled flag stays true.
        assertEquals("12:30 sun,mon,tue,wed,thu,fri,sat true", saved.getTime() + " " + saved.getRepeat() + " " + saved.isEnabled());
    }
}
