/*
 * Fragment that shows one group id's devices in a four-column grid, with pull-to-refresh and an
 * empty state. An activity-scoped view model supplies the full device list; each emission is
 * filtered by gid and handed to the adapter through a cancellable, possibly delayed task. Live
 * status comes from MsgCenter's publisher, is batched on the main thread, and is fed to the
 * adapter one status at a time. setupView must run before either subscription starts, because both
 * call into the adapter. Both subscriptions are disposed when the view is destroyed.
 */
package com.gartalin.eiq.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.MsgCenter;
import com.gartalin.eiq.R;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.device.bind.BindBleDeviceActivity;
import com.gartalin.eiq.utils.UITools;
import com.google.android.material.button.MaterialButton;
import com.mivedex.mesh.model.DeviceStatus;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DeviceFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DeviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    /**
     * Bundle key that newInstance writes and onCreate reads.
     */
    private static final String ARG_GID = "gid";

    private String gid;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView deviceListView;
    private ImageView emptyIcon;
    private MaterialButton addDeviceBtn;
    private DeviceViewModel deviceViewModel;
    private DeviceAdapter deviceAdapter;
    private Disposable syncDevicesTask;
    private Disposable bufferSubjectTask;

    public DeviceFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceFragment.
     */
    public static DeviceFragment newInstance(String gid) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GID, gid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, gid stays null and is passed as is to the filter and the binding
            // screen.
            gid = getArguments().getString(ARG_GID);
        }
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    private void setupView(View view) {
        refreshLayout = view.findViewById(R.id.refresh_layout);
        deviceListView = view.findViewById(R.id.device_list_view);
        emptyIcon = view.findViewById(R.id.empty_icon);
        addDeviceBtn = view.findViewById(R.id.add_device_btn);

        refreshLayout.setOnRefreshListener(this);
        addDeviceBtn.setOnClickListener(v -> BindBleDeviceActivity.start(v.getContext(), gid));

        // Each column is a quarter of the screen width, matching the span count of 4 set next.
        deviceAdapter = new DeviceAdapter(view.getContext(), UITools.getScreenWidth(view.getContext()) / 4, gid);
        deviceListView.setLayoutManager(new GridLayoutManager(view.getContext(), 4));
        deviceListView.setAdapter(deviceAdapter);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the hosting activity, so the fragment shares one view model instance with that
        // activity. The cast requires the view's context to be a FragmentActivity.
        deviceViewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(DeviceViewModel.class);
        setupView(view);
        // 监听列表变化，并根据gid按需显示
        deviceViewModel.getAllDevices().observe(getViewLifecycleOwner(), devices -> {
            List<MyDevice> filterDevices = deviceViewModel.filter(gid, devices);
            // 列表为空时延迟500ms再显示，否则立即显示
            syncDevicesTask(filterDevices, filterDevices.size() == 0 ? 500 : 0);
        });
        setupBuffer();
    }

    /**
     * Swaps the grid with the empty icon and add button. The grid and the empty state are never
     * visible at the same time.
     */
    private void setEmptyView(boolean showEmpty) {
        if (showEmpty) {
            emptyIcon.setVisibility(View.VISIBLE);
            addDeviceBtn.setVisibility(View.VISIBLE);
            deviceListView.setVisibility(View.GONE);
        } else {
            emptyIcon.setVisibility(View.GONE);
            addDeviceBtn.setVisibility(View.GONE);
            deviceListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        deviceViewModel.syncDeviceAndGroup();
        MsgCenter.getInstance().refreshNotify();
        refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), 1000);
    }

    private void syncDevicesTask(List<MyDevice> list, long delay) {
        // Each call cancels the pending update first. So an empty list followed within 500ms by a
        // non-empty one never shows the empty view, and only the latest list is applied.
        stopSyncDevicesTask();
        // delay moves emission onto a background scheduler, so observeOn is needed before touching
        // the adapter and views. An error shows the empty view.
        syncDevicesTask = Observable.just(list).delay(delay, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(devices -> {
            deviceAdapter.setDevices(devices);
            setEmptyView(devices.size() == 0);
        }, e -> setEmptyView(true));
    }

    private void stopSyncDevicesTask() {
        if (syncDevicesTask != null && !syncDevicesTask.isDisposed()) {
            syncDevicesTask.dispose();
        }
    }

    /**
     * Disposes any previous subscription first, so resubscribing after an error does not leave two
     * running.
     */
    private void setupBuffer() {
        if (bufferSubjectTask != null && !bufferSubjectTask.isDisposed()) {
            bufferSubjectTask.dispose();
        }
        // Emits a chunk every 500ms or as soon as 12 statuses have collected, whichever comes
        // first. The filter drops empty time windows. Example: a burst of 30 statuses arrives as
        // chunks of 12, 12 and then 6.
        bufferSubjectTask =
                MsgCenter.getInstance().getStatusPublisher().buffer(500, TimeUnit.MILLISECONDS, 12)
                        .filter(deviceStatuses -> deviceStatuses.size() > 0)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(deviceStatuses -> {
                            for (DeviceStatus status : deviceStatuses) {
                                deviceAdapter.updateStatus(status);
                            }
                        }, e -> setupBuffer());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels any pending list update and the status stream, since both would otherwise call
        // into the adapter and views after the view is gone.
        stopSyncDevicesTask();
        if (bufferSubjectTask != null && !bufferSubjectTask.isDisposed()) {
            bufferSubjectTask.dispose();
        }
    }
}
