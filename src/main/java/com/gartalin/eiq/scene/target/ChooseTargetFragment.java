/*
 * Shows a list of tap targets for a scene and reports the tapped one to the host activity. The gid
 * argument chooses the list: with no gid it shows the user's groups, with "all" every device from
 * the device query, and with any other value only devices whose gid matches. Taps go through the
 * OnChooseListener captured in onAttach, so the host must implement it, as ChooseTargetActivity
 * does. Device rows pick their icon from the status in MsgCenter at bind time.
 */
package com.gartalin.eiq.scene.target;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.model.MyProduct;
import com.mivedex.mesh.model.DeviceStatus;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ChooseTargetFragment extends Fragment {

    private static final String ARG_GID = "gid";

    /**
     * Stays null when the fragment has no arguments, which makes onViewCreated list groups instead
     * of devices.
     */
    private String gid;
    private OnChooseListener onChooseListener;

    public static ChooseTargetFragment newInstance(String gid) {
        ChooseTargetFragment fragment = new ChooseTargetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GID, gid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            gid = getArguments().getString(ARG_GID);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_target, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.target_list_view);
        TargetAdapter adapter;
        // A null or empty gid selects the group list; the "all" tab has a non-empty id, so it
        // takes the device branch.
        if (TextUtils.isEmpty(gid)) {
            List<GizGroup> groups = AppDatabase.getInstance(view.getContext()).getGroupDao().queryGroups(DataRepository.getInstance().getCurrentUser().uid);
            adapter = new TargetAdapter(groups);
        } else {
            List<MyDevice> devices = AppDatabase.getInstance(view.getContext()).getDeviceDao()
                    .queryDevicesWithoutPK(DataRepository.getInstance().getCurrentUser().uid, MyProduct.GATEWAY_MESH.getKey());
            List<MyDevice> targetDevices = filter(gid, devices);
            adapter = new TargetAdapter(targetDevices);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
    }

    private List<MyDevice> filter(@NonNull String gid, List<MyDevice> devices) {
        // Returns the queried list unchanged for "all"; for any other id it keeps only exact gid
        // matches, e.g. gid "5" over devices in rooms 5, 5 and 7 keeps two.
        if (!TextUtils.isEmpty(gid) && !gid.equals("all")) {
            List<MyDevice> targets = new ArrayList<>();
            for (MyDevice device : devices) {
                if (gid.equals(device.gid)) {
                    targets.add(device);
                }
            }
            return targets;
        } else {
            return devices;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throwing here stops the fragment from attaching to a host that could not receive row
        // taps.
        if (context instanceof OnChooseListener) {
            this.onChooseListener = (OnChooseListener) context;
        } else {
            throw new IllegalStateException("Must Imp OnChooseListener");
        }
    }

    interface OnChooseListener {
        void onDeviceClick(String did, int meshAddress);
        void onGroupClick(String groupId, int meshAddress);
    }

    class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder> {
        /**
         * Holds GizGroup or MyDevice items; binding and clicks dispatch on the runtime type, and
         * items of any other type are left unbound and ignore taps.
         */
        List<?> targets;

        TargetAdapter(List<?> targets) {
            this.targets = targets;
        }

        @NonNull
        @Override
        public TargetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.item_scene_task, parent, false);
            return new TargetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TargetViewHolder holder, int position) {
            Object target = targets.get(position);
            if (target instanceof GizGroup) {
                GizGroup group = ((GizGroup) target);
                holder.taskNameTx.setText(group.getGroup_name());
                holder.deviceIcon.setImageResource(R.drawable.ic_room);
            } else if (target instanceof MyDevice) {
                MyDevice device = (MyDevice) target;
                MyProduct product = MyProduct.getProduct(device.productKey);
                // Status is looked up by mesh address when the row is bound, so the icon changes
                // only when the row is bound again.
                DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(device.meshAddress);
                int resId;
                // A missing status or a seq of zero or less counts as offline; otherwise
                // brightness above zero shows the on icon, and anything else shows the off icon.
                if (status == null || status.seq <= 0) {
                    resId = product.getOfflineRes();
                } else if (status.brightness > 0) {
                    resId = product.getOnRes();
                } else {
                    resId = product.getOffRes();
                }
                holder.deviceIcon.setImageResource(resId);
                holder.taskNameTx.setText(device.name);
            }
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }

        class TargetViewHolder extends RecyclerView.ViewHolder {
            ImageView deviceIcon;
            TextView taskNameTx;

            TargetViewHolder(@NonNull View itemView) {
                super(itemView);
                deviceIcon = itemView.findViewById(R.id.device_icon);
                taskNameTx = itemView.findViewById(R.id.task_name_tx);
                itemView.setOnClickListener(v -> {
                    // The target is read at click time from the holder's current position, so it
                    // matches whatever item the recycled row now shows.
                    Object target = targets.get(getAdapterPosition());
                    if (target instanceof GizGroup) {
                        GizGroup group = (GizGroup) target;
                        onChooseListener.onGroupClick(group.getId(), group.getMeshAddress());
                    } else if (target instanceof MyDevice) {
                        MyDevice device = (MyDevice) target;
                        onChooseListener.onDeviceClick(device.did, device.meshAddress);
                    }
                });
            }
        }
    }
}
