/*
 * Scans for mesh devices that match the product category chosen earlier, lists them for the user
 * to check, and passes the checked devices on to the bind-target screen. Three Rx subscriptions
 * feed the adapter on the main thread: scan results, connection changes and status notifications
 * from the connected device. The scan filter and both connection subscriptions are set up once per
 * view, but the scan subscription is rebuilt for every scan. Leaving the screen by back, by bind
 * or by view destruction calls release, which disconnects, releases the shared scanner and
 * disposes all three subscriptions.
 */
package com.gartalin.eiq.device.bind;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartalin.eiq.R;
import com.gartalin.eiq.dialog.PromptDialog;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.requirement.RequirementActivity;
import com.mivedex.mesh.core.AutoLoginFilter;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.model.BleNotReadyException;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.model.ScanEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class DiscoverDeviceFragment extends Fragment implements View.OnClickListener {

    private BindBleDeviceViewModel viewModel;
    private ScanAdapter scanAdapter;
    private AutoLoginFilter autoLoginFilter;
    private SwipeRefreshLayout mRefreshLayout;
    private ImageView mEmptyIcon;
    private Button mBindBtn;

    /**
     * The scan subscription is replaced on every scan, while the connection and notify
     * subscriptions are created once in setupScanner; all three are disposed in release.
     */
    private Disposable scanListener, connectionListener, notifyListener;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discover_device, container, false);
        // The view model is scoped to the activity, so it carries the category chosen in
        // ProductFragment into this screen and the checked devices out of it.
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(BindBleDeviceViewModel.class);
        setupView(view);
        // The scanner must be set up first, because scanAndLogin passes autoLoginFilter to the
        // scanner and the scan subscription filters with it.
        setupScanner();
        scanAndLogin();
        return view;
    }


    private void setupView(View view) {
        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.sort_btn).setOnClickListener(this);
        view.findViewById(R.id.scan_device_v1_btn).setOnClickListener(this);
        view.findViewById(R.id.refresh_btn).setOnClickListener(this);
        mEmptyIcon = view.findViewById(R.id.empty_icon);
        RecyclerView recyclerView = view.findViewById(R.id.device_list_view);
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mBindBtn = view.findViewById(R.id.bind_btn);
        mBindBtn.setOnClickListener(this);

        scanAdapter = new ScanAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(scanAdapter);
        // A swipe has already put the layout into the refreshing state, so scanAndLogin keeps the
        // current list rather than clearing it.
        mRefreshLayout.setOnRefreshListener(() -> scanAndLogin());

        scanAdapter.setListener((count, overLimit) -> {
            // The adapter reports how many devices are checked; binding needs at least one.
            mBindBtn.setEnabled(count > 0);

            if (overLimit) {
                PromptDialog.newInstance(getString(R.string.warning), mBindBtn.getContext().getString(R.string.hint_bind_more_than)).show(getChildFragmentManager(), "");
            }
        });
    }

    private void setupScanner() {
        autoLoginFilter = new AutoLoginFilter("Mesh", "123");
        List<MyProduct> myProducts = viewModel.getCategory().products;
        // The filter is given the product id of each product in the chosen category, so only those
        // products are meant to match; an empty category gives an empty array.
        int[] pids = new int[myProducts.size()];

        for (int i = 0; i < myProducts.size(); i++) {
            pids[i] = myProducts.get(i).getProductId();
        }

        autoLoginFilter.setPids(pids);

        // Notifications come from the same shared connection that the connection listener sets up
        // once it succeeds.
        listeningConnection();
        listeningDeviceStatus();

    }

    private void scanAndLogin() {

        // The scan subscription is made before the scan starts, so early results and the start
        // event are not missed.
        listeningScan();

        // The list is cleared only when no refresh is showing yet, as for the refresh button and
        // the first scan.
        if (mRefreshLayout != null && !mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(true);
            scanAdapter.clearAll();
        }

        MyScanner.share().executeWithConnect(autoLoginFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Whatever the navigation path, the scanner and the subscriptions are torn down with the
        // view.
        release();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                release();
                Navigation.findNavController(view).popBackStack();
                break;
            case R.id.bind_btn:
                // The checked devices are stored before release tears down the scan, so the
                // bind-target screen can read them from the shared view model.
                viewModel.setSrcDevices(scanAdapter.getCheckedDevices());
                release();
                Navigation.findNavController(view).navigate(R.id.action_discoverDeviceFragment_to_bindTargetFragment);
                break;
            case R.id.refresh_btn:
                scanAndLogin();
                break;
            case R.id.sort_btn:
                scanAdapter.sort();
                break;
        }


    }

    private void release() {
        // The connection is closed before the scanner itself is released, and only then are the
        // subscriptions disposed.
        MyScanner.share().getConnecton().disconnect();
        MyScanner.share().release();

        stopConnectionListening();
        stopDeviceStatusListening();
        stopScanListening();
    }

    private void listeningScan() {
        stopScanListening();

        // Matching results are gathered into one-second batches, empty batches are dropped, and
        // each batch reaches the adapter on the main thread. For example, three matching
        // advertisements within one second give one setDevices call with three devices.
        scanListener = MyScanner.share().getScanResultPublish()
                .filter(scannerDevice -> autoLoginFilter.isTarget(scannerDevice))
                .buffer(1, TimeUnit.SECONDS)
                .filter(scannerDevices -> scannerDevices.size() > 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devices -> {

                    scanAdapter.setDevices(devices);

                    // The icon is set from the count after this batch is added.
                    mEmptyIcon.setVisibility(scanAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                }, throwable -> {
                    // The scanner reports errors and scan start or end as Rx errors, which end the
                    // subscription, so it is made again before the event is handled.
                    listeningScan();

                    if (throwable instanceof BleNotReadyException) {
                        if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                            mRefreshLayout.setRefreshing(false);
                        }
                        // 说明手机没有权限、蓝牙或位置开关没有打开
                        BleNotReadyException exception = (BleNotReadyException) throwable;
                        // The requirements screen opens if any of the three conditions (Bluetooth
                        // on, location permission granted, location on) is not met.
                        if (!exception.isBluetoothSwitch() || !exception.isLocationPermission() || !exception.isLocationSwitch()) {
                            RequirementActivity.start(getContext());
                        }
                    } else if (throwable instanceof ScanEvent) {
                        ScanEvent scanEvent = (ScanEvent) throwable;

                        if (scanEvent.status == ScanEvent.End) { // 扫描结束
                            if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                                mRefreshLayout.setRefreshing(false);
                            }
                            // When the scan ends, the subscription made again above is disposed,
                            // so results stop until the next scanAndLogin.
                            stopScanListening();
                            scanAdapter.notifyDataSetChanged();
                        } else if (scanEvent.status == ScanEvent.START) { // 正在扫描
                            if (mRefreshLayout != null && !mRefreshLayout.isRefreshing()) {
                                mRefreshLayout.setRefreshing(true);
                            }
                            // A new scan begins by dropping stale devices from the list.
                            scanAdapter.clearOutDataDevices();
                        }

                    }
                });
    }

    private void stopScanListening() {
        if (scanListener != null && !scanListener.isDisposed()) {
            scanListener.dispose();
        }
    }

    private void listeningConnection() {
        stopConnectionListening();

        connectionListener = MyScanner.share().getConnecton()
                .getConnectionPublish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionInfo -> {

                    // Notifications are set up only when the connection reports status 200.
                    if (connectionInfo.getStatus() == 200) { // 连接成功
                        MyScanner.share().getConnecton().setupNotification();
                    }
                }, throwable -> {
                    // An error ends the subscription, so a new one is made to keep hearing
                    // connection changes.
                    listeningConnection();
                });
    }

    private void stopConnectionListening() {
        if (connectionListener != null && !connectionListener.isDisposed()) {
            connectionListener.dispose();
        }
    }

    private void listeningDeviceStatus() {
        stopDeviceStatusListening();
        // Each notification payload is parsed into device statuses for the adapter.
        notifyListener = MyScanner.share().getConnecton()
                .getNotifyPublich()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    _parseNewStatus(data);
                }, throwable -> {
                    // TODO: 处理蓝牙通知出错的问题
                    listeningDeviceStatus();
                });
    }

    private void stopDeviceStatusListening() {
        if (notifyListener != null && !notifyListener.isDisposed()) {
            notifyListener.dispose();
        }
    }


    private void _parseNewStatus(byte[] bytes) {
        _handleStatusData(bytes);
    }

    /**
     * @param bytes 同步更新数据共20个字节，从第10和第15字节起各含一个5字节的设备状态
     */
    private void _handleStatusData(byte[] bytes) {
        // Only 20-byte payloads are parsed; null or any other length is ignored.
        if (bytes == null || bytes.length != 20) {
            return;
        }

        // A zero in the first byte of a slot marks it as empty. For example, bytes[10] == 0 and
        // bytes[15] == 5 parse only the second slot, as mesh address 5.
        if (bytes[10] != 0) {
            byte[] result = new byte[5];
            result[0] = bytes[10];
            result[1] = bytes[10 + 1];
            result[2] = bytes[10 + 2];
            result[3] = bytes[10 + 3];
            result[4] = bytes[10 + 4];
            _analysisStatusData(result);
        }

        if (bytes[15] != 0) {
            byte[] result = new byte[5];
            result[0] = bytes[15];
            result[1] = bytes[15 + 1];
            result[2] = bytes[15 + 2];
            result[3] = bytes[15 + 3];
            result[4] = bytes[15 + 4];
            _analysisStatusData(result);
        }
    }

    private void _analysisStatusData(byte[] indexBytes) {

        if (indexBytes == null || indexBytes.length != 5) {
            return;
        }

        // Each byte is masked with 0xff so that it reads as 0 to 255 instead of a signed value;
        // for example, (byte) 0xC8 is -56 but becomes 200.
        int seq = indexBytes[1] & 0xff;
        // The product id is little-endian across bytes 3 and 4. For example, 0x34 and 0x12 give
        // 0x1234.
        int productId = ((indexBytes[4] & 0xff) << 8) | (indexBytes[3] & 0xff);
        int brightness = indexBytes[2] & 0xff;
        int meshAddress = indexBytes[0] & 0xff;

        DeviceStatus deviceStatus = new DeviceStatus();
        deviceStatus.meshAddress = meshAddress;
        deviceStatus.brightness = brightness;
        deviceStatus.productId = productId;
        deviceStatus.seq = seq;

        // The adapter is handed a fresh DeviceStatus built from one 5-byte slot: byte 0 is the
        // mesh address, byte 1 the sequence, byte 2 the brightness and bytes 3 and 4 the product
        // id.
        scanAdapter.updateStatus(deviceStatus);

    }
}
