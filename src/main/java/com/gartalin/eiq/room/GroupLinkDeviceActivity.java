/*
 * Lists the current user's devices that belong to no known group and adds the ones the user ticks
 * to the group whose id arrives in the "gid" extra. onCreate filters the devices, DeviceAdapter
 * collects the ticked dids, and joinRoom sends them to the repository's joinGroup. saveDB then
 * writes the new gid for each did reported as successful and, when the group is stored locally,
 * sends that device a mesh joinGroup request. Both success and failure close the screen 500 ms
 * after the dialog shows the result.
 */
package com.gartalin.eiq.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.JoinGroupResult;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.dialog.WaitDialog;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

//将设备加入群组
public class GroupLinkDeviceActivity extends AppCompatActivity {
    private Button bindBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_link_device);
        // The group id is set by start and names the room that the devices will join.
        gid = getIntent().getStringExtra("gid");
        // May be null when no stored group matches the extra; saveDB then sends no mesh joinGroup
        // message, as the group's mesh address is unknown.
        gizGroup = AppDatabase.getInstance(this).getGroupDao().queryGroup(gid);
        AppDatabase database = AppDatabase.getInstance(this);
        DeviceDao dao = database.getDeviceDao();
        List<String> groupIds = AppDatabase.getInstance(this).getGroupDao().queryGroupIds(DataRepository.getInstance().getCurrentUser().uid);
        List<MyDevice> datas = dao.queryDevices(DataRepository.getInstance().getCurrentUser().uid);
        //筛选未加入有效群组的设备
        for (MyDevice device : datas) {
            // Keeps the same devices AddRoomActivity counts as unlinked. A gid of "All" or one
            // naming a deleted group both qualify.
            if (TextUtils.isEmpty(device.gid) || "all".equalsIgnoreCase(device.gid) || !groupIds.contains(device.gid)) {
                devices.add(device);
            }
        }
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
        bindBtn = findViewById(R.id.bind_btn);
        RecyclerView recyclerView = findViewById(R.id.device_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        // Nothing is ticked at first, so a tap with no selection sends an empty did list.
        bindBtn.setOnClickListener(v -> {
            joinRoom();
        });
    }

    WaitDialog dialog;

    void joinRoom() {
        // A fresh, non-cancelable dialog is shown, so the user cannot leave while the request
        // runs.
        dialog = new WaitDialog();
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "");
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        ArrayList<String> checkDids = adapter.getCheckDids();
        // If joinGroup gives no result within 10 seconds, the error path runs. Work is subscribed
        // on the io scheduler and observed on the main thread, because saveDB and the dialog touch
        // UI.
        disposable = DataRepository.getInstance().joinGroup(gid, checkDids)
                .timeout(10, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(joinGroupResult -> {
                    saveDB(joinGroupResult);
                    dialog.setResult(true, getString(R.string.success));
                }, throwable -> {
                    // On failure no device record changes and the screen still closes.
                    dialog.setResult(false, getString(R.string.failed));
                    bindBtn.postDelayed(() -> {
                        dialog.dismiss();
                        finish();
                    }, 500);
                });
    }

    Disposable disposable;
    /**
     * Holds the filtered devices behind the list; saveDB only updates dids found in it.
     */
    private List<MyDevice> devices = new ArrayList<>();

    private void saveDB(JoinGroupResult joinGroupResult) {
        //更新数据库
        DeviceDao deviceDao = AppDatabase.getInstance(this).getDeviceDao();
        // Matches each successful did against the shown devices. A matching device gets the new
        // gid stored in the database.
        for (String did : joinGroupResult.getSuccess()) {
            for (MyDevice device : devices) {
                if (device.did.equals(did)) {
                    device.gid = gid;
                    deviceDao.update(device);
                    //通知设备加入群组
                    if (gizGroup != null) {
                        // Tells the device at its own mesh address to join the group's mesh
                        // address.
                        MeshRequest relinkRequest = MeshRequest.joinGroup(gizGroup.getMeshAddress()).setMeshAddress(device.meshAddress);
                        MsgCenter.getInstance().send(relinkRequest, false);
                    }
                }
            }
        }
        // The short delay leaves the success message visible before the screen closes.
        bindBtn.postDelayed(() -> {
            dialog.dismiss();
            finish();
        }, 500);
    }

    String gid;
    GizGroup gizGroup;
    private DeviceAdapter adapter;

    public static void start(Context context, String gid) {
        Intent intent = new Intent(context, GroupLinkDeviceActivity.class);
        intent.putExtra("gid", gid);
        context.startActivity(intent);
    }

    class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * Ticked dids in the order they were ticked. Because of the contains check, a second tap
         * removes a did instead of adding it twice.
         */
        ArrayList<String> checkDids = new ArrayList<>();

        ArrayList<String> getCheckDids() {
            return checkDids;
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_link_group, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            MyDevice device = devices.get(position);
            holder.nameTx.setText(device.name);
            holder.macTx.setText(device.mac);
            // The icon's selected state shows whether this device's did is ticked.
            holder.checkIv.setSelected(checkDids.contains(device.did));
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        class DeviceViewHolder extends RecyclerView.ViewHolder {
            private TextView nameTx;
            private TextView macTx;
            private ImageButton checkIv;

            DeviceViewHolder(@NonNull View itemView) {
                super(itemView);
                nameTx = itemView.findViewById(R.id.name_tx);
                macTx = itemView.findViewById(R.id.mac_tx);
                checkIv = itemView.findViewById(R.id.check_iv);
                checkIv.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    // getAdapterPosition gives -1 when the holder is no longer bound to an item,
                    // so the tap is ignored.
                    if (pos < 0) return;
                    MyDevice device = devices.get(pos);
                    if (checkDids.contains(device.did)) {
                        checkDids.remove(device.did);
                    } else {
                        checkDids.add(device.did);
                    }
                    notifyItemChanged(pos);
                });
            }
        }
    }


}
