// Stand-in for FastBle's com.clj.fastble.data.BleDevice.
package com.clj.fastble.data;

public class BleDevice {
    private final String mac;

    /**
     * This holds only a MAC. FastBle's BleDevice wraps a BluetoothDevice and takes the MAC from
     * it.
     */
    public BleDevice(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
