/*
 * Pairs a mesh gateway over Bluetooth, sends it the Wi-Fi SSID and password, binds it into the
 * current user's mesh and registers it through GizSDK, showing a timestamped log and a progress
 * ring. Callbacks chain the steps: a status 200 connection event sends the credential packets. A
 * notification with 0xEA at byte 7 and the gateway product id yields the MAC for the bind. A
 * successful bind registers that MAC and waits for discovery to report it. The log builder, scan
 * filter and mac field are shared between these callbacks. Each listener is disposed before the
 * next step and re-subscribed when a bind fails.
 */
package com.gartalin.eiq.gateway.bind;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import at.grabner.circleprogress.CircleProgressView;

import com.gartalin.eiq.DataRepository;
import com.gartalin.eiq.R;
import com.gartalin.eiq.gateway.LinkDevicesActivity;
import com.gartalin.eiq.model.MyProduct;
import com.gartalin.eiq.utils.HexUtil;
import com.mivedex.mesh.attributes.MeshUuid;
import com.mivedex.mesh.core.AutoLoginFilter;
import com.mivedex.mesh.core.BindTask;
import com.mivedex.mesh.core.ConnectionInfo;
import com.mivedex.mesh.core.MeshBinding;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.giz.GizDevice;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

public class BlePairGatewayFragment extends Fragment implements View.OnClickListener {

    /**
     * Scoped to the host activity and shared with its other fragments; it supplies the SSID,
     * password and gateway name.
     */
    private GatewayViewModel viewModel;

    private CircleProgressView circleView;
    private TextView logTx;
    /**
     * Created in setupBLE before the first setLog call; copied into logTx on each tick and on
     * success.
     */
    private StringBuilder stringBuilder;
    private LinearLayout configLayout;
    private LinearLayout errorLayout;

    private Disposable connectionListener;
    /**
     * Set by registerGateway before gizListener is added, so discovery callbacks compare against
     * it.
     */
    private String mac;
    private Disposable notificationListener;
    private Disposable timeoutTask;
    /**
     * Reused for every rescan after a -404 event or a failed bind.
     */
    private AutoLoginFilter filter;

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ble_pair_gateway, container, false);

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.retry_btn).setOnClickListener(this);
        view.findViewById(R.id.mode_btn).setOnClickListener(this);

        findViews(view);
        return view;
    }

    private void findViews(View view) {
        circleView = view.findViewById(R.id.circle_view);
        logTx = view.findViewById(R.id.log_tx);
        configLayout = view.findViewById(R.id.config_layout);
        errorLayout = view.findViewById(R.id.error_layout);
    }

    /**
     * Back and retry both return to the reset-tips screen and keep it on the stack; other ids do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            Navigation.findNavController(v).popBackStack(R.id.tipsResetGatewayFragment, false);
        } else if (id == R.id.retry_btn) {
            Navigation.findNavController(v).popBackStack(R.id.tipsResetGatewayFragment, false);
        }
    }

    /**
     * The view model is fetched before setupBLE because later steps read the Wi-Fi details from
     * it. The ticker starts after setupBLE because it reads the log builder that setupBLE creates.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //获取网关配置
        viewModel = ViewModelProviders.of((FragmentActivity) view.getContext()).get(GatewayViewModel.class);

        setupBLE();
        startTimeoutTask();
    }

    /**
     * Starts a fresh log and subscribes the connection and notification listeners. It then runs an
     * auto-connect scan limited to the gateway product id, with an RSSI threshold of -80.
     */
    private void setupBLE() {
        stringBuilder = new StringBuilder();

        listeningConnection();
        listeningNotification();

        filter = new AutoLoginFilter("Mesh", "123");
        filter.setPids(MyProduct.GATEWAY_MESH.getProductId());
        filter.setRssi(-80);
        MyScanner.share().executeWithConnect(filter);

        setLog(R.string.init_bluetooth);
        setLog(R.string.discover_gateway);
    }

    /**
     * On status 200 notifications are enabled and the credentials are sent 500 ms later; on -404
     * the scan restarts. Errors re-subscribe through this method, which first disposes the old
     * subscription.
     */
    private void listeningConnection() {
        stopConnectionListener();

        connectionListener = MyScanner.share().getConnecton().getConnectionPublish()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(connectionInfo -> {
                    if (connectionInfo.getStatus() == 200) {
                        MyScanner.share().getConnecton().setupNotification();
                        setLog(R.string.connected_gateway);
                        logTx.postDelayed(() -> sendData(), 500);
                    } else if (connectionInfo.getStatus() == -404) {
                        MyScanner.share().executeWithConnect(filter);
                    }
                }, throwable -> {
                    listeningConnection();
                });
    }

    private void stopConnectionListener() {
        if (connectionListener != null && !connectionListener.isDisposed()) {
            connectionListener.dispose();
        }
    }

    /**
     * Disposes the connection listener first, so later connection events are ignored until a
     * failed bind re-subscribes it. Each packet from pktWifiInfo goes out in order as its own
     * request on the command characteristic, with opcode 0xE4 and mesh address 0x0000.
     */
    private void sendData() {
        stopConnectionListener();

        setLog(R.string.configure_wifi_info);
        List<byte[]> pkts = pktWifiInfo();
        for (byte[] pkt : pkts) {
            MeshRequest request = new MeshRequest();
            request.setCharacteristic(MeshUuid.CHARA_COMMAND);
            request.setOpcode((byte) 0xE4);
            request.setMeshAddress(0x0000);
            request.setParam(pkt);
            MyScanner.share().getConnecton().sendMessage(request);
        }
    }

    /**
     * Acts only on packets with 0xEA at byte 7. The product id comes from bytes 10 and 11 with
     * byte 10 as the low byte, so 0x34 then 0x12 gives 0x1234. The six bytes from offset 12 become
     * the hex MAC passed to configMesh 500 ms later. An exception in the handler, such as from a
     * packet shorter than 18 bytes, ends the subscription, and the error path re-subscribes.
     */
    private void listeningNotification() {
        stopNotifyListener();
        notificationListener = MyScanner.share().getConnecton().getNotifyPublich()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    if (bytes[7] == (byte) 0xEA) {
                        setLog(R.string.gateway_had_connect_to_router);
                        int productId = (bytes[11] << 8) | (bytes[10] & 0xFF);
                        if (productId == MyProduct.GATEWAY_MESH.getProductId()) {
                            byte[] macbyte = new byte[6];
                            System.arraycopy(bytes, 12, macbyte, 0, macbyte.length);
                            String mac = HexUtil.formatHexString(macbyte);
                            logTx.postDelayed(() -> configMesh(mac), 500 * 1);
                        }
                    }
                }, throwable -> {
                    listeningNotification();
                });
    }

    private void stopNotifyListener() {
        if (notificationListener != null && !notificationListener.isDisposed()) {
            notificationListener.dispose();
        }
    }

    /**
     * Stops notification handling, then binds the currently connected device into the user's mesh
     * at address 0xFF. Success also requires the connected device's MAC to match the task's device
     * MAC, ignoring case. On failure both listeners are re-subscribed, the connection is dropped,
     * the scan restarts and the error layout is shown, so the sequence can repeat while the ticker
     * keeps running.
     */
    private void configMesh(String mac) {
        stopNotifyListener();

        String meshName = DataRepository.getInstance().getCurrentUser().getMeshName();
        String meshPwd = DataRepository.getInstance().getCurrentUser().getMeshPassword();
        MeshDevice device = MyScanner.share().getConnecton().getConnectionInfo().getDevice();
        BindTask task = new BindTask(device, "123", meshName, meshPwd);
        task.meshAddress = 0xFF;
        MeshBinding binding = new MeshBinding(MyScanner.share().getConnecton(), (result, boundTask, msg) -> {
            if (result && device.mac.equalsIgnoreCase(task.getDevice().mac)) {
                setLog(R.string.config_gateway_ble_success);
                registerGateway(mac, viewModel.getGatewayName());
            } else {
                listeningConnection();
                listeningNotification();
                MyScanner.share().getConnecton().disconnect();
                MyScanner.share().executeWithConnect(filter);
                setLog(R.string.config_gateway_ble_failed);
                setResult(false);
            }
        });
        binding.execute(task);
    }

    /**
     * Stores the MAC for gizListener and adds the listener before the request, so discovery
     * reports are caught. The single entry carries the MAC, mesh id 255 (the same value as the
     * bind's 0xFF address) and the gateway name as its alias.
     */
    private void registerGateway(String mac, String name) {
        setLog(R.string.register_gateway_net);
        this.mac = mac;
        GizSDK.getInstance().addListener(gizListener);

        List<ConcurrentHashMap<String, String>> deviceList = new ArrayList<>();
        ConcurrentHashMap<String, String> device = new ConcurrentHashMap<>();
        device.put("mac", mac);
        device.put("meshID", "255");
        device.put("alias", name);
        deviceList.add(device);
        GizSDK.getInstance().deviceSafetyRegister(null, MyProduct.GATEWAY_MESH.getKey(), deviceList);
    }


    /**
     * Joins the UTF-8 SSID and password and splits them into packets that each start with 0x13 and
     * an index. Index 0 carries the total length and the SSID length. Full 8-byte chunks follow,
     * then one shorter final chunk. Example: SSID "Home" (4 bytes) and password "secret123" (9
     * bytes) give 13 bytes, so the packets are [0x13,0,13,4], index 1 with bytes 0–7, and index 2
     * with the last 5 bytes (7 bytes long). Lengths above 255 keep only their low 8 bits. An empty
     * SSID and password give only the header packet.
     */
    private List<byte[]> pktWifiInfo() {
        String ssid = viewModel.getSsid();
        String password = viewModel.getPassword();
        byte[] ssidByte = ssid.getBytes(StandardCharsets.UTF_8);
        byte[] passwordByte = password.getBytes(StandardCharsets.UTF_8);
        byte[] wifiByte = new byte[ssidByte.length + passwordByte.length];

        System.arraycopy(ssidByte, 0, wifiByte, 0, ssidByte.length);
        System.arraycopy(passwordByte, 0, wifiByte, ssidByte.length, passwordByte.length);

        List<byte[]> pkts = new ArrayList<>();

        //第一个包， 包含内容 操作吗0x13，index，总长度，ssid长度
        byte[] firstPkt = new byte[4];
        firstPkt[0] = 0x13;
        firstPkt[1] = 0x00;//index
        firstPkt[2] = (byte) wifiByte.length;
        firstPkt[3] = (byte) ssidByte.length;
        pkts.add(firstPkt);

        //下面每一个包都包含  操作吗0x13，index，8个字节内容
        for (int i = 0; i < wifiByte.length / 8; i++) {
            byte[] bytes = new byte[10];
            bytes[0] = 0x13;
            bytes[1] = (byte) (i + 1);//index
            System.arraycopy(wifiByte, i * 8, bytes, 2, 8);
            pkts.add(bytes);
        }

        int remainder = wifiByte.length % 8;
        if (remainder > 0) {
            byte[] temp = new byte[remainder + 2];
            temp[0] = 0x13;
            temp[1] = (byte) (wifiByte.length / 8 + 1);//index
            System.arraycopy(wifiByte, wifiByte.length - remainder, temp, 2, remainder);
            pkts.add(temp);
        }
        return pkts;
    }

    /**
     * Ticks once a second. Tick 61, about 62 seconds in, becomes a TimeoutException that shows the
     * failure layout. Earlier ticks scale to a percentage and refresh the log view; for example,
     * tick 30 gives 30*100/60 = 50, and tick 60 gives 100.
     */
    private void startTimeoutTask() {
        stopTimeoutTask();
        timeoutTask = Observable.interval(1, TimeUnit.SECONDS)
                .flatMap(aLong -> {
                    if (aLong > 60) {
                        return Observable.error(new TimeoutException());
                    }
                    return Observable.just(aLong);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    int progress = (int) (aLong * 100 / 60);
                    circleView.setValueAnimated(progress);
                    logTx.setText(stringBuilder.toString());
                }, throwable -> {
                    setResult(false);
                });
    }

    private void stopTimeoutTask() {
        if (timeoutTask != null && !timeoutTask.isDisposed()) {
            timeoutTask.dispose();
        }
    }

    /**
     * Only a gateway-product device whose MAC matches the registered one, ignoring case, finishes
     * the flow. It sets the success result, and after 500 ms the link-devices screen opens for
     * that device and the host activity closes.
     */
    GizListener gizListener = new GizListener() {
        @Override
        public void didDiscovered(List<GizDevice> gizDevices) {
            super.didDiscovered(gizDevices);

            for (GizDevice gizDevice : gizDevices) {
                if (gizDevice.getProductKey().equals(MyProduct.GATEWAY_MESH.getKey())) { //只接受网关
                    if (BlePairGatewayFragment.this.mac.equalsIgnoreCase(gizDevice.getMacAddress())) {
                        // Later reports of the same gateway must not open the next screen again.
                        GizSDK.getInstance().removeListener(this);
                        setLog(R.string.add_gateway_success);
                        setResult(true);
                        logTx.postDelayed(() -> {
                            LinkDevicesActivity.start(logTx.getContext(), gizDevice);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }, 500);
                    }
                }
            }
        }
    };

    /**
     * Resolves the string through logTx's context and appends it after a 24-hour HH:mm:ss stamp.
     * The view shows it only on the next tick or on success.
     */
    void setLog(int res) {
        Context context = logTx.getContext();
        String text = context.getString(res);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String timeLine = String.format("%02d:%02d:%02d ", hour, minute, second);
        stringBuilder.append(timeLine).append(text).append('\n');
    }

    /**
     * Success stops the ticker, flushes the log, animates the ring to 100 over 300 ms, shows the
     * config layout and has the view model save the Wi-Fi details. Failure only swaps in the error
     * layout.
     */
    private void setResult(boolean result) {
        if (result) {
            stopTimeoutTask();
            logTx.setText(stringBuilder.toString());
            circleView.setValueAnimated(100, 300);
            errorLayout.setVisibility(View.GONE);
            configLayout.setVisibility(View.VISIBLE);
            viewModel.saveWifi();
        } else {
            errorLayout.setVisibility(View.VISIBLE);
            configLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the connection and releases the scanner, stops the ticker, disposes both BLE listeners
     * and unregisters gizListener.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyScanner.share().getConnecton().disconnect();
        MyScanner.share().release();
        stopTimeoutTask();
        stopConnectionListener();
        stopNotifyListener();
        GizSDK.getInstance().removeListener(gizListener);
    }
}
