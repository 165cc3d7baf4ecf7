// Stand-in for FastBle's com.clj.fastble.BleManager: GATT links to the stand-in mesh devices (standin.MeshAir)
// by MAC; every callback is posted to the main looper after the call returns.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.MeshAir;
import standin.MeshLight;

public class BleManager {
    private static final long CLOSE_DELAY = 50;
    private static BleManager instance;
    private Context context;
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final List<Runnable> closing = new ArrayList<>();

    private static class Conn {
        BleDevice device;
        BleGattCallback callback;
        MeshLight light;
        MeshLight.Link link;
        BluetoothGatt gatt;
        BleNotifyCallback notify;
    }

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        context = app;
    }

    public BluetoothGatt connect(String mac, final BleGattCallback callback) {
        final BleDevice device = new BleDevice(mac);
        synchronized (closing) {
            for (Runnable r : closing) post(r);
            closing.clear();
        }
        post(callback::onStartConnect);
        MeshLight light = MeshAir.find(mac);
        final BluetoothGatt gatt = light == null ? null : gatt(mac);
        if (gatt == null) {
            post(() -> callback.onConnectFail(device, new BleException("Gatt Exception Occurred!")));
            return null;
        }
        final Conn c = new Conn();
        c.device = device;
        c.callback = callback;
        c.light = light;
        c.gatt = gatt;
        c.link = light.connect(new MeshLight.Listener() {
            @Override
            public void onNotify(final byte[] data) {
                post(() -> {
                    if (conns.get(key(c.device)) == c && c.notify != null) {
                        c.notify.onCharacteristicChanged(data);
                    }
                });
            }

            @Override
            public void onLost() {
                conns.remove(key(c.device), c);
                later(() -> callback.onDisConnected(false, c.device, c.gatt, 8));
            }
        });
        Conn old = conns.put(key(device), c);
        if (old != null) old.link.close();
        post(() -> callback.onConnectSuccess(device, c.gatt, 0));
        return c.gatt;
    }

    public void write(BleDevice device, String serviceUuid, String charaUuid, byte[] data, final BleWriteCallback callback) {
        Conn c = conn(device);
        if (c == null || !c.link.has(serviceUuid, charaUuid) || data == null) {
            post(() -> callback.onWriteFailure(new BleException(c == null
                    ? "device not connected" : "this characteristic not support write!")));
            return;
        }
        // This reports one success for the whole array as packet 1 of 1, before the link gets the
        // data. FastBle by default splits data into 20-byte packets and reports each one.
        final byte[] sent = data.clone();
        post(() -> callback.onWriteSuccess(1, 1, sent));
        c.link.write(serviceUuid, charaUuid, sent);
    }

    public void read(BleDevice device, String serviceUuid, String charaUuid, final BleReadCallback callback) {
        Conn c = conn(device);
        final byte[] value = c == null ? null : c.link.read(serviceUuid, charaUuid);
        if (value == null) {
            post(() -> callback.onReadFailure(new BleException("this characteristic not support read!")));
        } else {
            post(() -> callback.onReadSuccess(value));
        }
    }

    public void notify(BleDevice device, String serviceUuid, String charaUuid, final BleNotifyCallback callback) {
        Conn c = conn(device);
        if (c == null || !c.link.canNotify(serviceUuid, charaUuid)) {
            post(() -> callback.onNotifyFailure(new BleException("this characteristic not support notify!")));
            return;
        }
        // The link keeps one notify callback, whatever the characteristic, and a new one replaces
        // the last. FastBle keeps one callback per notify UUID.
        c.notify = callback;
        post(callback::onNotifySuccess);
    }

    public void disconnect(BleDevice device) {
        final Conn c = device == null ? null : conns.remove(key(device));
        if (c == null) return;
        c.link.close();
        later(() -> c.callback.onDisConnected(true, device, c.gatt, 0));
    }

    public void readRssi(BleDevice device, final BleRssiCallback callback) {
        final Conn c = conn(device);
        if (c == null) {
            post(() -> callback.onRssiFailure(new BleException("device not connected")));
        } else {
            post(() -> callback.onRssiSuccess(c.light.getRssi()));
        }
    }

    private Conn conn(BleDevice device) {
        Conn c = device == null ? null : conns.get(key(device));
        return c != null && c.link.isOpen() ? c : null;
    }

    private static String key(BleDevice device) {
        return device.getMac().toUpperCase(Locale.US);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A link takes a moment to close, as a real GATT disconnect does; a new connect waits for it. */
    private void later(final Runnable r) {
        synchronized (closing) {
            closing.add(r);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            synchronized (closing) {
                if (!closing.remove(r)) return;
            }
            r.run();
        }, CLOSE_DELAY);
    }

    private BluetoothGatt gatt(String mac) {
        try {
            Context ctx = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (ctx == null) ctx = context;
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac.toUpperCase(Locale.US))
                    .connectGatt(ctx, false, new BluetoothGattCallback() {
                    });
        } catch (Exception e) {
            return null;
        }
    }
}
