/*
 * Tells DiffUtil how two MeshDevice lists differ, so a RecyclerView adapter updates only the rows
 * that changed: rows are paired by mac, and a paired row is redrawn only when its signal strength
 * or mesh address changed.
 */
package com.gartalin.eiq.device.bind;

import androidx.recyclerview.widget.DiffUtil;

import com.mivedex.mesh.model.MeshDevice;

import java.util.List;

/**
 * Identity is mac; content change is judged by rssi and meshAddress.
 */
public class DiffCallBack extends DiffUtil.Callback {

    private List<MeshDevice> oldData, newData;

    public DiffCallBack(List<MeshDevice> oldData, List<MeshDevice> newData) {
        this.oldData = oldData;
        this.newData = newData;
    }

    @Override
    public int getOldListSize() {
        return oldData.size();
    }

    @Override
    public int getNewListSize() {
        return newData.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Plain String equality, so "AA:BB" and "aa:bb" count as different devices.
        return oldData.get(oldItemPosition).mac.equals(newData.get(newItemPosition).mac);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        MeshDevice oldDevice = oldData.get(oldItemPosition);
        MeshDevice newDevice = newData.get(newItemPosition);
        // No other fields are compared, so a change in them alone does not redraw the row.
        return oldDevice.rssi == newDevice.rssi && oldDevice.meshAddress == newDevice.meshAddress;
    }
}
