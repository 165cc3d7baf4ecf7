/*
 * Lists the current user's timers in a swipeable list that follows a LiveData query on the local
 * database, and lets the user add, edit, enable or delete them. A repository sync runs when the
 * view is created, on pull-to-refresh and on return from the edit activity. The sync's result only
 * stops the refresh spinner; the list changes when the observed query emits. Removing or toggling
 * a timer calls the repository first, and only on success sends a mesh request and writes the
 * change locally, with a wait dialog shown around the call. Each of the two Disposable fields
 * holds at most one running subscription, and starting a new one disposes the old one.
 */
package com.gartalin.eiq.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.kyleduo.switchbutton.SwitchButton;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SchedulerFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private LinearLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private SchedulerAdapter adapter;
    /**
     * Holds the running sync subscription. sync disposes it before starting another, so only the
     * latest refresh can clear the spinner.
     */
    private Disposable task;
    /**
     * Holds the single remove or enable request in flight. Starting a new edit disposes the old
     * one, so the old one's success steps (mesh send and database write) never run.
     */
    private Disposable editTask;
    /**
     * Created on first use and then reused for every edit request.
     */
    private WaitDialog waitDialog;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_scheduler, container, false);
        root.findViewById(R.id.add_scheduler_btn).setOnClickListener(this);
        root.findViewById(R.id.new_scheduler_btn).setOnClickListener(this);

        emptyLayout = root.findViewById(R.id.empty_layout);

        RecyclerView listView = root.findViewById(R.id.timer_list_view);
        listView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        listView.setHasFixedSize(true);
        adapter = new SchedulerAdapter();
        listView.setAdapter(adapter);

        refreshLayout = root.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // The observer is bound to the view lifecycle owner, so it stops delivering after
        // onDestroyView. Each emission rebuilds the adapter and shows the empty placeholder only
        // when the list has zero rows.
        AppDatabase.getInstance(root.getContext()).getSchedulerDao().ldQuerySchedulers(DataRepository.getInstance().getCurrentUser().uid).observe(getViewLifecycleOwner(), schedulers -> {
            adapter.update(root.getContext(), schedulers);
            if (emptyLayout != null) {
                emptyLayout.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onRefresh() {
        // A refresh is ignored until onCreateView has set refreshLayout.
        if (refreshLayout != null)
            sync(refreshLayout);
    }

    /**
     * The view is used only for its context.
     */
    private void sync(@NonNull View view) {
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
        // Syncs started from onViewCreated or onActivityResult are not started by the swipe
        // gesture, so the spinner is turned on here by hand.
        if (refreshLayout != null && !refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        // Emissions are delayed 100 ms. If nothing arrives within 8 seconds, a timeout error goes
        // to the error branch. Work runs on the io scheduler and the callbacks run on the main
        // thread, where both branches clear the spinner.
        task = DataRepository.getInstance().syncSchedulers(view.getContext())
                .delay(100, TimeUnit.MILLISECONDS)
                .timeout(8, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        schedulers -> {
                            if (refreshLayout != null && refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);
                        },
                        e -> {
                            if (refreshLayout != null && refreshLayout.isRefreshing())
                                refreshLayout.setRefreshing(false);
                            Log.e("syncSchedulers", "" + e);
                        }
                );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sync(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing the sync and the remove/enable task keeps their callbacks from touching the
        // views and the detached fragment after the view is destroyed.
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
        if (editTask != null && !editTask.isDisposed()) {
            editTask.dispose();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.add_scheduler_btn:
            case R.id.new_scheduler_btn:
                // getNewSchedulerId returns a value in 1..16, or -1 when all sixteen are in use.
                // In the -1 case the range check fails and the limit prompt is shown instead of
                // the editor.
                int newId = adapter.getNewSchedulerId();
                if (newId > 0 && newId < 17)
                    EditSchedulerActivity.start(SchedulerFragment.this, newId);
                else
                    PromptDialog.newInstance(getString(R.string.warning), getString(R.string.timer_count_limit)).show(getChildFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result from the edit activity triggers a resync, whatever the request or result
        // code.
        onRefresh();
    }


    /**
     * Single mode lets the swipe item manager keep at most one row's delete action pulled open at
     * a time.
     */
    class SchedulerAdapter extends RecyclerSwipeAdapter<SchedulerAdapter.MyViewHolder> {

        /**
         * Keyed by scheduler id, so rows with the same id collapse into one and the last one in
         * the data wins.
         */
        Map<String, MyScheduler> cache = new HashMap<>();
        List<MyScheduler> schedulers = new ArrayList<>();
        /**
         * Both lookup maps are keyed by targetId and filled in update, so binding a row never
         * queries the database.
         */
        Map<String, GizGroup> gizGroupMap = new HashMap<>();
        Map<String, MyScene> sceneMap = new HashMap<>();

        SchedulerAdapter() {
            mItemManger.setMode(Attributes.Mode.Single);
        }

        /**
         * Clears every map and rebuilds it from the data. Type 0 targets are looked up as groups
         * and type 1 targets as scenes. Other types, empty targetIds and targets with no database
         * row get no entry, and those rows show an empty target name.
         */
        void update(Context context, @NonNull List<MyScheduler> data) {
            cache.clear();
            schedulers.clear();
            gizGroupMap.clear();
            sceneMap.clear();

            for (MyScheduler scheduler : data) {
                cache.put(scheduler.id, scheduler);

                if (!TextUtils.isEmpty(scheduler.targetId)) {
                    switch (scheduler.type) {
                        case 0:
                            GizGroup group = AppDatabase.getInstance(context).getGroupDao().queryGroup(scheduler.targetId);
                            if (group != null) {
                                gizGroupMap.put(scheduler.targetId, group);
                            }
                            break;
                        case 1:
                            MyScene scene = AppDatabase.getInstance(context).getSceneDao().queryScene(scheduler.targetId);
                            if (scene != null) {
                                sceneMap.put(scheduler.targetId, scene);
                            }
                            break;
                    }
                }
            }
            // Row order follows the HashMap's iteration over ids, not the order of the query
            // result.
            schedulers = new ArrayList<>(cache.values());

            notifyDataSetChanged();
        }

        // Timer ids run from 1 to 16; returns the first unused one, or -1 if all are taken.
        int getNewSchedulerId() {
            boolean[] check = new boolean[16];
            Arrays.fill(check, false);
            for (MyScheduler scheduler : schedulers) {
                // Ids outside 1..16 are ignored. For example, if timers use 1, 2 and 4, then
                // check[0], check[1] and check[3] are set, and the loop below returns 3.
                if (scheduler.timerId > 0 && scheduler.timerId < 17) {
                    check[scheduler.timerId - 1] = true;
                }
            }
            for (int i = 0; i < 16; i++) {
                if (!check[i]) {
                    return i + 1;
                }
            }
            return -1;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheduler, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Lets the item manager restore the open or closed swipe state of the row at this
            // position.
            mItemManger.bindView(holder.swipe, position);

            MyScheduler scheduler = schedulers.get(position);
            holder.timeTx.setText(scheduler.time);

            String targetName = "";
            if (!TextUtils.isEmpty(scheduler.targetId)) {
                switch (scheduler.type) {
                    case 0:
                        GizGroup group = gizGroupMap.get(scheduler.targetId);
                        if (group != null) {
                            targetName = group.getGroup_name();
                        }
                        break;
                    case 1:
                        MyScene scene = sceneMap.get(scheduler.targetId);
                        if (scene != null) {
                            targetName = scene.name;
                        }
                        break;
                }
            }
            holder.targetTx.setText(targetName);
            // setCheckedNoEvent keeps binding from firing the switch listener, which would
            // otherwise send an enable request for every bound row.
            holder.enableSwitch.setCheckedNoEvent(scheduler.enabled);
        }

        @Override
        public int getItemCount() {
            return schedulers.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            private FrameLayout contentLayout;
            private TextView targetTx;
            private TextView timeTx;
            private SwitchButton enableSwitch;
            private TextView deleteBtn;
            private SwipeLayout swipe;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                this.timeTx = itemView.findViewById(R.id.time_tx);
                this.targetTx = itemView.findViewById(R.id.target_tx);
                this.enableSwitch = itemView.findViewById(R.id.enable_switch);
                this.deleteBtn = itemView.findViewById(R.id.delete_btn);
                this.contentLayout = itemView.findViewById(R.id.content_layout);
                this.swipe = itemView.findViewById(R.id.swipe);

                // In PullOut mode the delete button slides in beside the content instead of lying
                // beneath it.
                this.swipe.setShowMode(SwipeLayout.ShowMode.PullOut);


                this.contentLayout.setOnClickListener(view -> {
                    // The position is read at click time, so the row clicked is the one edited
                    // even after the list has changed.
                    MyScheduler scheduler = schedulers.get(getAdapterPosition());
                    EditSchedulerActivity.start(SchedulerFragment.this, scheduler.timerId);
                    swipe.close();
                });

                this.deleteBtn.setOnClickListener(view -> {
                    MyScheduler scheduler = schedulers.get(getAdapterPosition());
                    // 0xffff is the destination unless the timer is type 0 with a known group, in
                    // which case the group's mesh address is used.
                    int dest = 0xffff;
                    if (!TextUtils.isEmpty(scheduler.targetId) && scheduler.type == 0) {
                        GizGroup group = gizGroupMap.get(scheduler.targetId);
                        if (group != null) {
                            dest = group.getMeshAddress();
                        }
                    }
                    MeshRequest request = MeshRequest.delTimer(scheduler.timerId).setMeshAddress(dest);
                    removeScheduler(scheduler, request);
                    swipe.close();
                });
                this.enableSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                    MyScheduler scheduler = schedulers.get(getAdapterPosition());
                    int dest = 0xffff;
                    if (!TextUtils.isEmpty(scheduler.targetId) && scheduler.type == 0) {
                        GizGroup group = gizGroupMap.get(scheduler.targetId);
                        // For a type 0 timer whose group is not in the map, the destination here
                        // is 0, while delete keeps 0xffff. Timers of other types keep 0xffff.
                        dest = group != null ? group.getMeshAddress() : 0;
                    }
                    MeshRequest request = MeshRequest.enableTimer(isChecked, scheduler.timerId).setMeshAddress(dest);
                    enableScheduler((SwitchButton) compoundButton, scheduler, request);
                });
            }
        }

    }

    /**
     * The mesh delete and the local row deletion wait for the repository call to succeed. On error
     * the local row stays and the dialog reports failure.
     */
    private void removeScheduler(@NonNull MyScheduler scheduler, MeshRequest request) {

        if (editTask != null && !editTask.isDisposed()) {
            editTask.dispose();
        }

        showProgressView();

        editTask = DataRepository.getInstance().removeScheduler(scheduler.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            MsgCenter.getInstance().send(request, false);
                            // Deleting the row makes the observed query emit, and that emission
                            // removes it from the list.
                            AppDatabase.getInstance(getContext()).getSchedulerDao().delete(scheduler);
                            hideProgressView(true, true, getString(R.string.success));
                        }, e -> {
                            hideProgressView(true, false, getString(R.string.failed));
                        }
                );
    }


    private void enableScheduler(@NonNull SwitchButton compoundButton, @NonNull MyScheduler scheduler, MeshRequest request) {

        if (editTask != null && !editTask.isDisposed()) {
            editTask.dispose();
        }

        showProgressView();
        // Written before the call so updateScheduler sends the new state. The object is the same
        // instance the adapter list holds, so the row changes at once.
        scheduler.enabled = compoundButton.isChecked();

        // The repository result is held 500 ms before the success or error branch runs.
        editTask = DataRepository.getInstance().updateScheduler(scheduler)
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            MsgCenter.getInstance().send(request, false);
                            // Writing the row locally makes the observed query emit with the new
                            // enabled state.
                            AppDatabase.getInstance(getContext()).getSchedulerDao().update(scheduler);
                            hideProgressView(true, true, getString(R.string.success));
                        }, e -> {
                            // On failure the switch is flipped back without firing its listener,
                            // which prevents a second request, and scheduler.enabled with it.
                            compoundButton.setCheckedNoEvent(!compoundButton.isChecked());
                            scheduler.enabled = !scheduler.enabled;
                            hideProgressView(true, false, getString(R.string.failed));
                        }
                );
    }

    /**
     * Reuses one dialog instance across requests and shows it in the child fragment manager.
     */
    public void showProgressView() {
        if (waitDialog == null) {
            waitDialog = new WaitDialog();
        }
        waitDialog.show(getChildFragmentManager(), "");
    }

    /**
     * If no request has ever shown the dialog, nothing happens. With hasRet false, no result is
     * set and the dialog only closes after 500 ms.
     */
    public void hideProgressView(boolean hasRet, boolean isSuccess, String msg) {

        if (waitDialog != null) {
            if (hasRet) {
                waitDialog.setResult(isSuccess, msg);
            }
            waitDialog.dismissAfter(500);
        }

    }

}
