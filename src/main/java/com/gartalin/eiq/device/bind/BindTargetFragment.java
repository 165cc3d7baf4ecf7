/*
 * Runs the bind screen. It registers the scanned devices with the cloud through the Giz SDK and
 * the linking gateway, waits for them to be discovered, joins them to the chosen group when one is
 * set, then mesh-binds them with BatchBinding. Each success is stored in the local database, and
 * targets that did not succeed are unbound from the cloud. The Giz listener fills the did/mac maps
 * from register callbacks and taskTemp from discovery callbacks, while a one-second poll decides
 * when discovery is over. successList holds lowercase MACs and decides which targets get
 * mesh-bound and which get unbound; the adapter shows each target's state keyed by the device's
 * raw MAC.
 */
package com.gartalin.eiq.device.bind;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.index.NavigationActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.HexUtil;
import com.gartalin.eiq.utils.MacUtils;
import com.mivedex.mesh.core.BatchBinding;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class BindTargetFragment extends Fragment implements View.OnClickListener{

    private BindBleDeviceViewModel viewModel;

    /**
     * The two maps are filled together from register results and are used to translate between
     * cloud did and MAC in both directions.
     */
    private Map<String, String> did_macMap = new HashMap<>();
    private Map<String, String> mac_didMap = new HashMap<>();
    private Map<String, GizDevice> taskTemp = new HashMap<>();//临时托管扫描结果
    /**
     * Registered in onCreateView and removed in onDestroyView, so callbacks only update these maps
     * while the view exists.
     */
    private GizListener gizListener = new GizListener(){
        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> successList, List<ConcurrentHashMap<String, Object>> failed) {
            super.didDeviceSafetyRegister(successList, failed);
            if(successList!=null){
                for(ConcurrentHashMap<String, String> map : successList){
                    String did = map.get("did");
                    String mac = map.get("mac");
                    if(!TextUtils.isEmpty(did) &&!TextUtils.isEmpty(mac)){
                        did_macMap.put(did,mac);
                        mac_didMap.put(mac,did);
                    }
                }
            }
            // Failed registrations are recorded too, so a device reported as failed is still
            // matched if it is discovered and can still be unbound later.
            if(failed!=null){
                for(ConcurrentHashMap<String, Object> map : failed){
                    String did = (String)map.get("did");
                    String mac = (String)map.get("mac");
                    if(!TextUtils.isEmpty(did) &&!TextUtils.isEmpty(mac)){
                        did_macMap.put(did,mac);
                        mac_didMap.put(mac,did);
                    }
                }
            }
        }
        @Override
        public void didDiscovered(List<GizDevice> deviceList) {
            super.didDiscovered(deviceList);

            // Keeps only devices registered in this session, keyed by did, so a device discovered
            // twice is counted once.
            for (GizDevice dev : deviceList) {
                if(did_macMap.containsKey(dev.getDid())) {
                    taskTemp.put(dev.getDid(), dev);
                }
            }

        }

    };


    private Disposable filterRepeatTask;

    private TargetAdapter adapter;
    private RecyclerView targetListView;

    private BatchBinding batchBinding;

    private WaitDialog dialog;

    private Disposable joinGroupTask;

    private List<String> successList = new ArrayList<>();

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bind_taget, container, false);

        // Gets the activity-scoped view model, so gid, gateway and scanned devices are the ones
        // the activity and earlier steps set.
        viewModel = ViewModelProviders.of((FragmentActivity)root.getContext()).get(BindBleDeviceViewModel.class);
        batchBinding = new BatchBinding();

        // The adapter keeps its own list from getTargets, and registerDevices calls getTargets
        // again. Both lists get the same addresses as long as the device table does not change in
        // between.
        adapter = new TargetAdapter(viewModel.getTargets());
        targetListView = root.findViewById(R.id.target_list_view);
        targetListView.setLayoutManager(new LinearLayoutManager(root.getContext()));
        targetListView.addItemDecoration(new DividerItemDecoration(root.getContext(),DividerItemDecoration.VERTICAL));
        targetListView.setAdapter(adapter);

        root.findViewById(R.id.back_btn).setOnClickListener(this);
        root.findViewById(R.id.index_btn).setOnClickListener(this);

        // The listener is added before registerDevices so register and discovery callbacks for
        // this session reach it.
        GizSDK.getInstance().addListener(gizListener);

        registerDevices();
        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Leaving the screen unbinds every target not in successList, including targets whose
        // binding never finished, before the running tasks are stopped.
        removeInvalidDevices();

        batchBinding.stop();
        stopRepeatTask();
        stopGroupTask();

        GizSDK.getInstance().removeListener(gizListener);
    }

    @Override
    public void onClick(View v) {
        // Both buttons lead to the same navigation screen.
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.index_btn:
                NavigationActivity.start(v.getContext());
                break;
        }
    }

    private void registerDevices(){

        dialog = new WaitDialog();
        dialog.setMessage(getString(R.string.binding));
        dialog.show(getChildFragmentManager(),"");

        // Targets are grouped by product id because each deviceSafetyRegister call takes a single
        // product key.
        SparseArray<List<BindTask>> groupArray = new SparseArray<>();

        for (BindTask task : viewModel.getTargets()) {
            List<BindTask> tempArr = groupArray.get(task.getDevice().pid);
            if(null == tempArr){
                tempArr = new ArrayList<>();
                groupArray.put(task.getDevice().pid, tempArr);
            }
            tempArr.add(task);
        }
        for(int i = 0; i < groupArray.size(); i++){
            int key = groupArray.keyAt(i);
            List<BindTask> groupTask = groupArray.valueAt(i);
            List<ConcurrentHashMap<String,String>> devices = new ArrayList<>();
            for (BindTask task : groupTask) {
                // meshID is the address as at least two uppercase hex digits and alias is the same
                // address in decimal. Example: address 10 gives "0A" and "10".
                String meshID = String.format("%02X",task.meshAddress);
                String mac = HexUtil.formatHexString(MacUtils.getMacBytes(task.getDevice().mac));
                String alias = String.format("%d",task.meshAddress);

                ConcurrentHashMap<String, String> deviceMap = new ConcurrentHashMap<>();
                deviceMap.put("meshID", meshID);
                deviceMap.put("mac", mac);
                deviceMap.put("alias",alias);
                devices.add(deviceMap);
            }

            String pk = MyProduct.getProduct(key).getKey();
            GizSDK.getInstance().deviceSafetyRegister(viewModel.getLinkGateway(), pk, devices);
        }

        // Clears earlier discoveries so the poll counts only devices found after registration was
        // requested.
        taskTemp.clear();

        setupSubject();
    }

    private void setupSubject(){
        stopRepeatTask();
        // Polls once per second for up to 15 seconds until every target is discovered; onComplete
        // still runs onDiscoveryFinished when the time runs out with some devices missing.
        filterRepeatTask = Observable.interval(1, TimeUnit.SECONDS)
                .take(15)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> {
                    // Stops the timer before finishing, so the completion callback does not run
                    // onDiscoveryFinished a second time. The size check re-runs the database query
                    // behind getTargets every second.
                    if(taskTemp.size() == viewModel.getTargets().size()){
                        stopRepeatTask();
                        onDiscoveryFinished();
                    }
                }, throwable -> {
                    // A timer error also ends discovery with whatever was found.
                    onDiscoveryFinished();
                }, () -> {
                    onDiscoveryFinished();
                });
    }

    private void onDiscoveryFinished(){
        // When nothing was discovered, the dialog shows the timeout message and the screen goes to
        // the navigation activity after 2 seconds.
        if(taskTemp.size() ==0 ){
            // 提示无新设备
            dialog.setResult(false,targetListView.getContext().getString(R.string.bind_timeout));
            targetListView.postDelayed(()->{
                // The user may have left the screen during the delay.
                if(getContext() == null) return;
                dialog.dismiss();
                NavigationActivity.start(getContext());
            }, 2000);
            return;
        } else {
            dialog.dismiss();
        }

        if(TextUtils.isEmpty(viewModel.getGid()) || viewModel.getGid().equals("all")){ // "all" 代表所有设备 不用修改组

            // Without a group, every discovered device counts as registered and goes straight to
            // mesh binding, with its MAC lowercased to match the later lookups.
            for (GizDevice device : taskTemp.values()) {
                String mac = device.getMacAddress().toLowerCase();
                if(!successList.contains(mac)){
                    successList.add(mac);
                }
            }

            startMeshBind();
        }else{ // 指定组 需先修改设备组
            stopGroupTask();
            // Only dids present in did_macMap are sent to the group join, which taskTemp's
            // discovery filter already ensures.
            List<String> didsToGroup = new ArrayList<>();
            for (GizDevice device : taskTemp.values()) {
                if(did_macMap.containsKey(device.getDid())){
                    didsToGroup.add(device.getDid());
                }
            }
            joinGizGroup(viewModel.getGid(),didsToGroup);
        }
    }

    private void stopRepeatTask(){
        if(filterRepeatTask != null && !filterRepeatTask.isDisposed()){
            filterRepeatTask.dispose();
        }
    }

    private void joinGizGroup(String gid, List<String> devices){

        stopGroupTask();
        joinGroupTask =  DataRepository.getInstance().joinGroup(gid,devices).observeOn(AndroidSchedulers.mainThread())
                .subscribe( result -> {
                    // Only devices the group join accepted go on to mesh binding; on error mesh
                    // binding never starts and every row shows as failed.
                    for(String did : result.getSuccess()){
                        String mac = did_macMap.get(did);
                        if(!TextUtils.isEmpty(mac)){
                            successList.add(mac.toLowerCase());
                        }
                    }
                    startMeshBind();
                },error ->{
                    // After a join error successList stays empty on this path, so onDestroyView
                    // later unbinds every target that has a did.
                    Log.e("joinGizGroup: ",""+error);
                    for(BindTask task : adapter.getTargets()){
                        adapter.updateState(task.getDevice().mac,TargetAdapter.STATE_FAILED);
                    }
                });

    }
    private void stopGroupTask(){
        if(joinGroupTask!=null && !joinGroupTask.isDisposed()){
            joinGroupTask.dispose();
        }
    }

    private void startMeshBind(){

        // Only targets whose normalised lowercase MAC is in successList are bound; the others stay
        // in the initial state in the list.
        List<BindTask> successTargets = new ArrayList<>();
        for(BindTask task : adapter.getTargets()){
            String mac = HexUtil.formatHexString(MacUtils.getMacBytes(task.getDevice().mac));
            if(successList.contains(mac.toLowerCase())){
                successTargets.add(task);
            }
        }
        batchBinding.start(successTargets,new BatchBinding.OnBatchBindListener(){

            @Override
            public void onStart() {

            }
            @Override
            public void onTargetStart(BindTask task) {
                adapter.updateState(task.getDevice().mac,TargetAdapter.STATE_BINDING);
            }

            @Override
            public void onResult(boolean success,BindTask task,  String message) {
                // Rows are updated by the raw MAC from the scanned device, the same key the
                // adapter was built with.
                adapter.updateState(task.getDevice().mac,success ? TargetAdapter.STATE_SUCCESS : TargetAdapter.STATE_FAILED);

                String mac =  HexUtil.formatHexString(MacUtils.getMacBytes(task.getDevice().mac)).toLowerCase();

                if(!success){
                    // A failed mesh bind takes the MAC out of successList, so removeInvalidDevices
                    // will unbind it from the cloud.
                    successList.remove(mac);
                }else{
                    // A successful bind is saved locally only when its did is known. The name is
                    // the decimal mesh address, and gid is stored as given, so it may be "all" or
                    // null.
                    String did = mac_didMap.get(mac);
                    if(!TextUtils.isEmpty(did)){
                        MyDevice device = new MyDevice();
                        device.uid = DataRepository.getInstance().getCurrentUser().uid;
                        device.did = did;
                        device.gid = viewModel.getGid();
                        device.name = String.format("%d", task.meshAddress);
                        device.productKey = MyProduct.getProduct(task.getDevice().pid).getKey();
                        if(null!=viewModel.getLinkGateway()){
                            device.gw_id = viewModel.getLinkGateway().getDid();
                        }
                        device.mac = mac;
                        device.meshAddress = task.meshAddress;
                        device.remark = "";
                        AppDatabase.getInstance(getContext()).getDeviceDao().insert(device);

                    }

                }
            }


            @Override
            public void onFinish(List<BindTask> successList, List<BindTask> failList) {
                // Unbinds the failed targets as soon as the batch ends; onDestroyView runs the
                // same pass again on leaving.
                removeInvalidDevices();
            }


        });
    }

    /**
     * Unbinds the targets whose MAC is not in successList.
     */
    private void removeInvalidDevices(){

        // Targets with no known did are skipped, and unbindDevices is called even when the list
        // ends up empty.
        List<String> invalidDids = new ArrayList<>();
        for(BindTask task : adapter.getTargets()){
            String mac = HexUtil.formatHexString(MacUtils.getMacBytes(task.getDevice().mac)).toLowerCase();
            if(!successList.contains(mac)){
                String did = mac_didMap.get(mac);
                if(did!=null){
                    invalidDids.add(did);
                }
            }
        }

        DataRepository.getInstance().unbindDevices(invalidDids);

    }

    /**
     * Shows one row per target with a per-MAC bind state; updateState redraws the whole list.
     */
    class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder>{

        static final int STATE_INIT = 0;
        static final int STATE_BINDING = 1;
        static final int STATE_SUCCESS = 2;
        static final int STATE_FAILED = -2;

        List<BindTask>  targets;

        Map<String,Integer> stateMap = new HashMap<>();

        /**
         * Every target starts in STATE_INIT.
         */
        TargetAdapter(List<BindTask>  targets){
            this.targets = targets;
            for(BindTask task : targets){
                stateMap.put(task.getDevice().mac,STATE_INIT);
            }
        }

        void updateState(String mac,int state){
            stateMap.put(mac,state);
            notifyDataSetChanged();
        }

        List<BindTask> getTargets(){
            return targets;
        }

        @NotNull
        @Override
        public TargetAdapter.TargetViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_binding_target,parent,false);
            return new TargetAdapter.TargetViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull TargetAdapter.TargetViewHolder holder, int position) {
            BindTask task = targets.get(position);
            holder.macTx.setText(task.getDevice().mac);
            // The name column shows the mesh address as three-digit zero-padded decimal. Example:
            // 5 shows as "005".
            holder.nameTx.setText(String.format("%03d", task.meshAddress));


            Integer stateObject = stateMap.get(task.getDevice().mac);
            // A MAC with no recorded state is drawn as STATE_INIT.
            int state = stateObject!=null ? stateObject : STATE_INIT;
            // The spinner is shown only while binding, and the result icon only for success or
            // failure.
            holder.progressBar.setVisibility(state == STATE_BINDING ? View.VISIBLE : View.GONE);
            holder.resultIv.setVisibility((state == STATE_FAILED || state == STATE_SUCCESS) ? View.VISIBLE : View.GONE);
            if(state == STATE_FAILED){
                holder.resultIv.setImageResource(R.drawable.ic_bind_fail);
            }else if(state == STATE_SUCCESS){
                holder.resultIv.setImageResource(R.drawable.ic_bind_success);
            }

        }
        @Override
        public int getItemCount() {
            return targets.size();
        }


        class TargetViewHolder extends RecyclerView.ViewHolder{

            TextView nameTx,macTx;

            ProgressBar progressBar;
            ImageView resultIv;

            TargetViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTx = itemView.findViewById(R.id.name_tx);
                macTx = itemView.findViewById(R.id.mac_tx);
                progressBar = itemView.findViewById(R.id.progress_bar);
                resultIv = itemView.findViewById(R.id.result_iv);
            }
        }
    }
}
