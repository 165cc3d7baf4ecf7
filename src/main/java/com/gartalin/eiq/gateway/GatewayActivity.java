/*
 * Lists the user's mesh gateways with an online or offline label, plus swipe actions to link,
 * rename or remove each one. MyAdapter merges two sources: device records synced through
 * DataRepository, which form the rows, and GizSDK discovery results keyed by did, which give the
 * online state. Pulling to refresh or resuming the screen restarts the sync. The GizListener feeds
 * discovery updates and unbind results back into the adapter. Removing a gateway shows a
 * WaitDialog and asks the SDK to unbind; a successful callback then deletes the row and its
 * database record.
 */
package com.gartalin.eiq.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.dialog.WaitDialog;
import com.gartalin.eiq.gateway.bind.BindGatewayActivity;
import com.gartalin.eiq.model.MyProduct;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds both the gateway rows and the discovery map. It is created in onCreate, before any
     * sync result or listener callback can reach it.
     */
    MyAdapter adapter;
    GatewayListViewModel viewModel;
    /**
     * Holds the running sync; sync disposes it before starting another, so only one runs at a
     * time.
     */
    Disposable disposable;
    /**
     * Shared wait dialog, created on the first removal and reused afterwards.
     */
    WaitDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gateway);
        viewModel = ViewModelProviders.of(this).get(GatewayListViewModel.class);

        findViewById(R.id.back_btn).setOnClickListener((v) -> {
            finish();
        });

        findViewById(R.id.add_device_btn).setOnClickListener((v) -> {
            BindGatewayActivity.start(v.getContext());
        });

        RecyclerView listView = findViewById(R.id.gateway_list_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        adapter = new MyAdapter();
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);
        // Asks the SDK to sync the devices bound to the current user, using that user's uid and
        // token.
        GizSDK.getInstance().syncBoundDevice(DataRepository.getInstance().getCurrentUser().uid,
                DataRepository.getInstance().getCurrentUser().token);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers the listener on every resume; addListener skips it when already registered, and
        // it is removed when finishing or at destroy.
        GizSDK.getInstance().addListener(gizListener);
        // Each resume starts a fresh sync, including the first launch right after onCreate.
        sync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When finishing, the request and the SDK listener are released already in onStop, without
        // waiting for onDestroy.
        if (isFinishing()) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            GizSDK.getInstance().removeListener(gizListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when destroyed without finishing (rotation), so the SDK keeps no old instance.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        GizSDK.getInstance().removeListener(gizListener);
    }


    /**
     * Posted through runOnUiThread so it can be called from any thread. The isRefreshing check
     * skips the update when the spinner is already off.
     */
    void hideRefresh() {
        runOnUiThread(() -> {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    void sync() {
        // Cancels a sync still in flight so its result cannot overwrite the newer one.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        // Also turns on the spinner for syncs started in code, such as the one from onResume; on a
        // pull-to-refresh the layout is already refreshing.
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }

        // On a sync error only the spinner is stopped, and the list keeps its previous rows.
        disposable = DataRepository.getInstance().syncDevices(this).
                observeOn(AndroidSchedulers.mainThread()).subscribe((allGateways) -> {
            adapter.setGateways(allGateways);
            hideRefresh();
        }, (e) -> {
            hideRefresh();
        });
    }

    /**
     * Discovery results are posted to the main thread before they touch the adapter.
     */
    GizListener gizListener = new GizListener() {
        @Override
        public void didDiscovered(List<GizDevice> list) {
            super.didDiscovered(list);
            runOnUiThread(() -> {
                adapter.setGizGateways(list);
            });

        }

        @Override
        public void didUnbindDevice(int result, String did) {
            super.didUnbindDevice(result, did);
            // Any result code other than GIZ_SDK_SUCCESS counts as a failure and leaves the row in
            // place.
            if (result == GizSDK.GIZ_SDK_SUCCESS) {
                if (dialog != null) {
                    dialog.setResult(true, getString(R.string.success));
                    dialog.dismissAfter(1000);
                }
                // The did reported by the SDK is matched against the rows; a did with no matching
                // row changes nothing.
                adapter.delete(did);
            } else {
                if (dialog != null) {
                    dialog.setResult(false, getString(R.string.failed));
                    dialog.dismissAfter(1000);
                }
            }
        }
    };

    public static void start(Context context) {
        Intent starter = new Intent(context, GatewayActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onRefresh() {
        sync();
    }

    /**
     * Shows the wait dialog and then starts the unbind. The outcome arrives later through
     * didUnbindDevice, which closes the dialog after 1000 ms.
     */
    void removeGateway(MyDevice device) {
        if (dialog == null) {
            dialog = new WaitDialog();
        }
        dialog.show(getSupportFragmentManager(), "");

        String uid = DataRepository.getInstance().getCurrentUser().uid;
        String token = DataRepository.getInstance().getCurrentUser().token;
        GizSDK.getInstance().unbindDevice(uid, token, device.did);
    }

    /**
     * Rows come from the MyDevice list, and gizGatewayMap supplies each row's online state; the
     * two are matched only by did.
     */
    class MyAdapter extends RecyclerSwipeAdapter<MyAdapter.MyViewHolder> {
        List<MyDevice> gateways = new ArrayList<>();
        Map<String, GizDevice> gizGatewayMap = new HashMap<>();

        MyAdapter() {
            // Single mode keeps at most one row swiped open at a time.
            mItemManger.setMode(Attributes.Mode.Single);
            // Seeds the map with gateways the repository already knows, so labels can show a state
            // before any discovery callback arrives.
            List<GizDevice> allDevices = DataRepository.getInstance().getGateways(GatewayActivity.this);
            setGizGateways(allDevices);
        }


        /**
         * Linear search by did. A match is removed from both the row list and the local database.
         */
        void delete(String did) {
            MyDevice myDevice = null;
            for (MyDevice d : gateways) {
                if (d.did.equals(did)) {
                    myDevice = d;
                    break;
                }
            }
            if (myDevice != null) {
                gateways.remove(myDevice);
                AppDatabase.getInstance(GatewayActivity.this).getDeviceDao().delete(myDevice);
                notifyDataSetChanged();
            }

        }

        /**
         * Keeps only devices whose product key matches the mesh gateway key, ignoring case.
         * Entries are added or replaced by did and never removed, so a device missing from a later
         * discovery list keeps its last state.
         */
        void setGizGateways(List<GizDevice> gizGateways) {
            for (GizDevice gizDevice : gizGateways) {
                if (gizDevice.getProductKey().equalsIgnoreCase(MyProduct.GATEWAY_MESH.getKey())) {
                    gizGatewayMap.put(gizDevice.getDid(), gizDevice);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces all rows. Unlike setGizGateways, the product key comparison here is
         * case-sensitive.
         */
        void setGateways(List<MyDevice> allGateways) {
            gateways.clear();
            for (MyDevice myDevice : allGateways) {
                if (myDevice.productKey.equals(MyProduct.GATEWAY_MESH.getKey())) {
                    gateways.add(myDevice);
                }
            }

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_room_list, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            mItemManger.bindView(holder.itemView, position);

            MyDevice gateway = gateways.get(position);
            holder.nameTx.setText(gateway.name);

            // Shows online only when the SDK knows the device and reports it as controlled; a
            // missing map entry shows offline.
            GizDevice gizDevice = gizGatewayMap.get(gateway.did);
            if (gizDevice != null && gizDevice.isControlled()) {
                holder.gatewayTx.setText(R.string.online);
            } else {
                holder.gatewayTx.setText(R.string.offline);
            }
        }

        @Override
        public int getItemCount() {
            return gateways.size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe;
        }

        class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView slideManagerBtn;
            private TextView slideRemoveBtn;
            private TextView nameTx;
            private TextView gatewayTx;
            private ImageButton editNameBtn;
            private ImageButton linkGatewayBtn;
            private ImageButton deleteBtn;
            private SwipeLayout swipe;

            MyViewHolder(@NonNull View itemView) {
                super(itemView);

                slideManagerBtn = itemView.findViewById(R.id.slide_manager_btn);
                slideRemoveBtn = itemView.findViewById(R.id.slide_remove_btn);
                nameTx = itemView.findViewById(R.id.nameTx);
                gatewayTx = itemView.findViewById(R.id.gatewayTx);
                editNameBtn = itemView.findViewById(R.id.edit_name_btn);
                linkGatewayBtn = itemView.findViewById(R.id.link_gateway_btn);
                deleteBtn = itemView.findViewById(R.id.delete_btn);
                swipe = itemView.findViewById(R.id.swipe);

                slideManagerBtn.setOnClickListener(this);
                slideRemoveBtn.setOnClickListener(this);
                editNameBtn.setOnClickListener(this);
                linkGatewayBtn.setOnClickListener(this);
                deleteBtn.setOnClickListener(this);
                itemView.findViewById(R.id.content_layout).setOnClickListener(this);

                swipe.setShowMode(SwipeLayout.ShowMode.PullOut);
            }

            @Override
            public void onClick(View view) {
                // The row is looked up at click time, so the holder acts on whatever gateway is at
                // its position now.
                MyDevice deviceWrapper = gateways.get(getAdapterPosition());
                GizDevice device = gizGatewayMap.get(deviceWrapper.did);

                switch (view.getId()) {
                    case R.id.slide_remove_btn:
                    // Both the swipe-revealed remove button and the delete button start removal.
                    case R.id.delete_btn: {
                        removeGateway(deviceWrapper);
                    }
                    break;

                    case R.id.slide_manager_btn:
                    // Linking needs the SDK device object. Without a discovery entry, a
                    // device-offline warning is shown instead.
                    case R.id.link_gateway_btn: {
                        if (device != null) {
                            LinkDevicesActivity.start(view.getContext(),device);
                        } else {
                            PromptDialog.newInstance(getString(R.string.warning),
                                    getString(R.string.device_offline)).show(getSupportFragmentManager(), "");
                        }
                    }
                    break;

                    case R.id.edit_name_btn:
                    // Tapping the row body also opens the rename screen.
                    case R.id.content_layout:{
                        EditGatewayNameActivity.start(view.getContext(),deviceWrapper.did);

                    }
                    break;
                }
            }
        }
    }
}
