/*
 * Shows scanned mesh devices as RecyclerView rows, each with a 1-based index, MAC, signal icon,
 * power toggle and check box. setDevices appends devices whose MAC is not yet cached and seeds a
 * default status for each new mesh address. sort rebuilds the rows from the cache with the
 * strongest signal first, and updateStatus redraws a row when its device's status changes. Four
 * collections share the state: the row list, the MAC cache, the status per mesh address and the
 * checked devices, which are capped at 20. clearOutDataDevices and clearAll prune all four
 * collections together, and the listener receives the checked count.
 */
package com.gartalin.eiq.device.bind;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.R;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.request.LightRequest;
import com.mivedex.mesh.request.MeshRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.BindViewHolder> {

    /**
     * Rows in display order, so index i here is adapter position i.
     */
    private List<MeshDevice> devices = new ArrayList<>();
    /**
     * Keyed by MAC. It holds the latest object seen for each MAC and is what sort rebuilds the row
     * list from.
     */
    private Map<String, MeshDevice> deviceCache = new HashMap<>();
    /**
     * Status per mesh address. updateStatus compares incoming status against it, and
     * onBindViewHolder reads it for the power button.
     */
    private SparseArray<DeviceStatus> statusSparse = new SparseArray<>();
    /**
     * Checked devices by MAC. The check-box handler keeps it at no more than 20 entries.
     */
    private Map<String, MeshDevice> checkMap = new HashMap<>();
    private onCheckChangedListener listener;

    /**
     * Only devices whose MAC is not cached become rows, so passing the same scan results again
     * adds no duplicates. Known MACs just replace their cache entry. Example: with 3 rows, a batch
     * of 2 known devices and 1 new one inserts one row at position 3.
     */
    public void setDevices(List<MeshDevice> newDevices) {
        // Captured before appending, so the inserted range starts at the first new row.
        int insertPos = getItemCount();
        int count = 0;
        for (MeshDevice device : newDevices) {
            MeshDevice cacheDevice = deviceCache.get(device.mac);
            if (cacheDevice == null) {
                devices.add(device);
                // A status is seeded only when none exists yet, so status received earlier is not
                // overwritten. Its seq of 1 and brightness of 1 are the values that isChange later
                // compares against.
                if (statusSparse.indexOfKey(device.meshAddress) < 0) {
                    DeviceStatus initStatus = new DeviceStatus();
                    initStatus.seq = 1;
                    initStatus.meshAddress = device.meshAddress;
                    initStatus.brightness = 1;
                    initStatus.productId = device.pid;
                    statusSparse.put(device.meshAddress, initStatus);
                }
                count++;
            }
            deviceCache.put(device.mac, device);
        }
        // count can be 0 when every device was already cached.
        notifyItemRangeInserted(insertPos, count);
    }

    /**
     * Multiplying the comparison by -1 reverses it, so a device at -50 sorts before one at -70.
     */
    public void sort() {
        List<MeshDevice> newDevices = new ArrayList<>(deviceCache.values());
        Collections.sort(newDevices, (device, other) -> Integer.compare(device.rssi, other.rssi) * -1);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(this.devices, newDevices), true);
        diffResult.dispatchUpdatesTo(this);
        this.devices = newDevices;
        notifyDataSetChanged();
    }

    /**
     * Scans for the first row with the same mesh address and ignores status for addresses that are
     * not listed. A cloneNew copy is stored and the row is redrawn only when no status is stored
     * or isChange reports a difference.
     */
    synchronized public void updateStatus(@NonNull DeviceStatus status) {
        for (int i = 0; i < devices.size(); i++) {
            MeshDevice device = devices.get(i);
            if (device.meshAddress == status.meshAddress) {
                DeviceStatus oldStatus = statusSparse.get(status.meshAddress);
                if (oldStatus == null || isChange(oldStatus, status)) {
                    statusSparse.put(status.meshAddress, status.cloneNew());
                    notifyItemChanged(i);
                }
                return;
            }
        }
    }

    List<MeshDevice> getCheckedDevices() {
        return new ArrayList<>(checkMap.values());
    }

    /**
     * Reports a change when seq moves between zero and positive in either direction, or when
     * brightness differs. Example: old seq 3, brightness 1 against new seq 5, brightness 1 returns
     * false.
     */
    private boolean isChange(DeviceStatus old, DeviceStatus status) {
        if (old.seq > 0 && status.seq == 0) return true;
        if (old.seq == 0 && status.seq > 0) return true;
        if (old.brightness != status.brightness) return true;
        return false;
    }

    @NonNull
    @Override
    public BindViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bind_device, parent, false);
        return new BindViewHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull BindViewHolder holder, int position) {
        MeshDevice device = devices.get(position);
        holder.mMacTx.setText(device.mac);
        // Zero-padded to three digits: position 0 shows "001".
        holder.mIndexTx.setText(String.format("%03d", position + 1));
        // Five bands, checked strongest first with strict comparisons, so exactly -40 falls into
        // the second band and anything at -85 or below gets ic_signal_5.
        if (device.rssi > -40) {
            holder.mSignalIv.setImageResource(R.drawable.ic_signal_1);
        } else if (device.rssi > -60) {
            holder.mSignalIv.setImageResource(R.drawable.ic_signal_2);
        } else if (device.rssi > -75) {
            holder.mSignalIv.setImageResource(R.drawable.ic_signal_3);
        } else if (device.rssi > -85) {
            holder.mSignalIv.setImageResource(R.drawable.ic_signal_4);
        } else {
            holder.mSignalIv.setImageResource(R.drawable.ic_signal_5);
        }

        DeviceStatus status = statusSparse.get(device.meshAddress);
        // With no stored status, the button is drawn as on: white and selected.
        if (status == null) {
            holder.mPowerBtn.setColorFilter(Color.WHITE);
            holder.mPowerBtn.setSelected(true);
        } else {
            holder.mPowerBtn.setColorFilter(status.isOn() ? Color.WHITE : Color.DKGRAY);
            holder.mPowerBtn.setSelected(status.isOn());
        }

        // Set on every bind so a recycled row shows this device's check state, not the previous
        // device's.
        holder.mCheckBox.setImageResource(checkMap.containsKey(device.mac) ?
                R.drawable.ic_checked : R.drawable.ic_uncheck);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Removes rows whose updateTimeMillis is more than 30000 ms old, along with their cache, check
     * and status entries. A later setDevices then treats those devices as new and seeds their
     * status again. Rows are collected first and removed afterwards, so the list is not changed
     * while it is being iterated.
     */
    synchronized public void clearOutDataDevices() {
        List<MeshDevice> removeItems = new ArrayList<>();
        for (MeshDevice device : devices) {
            if (System.currentTimeMillis() - device.updateTimeMillis > 30000) {
                removeItems.add(device);
            }
        }
        devices.removeAll(removeItems);
        for (MeshDevice removeItem : removeItems) {
            deviceCache.remove(removeItem.mac);
            checkMap.remove(removeItem.mac);
            statusSparse.remove(removeItem.meshAddress);
        }
        notifyDataSetChanged();
    }

    /**
     * Empties all four collections together, so none keeps entries for rows that are gone.
     */
    synchronized public void clearAll() {
        devices.clear();
        checkMap.clear();
        deviceCache.clear();
        statusSparse.clear();
        notifyDataSetChanged();
    }

    /**
     * Click handlers look up the device through getAdapterPosition at click time because a holder
     * is reused for different rows.
     */
    class BindViewHolder extends RecyclerView.ViewHolder {
        private TextView mIndexTx;
        private TextView mMacTx;
        private ImageButton mPowerBtn;
        private ImageButton mCheckBox;
        ImageView mSignalIv;

        BindViewHolder(@NonNull View itemView) {
            super(itemView);
            mIndexTx = itemView.findViewById(R.id.index_tx);
            mMacTx = itemView.findViewById(R.id.mac_tx);
            mPowerBtn = itemView.findViewById(R.id.power_btn);
            mCheckBox = itemView.findViewById(R.id.check_box);
            mSignalIv = itemView.findViewById(R.id.signal_iv);
            mCheckBox.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // A negative position means the row has no current adapter position, for example
                // while it is being removed.
                if (position < 0) return;
                MeshDevice device = devices.get(position);
                // The limit only blocks checking more devices, not unchecking
                if (checkMap.size() >= 20 && !checkMap.containsKey(device.mac)) {
                    // At the cap, a tap on an unchecked row changes nothing and reports overLimit
                    // as true.
                    if (listener != null)
                        listener.onCheckChanged(checkMap.size(), true);
                    return;
                }
                // Toggles membership and updates only this holder's icon, without notifying the
                // adapter.
                if (checkMap.containsKey(device.mac)) {
                    checkMap.remove(device.mac);
                    mCheckBox.setImageResource(R.drawable.ic_uncheck);
                } else {
                    checkMap.put(device.mac, device);
                    mCheckBox.setImageResource(R.drawable.ic_checked);
                }
                if (listener != null)
                    listener.onCheckChanged(checkMap.size(), false);
            });

            mPowerBtn.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position < 0) return;
                MeshDevice device = devices.get(position);
                DeviceStatus status = statusSparse.get(device.meshAddress);
                // The new state is the inverse of the button's selected state, not of the stored
                // status.
                boolean on = !mPowerBtn.isSelected();
                // The request is sent before the UI changes, and the UI then shows the requested
                // state.
                power(device.meshAddress, on);
                mPowerBtn.setSelected(on);
                mPowerBtn.setColorFilter(on ? Color.WHITE : Color.DKGRAY);
                // Keeping the stored brightness in step with the toggle lets a later updateStatus
                // with the opposite brightness count as a change.
                if (status != null)
                    status.brightness = (on ? 1 : 0);
            });
        }
    }

    /**
     * Builds an on/off request addressed to one mesh address and sends it over the connection of
     * MyScanner.share().
     */
    private void power(int meshAddress, boolean on) {
        MeshRequest request = LightRequest.setOnoff(on).setMeshAddress(meshAddress);
        MyScanner.share().getConnecton().sendMessage(request);
    }

    public interface onCheckChangedListener {
        void onCheckChanged(int checkCount, boolean overLimit);
    }

    /**
     * Immediately reports the current count with overLimit false so the caller can show it at
     * once. Because listener is called directly here, it must not be null.
     */
    public void setListener(onCheckChangedListener listener) {
        this.listener = listener;
        listener.onCheckChanged(this.checkMap.size(), false);
    }
}
