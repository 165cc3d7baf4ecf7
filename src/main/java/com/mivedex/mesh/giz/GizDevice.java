/*
 * Wraps one Gizwits SDK device so that code outside the package can read its identity, alias,
 * connection state and subscription without touching the SDK type. Package code unwraps it with
 * getDevice to pass it back to the SDK. Every getter delegates straight to the wrapped device, so
 * its values are read live and not captured at construction. Parceling writes and reads only the
 * wrapped device.
 */
package com.mivedex.mesh.giz;

import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;

public class GizDevice implements Parcelable {

    private GizWifiDevice device;

    GizDevice(GizWifiDevice device) {
        this.device = device;
    }

    public String getDid() {
        return device.getDid();
    }

    public String getProductKey() {
        return device.getProductKey();
    }

    public String getMacAddress() {
        return device.getMacAddress();
    }

    public String getAlias() {
        return device.getAlias();
    }

    /**
     * Only the controlled net status returns true; any other status returns false.
     */
    public boolean isControlled() {
        return device.getNetStatus() == GizWifiDeviceNetStatus.GizDeviceControlled;
    }

    GizWifiDevice getDevice() {
        return device;
    }

    /**
     * Restores the wrapped device using the SDK class's loader, mirroring writeToParcel, so the
     * two methods must stay in step.
     */
    protected GizDevice(Parcel in) {
        device = in.readParcelable(GizWifiDevice.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
    }

    public static final Creator<GizDevice> CREATOR = new Creator<GizDevice>() {
        @Override
        public GizDevice createFromParcel(Parcel in) {
            return new GizDevice(in);
        }

        @Override
        public GizDevice[] newArray(int size) {
            return new GizDevice[size];
        }
    };

    public boolean isSubscribed() {
        return device.isSubscribed();
    }
    /**
     * The outcome is reported through the listener set on the wrapped device, such as the one
     * GizSDK attaches in didDiscovered.
     */
    public void setSubscribe(String productSecret, boolean flag) {
        device.setSubscribe(productSecret, flag);
    }
}
