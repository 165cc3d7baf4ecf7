/*
 * Edits one timer schedule for the current user, either loading a saved one from the local
 * database by timer id or starting a new one. onCreate builds the target picker, looks up the
 * record, then fills the time wheels and the day and power controls from it or from defaults. The
 * bottom-sheet picker and the record decide the target field, and save turns the wheels,
 * checkboxes and target into both a stored record and a mesh timer command. The record goes to the
 * repository first; only when that call succeeds are a device-time update and the timer command
 * sent through MsgCenter, after which the screen closes.
 */
package com.gartalin.eiq.scheduler2;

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

import okhttp3.ResponseBody;

public class EditScheduler2Activity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read from the "timerId" extra with 1 as the default, and used both for the database lookup
     * and in the mesh add or update command.
     */
    int timerId;
    private WheelView hourWheel,minWheel,ampmWheel;
    private CheckBox sunChip,monChip,tueChip,wedChip,thuChip,friChip,satChip;
    private SwitchButton powerSwitch;
    private TextView targetBtn,powerTx;
    BottomSheetDialog targetChooseDialog;
    Disposable task;
    /**
     * Holds either a GizGroup or a MyScene; save tells the two apart with instanceof for new
     * records and with scheduler.type for the command.
     */
    Object target;
    WaitDialog waitDialog;
    /**
     * Null means a new timer: target choice stays open, save adds instead of updates, and a failed
     * add puts it back to null.
     */
    MyScheduler scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_scheduler2);
        targetChooseDialog = initDialog();

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);
        targetBtn = findViewById(R.id.target_btn);
        ampmWheel = findViewById(R.id.ampm_wheel);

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
        powerTx =findViewById(R.id.powerTx);
        timerId = getIntent().getIntExtra("timerId", 1);
        scheduler = AppDatabase.getInstance(this)
                .getSchedulerDao()
                .queryScheduler(DataRepository.getInstance().getCurrentUser().uid,
                        timerId);

        setupWheel();
        setupView();
    }

    /**
     * Both lists repeat their labels, hours every 12 entries and minutes every 60, so the shown
     * label is the index modulo the cycle length.
     */
    private void setupWheel() {
        List<String> hours = new ArrayList<>();
        List<String> mins = new ArrayList<>();
        List<String> ampm = new ArrayList<>();
        // 300 entries give 25 hour cycles and 5 minute cycles.
        for (int i = 0; i < 300; i++) {
            int hour = i % 12;
            int min = i % 60;
            hours.add(String.format("%02d", hour));
            mins.add(String.format("%02d", min));
        }
        ampm.add("AM");
        ampm.add("PM");
        hourWheel.setDatas(hours);
        minWheel.setDatas(mins);
        ampmWheel.setDatas(ampm);
        int hour = -1;
        int min = -1;
        // A stored time is 24-hour "H:M"; for "18:30", 18 is at least 12, so the hour becomes 6
        // and the AM/PM wheel is set to PM.
        if (scheduler != null && !TextUtils.isEmpty(scheduler.time)) {
            String[] times = scheduler.time.split(":");
            if (times.length == 2) {
                hour = Integer.parseInt(times[0]);
                if(hour >= 12){
                    hour = hour -12;
                    ampmWheel.setCurrentItem(1);
                }
                min = Integer.parseInt(times[1]);
            }
        }
        // Reached for a new timer, or when the stored time is not two colon-separated parts.
        if (hour == -1 || min == -1) {
            //set current time , next 2 minute
            Calendar calendar = Calendar.getInstance();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE);
            if(calendar.get(Calendar.AM_PM) == Calendar.PM){
                ampmWheel.setCurrentItem(1);
            }
            // Adding 2 can push minutes to 60 or 61; the hour is bumped here and the overflow is
            // absorbed by the repeating minute list, e.g. 10:58 gives hour 11 and index
            // 120+60=180, labelled "00".
            min = min + 2;
            if (min > 59) {
                hour = hour + 1;
            }
        }
        // The offsets 36 and 120 are whole cycles, so they keep the label while leaving entries on
        // both sides of the selection; hour 6 lands on index 42 ("06"), and a 24-hour value such
        // as 13 lands on 49, labelled "01".
        hourWheel.setCurrentItem(3*12+hour);
        minWheel.setCurrentItem(2*60+min);
    }

    /**
     * Fills the day checkboxes, power switch and target label from the loaded record, or defaults
     * a new timer to every day with power on.
     */
    void setupView() {
        if (scheduler != null) {
            // Index 0 is Sunday through index 6 Saturday, the same order as the bits in
            // getSelectDays.
            boolean[] dayCheck = scheduler.getWeekCheck();
            sunChip.setChecked(dayCheck[0]);
            monChip.setChecked(dayCheck[1]);
            tueChip.setChecked(dayCheck[2]);
            wedChip.setChecked(dayCheck[3]);
            thuChip.setChecked(dayCheck[4]);
            friChip.setChecked(dayCheck[5]);
            satChip.setChecked(dayCheck[6]);
            // Type 0 is a group target and type 1 a scene; only groups show the power switch,
            // since a scene timer carries no on/off choice of its own in the UI.
            powerSwitch.setCheckedNoEvent(scheduler.onoff);

            switch (scheduler.type) {
                case 0: {
                    //Group
                    GizGroup group = AppDatabase.getInstance(this).getGroupDao().queryGroup(scheduler.targetId);
                    targetBtn.setText(group.getGroup_name());
                    target = group;
                    powerTx.setVisibility(View.VISIBLE);
                    powerSwitch.setVisibility(View.VISIBLE);
                    break;
                }

                case 1: {
                    //scene
                    MyScene myScene = AppDatabase.getInstance(this).getSceneDao().queryScene(scheduler.targetId);
                    targetBtn.setText(myScene.name);
                    target = myScene;
                    powerTx.setVisibility(View.GONE);
                    powerSwitch.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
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
     * Opens this screen with request code 100 so the calling fragment gets the result back in its
     * onActivityResult.
     */
    public static void start(Fragment fragment, int timerId) {
        Intent intent = new Intent(fragment.getContext(), EditScheduler2Activity.class);
        intent.putExtra("timerId", timerId);
        fragment.startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View v) {
        // menu_cancel belongs to the bottom-sheet dialog, which initDialog wires to this same
        // listener.
        switch (v.getId()) {
            case R.id.menu_cancel:
                targetChooseDialog.dismiss();
                break;
            case R.id.save_btn:
                if (target == null) {
                    PromptDialog.newInstance(getString(R.string.warning),
                            "Please choose a target")
                            .show(getSupportFragmentManager(), "");
                } else {
                    save();
                }
                break;
            case R.id.back_btn:
                finish();
                break;
            // The target is fixed once a timer exists, so the picker opens only for a new one.
            case R.id.target_btn:
                if (scheduler != null) {
                    PromptDialog.newInstance(getString(R.string.warning),
                            "Can't Changed Target")
                            .show(getSupportFragmentManager(), "");
                } else {
                    targetChooseDialog.show();
                }
                break;
        }
    }

    /**
     * Builds the comma-joined day names stored in the record, e.g. Monday and Wednesday give
     * "mon,wed,"; each day before Saturday carries its own comma, and no days give "none".
     */
    String getRepeatString() {
        StringBuilder repeat = new StringBuilder();
        if (sunChip.isChecked()) {
            repeat.append("sun");
            repeat.append(',');
        }
        if (monChip.isChecked()) {
            repeat.append("mon");
            repeat.append(',');
        }
        if (tueChip.isChecked()) {
            repeat.append("tue");
            repeat.append(',');
        }
        if (wedChip.isChecked()) {
            repeat.append("wed");
            repeat.append(',');
        }
        if (thuChip.isChecked()) {
            repeat.append("thu");
            repeat.append(',');
        }
        if (friChip.isChecked()) {
            repeat.append("fri");
            repeat.append(',');
        }
        if (satChip.isChecked()) {
            repeat.append("sat");
        }
        if (repeat.toString().length() == 0) {
            repeat.append("none");
        }
        return repeat.toString();
    }

    /**
     * Packs the checked days into the seven-bit mask sent in the mesh command, Sunday as bit 0 up
     * to Saturday as bit 6; Monday and Wednesday give 0b1010 = 10, and every day gives 127.
     */
    public int getSelectDays() {
        int selectDays = 0;
        if (sunChip.isChecked()) {
            selectDays = selectDays | 0b1;
        }
        if (monChip.isChecked()) {
            selectDays = selectDays | 0b10;
        }
        if (tueChip.isChecked()) {
            selectDays = selectDays | 0b100;
        }
        if (wedChip.isChecked()) {
            selectDays = selectDays | 0b1000;
        }
        if (thuChip.isChecked()) {
            selectDays = selectDays | 0b10000;
        }
        if (friChip.isChecked()) {
            selectDays = selectDays | 0b100000;
        }
        if (satChip.isChecked()) {
            selectDays = selectDays | 0b1000000;
        }
        return selectDays;
    }

    private void save() {
        String hourStr, minStr;
        MeshRequest request;
        // Captured before scheduler is replaced, so later steps and the error callback still know
        // whether this was an add.
        boolean newOne = scheduler == null;
        if (newOne) {
            scheduler = new MyScheduler();
            scheduler.timerId = timerId;
            scheduler.uid = DataRepository.getInstance().getCurrentUser().uid;
            if (target instanceof GizGroup) {
                scheduler.targetId = ((GizGroup) target).getId();
                scheduler.type = 0;
            } else if (target instanceof MyScene) {
                scheduler.targetId = ((MyScene) target).sid;
                scheduler.type = 1;
            }

        }
        // The hour label is 12-hour, so PM adds 12: "06" becomes "18", and "00" with PM becomes
        // "12"; an AM hour keeps its two-digit label such as "05".
        hourStr = hourWheel.getDatas().get(hourWheel.getPosition());
        if (ampmWheel.getPosition() == 1) {
            hourStr = String.valueOf(Integer.parseInt(hourStr)+12);
        }
        minStr = minWheel.getDatas().get(minWheel.getPosition());
        scheduler.time = hourStr + ":" + minStr;
        scheduler.onoff = powerSwitch.isChecked();
        scheduler.enabled = true;
        scheduler.repeat = getRepeatString();

        boolean isScene = scheduler.type == 1;
        // Scene commands go to address 65535, while group commands go to the group's mesh address;
        // sceneId is 0 for groups.
        int destAddress = isScene?65535: ((GizGroup)target).getMeshAddress();
        int sceneId = isScene ?((MyScene) target).sceneId:0;

        // Both builders take the same arguments; the choice only decides whether the mesh timer is
        // added or updated.
        if (newOne) {
            request = MeshRequest.addTimer(timerId,
                    isScene,
                    sceneId,
                    scheduler.onoff,
                    getSelectDays(),
                    Integer.parseInt(hourStr),
                    Integer.parseInt(minStr));
        } else {
            request = MeshRequest.updateTimer(timerId,
                    isScene,
                    sceneId,
                    scheduler.onoff,
                    getSelectDays(),
                    Integer.parseInt(hourStr),
                    Integer.parseInt(minStr));
        }
        request.setMeshAddress(destAddress);
        // The command's bytes are stored in hex on the record, so the saved record holds the exact
        // command that is later sent.
        scheduler.raw = HexUtil.formatHexString(request.getBytes(0));
        Observable<ResponseBody> observable;
        if (newOne) {
            observable = DataRepository.getInstance().addScheduler(scheduler);
        } else {
            observable = DataRepository.getInstance().updateScheduler(scheduler);
        }
        // Drops any save still in flight so only the latest result updates the screen.
        if (this.task != null && !this.task.isDisposed()) this.task.dispose();
        showProgressView();
        this.task = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // The device time update goes to the same address as the timer and is sent
                    // before it, then the timer command follows.
                    MeshRequest timeRequest = MeshRequest.updateDeviceTime().setMeshAddress(request.getMeshAddress());
                    MsgCenter.getInstance().send(timeRequest, false);
                    MsgCenter.getInstance().send(request, false);
                    hideProgressView(true,true,"success");
                }, e -> {
                    // A new scheduler that was not added stays new, so a retry adds it.
                    if (newOne) scheduler = null;
                    hideProgressView(true,false,"failed");
                });

    }

    /**
     * Lists the current user's groups and scenes for the picker; both lists are read once from the
     * database when the adapter is built.
     */
    class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder> {
        Context context;
        /**
         * showGroups picks which list backs the adapter; setShowGroups redraws the list when the
         * radio tab changes.
         */
        boolean showGroups = true;//true for group,false for scene
        List<GizGroup> groups;
        List<MyScene> scenes;

        TargetAdapter(Context context) {
            this.context = context;
            groups = AppDatabase.getInstance(context).getGroupDao()
                    .queryGroups(DataRepository.getInstance().getCurrentUser().uid);
            scenes = AppDatabase.getInstance(context).getSceneDao()
                    .queryScenes(DataRepository.getInstance().getCurrentUser().uid);
        }

        /**
         * notifyDataSetChanged is needed because count and labels both switch to the other list.
         */
        public void setShowGroups(boolean showGroups) {
            this.showGroups = showGroups;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public TargetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheduler_target, parent, false);
            return new TargetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TargetViewHolder holder, int position) {
            // Position indexes whichever list showGroups selects, matching the count from
            // getItemCount.
            String targetName = showGroups ? groups.get(position).getGroup_name() : scenes.get(position).name;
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
                // getAdapterPosition is read at click time, so the item picked matches the row as
                // currently bound after a tab switch.
                targetTx.setOnClickListener(view -> {
                    // Group targets show the power switch and scene targets hide it, as setupView
                    // does for saved records.
                    if(TargetAdapter.this.showGroups){
                        powerTx.setVisibility(View.VISIBLE);
                        powerSwitch.setVisibility(View.VISIBLE);
                    }else {
                        powerTx.setVisibility(View.GONE);
                        powerSwitch.setVisibility(View.GONE);
                    }
                    target = showGroups ? groups.get(getAdapterPosition()) : scenes.get(getAdapterPosition());
                    String targetName = showGroups ? groups.get(getAdapterPosition()).getGroup_name() : scenes.get(getAdapterPosition()).name;
                    targetBtn.setText(targetName);
                    // The dialog closes after 500 ms, so the new label shows before the sheet goes
                    // away.
                    view.postDelayed(() -> targetChooseDialog.dismiss(), 500);
                });
            }
        }
    }


    /**
     * Builds the picker once in onCreate; onClick only shows or dismisses it.
     */
    private BottomSheetDialog initDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        View view = LayoutInflater.from(this).inflate(R.layout.bottom_dialog_scheduler_target, null);
        dialog.setContentView(view);
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        RecyclerView targetListView = view.findViewById(R.id.target_list_view);
        view.findViewById(R.id.menu_cancel).setOnClickListener(this);
        TargetAdapter adapter = new TargetAdapter(view.getContext());
        targetListView.setLayoutManager(new LinearLayoutManager(this));
        targetListView.setAdapter(adapter);
        // The listener is attached before the group tab is checked so that the check call runs it
        // and the adapter starts on groups.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            adapter.setShowGroups(checkedId == R.id.group_tab);
        });
        radioGroup.check(R.id.group_tab);
        // The sheet container is looked up by the Material id and made transparent only if found.
        View bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        return dialog;
    }

    /**
     * The WaitDialog is created once and reused across saves.
     */
    public void showProgressView() {
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * With result true the activity finishes 500 ms later, the same delay as the dialog dismissal;
     * on failure the screen stays open for another try.
     */
    public void hideProgressView(boolean withResult, boolean result, String msg) {
        if (waitDialog != null) {
            if (withResult) waitDialog.setResult(result, msg);
            waitDialog.dismissAfter(500);
        }
        if (result) {
            targetBtn.postDelayed(this::finish, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pending save is disposed only when the activity is finishing, so a save keeps
        // running when the screen is merely hidden.
        if (isFinishing() && task != null && !task.isDisposed()) task.dispose();
    }
}
