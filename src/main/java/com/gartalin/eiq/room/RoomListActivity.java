/*
 * Shows the current user's rooms in a swipeable list and lets the user rename a room, bind it to a
 * gateway, or delete it. Rows come only from a database query observed for the activity's
 * lifecycle. Each resume or pull-to-refresh starts a sync through DataRepository whose result is
 * not read here. Rename, bind and delete each run as one RxJava task held in its own Disposable
 * field; starting a task disposes the previous one of that kind. The shared WaitDialog is shown
 * while a task runs and is given its outcome when it ends. The inner RoomAdapter supplies the rows
 * and the name lookup used to reject duplicate names.
 */
package com.gartalin.eiq.room;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.dialog.BottomMenuDialog;
import com.gartalin.eiq.dialog.InputDialog;
import com.gartalin.eiq.dialog.SelectDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.utils.FormUtils;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.mivedex.mesh.giz.GizDevice;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomListActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    final String TAG = "RoomListActivity";
    SwipeRefreshLayout refreshLayout;
    RecyclerView roomListView;
    RoomAdapter roomAdapter;

    /**
     * Refilled each time showLinkGatewayDialog opens; the menu click handler indexes into it, so
     * menu position i always maps to gateways.get(i).
     */
    List<GizDevice> gateways;

    /**
     * Each field holds at most one running task of its kind; the matching stop method disposes it
     * before a new one starts, so a second rename or delete cancels the first one still in flight.
     */
    Disposable syncRoomTask;
    Disposable updateGroupTask;
    Disposable deleteGroupTask;

    WaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.add_room_btn).setOnClickListener(this);
        refreshLayout = findViewById(R.id.refresh_layout);
        roomListView = findViewById(R.id.room_list_view);

        refreshLayout.setOnRefreshListener(this);
        roomAdapter = new RoomAdapter(this);

        roomListView.setLayoutManager(new LinearLayoutManager(this));
        roomListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        roomListView.setAdapter(roomAdapter);

        // Must run after roomAdapter is created, because the observer writes every emitted list
        // straight into it.
        setupRoomList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.add_room_btn:
                AddRoomActivity.start(view.getContext());
                break;
        }
    }

    @Override
    public void onRefresh() {
        syncRooms();
    }

    @Override
    protected void onResume() {
        // Because resume triggers a sync, the list is refreshed on first show and again on each
        // return, including after AddRoomActivity closes.
        super.onResume();
        onRefresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tasks are cancelled only when the activity is really going away. A plain stop keeps them
        // running so a rename or delete started before backgrounding can still finish.
        if(isFinishing()){
            stopSyncRoomsTask();
            stopUpdateGroupTask();
            stopDeleteGroupTask();
        }
    }

    /**
     * Needs a current user, whose uid selects the groups to query. The observer is tied to this
     * activity's lifecycle, and each emission replaces the adapter's whole list.
     */
    void setupRoomList(){
        AppDatabase.getInstance(this).getGroupDao()
                .ldQueryGroups(DataRepository.getInstance().getCurrentUser().uid)
                .observe(this, gizGroups -> roomAdapter.setGizGroups(gizGroups));
    }

    /**
     * Disposes any sync already in flight so repeated pulls never overlap. The spinner is cleared
     * on both success and error, and the emitted list is ignored because rows come only from the
     * observer in setupRoomList.
     */
    void syncRooms(){
        stopSyncRoomsTask();
        setRefresh(true);

        syncRoomTask = DataRepository.getInstance().syncGroups(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list->{
                    setRefresh(false);
                    Log.d(TAG, "syncRooms");
                },e ->{
                    setRefresh(false);
                    Log.e(TAG, "error: "+e);
                });
    }


    void setRefresh(boolean active){
        if(refreshLayout != null) refreshLayout.setRefreshing(active);
    }

    void stopSyncRoomsTask(){
        if(syncRoomTask != null && !syncRoomTask.isDisposed()){
            syncRoomTask.dispose();
        }
    }

    public static void start(Context context){
        Intent starter = new Intent(context, RoomListActivity.class);
        context.startActivity(starter);
    }

    /**
     * A single WaitDialog instance is created lazily and reused by both the update and the delete
     * tasks.
     */
    void showWaitDialog(){
        if(waitDialog == null) waitDialog = new WaitDialog();
        waitDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Does nothing if no wait dialog was ever created; otherwise it shows the outcome text and
     * lets the dialog close itself through dismissAfter(1000).
     */
    void hideWaitDialog(boolean success, String msg){
        if(waitDialog != null){
            waitDialog.setResult(success, msg);
            waitDialog.dismissAfter(1000);
        }
    }

    /**
     * The dialog opens prefilled with the current name. Submit checks, in order, the name's
     * validity and length, whether it is unchanged, and whether another listed room already uses
     * it.
     */
    void showEditGroupDialog(GizGroup gizGroup){
        InputDialog inputDialog = InputDialog.newInstance(getString(R.string.manager_room_edit_name));
        inputDialog.setContent(gizGroup.getGroup_name());
        inputDialog.setHint(getString(R.string.manager_room_hint_input_room_name));
        inputDialog.setOnInputDialogListener(new InputDialog.OnInputDialogListener() {
            @Override
            public void onCancel(InputDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onSubmit(InputDialog dialog) {
                String groupName = dialog.getContent();
                // A name must pass FormUtils.isVaildName and be at most 13 characters long; a
                // 14-character name shows the toast and leaves the dialog open for editing.
                if(!FormUtils.isVaildName(groupName) || groupName.length() > 13){
                    Toast.makeText(RoomListActivity.this, getString(R.string.invalid_name),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // An unchanged name closes the dialog without any request. This check must come
                // before hasBeenUsed, which would otherwise find the room's own name and report it
                // as taken.
                if(gizGroup.getGroup_name().equals(groupName)){
                    dialog.dismiss();
                    return;
                }

                if(roomAdapter.hasBeenUsed(groupName)){
                    Toast.makeText(RoomListActivity.this, getString(R.string.name_already_use),
                            Toast.LENGTH_LONG).show();
                }else{
                    // This is the same instance held in the adapter's list, so it is changed
                    // locally before the update request is sent.
                    gizGroup.setGroup_name(groupName);
                    updateGroup(gizGroup);
                    dialog.dismiss();
                }
            }
        });
        inputDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Shared by renaming and gateway binding. observeOn moves both result handlers to the main
     * thread so they can touch the dialog, and an error shows the exception's message as the
     * result text.
     */
    void updateGroup(GizGroup gizGroup){
        stopUpdateGroupTask();
        showWaitDialog();
        updateGroupTask = DataRepository.getInstance().updateGroup(this, gizGroup)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r ->{
                    hideWaitDialog(true, getString(R.string.success));
                }, e -> {
                    hideWaitDialog(false, e.getMessage());
                });
    }

    void stopUpdateGroupTask(){
        if(updateGroupTask != null && !updateGroupTask.isDisposed()){
            updateGroupTask.dispose();
        }
    }

    /**
     * Reloads the gateways every time the menu opens and builds the labels from their aliases in
     * the same order. That lets the chosen index map back to the gateway whose did is stored on
     * the group and saved through updateGroup.
     */
    void showLinkGatewayDialog(GizGroup gizGroup){
        gateways = DataRepository.getInstance().getGateways(this);
        ArrayList<String> data = new ArrayList<>();
        for (GizDevice gateway : gateways){
            data.add(gateway.getAlias());
        }

        BottomMenuDialog dialog = BottomMenuDialog.newInstance(getString(R.string.title_select_gateway_to_bind), data);
        dialog.show(getSupportFragmentManager(), "");
        dialog.setOnMenuListener(new BottomMenuDialog.OnMenuListener() {
            @Override
            public void onItemClick(Dialog dialog, String item, int index) {
                gizGroup.setGw_did(gateways.get(index).getDid());
                updateGroup(gizGroup);
                dialog.dismiss();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A confirmation step: the delete only starts from onSubmit, and cancelling just closes the
     * dialog.
     */
    void showDeleteDialog(GizGroup gizGroup){
        SelectDialog dialog = SelectDialog.newInstance(getString(R.string.warning), getString(R.string.warning_delete_room));
        dialog.setCancelTxt(getString(R.string.cancel));
        dialog.setCancelColor(Color.BLUE);
        dialog.setSubmitTxt(getString(R.string.delete));
        dialog.setSubmitColor(Color.RED);

        dialog.show(getSupportFragmentManager(), "");
        dialog.setOnDialogListener(new SelectDialog.OnDialogListener() {
            @Override
            public void onCancel(SelectDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onSubmit(SelectDialog dialog) {
                performDeleteGroupTask(gizGroup);
                dialog.dismiss();
            }
        });
    }

    void performDeleteGroupTask(GizGroup gizGroup){
        stopDeleteGroupTask();
        showWaitDialog();

        // A room can only be removed once it holds no devices
        deleteGroupTask = DataRepository.getInstance().getGroupDevices(gizGroup.getId())
                .flatMap(devices -> {
                    // Any device count above zero turns the chain into an error whose message
                    // reaches hideWaitDialog through e.getMessage(). Only an empty room reaches
                    // removeGroup.
                    if(devices.size() > 0)
                        return Observable.error(new Throwable(getString(R.string.please_remove_device_from_room_first)));
                    return DataRepository.getInstance().removeGroup(RoomListActivity.this, gizGroup);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    hideWaitDialog(true, getString(R.string.success));
                }, e -> {
                    hideWaitDialog(false, e.getMessage());
                });
    }

    void stopDeleteGroupTask(){
        if(deleteGroupTask != null && !deleteGroupTask.isDisposed()){
            deleteGroupTask.dispose();
        }
    }

    /**
     * Rows come from gizGroups, which is replaced wholesale by setGizGroups. Gateway names are
     * looked up in gatewayMap, keyed by did and built once when the adapter is constructed.
     */
    class RoomAdapter extends RecyclerSwipeAdapter<RoomAdapter.RoomViewHolder> {
        List<GizGroup> gizGroups = new ArrayList<>();
        Map<String, GizDevice> gatewayMap = new HashMap<>();

        RoomAdapter(Context context){
            // Single mode lets only one row stay swiped open at a time.
            mItemManger.setMode(Attributes.Mode.Single);
            List<GizDevice> gateways = DataRepository.getInstance().getGateways(context);
            for (GizDevice gateway : gateways){
                gatewayMap.put(gateway.getDid(), gateway);
            }
        }

        /**
         * Swaps the list reference and redraws every row, with no item-level diffing.
         */
        void setGizGroups(List<GizGroup> gizGroups) {
            this.gizGroups = gizGroups;
            notifyDataSetChanged();
        }

        /**
         * Exact, case-sensitive match against every listed room name, including the room being
         * renamed; that is why the rename handler rejects an unchanged name first.
         */
        boolean hasBeenUsed(@NonNull String name){
            for (GizGroup gizGroup : gizGroups){
                if(name.equals(gizGroup.getGroup_name())){
                    Log.e(TAG, "name:"+name+"; old:"+gizGroup.getGroup_name());
                    return true;
                }
            }
            return false;
        }

        @Override
        @NonNull
        public RoomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_list, parent, false);
            return new RoomViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RoomViewHolder holder, int position) {
            final GizGroup gizGroup = gizGroups.get(position);

            holder.nameTx.setText(gizGroup.getGroup_name());
            // The gateway cell stays blank when the group has no gw_did, when that did is not in
            // gatewayMap, or when the gateway's alias is empty.
            String gatewayName = "";
            if(!TextUtils.isEmpty(gizGroup.getGw_did())){
                GizDevice gateway = gatewayMap.get(gizGroup.getGw_did());
                if(gateway != null && !TextUtils.isEmpty(gateway.getAlias())) gatewayName = gateway.getAlias();
            }

            holder.gatewayTx.setText(gatewayName);

            // Registers the row with the swipe item manager, which tracks open or closed state per
            // position and enforces Single mode.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return gizGroups.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        /**
         * A single click listener serves all five row buttons, dispatching on view id.
         */
        class RoomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView nameTx;
            private TextView gatewayTx;
            private SwipeLayout swipe;

            RoomViewHolder(@NonNull View itemView) {
                super(itemView);

                itemView.findViewById(R.id.slide_manager_btn).setOnClickListener(this);
                itemView.findViewById(R.id.slide_remove_btn).setOnClickListener(this);
                swipe = itemView.findViewById(R.id.swipe);
                swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
                nameTx = itemView.findViewById(R.id.nameTx);
                gatewayTx = itemView.findViewById(R.id.gatewayTx);
                itemView.findViewById(R.id.edit_name_btn).setOnClickListener(this);
                itemView.findViewById(R.id.link_gateway_btn).setOnClickListener(this);
                itemView.findViewById(R.id.delete_btn).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The group is read at the holder's adapter position at click time, so the action
                // targets whatever room the row shows now.
                GizGroup gizGroup = gizGroups.get(getAdapterPosition());
                switch (v.getId()){
                    case R.id.slide_remove_btn:
                        swipe.close();
                        // falls through to the delete action
                    case R.id.delete_btn:
                        showDeleteDialog(gizGroup);
                        break;
                    case R.id.slide_manager_btn:
                        swipe.close();
                        // falls through to the gateway binding action
                    case R.id.link_gateway_btn:
                        showLinkGatewayDialog(gizGroup);
                        break;
                    case R.id.edit_name_btn:
                        showEditGroupDialog(gizGroup);
                        break;
                }
            }
        }
    }
}
