/*
 * DiffUtil callback that compares two device lists for the adapter. Two rows are the same item
 * when their did matches, and unchanged when both name and productKey match. Changes to other
 * fields, such as meshAddress or remark, are not reported as content changes.
 */
package com.gartalin.eiq.device;

import androidx.recyclerview.widget.DiffUtil;

import com.gartalin.eiq.database.entity.MyDevice;

import java.util.List;

public class DeviceDiffCallback extends DiffUtil.Callback {

    private List<MyDevice> oldData, newData;

    public DeviceDiffCallback(List<MyDevice> oldData, List<MyDevice> newData) {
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
        MyDevice oldDevice = oldData.get(oldItemPosition);
        MyDevice newDevice = newData.get(newItemPosition);
        return oldDevice.did.equals(newDevice.did);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        MyDevice oldDevice = oldData.get(oldItemPosition);
        MyDevice newDevice = newData.get(newItemPosition);
        return oldDevice.name.equals(newDevice.name) && oldDevice.productKey.equals(newDevice.productKey);
    }
}
