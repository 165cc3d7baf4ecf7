/*
 * Creates or edits one stored timer, picked by the "timerId" intent extra, for the current user
 * and a chosen group or scene. onCreate loads any saved scheduler for that id and fills the
 * weekday boxes, power switch, target label and time wheels from it. With no saved scheduler it
 * defaults to every day, power on, and a time two minutes ahead. A bottom sheet lists groups or
 * scenes, and tapping one sets the shared target field, which save requires. save fills the
 * MyScheduler, encodes a mesh timer request into its raw field and stores it through
 * DataRepository; only after that succeeds does it send a device-time update and the timer request
 * through MsgCenter, then finish.
 */
package com.gartalin.eiq.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.utils.HexUtil;
import com.gartalin.eiq.widget.WheelView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditSchedulerActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView targetBtn;
    private SwitchButton powerSwitch;
    private TextView powerTx;

    /**
     * Built once in onCreate and opened from the target button only while no saved scheduler
     * exists.
     */
    BottomSheetDialog targetChooseDialog;

    private CheckBox sunChip;
    private CheckBox monChip;
    private CheckBox tueChip;
    private CheckBox wedChip;
    private CheckBox thuChip;
    private CheckBox friChip;
    private CheckBox satChip;

    private WheelView hourWheel;
    private WheelView minWheel;

    /**
     * Saved record for timerId, or null when creating; save assigns a fresh instance in that case,
     * so later saves update instead of add.
     */
    MyScheduler scheduler;

    /**
     * Holds either a GizGroup or a MyScene, set by setupView for a saved scheduler or by tapping a
     * list item; save casts it by class, and the save button refuses while it is null.
     */
    Object target;

    int timerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scheduler);
        targetChooseDialog = initDialog();

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);

        targetBtn = findViewById(R.id.target_btn);
        targetBtn.setOnClickListener(this);
        powerSwitch = findViewById(R.id.power_switch);
        sunChip = findViewById(R.id.sun_chip);
        monChip = findViewById(R.id.mon_chip);
        tueChip = findViewById(R.id.tue_chip);
        wedChip = findViewById(R.id.wed_chip);
        thuChip = findViewById(R.id.thu_chip);
        friChip = findViewById(R.id.fri_chip);
        satChip = findViewById(R.id.sat_chip);
        hourWheel = findViewById(R.id.hour_wheel);
        minWheel = findViewById(R.id.min_wheel);
        powerTx = findViewById(R.id.powerTx);

        // Falls back to 1 when the caller passed no extra.
        timerId = getIntent().getIntExtra("timerId", 1);

        // The DAO returns its result directly, so this lookup completes inside onCreate before the
        // wheels and views are filled from it.
        scheduler = AppDatabase.getInstance(this).getSchedulerDao()
                .queryScheduler(DataRepository.getInstance().getCurrentUser().uid, timerId);

        setupWheel();
        setupView();
    }

    private void setupWheel() {
        List<String> hours = new ArrayList<>();
        List<String> mins = new ArrayList<>();
        // 300 entries make both wheels long cycling lists: index i holds i % 24 for hours (12.5
        // cycles) and i % 60 for minutes (5 cycles), so any index offset by a multiple of the
        // cycle shows the same value.
        for(int i = 0; i < 300; i++) {
            int hour = i % 24;
            int min = i % 60;
            hours.add(String.format("%02d", hour));
            mins.add(String.format("%02d", min));
        }
        hourWheel.setDatas(hours);
        minWheel.setDatas(mins);

        // -1 marks "no usable stored time" and triggers the current-time default below.
        int hour = -1, min = -1;

        if(scheduler != null && !TextUtils.isEmpty(scheduler.time)) {
            // Only a value that splits into exactly two parts on ':' is parsed; anything else
            // keeps the sentinel.
            String[] splits = scheduler.time.split(":");
            if(splits.length == 2) {
                hour = Integer.parseInt(splits[0]);
                min = Integer.parseInt(splits[1]);
            }
        }

        // Default is two minutes from now, and minutes are not wrapped here: at 14:59 min becomes
        // 61 and hour 15, and at 23:58 hour becomes 24, which the offsets below turn back into
        // valid entries.
        if(hour == -1 || min == -1) {
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE) + 2;
            if(min > 59) {
                hour += 1;
            }
        }
        // Offsets of 48 and 120 are two full cycles, so the selection sits away from the list
        // start and still shows the same value: hour 15 selects index 63 ("15"), minute 61 selects
        // index 181, whose text is 181 % 60 = "01", giving 15:01; hour 24 selects index 72, shown
        // as "00".
        hourWheel.setCurrentItem(hour + 48);
        minWheel.setCurrentItem(min + 60 * 2);
    }

    void setupView() {
        if(scheduler != null) {
            // The array is read in Sunday-to-Saturday order to match the chip order used by
            // getRepeatString and getSelectDays.
            boolean[] checks = scheduler.getWeekCheck();
            sunChip.setChecked(checks[0]);
            monChip.setChecked(checks[1]);
            tueChip.setChecked(checks[2]);
            wedChip.setChecked(checks[3]);
            thuChip.setChecked(checks[4]);
            friChip.setChecked(checks[5]);
            satChip.setChecked(checks[6]);
            powerSwitch.setCheckedNoEvent(scheduler.onoff);

            // Type 0 is a group and 1 a scene; restoring target here lets save run without
            // reopening the picker. Scenes hide the power controls, and any other type leaves
            // target null, so save shows the prompt.
            switch (scheduler.type) {
                case 0: //group
                    GizGroup group = AppDatabase.getInstance(this).getGroupDao().queryGroup(scheduler.targetId);
                    targetBtn.setText(group.getGroup_name());
                    target = group;
                    powerTx.setVisibility(View.VISIBLE);
                    powerSwitch.setVisibility(View.VISIBLE);
                    break;
                case 1: //scene
                    MyScene scene = AppDatabase.getInstance(this).getSceneDao().queryScene(scheduler.targetId);
                    targetBtn.setText(scene.name);
                    target = scene;
                    powerTx.setVisibility(View.GONE);
                    powerSwitch.setVisibility(View.GONE);
                    break;
            }
        }  else {
            // A new timer starts on all seven days with power on.
            sunChip.setChecked(true);
            monChip.setChecked(true);
            tueChip.setChecked(true);
            wedChip.setChecked(true);
            thuChip.setChecked(true);
            friChip.setChecked(true);
            satChip.setChecked(true);
            powerSwitch.setCheckedNoEvent(true);
        }
    }


    /**
     * Request code 100 lets the calling fragment receive onActivityResult when this activity
     * finishes.
     */
    public static void start(Fragment fragment, int timerId) {
        Intent intent = new Intent(fragment.getContext(), EditSchedulerActivity.class);
        intent.putExtra("timerId", timerId);
        fragment.startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.save_btn:
                // Saving without a group or scene shows a warning and keeps the screen open.
                if(target == null) {
                    PromptDialog.newInstance(getString(R.string.warning), getString(R.string.please_choose_a_target))
                            .show(getSupportFragmentManager(), "");
                    return;
                }
                save();
                break;
            case R.id.target_btn:
                // A saved scheduler keeps its original target, so the picker is only offered for
                // new ones.
                if(scheduler != null) {
                    PromptDialog.newInstance(getString(R.string.warning), getString(R.string.cannot_change_target))
                            .show(getSupportFragmentManager(), "");
                    return;
                }
                targetChooseDialog.show();
                break;
            // menu_cancel belongs to the bottom sheet; initDialog attaches this same listener to
            // it.
            case R.id.menu_cancel:
                targetChooseDialog.dismiss();
                break;
        }
    }

    /**
     * Builds lowercase day names in Sunday-to-Saturday order, each followed by a comma except
     * Saturday, so Sunday and Monday alone give "sun,mon,", all days give
     * "sun,mon,tue,wed,thu,fri,sat", and no days give "none".
     */
    String getRepeatString() {
        StringBuilder sb = new StringBuilder();
        if(sunChip.isChecked()) {
            sb.append("sun");
            sb.append(',');
        }
        if(monChip.isChecked()) {
            sb.append("mon");
            sb.append(',');
        }
        if(tueChip.isChecked()) {
            sb.append("tue");
            sb.append(',');
        }
        if(wedChip.isChecked()) {
            sb.append("wed");
            sb.append(',');
        }
        if(thuChip.isChecked()) {
            sb.append("thu");
            sb.append(',');
        }
        if(friChip.isChecked()) {
            sb.append("fri");
            sb.append(',');
        }
        if(satChip.isChecked()) {
            sb.append("sat");
        }
        if(sb.toString().length() == 0) {
            return "none";
        }

        return sb.toString();
    }

    /**
     * Bitmask with Sunday as bit 0 through Saturday as bit 6: Monday, Wednesday and Friday give 2
     * + 8 + 32 = 42, all days 127, none 0.
     */
    public int getSelectDays() {
        int result = 0;
        if(sunChip.isChecked()) {
            result += 1;
        }
        if(monChip.isChecked()) {
            result += 2;
        }
        if(tueChip.isChecked()) {
            result += 4;
        }
        if(wedChip.isChecked()) {
            result += 8;
        }
        if(thuChip.isChecked()) {
            result += 16;
        }
        if(friChip.isChecked()) {
            result += 32;
        }
        if(satChip.isChecked()) {
            result += 64;
        }

        return result;
    }

    private void save() {
        boolean isNew = false;
        if(scheduler == null) {
            // Only a new record takes its id, user and type from the current selection; an edited
            // record keeps its stored type and targetId.
            scheduler = new MyScheduler();
            isNew = true;
            scheduler.timerId = timerId;
            scheduler.uid = DataRepository.getInstance().getCurrentUser().uid;
            if(target instanceof GizGroup) {
                GizGroup group = (GizGroup) target;
                scheduler.targetId = group.getId();
                scheduler.type = 0;
            } else if(target instanceof MyScene) {
                MyScene scene = (MyScene) target;
                scheduler.targetId = scene.sid;
                scheduler.type = 1;
            }
        }
        // The strings come from the wheel lists, so the stored time is always two-digit, e.g.
        // "07:05", and parses back in setupWheel.
        String hour = hourWheel.getDatas().get(hourWheel.getPosition());
        String min = minWheel.getDatas().get(minWheel.getPosition());
        scheduler.time = hour + ":" + min;
        scheduler.onoff = powerSwitch.isChecked();
        // Every save re-enables the timer, whatever its earlier enabled state.
        scheduler.enabled = true;
        scheduler.repeat = getRepeatString();

        // For an edited record the type comes from storage; setupView restored a target of the
        // matching class, so the casts below agree with it.
        boolean isScene = scheduler.type == 1;

        // Scene timers go to the fixed address 0xFFFF, and group timers to the group's own mesh
        // address.
        int address = isScene ? 0xFFFF : ((GizGroup) target).getMeshAddress();

        int sceneId = isScene ? ((MyScene) target).sceneId : 0;

        MeshRequest meshRequest;

        // New timers use addTimer and saved ones updateTimer, with identical arguments including
        // the day mask and the numeric hour and minute.
        if(isNew) {
            meshRequest = MeshRequest.addTimer(timerId, isScene, sceneId, scheduler.onoff, getSelectDays(), Integer.parseInt(hour), Integer.parseInt(min));
        } else {
            meshRequest = MeshRequest.updateTimer(timerId, isScene, sceneId, scheduler.onoff, getSelectDays(), Integer.parseInt(hour), Integer.parseInt(min));
        }
        meshRequest.setMeshAddress(address);
        // The encoded request bytes are kept as hex text in the stored record alongside the
        // readable fields.
        scheduler.raw = HexUtil.formatHexString(meshRequest.getBytes(0));

        Observable observable;
        if(isNew) {
            observable = DataRepository.getInstance().addScheduler(scheduler);
        } else {
            observable = DataRepository.getInstance().updateScheduler(scheduler);
        }
        // Any earlier save still in flight is disposed, so only the latest save drives the dialog
        // and mesh messages.
        if(task != null) {
            if(!task.isDisposed()) {
                task.dispose();
            }
        }
        showProgressView();
        // Callbacks run on the main thread because they touch dialogs and views; on success the
        // device clock update is sent to the same address before the timer request itself.
        task = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                    MeshRequest req = MeshRequest.updateDeviceTime().setMeshAddress(meshRequest.getMeshAddress());
                    MsgCenter.getInstance().send(req, false);
                    MsgCenter.getInstance().send(meshRequest, false);
                    hideProgressView(true, true, getString(R.string.success));
                }, throwable -> {
                    // A failed save shows the failure text and leaves the activity open for
                    // another try.
                    hideProgressView(true, false, getString(R.string.failed));
                });
    }

    /**
     * Subscription of the current save, disposed when a new save starts or when the activity stops
     * while finishing.
     */
    Disposable task;

    private BottomSheetDialog initDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.bottom_dialog_scheduler_target, null);
        dialog.setContentView(dialogView);

        RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);
        RecyclerView recyclerView = dialogView.findViewById(R.id.target_list_view);

        dialogView.findViewById(R.id.menu_cancel).setOnClickListener(this);

        TargetAdapter adapter = new TargetAdapter(dialogView.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);

        // The listener is attached before the initial check so that checking group_tab immediately
        // puts the adapter in group mode.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            adapter.setShowGroups(checkedId == R.id.group_tab);
        });
        radioGroup.check(R.id.group_tab);

        // Makes the sheet's container transparent so only the inflated layout's own background
        // shows.
        View bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);

        if(bottomSheet != null) {
            bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        return dialog;
    }

    /**
     * Loads the current user's groups and scenes once at construction and shows one list or the
     * other depending on showGroups; the lists are not reloaded while the activity lives.
     */
    class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder> {
        Context context;

        boolean showGroups = true;

        List<GizGroup> groups;
        List<MyScene> scenes;

        TargetAdapter(Context context) {
            this.context = context;
            groups = AppDatabase.getInstance(context).getGroupDao().queryGroups(DataRepository.getInstance().getCurrentUser().uid);
            scenes = AppDatabase.getInstance(context).getSceneDao().queryScenes(DataRepository.getInstance().getCurrentUser().uid);
        }

        /**
         * Rebinding the whole list is needed because the item count and every row change when the
         * tab switches.
         */
        public void setShowGroups(boolean showGroups) {
            this.showGroups = showGroups;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public TargetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheduler_target, parent, false);
            return new TargetViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TargetViewHolder holder, int position) {
            // The same position indexes whichever list is active, matching getItemCount.
            String targetName = showGroups ? groups.get(position).getGroup_name(): scenes.get(position).name;
            holder.targetTx.setText(targetName);
        }

        @Override
        public int getItemCount() {
            return showGroups ? groups.size() : scenes.size();
        }

        class TargetViewHolder extends RecyclerView.ViewHolder {
            TextView targetTx;

            TargetViewHolder(@NonNull View itemView) {
                super(itemView);
                targetTx = itemView.findViewById(R.id.target_tx);
                // The position is read at click time, so the tapped row maps to the current list
                // even after a tab switch rebinds it.
                targetTx.setOnClickListener(v -> {
                    if(showGroups) {
                        powerTx.setVisibility(View.VISIBLE);
                        powerSwitch.setVisibility(View.VISIBLE);
                    } else {
                        powerTx.setVisibility(View.GONE);
                        powerSwitch.setVisibility(View.GONE);
                    }

                    target = showGroups ? groups.get(getAdapterPosition()): scenes.get(getAdapterPosition());
                    String targetName = showGroups ? groups.get(getAdapterPosition()).getGroup_name(): scenes.get(getAdapterPosition()).name;
                    targetBtn.setText(targetName);
                    // The short delay lets the tap register visibly before the sheet closes.
                    v.postDelayed(() -> targetChooseDialog.dismiss(), 500);

                });
            }
        }

    }

    /**
     * Created on first use and reused for later saves.
     */
    WaitDialog waitDialog;

    public void showProgressView() {
        if(waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows the result text when asked, closes the dialog after 500 ms, and on success also
     * finishes the activity after the same delay.
     */
    public void hideProgressView(boolean showResult, boolean success, String message) {
        if(waitDialog != null) {
            if(showResult) {
                waitDialog.setResult(success, message);
            }
            waitDialog.dismissAfter(500);
        }
        if(success) {
            targetBtn.postDelayed(this::finish, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a finishing activity disposes the save, so a save keeps running while the screen is
        // merely stopped in the background.
        if (isFinishing()) {
            if (task != null) {
                if (!task.isDisposed()) {
                    task.dispose();
                }
            }
        }
    }
}
