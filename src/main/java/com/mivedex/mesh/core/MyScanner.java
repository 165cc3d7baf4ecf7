/*
 * Singleton that runs BluetoothAdapter LE scans in timed windows and republishes found mesh
 * devices through a PublishSubject. init must run first, since it creates the MeshAdapter, the
 * condition checker and the BluetoothAdapter used everywhere else. execute asks BleConditionUtils
 * for three readiness flags, then _scan starts the scan on an io thread and _stop ends it 10 s
 * later. In cycle mode each stop calls execute again, which waits until 6 s after the last stop.
 * Start and end are sent as ScanEvent objects through onError, which terminates the subject. With
 * an AutoLoginFilter, results are buffered for 1.5 s and the best match is connected with the
 * filter's password.
 */
package com.mivedex.mesh.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.util.Log;

import com.mivedex.mesh.model.BleNotReadyException;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.model.ScanEvent;
import com.mivedex.mesh.utils.BleConditionUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class MyScanner {
    private static final MyScanner ourInstance = new MyScanner();
    private final String TAG = "MyScanner";
    private BluetoothAdapter bluetoothAdapter;
    private MeshAdapter meshAdapter;
    private boolean isScanning = false;
    private boolean isCycleScan = false;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Terminated by each ScanEvent; the scan callback writes to this field directly, so devices
     * reach whichever subject is current when they arrive.
     */
    private PublishSubject<MeshDevice> scanResultPublish = PublishSubject.create();
    /**
     * Time the last scan ended, 0 until then, so the first execute scans at once.
     */
    private long lastScanTime;

    /**
     * Each task is disposed before it is replaced, so at most one pending start, one pending stop
     * and one buffer subscription exist.
     */
    private Disposable startTask;
    private Disposable stopTask;
    private Disposable connectionTask;

    private AutoLoginFilter autoLoginFilter;

    private BleConditionUtils conditionUtils;

    public static MyScanner share() {
        return ourInstance;
    }

    public PublishSubject<MeshDevice> getScanResultPublish() {
        // A terminated subject can't emit again, so it is swapped for a new one; subscribers must
        // call this again after each status event to keep receiving.
        if (scanResultPublish == null) {
            scanResultPublish = PublishSubject.create();
        } else if (scanResultPublish.hasComplete() || scanResultPublish.hasThrowable()) {
            scanResultPublish = PublishSubject.create();
        }
        return scanResultPublish;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void setCycleScan(boolean isCycleScan) {
        this.isCycleScan = isCycleScan;
        // Turning cycling off doesn't stop a running scan; it only keeps _stop from starting the
        // next one.
        if (this.isCycleScan) {
            execute();
        }
    }

    public boolean isCycleScan() {
        return isCycleScan;
    }

    private MyScanner() {

    }

    public void init(Application application) {
        meshAdapter = new MeshAdapter();
        conditionUtils = new BleConditionUtils(application);
        // Throws if the system returns no Bluetooth service.
        BluetoothManager bluetoothManager = (BluetoothManager) Objects.requireNonNull(application.getSystemService("bluetooth"));
        bluetoothAdapter = bluetoothManager.getAdapter();
    }


    public void execute() {
        conditionUtils.check((ble, gps, per) -> {
            if (ble && gps && per) {
                // Example: if the last scan ended 2000 ms ago, the next starts after 4000 ms; if
                // the clock went back, elapsed is negative and the wait is capped at 6000 ms.
                long delayTime = System.currentTimeMillis() - lastScanTime;
                if (delayTime > 6000) {
                    Log.e(TAG, "execute: 0");
                    _scan(0);
                } else {
                    delayTime = 6000 - delayTime;
                    if (delayTime > 6000) {
                        delayTime = 6000;
                    }
                    Log.e(TAG, "execute: " + delayTime);
                    _scan(delayTime);
                }
            } else {
                // A readiness failure goes to scan subscribers as a BleNotReadyException and turns
                // cycling off.
                getScanResultPublish().onError(new BleNotReadyException(ble, gps, per));
                isCycleScan = false;
            }
        });
    }

    public void executeWithConnect(AutoLoginFilter autoLoginFilter) {
        this.autoLoginFilter = autoLoginFilter;
        // The buffer subscription is set up before the scan starts, so the first results are
        // included.
        handleBufferToLogin();
        execute();
    }

    public boolean isAutoLoginDevice(MeshDevice dev) {
        // Without a filter every device counts as a target.
        if (autoLoginFilter == null) {
            return true;
        }
        // The filter's own test also applies its rssi floor.
        if (!autoLoginFilter.isTarget(dev)) {
            return false;
        }
        if (!autoLoginFilter.getName().equals(dev.deviceName)) {
            return false;
        }
        // A filter mesh address of 0 or less accepts any address.
        if (autoLoginFilter.getMeshAddress() > 0 && autoLoginFilter.getMeshAddress() != dev.meshAddress) {
            return false;
        }
        int[] pids = autoLoginFilter.getPids();
        // A null or empty pid list accepts any pid; otherwise a match with any entry accepts.
        if (pids != null && pids.length > 0) {
            boolean isFound = false;
            for (int pid : pids) {
                if (pid == dev.pid) {
                    isFound = true;
                }
            }
            return isFound;
        }
        return true;
    }

    public MeshAdapter getConnecton() {
        return meshAdapter;
    }

    public synchronized void release() {
        // Stopping here and disposing stopTask means the end event, the lastScanTime update and
        // the cycle restart in _stop don't run; isScanning keeps its value.
        if (isScanning && bluetoothAdapter != null) {
            Log.e(TAG, "release:stopLeScan ");
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (startTask != null && !startTask.isDisposed()) {
            startTask.dispose();
        }
        if(stopTask != null && !stopTask.isDisposed()){
            stopTask.dispose();
        }
        if(connectionTask != null && !connectionTask.isDisposed()){
            connectionTask.dispose();
        }
        autoLoginFilter = null;
    }

    //发起扫描
    private void _scan(long delay) {
        if(startTask != null && !startTask.isDisposed()){
            startTask.dispose();
        }
        startTask = Observable.just(delay)
                .delay(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                    scanCallback = createNewLeScanCallBack();
                    // If startLeScan returns false, the window ends at once through _stop, which
                    // still sends the end event and may restart the cycle.
                    if (!bluetoothAdapter.startLeScan(scanCallback)) {
                        _stop(0);
                    } else {
                        isScanning = true;
                        ScanEvent event = new ScanEvent();
                        // Status 100 is sent at scan start; _stop sends 300 at scan end.
                        event.status = 100;
                        getScanResultPublish().onError(event);
                        // A successful start always schedules the stop 10000 ms later, so each
                        // window lasts about 10 s.
                        _stop(10000);
                    }
                }, throwable -> _stop(0));
    }

    //停止扫描
    private void _stop(long delay) {
        if(stopTask != null && !stopTask.isDisposed()){
            stopTask.dispose();
        }
        stopTask = Observable.just(delay)
                .delay(delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(aLong -> {
                            bluetoothAdapter.stopLeScan(scanCallback);
                            Log.d(TAG, "------------------------------");
                            Log.d(TAG, "-          扫描结束           " + isCycleScan);
                            Log.d(TAG, "------------------------------");

                            int status = meshAdapter.getConnectionInfo().status;

                            //自动登录时扫描结束仍未连接,发布连接失败状态
                            if (autoLoginFilter != null && status != 1 && status != 200) {
                                getConnecton().getConnectionInfo().status = -404;
                                getConnecton().getConnectionPublish().onNext(getConnecton().getConnectionInfo());
                            }

                            // execute's 6 s wait is counted from this time.
                            lastScanTime = System.currentTimeMillis();
                            isScanning = false;
                            ScanEvent event = new ScanEvent();
                            event.status = 300;
                            getScanResultPublish().onError(event);
                            if (isCycleScan) {
                                execute();
                            }
                        },
                        throwable -> Log.e(TAG, "stopDelay: " + throwable));
    }

    private BluetoothAdapter.LeScanCallback createNewLeScanCallBack() {
        return (device, rssi, scanRecord) -> {
            MeshDevice dev = new MeshDevice();
            dev.load(device.getAddress(), device.getName(), rssi, scanRecord);
            isScanning = true;

            // Only devices whose parsed scan record passes isMeshDevice are published.
            if (dev.isMeshDevice()) {
                Log.v("LeScanCallback", dev.toString());
                scanResultPublish.onNext(dev);
            }
        };
    }

    private MeshDevice getAutoLoginDevice(ArrayList<MeshDevice> devices) {
        MeshDevice dev = null;
        for (MeshDevice d : devices) {
            if (isAutoLoginDevice(d)) {
                // Keeps the matching device with the highest mesh address; on a tie the first one
                // stays, and the result is null if none match.
                if (dev == null || dev.meshAddress < d.meshAddress) {
                    dev = d;
                }
            }
        }
        return dev;
    }

    private void handleBufferToLogin() {
        if (autoLoginFilter == null) {
            return;
        }
        if(connectionTask != null && !connectionTask.isDisposed()){
            connectionTask.dispose();
        }
        connectionTask = getScanResultPublish()
                .buffer(1500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(devices -> {
                    ArrayList<MeshDevice> list = new ArrayList<>(devices);
                    MeshDevice login = getAutoLoginDevice(list);
                    if (login != null) {
                        login(login);
                    }
                }, throwable -> handleBufferToLogin());
    }

    private void login(MeshDevice device) {
        ConnectionInfo info = meshAdapter.getConnectionInfo();
        // Status 200 or 1 skips connecting, so later batches don't connect again while the adapter
        // is in either state.
        if (info.status == 200) {
            return;
        }
        if (info.status == 1) {
            return;
        }
        meshAdapter.connect(device, autoLoginFilter.getPassword());
    }
}
