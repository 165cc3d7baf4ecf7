/*
 * Shows the current user's timer schedules and lets the user add, delete, enable and save them
 * against both the server and the mesh network. The list is rebuilt from a database query that is
 * observed for the life of the view, and a server sync runs when the view is created, on
 * swipe-to-refresh and on any activity result. Each edit first calls the server through
 * DataRepository, and only on success sends mesh commands through MsgCenter and, for remove and
 * enable, writes the local database. Sync and save share the task slot, while remove and enable
 * share editTask; a WaitDialog covers each edit until hideProgressView dismisses it.
 */
package com.gartalin.eiq.scheduler2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.kyleduo.switchbutton.SwitchButton;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.Response;

public class Scheduler2Fragment extends Fragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shown when the observed query gives no rows and hidden otherwise; the null check in the
     * observer guards its use.
     */
    private LinearLayout emptyLayout;
    private SchedulerMultiItemAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * task holds the running sync or save and editTask the running remove or enable, so each can
     * be disposed before a new one starts or when the view is destroyed.
     */
    private Disposable task, editTask;
    /**
     * Created on first use in showProgressView and reused for every later edit.
     */
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduler2, container, false);
        view.findViewById(R.id.add_scheduler_btn).setOnClickListener(this);
        view.findViewById(R.id.new_scheduler_btn).setOnClickListener(this);
        emptyLayout = view.findViewById(R.id.empty_layout);
        RecyclerView timerListView = view.findViewById(R.id.timer_list_view);
        timerListView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        timerListView.setHasFixedSize(true);
        // Starts empty; the database observer below fills it.
        adapter = new SchedulerMultiItemAdapter(new ArrayList<>());
        timerListView.setAdapter(adapter);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        AppDatabase db = AppDatabase.getInstance(view.getContext());
        String uid = DataRepository.getInstance().getCurrentUser().uid;
        // Bound to the view lifecycle owner, so updates stop with the view. Each emission replaces
        // the whole list rather than merging it.
        db.getSchedulerDao().ldQuerySchedulers(uid).observe(getViewLifecycleOwner(), schedulers -> {
            // The old items are cleared and the adapter is told before the new items are added, so
            // rows from an earlier emission never remain.
            adapter.getData().clear();
            adapter.notifyDataSetChanged();
            for (MyScheduler scheduler : schedulers) {
                // Each scheduler becomes a parent row holding itself as its only sub-item, so the
                // adapter can show a collapsed row and an expanded row for the same entity.
                SchedulerParentItem parentItem = new SchedulerParentItem(scheduler);
                parentItem.addSubItem(scheduler);
                adapter.addData(parentItem);
            }
            if (emptyLayout != null)
                emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE: View.GONE);
        });
        adapter.setOnSchedulerListener(new SchedulerMultiItemAdapter.OnSchedulerListener() {
            @Override
            public void onRemove(MyScheduler scheduler) {
                // 0xFFFF is the fallback address. It is replaced only for a type 0 schedule whose
                // targetId names a group found in the database; a type 1 schedule, an empty
                // targetId or a missing group keeps 0xFFFF.
                int meshAddress = 0xFFFF;
                if (!TextUtils.isEmpty(scheduler.targetId)) {
                    if (scheduler.type == 0) {
                        GizGroup group = AppDatabase.getInstance(getContext())
                                .getGroupDao().queryGroup(scheduler.targetId);
                        if (group != null) meshAddress = group.getMeshAddress();
                    }
                }
                // The delete command is keyed by timerId, the 1..16 slot, not by the entity id
                // used for the server call.
                MeshRequest request = MeshRequest.delTimer(scheduler.timerId)
                        .setMeshAddress(meshAddress);
                removeScheduler(scheduler, request);
            }

            @Override
            public void onSave(MyScheduler scheduler) {
                Scheduler2Fragment.this.save(scheduler);
            }

            @Override
            public void onEnable(SwitchButton switchButton, MyScheduler scheduler) {
                // Same address rule as onRemove: only a found type 0 group replaces 0xFFFF.
                int meshAddress = 0xFFFF;
                if (!TextUtils.isEmpty(scheduler.targetId)) {
                    if (scheduler.type == 0) {
                        GizGroup group = AppDatabase.getInstance(getContext())
                                .getGroupDao().queryGroup(scheduler.targetId);
                        if (group != null) meshAddress = group.getMeshAddress();
                    }
                }
                // The switch has already flipped when this runs, so isChecked() is the state being
                // requested.
                MeshRequest request = MeshRequest.enableTimer(switchButton.isChecked(), scheduler.timerId)
                        .setMeshAddress(meshAddress);
                enableScheduler(switchButton, scheduler, request);
            }
        });
        return view;
    }

    @Override
    public void onRefresh() {
        if (refreshLayout != null) {
            sync(refreshLayout);
        }
    }

    @SuppressWarnings("unchecked")
    private void sync(View view) {
        // A sync or save that is still pending is cancelled, so at most one result handler runs
        // for the shared slot.
        if (task != null && !task.isDisposed()) task.dispose();
        // A swipe has already started the spinner, but the call from onViewCreated has not, so the
        // spinner is turned on here.
        if (refreshLayout != null && !refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        // The synced list is not used here; completion only stops the spinner. timeout errors if
        // nothing is emitted within 8 s after the 100 ms delay, and the error path also stops the
        // spinner and logs.
        task = DataRepository.getInstance()
                .syncSchedulers(view.getContext())
                .delay(100, TimeUnit.MILLISECONDS)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(schedulers -> {
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }, throwable -> {
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    Log.e("syncSchedulers", "" + throwable);
                });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first sync runs once the view exists, so refreshLayout is already set.
        sync(view);
    }

    @Override
    public void onDestroyView() {
        // The sync or save task and a pending remove or enable call are disposed, so none of them
        // finishes after the view is gone.
        super.onDestroyView();
        if (task != null && !task.isDisposed()) task.dispose();
        if (editTask != null && !editTask.isDisposed()) editTask.dispose();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_scheduler_btn:
            case R.id.new_scheduler_btn:
                // getNewSchedulerId returns -1 when all 16 slots are used, which fails this range
                // check and shows the warning prompt instead of opening the editor.
                int id = getNewSchedulerId(view.getContext());
                if (id > 0 && id < 17) {
                    EditScheduler2Activity.start(this, id);
                } else {
                    PromptDialog dialog = PromptDialog.newInstance(getString(R.string.warning), "超出数量限制");
                    dialog.show(getChildFragmentManager(), "");
                }
                break;
            default:
                break;
        }
    }

    // Returns the lowest unused timer id in 1..16, or -1 if all are taken.
    private int getNewSchedulerId(Context context) {
        String uid = DataRepository.getInstance().getCurrentUser().uid;
        List<MyScheduler> list = AppDatabase.getInstance(context)
                .getSchedulerDao().querySchedulers(uid);
        // One flag per slot, with index i standing for timer id i + 1. For example, stored ids {1,
        // 2, 4, 20} mark indexes 0, 1 and 3; 20 is ignored, and the first loop below returns 3.
        boolean[] ids = new boolean[16];
        Arrays.fill(ids, false);
        for (MyScheduler scheduler: list) {
            int id = scheduler.timerId;
            if (id > 0 && id < 17) {
                ids[id - 1] = true;
            }
        }
        for (int i=0; i<ids.length; i++) {
            if (!ids[i])
                return i + 1;
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whatever the request or result code, so any return from the edit screen
        // re-syncs.
        onRefresh();
    }

    @SuppressWarnings("unchecked")
    private void removeScheduler(MyScheduler scheduler, MeshRequest request) {
        // Remove and enable share the editTask slot, so starting one cancels a pending call of the
        // other.
        if (editTask != null && !editTask.isDisposed()) editTask.dispose();
        showProgressView();
        // The server removal uses scheduler.id. Only after it succeeds are the mesh delete sent
        // and the local row removed, so a server failure leaves both the device and the database
        // unchanged.
        editTask = DataRepository.getInstance()
                .removeScheduler(scheduler.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    MsgCenter.getInstance().send(request, false);
                    AppDatabase db = AppDatabase.getInstance(getContext());
                    db.getSchedulerDao().delete(scheduler);
                    hideProgressView(true, true, "success");
                }, throwable -> hideProgressView(true, false, "failed"));
    }

    @SuppressWarnings("unchecked")
    private void enableScheduler(SwitchButton switchButton, MyScheduler scheduler, MeshRequest request) {
        if (editTask != null && !editTask.isDisposed()) editTask.dispose();
        showProgressView();
        // The checked state is written into the entity before the server call; on failure the
        // switch and this field are rolled back.
        scheduler.enabled = switchButton.isChecked();
        Observable<ResponseBody> observable = DataRepository.getInstance()
                .updateScheduler(scheduler);
        // The 500 ms delay holds the result before the mesh command and database update run on the
        // main thread.
        editTask = observable.delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    MsgCenter.getInstance().send(request, false);
                    AppDatabase db = AppDatabase.getInstance(getContext());
                    db.getSchedulerDao().update(scheduler);
                    hideProgressView(true, true, "success");
                }, throwable -> {
                    // Inverts the current switch state without firing the listener again, then
                    // flips the field back so both match their state before the tap.
                    switchButton.setCheckedNoEvent(!switchButton.isChecked());
                    scheduler.enabled = !scheduler.enabled;
                    hideProgressView(true, false, "failed");
                });
    }

    @SuppressWarnings("unchecked")
    private void save(MyScheduler scheduler) {
        // type 0 targets a group's mesh address and type 1 a scene. For a scene, sceneId is looked
        // up, but targetAddress stays at 0xFFFF.
        boolean isScene = scheduler.type == 1;
        int targetAddress = 0xFFFF, sceneId = 0;
        if (!TextUtils.isEmpty(scheduler.targetId)) {
            if (scheduler.type == 0) {
                GizGroup group = AppDatabase.getInstance(getContext())
                        .getGroupDao().queryGroup(scheduler.targetId);
                if (group != null) targetAddress = group.getMeshAddress();
            } else if (scheduler.type == 1) {
                MyScene scene = AppDatabase.getInstance(getContext()).getSceneDao().queryScene(scheduler.targetId);
                if (scene != null) sceneId = scene.sceneId;
            }
        }
        // Expects "H:M", e.g. "07:30" gives hour=7, min=30. Any other shape leaves 0:00, and a
        // non-numeric part throws NumberFormatException.
        String[] split = scheduler.time.split(":");
        int hour = 0, min = 0;
        if (split.length == 2) {
            hour = Integer.parseInt(split[0]);
            min = Integer.parseInt(split[1]);
        }
        MeshRequest request = MeshRequest.updateTimer(scheduler.timerId, isScene, sceneId,
                scheduler.onoff, scheduler.getSelectDays(), hour, min);
        request.setMeshAddress(targetAddress);
        // The encoded timer command is stored as hex in raw before the server update, so the saved
        // entity carries the same bytes later sent to the mesh.
        scheduler.raw = HexUtil.formatHexString(request.getBytes(0));
        Observable<ResponseBody> observable = DataRepository.getInstance().updateScheduler(scheduler);
        if (task != null && task.isDisposed()) task.dispose();
        showProgressView();
        task = observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseBody -> {
                    // On success a device time update goes to the same address ahead of the timer
                    // command. Unlike remove and enable, save writes nothing to the local database
                    // here.
                    MeshRequest timeRequest = MeshRequest.updateDeviceTime().setMeshAddress(request.getMeshAddress());
                    MsgCenter.getInstance().send(timeRequest, false);
                    MsgCenter.getInstance().send(request, false);
                    hideProgressView(true, true, "success");
                }, throwable -> hideProgressView(true, false, "failed"));
    }

    public void showProgressView() {
        if (waitDialog == null)
            waitDialog = new WaitDialog();
        // Shown with an empty tag on the child fragment manager; every edit path pairs this call
        // with hideProgressView in both its success and failure handlers.
        waitDialog.show(getChildFragmentManager(), "");
    }

    /**
     * showResult decides whether the result and message are shown; the dialog is dismissed after
     * 500 ms either way.
     */
    public void hideProgressView(boolean showResult, boolean isSuccess, String message) {
        // A dialog that was never shown leaves waitDialog null, and then nothing happens.
        if (waitDialog != null) {
            if (showResult) {
                waitDialog.setResult(isSuccess, message);
            }
            waitDialog.dismissAfter(500);
        }
    }
}
