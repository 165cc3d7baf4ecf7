/*
 * Reports whether Bluetooth work can proceed by combining three checks: the default adapter exists
 * and is enabled, the GPS provider is on, and both location permissions are granted. Both check
 * overloads go through _checkReady. On API levels below 23 it treats location and permission as
 * satisfied, and below 19 it returns false. The adapter is looked up lazily and kept in the field
 * once found.
 */
package com.mivedex.mesh.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class BleConditionUtils {

    private Context context;
    private BluetoothAdapter bluetoothAdapter;

    public BleConditionUtils(Context context) {
        this.context = context;
    }

    /**
     * 可重复操作
     */
    public void check(OnCheckResultListener resultListener) {
        _checkReady(resultListener);
    }

    /**
     * 可重复操作 - 直接返回结果
     */
    public boolean check() {
        // Passing null skips the listener, so only the combined result is returned.
        return _checkReady(null);
    }

    /**
     * 检查权限是否准备好
     */
    private boolean isPermissionReady() {
        boolean coarsePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean finePermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be granted; either one alone yields false.
        return coarsePermission && finePermission;
    }

    /**
     * 检查蓝牙是否准备好
     */
    private boolean isBluetoothReady() {
        /* 当前环境是否支持蓝牙*/
        if (bluetoothAdapter == null) {
            // Fetched on first use; on a device without Bluetooth the field stays null, so every
            // call looks it up again and returns false.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * 检查位置是否准备好
     */
    private boolean isLocationReady() {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Only the GPS provider counts; network location being on does not make this true.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 获取结果
     */
    private boolean _checkReady(OnCheckResultListener resultListener) {
        int SDK_INT = Build.VERSION.SDK_INT;
        /* 蓝牙 */
        boolean bluetooth = isBluetoothReady();
        /* 位置 */
        boolean location;
        /* 权限 */
        boolean permission;

        // Below API 19 the method returns false before reaching the listener, so no callback is
        // made.
        if (SDK_INT < Build.VERSION_CODES.KITKAT) {
            /* 版本太老<sdk19 */
            return false;
        } else if (SDK_INT < Build.VERSION_CODES.M) {
            /* sdk23以下无需这两个条件 */
            location = true;
            permission = true;
        } else { // sdk23以上，开始检查这两条件
            location = isLocationReady();
            permission = isPermissionReady();
        }

        // The listener gets each flag separately, so the caller can tell which condition failed.
        if (resultListener != null) {
            resultListener.onResult(bluetooth, location, permission);
        }

        return bluetooth && location && permission;
    }

    /**
     * 结果返回器
     */
    public interface OnCheckResultListener {
        void onResult(boolean bluetooth, boolean location, boolean permission);
    }

    /**
     * Registers a receiver for Bluetooth state changes and location provider changes; both switch
     * cases break without acting.
     */
    void 广播例子(Context context) {
        // 监听开关状态
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    // 蓝牙状态监听
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        break;
                    // 位置信息监听
                    case LocationManager.PROVIDERS_CHANGED_ACTION:
                        break;
                }
            }
        };
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);   // 蓝牙
        intent.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // 定位
        context.registerReceiver(receiver, intent);
    }
}
