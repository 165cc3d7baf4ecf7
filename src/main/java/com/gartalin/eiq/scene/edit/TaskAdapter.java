/*
 * Shows a scene's tasks as swipeable rows: group rows get a room icon, and device rows get an icon
 * chosen from their product and live mesh status. Attributes.Mode.Single lets only one row be
 * swiped open at a time. The content area and the delete button of each row pass the row's adapter
 * position to an OnTaskItemListener.
 */
package com.gartalin.eiq.scene.edit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.model.MyProduct;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.daimajia.swipe.util.Attributes;
import com.mivedex.mesh.model.DeviceStatus;

import java.util.List;

public class TaskAdapter extends RecyclerSwipeAdapter<TaskAdapter.TaskViewHolder> {

    /**
     * Caller's list, used directly for both the rows and the item count.
     */
    private List<GizScene.TasksBean> beans;
    /**
     * Devices searched by did to find a device's mesh address for the status lookup.
     */
    private List<MyDevice> devices;

    TaskAdapter(List<GizScene.TasksBean> beans, List<MyDevice> devices) {
        this.beans = beans;
        this.devices = devices;
        mItemManger.setMode(Attributes.Mode.Single);
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_scene_task, parent, false);
        return new TaskViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        GizScene.TasksBean bean = beans.get(position);

        if (bean.getTask_type().equals("group")) {

            holder.taskNameTx.setText(bean.getGroup_name());
            holder.deviceIcon.setImageResource(R.drawable.ic_room);

        } else if (bean.getTask_type().equals("device")) {

            holder.taskNameTx.setText(bean.getDev_alias());

            MyDevice myDevice = getDevice(bean.getDid());
            MyProduct product = MyProduct.getProduct(bean.getProduct_key());
            // The offline icon is the default; it turns into the on or off icon only when the
            // device is known locally and its status has seq above zero, with brightness above
            // zero choosing on.
            int resId = product.getOfflineRes();

            if (myDevice != null) {
                // Status entries are keyed by the device's mesh address.
                DeviceStatus status = MsgCenter.getInstance().getStatusSparse().get(myDevice.meshAddress);
                if (status != null && status.seq > 0) {
                    resId = status.brightness > 0 ? product.getOnRes() : product.getOffRes();
                }
            }

            holder.deviceIcon.setImageResource(resId);

        }
        // Lets the swipe item manager track this row's open or closed state by position.
        mItemManger.bindView(holder.itemView, position);
    }

    /**
     * Linear search returning the first device with this did, or null when none is stored locally.
     */
    private MyDevice getDevice(String did) {
        for (MyDevice d : devices) if (d.did.equals(did)) return d;
        return null;
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe view id from item_edit_scene_task.
        return R.id.swipe;
    }

    /**
     * Null until setOnItemListener is called; until then, taps on content and delete do nothing.
     */
    private OnTaskItemListener onItemListener;

    void setOnItemListener(OnTaskItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    class TaskViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        FrameLayout contentLayout;
        Button deleteBtn;

        ImageView deviceIcon;
        TextView taskNameTx;

        TaskViewHolder(@NonNull View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe);
            contentLayout = itemView.findViewById(R.id.content_layout);
            deleteBtn = itemView.findViewById(R.id.delete_btn);

            deviceIcon = itemView.findViewById(R.id.device_icon);
            taskNameTx = itemView.findViewById(R.id.task_name_tx);

            contentLayout.setOnClickListener(v -> {
                if (onItemListener != null) {
                    onItemListener.onEdit(getAdapterPosition());
                }
            });

            deleteBtn.setOnClickListener(v -> {
                if (onItemListener != null) {
                    onItemListener.onRemove(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Both callbacks receive the adapter position at tap time, which indexes the beans list this
     * adapter was built with.
     */
    interface OnTaskItemListener {

        void onEdit(int position);

        void onRemove(int position);
    }
}
