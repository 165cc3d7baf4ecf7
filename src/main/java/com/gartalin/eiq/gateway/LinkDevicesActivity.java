/*
 * Shows the current user's non-gateway devices in a four-column grid, lets the user tick devices
 * to attach to the gateway passed in the Intent, and hands the ticked set to
 * GatewayListViewModel.linkDevice. The grid is loaded from the database and reloaded from it on
 * each getDevices emission. Each reload resets the ticks to the devices whose gw_id already names
 * this gateway. gizListener takes the SDK's register result, saves the gateway did into each
 * device that succeeded and unticks each one that failed. It then reports the outcome in the wait
 * dialog and closes the screen 1.5 seconds later.
 */
package com.gartalin.eiq.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.GridSpacingItemDecoration;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LinkDevicesActivity extends AppCompatActivity implements View.OnClickListener {
    MyAdapter adapter;
    ImageButton backBtn;
    WaitDialog dialog;
    GatewayListViewModel viewModel;
    Disposable disposable;
    GizDevice gateway;
    DeviceDao deviceDao;
    WaitDialog waitDialog;
    /**
     * Results arrive as lists of maps. Only the "did" entry of each map is read, and entries
     * without one are skipped.
     */
    GizListener gizListener = new GizListener() {
        @Override
        public void didDeviceSafetyRegister(List<ConcurrentHashMap<String, String>> successList, List<ConcurrentHashMap<String, Object>> failedList) {
            super.didDeviceSafetyRegister(successList, failedList);
            if (successList != null) {
                for (ConcurrentHashMap<String, String> success : successList) {
                    String did = success.get("did");
                    if (!TextUtils.isEmpty(did)) {
                        adapter.setResult(did, true);
                    }
                }
            }
            if (failedList != null) {
                for (ConcurrentHashMap<String, Object> failed : failedList) {
                    String did = (String) failed.get("did");
                    if (!TextUtils.isEmpty(did)) {
                        adapter.setResult(did, false);
                    }
                }
            }

            // waitDialog is null unless the link button was pressed in this activity instance. The
            // text reports success if at least one device succeeded, even when others failed.
            if (waitDialog != null) {
                waitDialog.dismissAfter(1000);
                if (successList != null && successList.size() > 0) {
                    waitDialog.setResult(true, getString(R.string.link_success));
                } else {
                    waitDialog.setResult(false, getString(R.string.link_failed));
                }
            }
            // Posted 1500 ms out, after the dialog's 1000 ms dismissal, so the result shows before
            // finish. onStop removes this callback when the activity is finishing.
            backBtn.postDelayed(exitTask, 1500);
        }
    };
    Runnable exitTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_devices);
        deviceDao = AppDatabase.getInstance(this).getDeviceDao();
        // setDevices and setResult call gateway.getDid(), so the activity depends on start having
        // put this extra.
        gateway = getIntent().getParcelableExtra("gateway");
        dialog = new WaitDialog();
        RecyclerView recyclerView = findViewById(R.id.device_list_view);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        findViewById(R.id.link_btn).setOnClickListener(this);
        findViewById(R.id.check_all_btn).setOnClickListener(this);
        findViewById(R.id.clear_btn).setOnClickListener(this);

        adapter = new MyAdapter();
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 4, 8, true));
        recyclerView.setAdapter(adapter);
        viewModel = ViewModelProviders.of(this).get(GatewayListViewModel.class);
        // The grid is filled synchronously from the database before the first emission arrives.
        adapter.setDevices(viewModel.getLocalDevice());
        disposable = viewModel.getDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MyDevice>>() {
                    @Override
                    public void accept(List<MyDevice> myDevices) throws Exception {
                        // The emitted list is ignored and the database is read again. The grid
                        // shows what the database holds at that moment, not the mapped cloud list
                        // itself.
                        adapter.setDevices(viewModel.getLocalDevice());
                    }
                }, new Consumer<Throwable>() {
                    // Errors are swallowed here; the grid keeps the last list it was given.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers the listener and asks the SDK to sync bound devices with the
        // current user's uid and token.
        GizSDK.getInstance().addListener(gizListener);
        GizSDK.getInstance().syncBoundDevice(DataRepository.getInstance().getCurrentUser().uid, DataRepository.getInstance().getCurrentUser().token);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This cleanup runs only when the activity is finishing. A pending exitTask and the
        // subscription are then stopped as soon as the screen leaves, rather than waiting for
        // onDestroy.
        if (isFinishing()) {
            GizSDK.getInstance().removeListener(gizListener);
            backBtn.removeCallbacks(exitTask);
            //如果没有执行云端列表更新也关闭这个请求
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when destroyed without finishing (rotation), so the SDK keeps no old instance.
        GizSDK.getInstance().removeListener(gizListener);
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Puts the gateway extra that onCreate reads back under the same "gateway" key.
     */
    public static void start(Context context, GizDevice gateway) {
        Intent intent = new Intent(context, LinkDevicesActivity.class);
        intent.putExtra("gateway", gateway);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_all_btn:
                adapter.checkAll();
                break;
            case R.id.clear_btn:
                adapter.clearCheck();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.link_btn:
                // toBeLinkMap starts out holding the devices already on this gateway, so this
                // check passes without any tap when such devices exist.
                if (adapter.toBeLinkMap.size() == 0) {
                    PromptDialog.newInstance(getString(R.string.warning), getString(R.string.Please_select_at_least_one_device)).show(getSupportFragmentManager(), "");
                    break;
                }
                // The wait dialog is created lazily, then reused for later presses, and
                // gizListener reports into it.
                if (waitDialog == null) {
                    waitDialog = new WaitDialog();
                }
                waitDialog.show(getSupportFragmentManager(), "");
                // A copy of the ticked values is sent, so later tick changes do not alter the list
                // being grouped.
                viewModel.linkDevice(new ArrayList<MyDevice>(adapter.toBeLinkMap.values()), gateway);
                break;
        }
    }

    /**
     * devices holds what the grid shows. toBeLinkMap holds the ticked devices keyed by did, so
     * each did appears at most once.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        List<MyDevice> devices = new ArrayList<>();
        Map<String, MyDevice> toBeLinkMap = new HashMap<>();

        /**
         * Ticks every shown device. Gateway-product devices that setDevices left out of the grid
         * are not included.
         */
        void checkAll() {
            toBeLinkMap.clear();
            for (MyDevice device : devices) {
                toBeLinkMap.put(device.did, device);
            }
            notifyDataSetChanged();
        }

        void clearCheck() {
            toBeLinkMap.clear();
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_link_device, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            MyDevice device = devices.get(position);
            holder.nameTx.setText(device.name);
            if (toBeLinkMap.containsKey(device.did)) {
                holder.checkIcon.setImageResource(R.drawable.ic_checked);
            } else {
                holder.checkIcon.setImageResource(R.drawable.ic_uncheck);
            }
            // The icon comes from the product looked up by the device's productKey.
            holder.deviceIcon.setImageResource(MyProduct.getProduct(device.productKey).getOnRes());
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Both collections are rebuilt from scratch, so any ticks the user made are lost on each
         * reload. Gateway-product devices are left out of the grid. Any device whose gw_id equals
         * this gateway's did, compared case-insensitively, starts ticked.
         */
        public void setDevices(List<MyDevice> devices) {
            this.devices.clear();
            toBeLinkMap.clear();
            for (MyDevice device : devices) {
                if (!device.productKey.equals(MyProduct.GATEWAY_MESH.getKey())) {
                    this.devices.add(device);
                }
                if (gateway.getDid().equalsIgnoreCase(device.gw_id)) {
                    toBeLinkMap.put(device.did, device);
                }
            }
            notifyDataSetChanged();
        }


        /**
         * A failure unticks the did. A success sets gw_id on the ticked MyDevice instance and
         * writes it through deviceDao. A did that is no longer in toBeLinkMap is ignored.
         */
        public void setResult(String did, boolean success) {
            if (!success) {
                toBeLinkMap.remove(did);
            } else {
                MyDevice device = toBeLinkMap.get(did);
                if (device != null) {
                    device.gw_id = gateway.getDid();
                    deviceDao.update(device);
                }
            }
            notifyDataSetChanged();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView deviceIcon, checkIcon;
            TextView nameTx;

            MyViewHolder(@NonNull View view) {
                super(view);
                deviceIcon = view.findViewById(R.id.device_icon);
                checkIcon = view.findViewById(R.id.check_icon);
                nameTx = view.findViewById(R.id.name_tx);
                // Tapping toggles the tick and swaps only this holder's icon, without notifying
                // the adapter.
                view.setOnClickListener(v -> {
                    MyDevice device = devices.get(getAdapterPosition());
                    if (toBeLinkMap.containsKey(device.did)) {
                        toBeLinkMap.remove(device.did);
                        checkIcon.setImageResource(R.drawable.ic_uncheck);
                    } else {
                        toBeLinkMap.put(device.did, device);
                        checkIcon.setImageResource(R.drawable.ic_checked);
                    }
                });
            }
        }
    }
}
