/*
 * Binds a two-level expandable list of schedules: header rows wrap a MyScheduler in a
 * SchedulerParentItem, and each child row is a MyScheduler itself, shown as an editor. Tapping a
 * header expands or collapses it, and the child lets the user set days, pick a time in a bottom
 * sheet of wheels and toggle its switch. Edits live only in the child's views until Save, which
 * writes time, repeat days, enabled and onoff back into the same MyScheduler and passes it to
 * OnSchedulerListener.onSave. Time is stored as 24-hour "HH:mm" and shown as a 00 to 11 hour plus
 * an AM/PM label, so the code converts in both directions. Enabling and removal go to the same
 * listener, which must be set for any of these actions to reach outside the adapter.
 */
package com.gartalin.eiq.scheduler2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.gartalin.eiq.widget.WheelView;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class SchedulerMultiItemAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Keys passed to addItemType. Type 0 must match what SchedulerParentItem.getItemType returns,
     * and type 1 items must be MyScheduler objects, since convert casts by these values. An item
     * of any other type matches no case and is bound with nothing.
     */
    private static final int TYPE_LEVEL_0 = 0;
    private static final int TYPE_LEVEL_1 = 1;
    /**
     * Set on each child bind in setSubView; timeTx gets the click listener that opens the time
     * picker.
     */
    private TextView timeTx, ampmTx;


    /**
     * Null until setOnSchedulerListener is called. Every callback site checks it, and save skips
     * all of its work while it is null.
     */
    private OnSchedulerListener onSchedulerListener;

    /**
     * Callbacks for actions the adapter does not finish itself: onEnable comes from the header
     * switch, onSave carries the edited scheduler, and onRemove comes from the delete button.
     */
    interface OnSchedulerListener
    {
        void onEnable(SwitchButton view, MyScheduler scheduler);

        void onSave(MyScheduler scheduler);

        void onRemove(MyScheduler scheduler);

    }


    /**
     * Registers one layout per item type; the data list goes to the base adapter, which keeps it
     * as the rows' data.
     */
    SchedulerMultiItemAdapter(List<MultiItemEntity> data) {

        super(data);

        addItemType(TYPE_LEVEL_0, R.layout.item_scheduler_level_0);
        addItemType(TYPE_LEVEL_1, R.layout.item_scheduler_level_1);


    }

    /**
     * Called by the base adapter for each row being bound. It switches on item type to fill a
     * header or a child editor, and it attaches listeners that capture this bind's item.
     */
    @Override
    protected void convert(final BaseViewHolder helper, MultiItemEntity item) {
        switch (item.getItemType())
        {
            case TYPE_LEVEL_0:
                final SchedulerParentItem schedulerParentItem = (SchedulerParentItem) item;
                helper.setText(R.id.time_tx, schedulerParentItem.getTimeTxt());
                SwitchButton schedulerSwitch = helper.getView(R.id.enable_switch);
                // Shows enabled, not onoff, and sets it without firing a listener, so the listener
                // left from an earlier bind of this reused view is not called with that bind's
                // scheduler.
                schedulerSwitch.setCheckedNoEvent(schedulerParentItem.enable());
                // getTarget runs a database lookup on this thread for each bind.
                helper.setText(R.id.target_tx, schedulerParentItem.getTarget(helper.itemView.getContext()));
                helper.setText(R.id.ampm_tx, schedulerParentItem.getAmPm());
                helper.itemView.setOnClickListener(v -> {
                    // The position is read at click time, not bind time, because expanding or
                    // collapsing other headers shifts later rows.
                    int position = helper.getAdapterPosition();
                    if (schedulerParentItem.isExpanded())
                        collapse(position);
                    else {
                        // Before expanding, the header's labels are recomputed from the stored
                        // time with a rule that turns 12 into 00. A time without exactly one colon
                        // skips this and only expands, and a non-numeric part throws
                        // NumberFormatException.
                        String time = schedulerParentItem.getScheduler().time;
                        String[] split = time.split(":");
                        if (split.length == 2) {
                            int hour = Integer.parseInt(split[0]);
                            int min = Integer.parseInt(split[1]);
                            // Stored time uses a 24-hour "HH:mm" string. Hours from 12 on count as
                            // PM and show as 00 to 11, so "12:30" shows as 00:30 PM and "00:15" as
                            // 00:15 AM.
                            if (hour >= 12) {
                                hour -= 12;
                                helper.setText(R.id.ampm_tx, "PM");
                            }
                            else {
                                helper.setText(R.id.ampm_tx, "AM");
                            }
                            helper.setText(R.id.time_tx, String.format("%02d:%02d", hour, min));
                        }
                        expand(position);
                    }
                });

                // Replaced on each bind. onEnable gets the switch view and the scheduler rather
                // than isChecked, so the receiver reads the new state from the switch.
                schedulerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

                    if (onSchedulerListener != null)
                    {
                        onSchedulerListener.onEnable(schedulerSwitch, schedulerParentItem.getScheduler());
                    }
                });
                break;
            case TYPE_LEVEL_1:
                // A child item is the MyScheduler itself; setSubView fills its editor and wires
                // its buttons.
                final MyScheduler scheduler = (MyScheduler) item;
                setSubView(helper, scheduler);
                break;
        }
    }

    /**
     * Fills a child editor row from the scheduler and wires its day chips, repeat box, time
     * picker, save and delete. Each listener captures this helper and scheduler, so it acts on the
     * row as it is bound now.
     */
    private void setSubView(BaseViewHolder helper, MyScheduler scheduler) {

        // These fields keep the views of the most recently bound child row. showDialog and
        // onCheckedChanged read the views of the row the user touched instead.
        timeTx = helper.getView(R.id.time_tx);
        ampmTx = helper.getView(R.id.ampm_tx);
        MaterialButton saveBtn = helper.getView(R.id.save_btn);
        MaterialButton deleteBtn = helper.getView(R.id.delete_btn);
        // Uses the adapter's getTimeTxt, where 12 becomes 00, so a stored "12:40" shows as 00:40
        // with PM.
        helper.setText(R.id.time_tx, getTimeTxt(scheduler));
        helper.setText(R.id.ampm_tx, getAmPm(scheduler));
        SwitchButton switchButton = helper.getView(R.id.enable_switch);
        // The child's switch shows onoff, while the header's switch shows enabled.
        switchButton.setCheckedNoEvent(scheduler.onoff);


        // Index 0 is Sunday through index 6 for Saturday, the same order getRepeatString writes;
        // all seven indexes are read.
        boolean[] weekCheck = scheduler.getWeekCheck();
        CheckBox sunCheck = helper.getView(R.id.sun_chip), monCheck = helper.getView(R.id.mon_chip),
                tueCheck = helper.getView(R.id.tue_chip), wedCheck = helper.getView(R.id.wed_chip),
                thuCheck = helper.getView(R.id.thu_chip), friCheck = helper.getView(R.id.fri_chip),
                satCheck = helper.getView(R.id.sat_chip);

        // On a row bound before, the chips still have this adapter as their listener, so each of
        // these calls that changes a chip runs onCheckedChanged for this row.
        sunCheck.setChecked(weekCheck[0]);
        monCheck.setChecked(weekCheck[1]);
        tueCheck.setChecked(weekCheck[2]);
        wedCheck.setChecked(weekCheck[3]);
        thuCheck.setChecked(weekCheck[4]);
        friCheck.setChecked(weekCheck[5]);
        satCheck.setChecked(weekCheck[6]);

        // The loop only ever selects the repeat box, stopping at the first set day; with no day
        // set it leaves the box as it was.
        TextView repeatCheck = helper.getView(R.id.repeat_check_box);
        for (boolean b : weekCheck)
        {
            if (b)
            {
                repeatCheck.setSelected(true);
                break;
            }
        }

        // The adapter itself is the listener. It finds the row that fired through buttonView.
        helper.setOnCheckedChangeListener(R.id.sun_chip, this);
        helper.setOnCheckedChangeListener(R.id.mon_chip, this);
        helper.setOnCheckedChangeListener(R.id.tue_chip, this);
        helper.setOnCheckedChangeListener(R.id.wed_chip, this);
        helper.setOnCheckedChangeListener(R.id.thu_chip, this);
        helper.setOnCheckedChangeListener(R.id.fri_chip, this);
        helper.setOnCheckedChangeListener(R.id.sat_chip, this);

        // Toggles every day at once, going by the box's own selected state. Each chip whose state
        // changes also runs onCheckedChanged, which agrees with the state set here.
        repeatCheck.setOnClickListener(v -> {

            if (repeatCheck.isSelected()) {
                repeatCheck.setSelected(false);
                sunCheck.setChecked(false);
                monCheck.setChecked(false);
                tueCheck.setChecked(false);
                wedCheck.setChecked(false);
                thuCheck.setChecked(false);
                friCheck.setChecked(false);
                satCheck.setChecked(false);
            } else {
                repeatCheck.setSelected(true);
                sunCheck.setChecked(true);
                monCheck.setChecked(true);
                tueCheck.setChecked(true);
                wedCheck.setChecked(true);
                thuCheck.setChecked(true);
                friCheck.setChecked(true);
                satCheck.setChecked(true);
            }
        });

        timeTx.setOnClickListener(v -> showDialog(helper));


        // The position is read at click time. After collapsing, save still reads the edited values
        // from this holder's views.
        saveBtn.setOnClickListener(v -> {
            collapse(helper.getAdapterPosition());
            save(helper, scheduler);
        });

        // Only collapses and reports; removing the scheduler from the data is left to the onRemove
        // receiver.
        deleteBtn.setOnClickListener(v -> {
            collapse(helper.getAdapterPosition());
            if (onSchedulerListener != null) {
                onSchedulerListener.onRemove(scheduler);
            }
        });


    }


    /**
     * Writes the row's shown values into the same scheduler object, so the list's item is changed
     * before onSave runs. If the time label lacks exactly one colon, scheduler.time keeps its old
     * value while the other fields are still written.
     */
    private void save(BaseViewHolder helper, MyScheduler scheduler) {
        if (onSchedulerListener != null) {
            TextView time = helper.getView(R.id.time_tx);
            TextView ampm = helper.getView(R.id.ampm_tx);
            SwitchButton enableSwitch = helper.getView(R.id.enable_switch);
            String timeStr = time.getText().toString();
            String[] split = timeStr.split(":");
            if (split.length == 2) {
                int hour = Integer.parseInt(split[0]);
                int min = Integer.parseInt(split[1]);

                // This reverses the split done for display: "05:30" with "PM" is stored as
                // "17:30", and a picked "00" with "pm" as "12:00", which shows as 00 PM again.
                if (ampm.getText().toString().equalsIgnoreCase("PM")) {
                    hour = hour + 12;
                }
                timeStr = String.format("%02d:%02d", hour, min);
                scheduler.time = timeStr;
            }
            scheduler.enabled = true;
            // The row's switch is its power switch, as in the editor: onoff is taken from its checked
            // state, while enabled is always set to true on save, as updateTimer enables the timer.
            scheduler.onoff = enableSwitch.isChecked();
            // Taken from the chips' current states, not from the stored week array.
            scheduler.repeat = getRepeatString(helper);

            onSchedulerListener.onSave(scheduler);
        }
    }

    /**
     * Builds the repeat string in Sunday-to-Saturday order with three-letter lowercase names.
     * Every day except Saturday is followed by a comma, so sun, wed and sat give "sun,wed,sat",
     * mon and fri give "mon,fri,", and no day gives an empty string.
     */
    private String getRepeatString(BaseViewHolder helper)
    {
        CheckBox sunCheck = helper.getView(R.id.sun_chip);
        CheckBox monCheck = helper.getView(R.id.mon_chip);
        CheckBox tueCheck = helper.getView(R.id.tue_chip);
        CheckBox wedCheck = helper.getView(R.id.wed_chip);
        CheckBox thuCheck = helper.getView(R.id.thu_chip);
        CheckBox friCheck = helper.getView(R.id.fri_chip);
        CheckBox satCheck = helper.getView(R.id.sat_chip);

        StringBuilder stringBuilder = new StringBuilder();
        if (sunCheck.isChecked())
        {
            stringBuilder.append("sun");
            stringBuilder.append(',');
        }
        if (monCheck.isChecked())
        {
            stringBuilder.append("mon");
            stringBuilder.append(',');
        }
        if (tueCheck.isChecked())
        {
            stringBuilder.append("tue");
            stringBuilder.append(',');
        }
        if (wedCheck.isChecked())
        {
            stringBuilder.append("wed");
            stringBuilder.append(',');
        }
        if (thuCheck.isChecked())
        {
            stringBuilder.append("thu");
            stringBuilder.append(',');
        }
        if (friCheck.isChecked())
        {
            stringBuilder.append("fri");
            stringBuilder.append(',');
        }
        if (satCheck.isChecked())
        {
            stringBuilder.append("sat");
        }

        return stringBuilder.toString();
    }

    /**
     * Opens a bottom sheet with hour, minute and am/pm wheels that start at the row's shown
     * values. OK writes the pick into the row's labels only, and nothing reaches the scheduler
     * until save.
     */
    private void showDialog(BaseViewHolder helper) {
        Context context = helper.itemView.getContext();
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        // Inflated without a parent, as the dialog supplies its container when the view is set as
        // content.
        @SuppressLint("InflateParams") View bottomSheet = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_select_time,
                null);
        dialog.setContentView(bottomSheet);
        // The Material sheet container is made transparent; if it is not found, this step is
        // skipped.
        final View bottomSheetView = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (bottomSheetView != null)
        {
            bottomSheetView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }

        List<String> hours = new ArrayList<>();
        List<String> mins = new ArrayList<>();
        List<String> apm = new ArrayList<>();

        int h, m;
        // Each wheel list has 300 entries: hours run 00 to 11 twenty-five times and minutes 00 to
        // 59 five times, so each label appears at many indexes.
        for (int i = 0; i < 300; i++) {
            h = i % 12;
            m = i % 60;

            hours.add(String.format("%02d", h));
            mins.add(String.format("%02d", m));
        }
        apm.add("am");
        apm.add("pm");


        TextView cancelBtn = bottomSheet.findViewById(R.id.cancel_btn);
        TextView okBtn = bottomSheet.findViewById(R.id.ok_btn);
        WheelView hourWheel = bottomSheet.findViewById(R.id.hour_wheel_view);
        WheelView minWheel = bottomSheet.findViewById(R.id.min_wheel_view);
        WheelView apmWheel = bottomSheet.findViewById(R.id.apm_wheel_view);
        hourWheel.setDatas(hours);
        minWheel.setDatas(mins);
        apmWheel.setDatas(apm);

        String shownTime = ((TextView) helper.getView(R.id.time_tx)).getText().toString();
        String[] split = shownTime.split(":");

        // Starting indexes add whole cycles, 36 being three runs of 12 and 120 two runs of 60. A
        // shown 07:45 selects index 43, labelled 07, and index 165, labelled 45, with entries on
        // both sides of each. A label without exactly one colon leaves both wheels unchanged.
        if (split.length == 2) {
            int hour = Integer.parseInt(split[0]);
            int min = Integer.parseInt(split[1]);

            // circle wheel
            hourWheel.setCurrentItem(hour + 36);
            minWheel.setCurrentItem(min + 120);
        }

        String ampm = ((TextView) helper.getView(R.id.ampm_tx)).getText().toString();
        // Only PM moves this wheel. The match ignores case, so the "PM" set on bind and the "pm"
        // written by OK both count.
        if (ampm.equalsIgnoreCase("PM")) {
            apmWheel.setCurrentItem(1);
        }

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        okBtn.setOnClickListener(v -> {
            // Labels are read from the wheels' data at their current positions, so any index with
            // the same label gives the same result. The am/pm label is written in lowercase, which
            // save's case-insensitive check still reads as PM.
            String txtApm = apmWheel.getDatas().get(apmWheel.getPosition());
            String txtHour = hourWheel.getDatas().get(hourWheel.getPosition());
            String txtMin = minWheel.getDatas().get(minWheel.getPosition());

            String pickedTime = String.format("%s:%s", txtHour, txtMin);
            helper.setText(R.id.time_tx, pickedTime);
            helper.setText(R.id.ampm_tx, txtApm);
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Shared by every chip of every child row; the row comes from the view that fired, not from
     * the fields.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Any checked day marks the repeat box of its row selected. It is cleared only once all
        // seven days of that row are unchecked. The chips sit in one layout inside the row.
        View row = (View) buttonView.getParent().getParent();
        TextView repeatCheck = row.findViewById(R.id.repeat_check_box);
        CheckBox sunCheck = row.findViewById(R.id.sun_chip), monCheck = row.findViewById(R.id.mon_chip),
                tueCheck = row.findViewById(R.id.tue_chip), wedCheck = row.findViewById(R.id.wed_chip),
                thuCheck = row.findViewById(R.id.thu_chip), friCheck = row.findViewById(R.id.fri_chip),
                satCheck = row.findViewById(R.id.sat_chip);
        if (isChecked) {
            repeatCheck.setSelected(true);
        } else {
            // The chip that just turned off already reads unchecked here, so this test passes only
            // when it was the last day set.
            if (!(sunCheck.isChecked() || monCheck.isChecked() || tueCheck.isChecked()
                    || wedCheck.isChecked() || thuCheck.isChecked() || friCheck.isChecked()
                    || satCheck.isChecked())) {
                repeatCheck.setSelected(false);
            }
        }
    }


    /**
     * Returns the hour as 00 to 11: "12:05" gives 00:05 and "23:59" gives 11:59. A time without
     * exactly one colon gives 00:00, and getAmPm then gives AM.
     */
    @SuppressLint("DefaultLocale")
    private String getTimeTxt(MyScheduler scheduler) {
        String[] split = scheduler.time.split(":");
        int hour = 0;
        int min = 0;
        if (split.length == 2) {
            hour = Integer.parseInt(split[0]);
            if (hour >= 12) {
                hour = hour - 12;
            }
            min = Integer.parseInt(split[1]);
        }
        return String.format("%02d:%02d", hour, min);

    }

    /**
     * PM for hours 12 and above; any other stored time, a malformed one included, gives AM.
     */
    private String getAmPm(MyScheduler scheduler) {

        String[] split = scheduler.time.split(":");
        if (split.length == 2) {
            int hour = Integer.parseInt(split[0]);
            if (hour >= 12) {
                return "PM";
            }
        }
        return "AM";
    }

    /**
     * Called by the owner to receive save, remove and enable events; until then these actions stay
     * inside the adapter.
     */
    void setOnSchedulerListener(OnSchedulerListener onSchedulerListener)
    {
        this.onSchedulerListener = onSchedulerListener;
    }
}
