/*
 * Central hub between the lights and the app, and it routes traffic over two transports. Outgoing
 * requests go over the Bluetooth mesh adapter when it reports status 200; otherwise they go
 * through the Gizwits WLAN module with a sequence number and fixed header added. Incoming packets
 * from both paths are republished raw on the notify subject and dispatched by opcode into the
 * shared statusSparse map, keyed by mesh address. Each changed DeviceStatus is then pushed to the
 * status subject. init must run first so the mesh listeners exist, and connect later supplies the
 * login filter that refreshNotify reuses for reconnects.
 */
package com.gartalin.eiq;

import android.app.Application;
import android.util.Log;
import android.util.SparseArray;

import com.gartalin.eiq.database.entity.Account;
import com.mivedex.mesh.core.AutoLoginFilter;
import com.mivedex.mesh.core.MainConnection;
import com.mivedex.mesh.core.MyScanner;
import com.mivedex.mesh.giz.GizListener;
import com.mivedex.mesh.giz.GizSDK;
import com.mivedex.mesh.model.DeviceStatus;
import com.mivedex.mesh.model.GizLightPoint;
import com.mivedex.mesh.request.MeshRequest;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

public class MsgCenter {

    private static final MsgCenter ourInstance = new MsgCenter();

    public static MsgCenter getInstance() {
        return ourInstance;
    }

    /**
     * Counter bumped before each WLAN send, and also on every refreshNotify call; its value is
     * passed into MeshRequest.getBytes.
     */
    private int sn;
    private Disposable connectionListener;
    private Disposable notificationListener;
    private AutoLoginFilter filter;
    /**
     * Keyed by mesh address; both the BLE and WLAN parsers reuse and update the same entry for a
     * device instead of creating duplicates.
     */
    private SparseArray<DeviceStatus> statusSparse = new SparseArray<>();//状态Map
    //todo 注意线程安全，订阅者如果要与控件交互，需要转到主线程
    private PublishSubject<DeviceStatus> statusBufferSubject = PublishSubject.create(); //状态改变后的发布器
    private PublishSubject<byte[]> notifySubject = PublishSubject.create();//消息订阅

    private MsgCenter() {
    }

    /**
     * The mesh is set up before the status map is cleared, so no earlier state survives a re-init.
     */
    public void init(Application application) {
        initMesh(application);
        initGizListener(); //初始化Gizwits WLAN模块监听者
        statusSparse.clear();//清空状态

    }

    /**
     * 连接Mesh
     */
    public void connect(Account account) {
        // The Gizwits bound-device sync reads the current user from DataRepository, so a user must
        // already be stored when this is called.
        accessMesh(account.getMeshName(), account.getMeshPassword());
        GizSDK.getInstance().syncBoundDevice(DataRepository.getInstance().getCurrentUser().uid, DataRepository.getInstance().getCurrentUser().token);
    }

    /**
     * 断开Mesh
     */
    public void disconnect() {
        MainConnection.share().disconnect();
    }


    /**
     * 发送
     */
    public void send(MeshRequest request, boolean first) {
        // Status 200 is the connected case used throughout this class, so only a connected mesh
        // gets the message; any other status falls back to the WLAN path.
        if (MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus() == 200) {
            if (first) {
                MainConnection.share().getMeshAdapter().sendMsgFirst(request);
            } else {
                MainConnection.share().getMeshAdapter().sendMessage(request);
            }
        } else {
            _netSend(request);
        }
    }

    /**
     * 获取状态发布者
     */
    public PublishSubject<DeviceStatus> getStatusPublisher() {
        // A PublishSubject that has terminated drops further onNext calls, so a fresh one is made;
        // subscribers of the old subject will not see later events.
        if (statusBufferSubject == null) {
            statusBufferSubject = PublishSubject.create();
        }
        if (statusBufferSubject.hasThrowable() || statusBufferSubject.hasComplete()) {
            statusBufferSubject = PublishSubject.create();
        }
        return statusBufferSubject;
    }

    public PublishSubject<byte[]> getNotifyPublisher() {
        if (notifySubject == null) {
            notifySubject = PublishSubject.create();
        }
        if (notifySubject.hasThrowable() || notifySubject.hasComplete()) {
            notifySubject = PublishSubject.create();
        }
        return notifySubject;
    }

    /**
     * 获取状态表
     */
    public SparseArray<DeviceStatus> getStatusSparse() {
        // Returns the live map itself, so callers see later updates and any change they make is
        // shared with the parsers here.
        return statusSparse;
    }

    /**
     * Init Mesh
     */
    private void initMesh(Application application) {
        MainConnection.share().init(application);
        listeningConnection();
        listeningNotification();
    }

    /**
     * Connect Mesh
     */
    private void accessMesh(String name, String pwd) {
        // Re-subscribes first so the connection events of this login attempt are caught. The
        // filter is kept so that refreshNotify can reconnect with the same credentials.
        listeningConnection();
        filter = new AutoLoginFilter(name, pwd);
        Log.e("accessMesh: ", filter.toString());
        MainConnection.share().autoConnect(filter);
    }

    /**
     * 连接状态监听
     */
    private void listeningConnection() {
        // The old subscription is disposed first, so repeated calls never leave two listeners
        // reacting to the same event.
        stopConnectionListening();
        connectionListener = MainConnection.share()
                .getMeshAdapter()
                .getConnectionPublish()
                .subscribe(connectionInfo -> {

                    // On reconnection, notifications are re-armed and status is requested again.
                    if (connectionInfo.getStatus() == 200) {
                        //已连接情况下 刷新通知并获取状态
                        refreshNotify();
                    } else if (connectionInfo.getStatus() == -300
                            || connectionInfo.getStatus() == -1) {
                        //断开连接情况下，遍历灯，将序列号设为0
                        for (int i = 0; i < statusSparse.size(); i++) {
                            // On status -300 or -1, every known device gets seq 0 and is
                            // republished, so subscribers see the reset without waiting for a new
                            // packet.
                            DeviceStatus deviceStatus = statusSparse.valueAt(i);
                            deviceStatus.seq = 0;
                            statusBufferSubject.onNext(deviceStatus);
                        }

                    }
                }, throwable -> {
                    // An error ends an Rx subscription, so the handler subscribes again to keep
                    // listening.
                    listeningConnection();
                });
    }

    private void stopConnectionListening() {
        if (connectionListener != null && !connectionListener.isDisposed()) {
            connectionListener.dispose();
        }
    }

    /**
     * 点对点消息接收
     */
    private void listeningNotification() {
        stopNotificationListening();
        notificationListener = MainConnection.share()
                .getMeshAdapter()
                .getNotifyPublich()
                .subscribe(bytes -> {
                    // Every raw packet is republished before parsing, so subscribers get it even
                    // when its opcode is not handled here.
                    getNotifyPublisher().onNext(bytes);
                    // The opcode sits at index 7. The WLAN path lays out its 20-byte frames so
                    // that the same index applies.
                    switch (bytes[7]) {
                        case (byte) 0xdc:
                            //更新灯状态
                            _parseNewStatus(bytes);
                            break;
                        case (byte) 0xdb:
                            //处理灯详情
                            _formatDeviceDetail(bytes);
                            break;
                    }
                }, throwable -> {
                    listeningNotification();
                });
    }


    private void stopNotificationListening() {
        if (notificationListener != null && !notificationListener.isDisposed()) {
            notificationListener.dispose();
        }
    }

    /**
     * init Gizwits WLAN module
     */
    private void initGizListener() {
        GizSDK.getInstance().disableLAN(false); //开启Gizwits局域网通信功能
        GizSDK.getInstance().addListener(gizListener); //为Gizwits模块添加监听者
    }

    private void _netSend(MeshRequest request) {
        sn++;
        // Example: a 10-byte request body becomes a 20-byte message, with the fixed header in
        // bytes 0–9 and the body in bytes 10–19.
        GizSDK.getInstance().sendMessage(generateNewCommon(request.getBytes(sn)));
    }

    private byte[] generateNewCommon(byte[] data) {
        byte[] header = new byte[]{0x00, 0x02, 0x14, 0x10, 0x00, 0x04, 0x00, 0x12, 0x15, 0x00};
        return byteMerger(header, data);
    }

    private byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * 刷新通知并获取状态
     */
    public void refreshNotify() {
        listeningNotification();
        MainConnection.share().getMeshAdapter().setupNotification();
        int status = MainConnection.share().getMeshAdapter().getConnectionInfo().getStatus();
        // Any status other than 200 or 1 triggers a new connection attempt with the stored filter
        // and a scan. This relies on filter having been set by an earlier connect.
        if (status != 200 && status != 1) {
            MainConnection.share().autoConnect(filter);
            MyScanner.share().execute();
        }
        sn++;
        GizSDK.getInstance().requestDeviceStatus();
    }

    /**
     * 处理Gizwits WLAN模块监听回调
     */
    private GizListener gizListener = new GizListener() {

        @Override
        public void onNotify(byte[] data) {
            super.onNotify(data);
            formatWLANData(data);
        }

        @Override
        public void onDataPointResult(GizLightPoint point) {
            super.onDataPointResult(point);
        }
    };

    /**
     * 处理Gizwits WLAN模块数据
     */
    private void formatWLANData(byte[] data) {
        // Scans for 13-byte records whose second byte is 17 and third byte is 2, moving one byte
        // at a time past anything else. Each match is rebuilt into a 20-byte frame with its opcode
        // at index 7, as BLE notifications have.
        int index = 0;
        byte[] newData;
        while (index < data.length && index + 13 <= data.length) {
            byte op = data[index];
            byte version = data[index + 1];
            byte code = data[index + 2];
            if (version != 17 || code != 2) {
                index++;
            } else {
                newData = new byte[20];
                // Example: a match at index 3 gives gzStart -4, so only data[3..15] is copied into
                // newData[7..19] and the first 7 bytes stay zero. A match at index 10 copies
                // data[3..22] whole.
                int gzStart = index - 7;
                if (gzStart < 0) {
                    System.arraycopy(data, index, newData, 7, 13);
                } else {
                    System.arraycopy(data, gzStart, newData, 0, 20);
                }

                getNotifyPublisher().onNext(newData);
                switch (op) {
                    case (byte) 0xdc:
                        //更新灯状态
                        _parseNewStatus(newData);
                        break;
                    case (byte) 0xdb:
                        //处理灯详情
                        _formatDeviceDetail(newData);
                        break;
                }
                // Skips the whole record, so its bytes are not rescanned as a new match.
                index = index + 13;
            }
        }

    }

    /**
     * 解析新的灯数据
     */
    private void _parseNewStatus(byte[] data) {
        _handleStatusData(data);
    }

    /**
     * 获取详细信息
     */
    private void _formatDeviceDetail(byte[] data) {
        // Mesh address and product id are little-endian pairs, at bytes 3–4 and 8–9. Example: low
        // 0x34 and high 0x12 give 0x1234 (4660).
        int mid = (data[3] & 0xFF) | (data[4] << 8);
        byte low = data[8];
        byte high = data[9];
        int productId = (low & 0xFF) | (high << 8);

        // Only productId is updated, so an existing entry keeps its brightness and seq.
        DeviceStatus deviceStatus = statusSparse.get(mid);
        if (deviceStatus == null) {
            deviceStatus = new DeviceStatus();
            deviceStatus.meshAddress = mid;
        }
        deviceStatus.productId = productId;
        statusSparse.put(mid, deviceStatus);
        statusBufferSubject.onNext(deviceStatus);
    }
    private void _handleStatusData(byte[] data) {
        // A 20-byte frame holds two 5-byte status slots, at offsets 10 and 15. A slot whose first
        // byte (the mesh address) is 0 is skipped, and frames of any other length are ignored.
        if (data != null && data.length == 20) {
            if (data[10] != 0) {
                _analysisStatusData(new byte[]{data[10], data[11], data[12], data[13], data[14]});
            }
            if (data[15] != 0) {
                _analysisStatusData(new byte[]{data[15], data[16], data[17], data[18], data[19]});
            }
        }
    }

    /**
     * 解析灯状态
     */
    private void _analysisStatusData(byte[] data) {
        if (data != null && data.length == 5) {
            // The slot layout is address, seq, brightness, product id low, product id high.
            // Example: {0x05, 0x02, 0x64, 0x34, 0x12} gives address 5, seq 2, brightness 100 and
            // product id 4660.
            int sequence = data[1] & 0xFF;
            byte low = data[3];
            byte high = data[4];
            int pid = (low & 0xFF) | ((high & 0xFF) << 8);
            int brightness = data[2] & 0xFF;
            int mid = data[0] & 0xFF;
            DeviceStatus deviceStatus = statusSparse.get(mid);
            if (deviceStatus == null) {
                deviceStatus = new DeviceStatus();
                deviceStatus.meshAddress = mid;
            }
            deviceStatus.brightness = brightness;
            deviceStatus.productId = pid;
            deviceStatus.seq = sequence;
            statusSparse.put(mid, deviceStatus);
            statusBufferSubject.onNext(deviceStatus);
        }
    }
}
