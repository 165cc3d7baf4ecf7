/*
 * Exception carrying three readiness flags, for the Bluetooth switch, the location switch and
 * location permission, so a caller can see which condition was reported; the constructor stores
 * them and the getters only read them.
 */
package com.mivedex.mesh.model;

public class BleNotReadyException extends Exception {

    private boolean bluetoothSwitch;

    private boolean locationSwitch;

    private boolean locationPermission;

    public BleNotReadyException(boolean bluetoothSwitch, boolean locationSwitch, boolean locationPermission) {
        this.bluetoothSwitch = bluetoothSwitch;
        this.locationSwitch = locationSwitch;
        this.locationPermission = locationPermission;
    }

    public boolean isBluetoothSwitch() {
        return bluetoothSwitch;
    }

    public boolean isLocationSwitch() {
        return locationSwitch;
    }

    public boolean isLocationPermission() {
        return locationPermission;
    }
}
