/*
 * Shows devices in a grid and keeps each icon in step with live mesh status. setDevices takes a
 * new list, seeds status entries from MsgCenter's status map, and diffs the old list against the
 * new one. updateStatus takes pushed status and rebinds only a row whose online or lit state
 * flipped. Binding picks the product's offline, on or off icon. A tap sends an on/off command to
 * the device or to the current batch group. Status is held in the adapter's own map, keyed by mesh
 * address and filled through cloneNew.
 */
package com.gartalin.eiq.device;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.dashboard.DashboardActivity;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.UITools;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private List<MyDevice> devices = new ArrayList<>();
    /**
     * Keyed by meshAddress. A row with no entry here is drawn offline.
     */
    private SparseArray<DeviceStatus> statusSparse = new SparseArray<>();
    private int columnWidth;
    private int textHeight;
    private int iconWidth;
    private String gid;

    DeviceAdapter(Context context, int columnWidth, String gid) {
        this.gid = gid;
        this.columnWidth = columnWidth;
        this.textHeight = UITools.dp2px(context, 24);
        // The icon edge is the column width less 16dp, which leaves a margin inside each grid
        // cell. The view holder applies it as a square.
        this.iconWidth = columnWidth - UITools.dp2px(context, 16);
    }


    void setDevices(List<MyDevice> otherDevices) {
        for (MyDevice device : otherDevices) {
            // Seeds entries for devices MsgCenter already has status for, so those rows don't
            // appear offline until the next push.
            DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(device.meshAddress);
            if (status != null) {
                statusSparse.put(status.meshAddress, status.cloneNew());
            }
        }

        // The diff must run against the current list before devices is replaced; assigning first
        // would diff the new list against itself and dispatch no changes. Passing true lets
        // reordered devices be reported as moves.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DeviceDiffCallback(devices, otherDevices), true);
        diffResult.dispatchUpdatesTo(this);
        devices = otherDevices;
    }

    /**
     * Searches linearly by meshAddress and acts on the first matching row only. Status for an
     * address not in the list is neither stored nor shown.
     */
    synchronized void updateStatus(@NonNull DeviceStatus status) {

        // 查找设备
        for (int index = 0; index < devices.size(); index++) {
            if (devices.get(index).meshAddress == status.meshAddress) {
                DeviceStatus oldStatus = statusSparse.get(status.meshAddress);
                // The first status for a row is always stored. After that, only a flip that
                // isChange detects triggers a rebind, so a brightness change from 40 to 60 is
                // neither stored nor redrawn.
                if (oldStatus == null || isChange(oldStatus, status)) {
                    statusSparse.put(status.meshAddress, status.cloneNew());
                    notifyItemChanged(index);
                }
                return;
            }
        }
    }


    /**
     * True only when seq or brightness crosses zero in either direction. Example: old seq 3 and
     * new seq 0 gives true. Old brightness 40 and new 70, with seq positive in both, gives false.
     */
    private boolean isChange(DeviceStatus oldStatus, DeviceStatus newStatus) {
        return oldStatus.seq > 0 && newStatus.seq == 0 ||
                oldStatus.seq == 0 && newStatus.seq > 0 ||
                oldStatus.brightness > 0 && newStatus.brightness == 0 ||
                oldStatus.brightness == 0 && newStatus.brightness > 0;
    }

    @Override
    @NonNull
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_device, viewGroup, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final DeviceViewHolder viewHolder, final int position) {
        MyDevice device = devices.get(position);
        viewHolder.nameTx.setText(device.name);
        MyProduct product = MyProduct.getProduct(device.productKey);
        DeviceStatus status = statusSparse.get(device.meshAddress);

        // no status or seq == 0 is shown as offline
        if (status == null || status.seq == 0) {
            viewHolder.icon.setImageResource(product.getOfflineRes());
        } else {
            viewHolder.icon.setImageResource(status.isOn() ?
                    product.getOnRes() : product.getOffRes());
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTx;
        private ImageView icon;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            nameTx = itemView.findViewById(R.id.name_tx);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
            icon.setLayoutParams(lp);

            itemView.setOnLongClickListener(v -> {
                // getAdapterPosition returns -1 (NO_POSITION) while the row is being removed or
                // before layout. The check keeps devices.get from being called with it.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return false;
                }
                MyDevice dev = devices.get(adapterPosition);
                // Opens the dashboard for the pressed device's did and consumes the long press.
                DashboardActivity.start(v.getContext(), dev.did);
                return true;
            });

            itemView.setOnClickListener(v -> {

                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) {
                    return;
                }
                MyDevice device = devices.get(adapterPosition);

                DeviceStatus status = statusSparse.get(device.meshAddress);
                // The command is the opposite of the shown state. A device with no known status
                // counts as off, so the first tap sends "on".
                boolean checked = status == null || !status.isOn();

                GizGroup batchGroup = DataRepository.getInstance().getBatchGroup();
                int meshAddress = device.meshAddress;
                // If a batch group is set and its parsed address lies in (0x8000, 0xFFFF], the
                // command goes to that address instead of the tapped device's. For example,
                // multicast_id "32770" (0x8002) redirects the command, while an unparsable id
                // gives 0 and keeps the device address.
                if (batchGroup!=null && batchGroup.getMeshAddress() > 0x8000 && batchGroup.getMeshAddress() <= 0xFFFF){
                    meshAddress = batchGroup.getMeshAddress();
                }

                MeshRequest request = LightRequest.setOnoff(checked).setMeshAddress(meshAddress);

                MsgCenter.getInstance().send(request, false);


            });
        }
    }
}
