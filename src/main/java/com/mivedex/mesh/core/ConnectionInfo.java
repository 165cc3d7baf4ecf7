/*
 * Mutable holder for one mesh connection's state: a public status code, the BLE device, a retry
 * count and a password, plus the scanned MeshDevice set through setupScanDevice.
 */
package com.mivedex.mesh.core;

import com.clj.fastble.data.BleDevice;
import com.mivedex.mesh.model.MeshDevice;

/**
 * 连接状态: 0 初始, 1 连接中, 200 已登录, -200 登录失败, -1 主动断开, -300 连接丢失, -404 自动登录扫描结束未连接
 */
public class ConnectionInfo {
    public int status = 0;
    public BleDevice connectBleDevice;
    public int retryTime;
    public String password;
    private MeshDevice device;

    public void setupScanDevice(MeshDevice device) {
        this.device = device;
    }

    public MeshDevice getDevice() {
        return device;
    }

    public int getStatus() {
        return status;
    }
}
