// Stand-in for the Gizwits SDK's device handle (com.gizwits.gizwifisdk): one bound device of standin.CloudStore.
// A gateway is online while a stand-in BLE gateway with its Wi-Fi MAC is on standin.MeshAir; a light while its gateway is.
package com.gizwits.gizwifisdk.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.gizwits.gizwifisdk.listener.GizWifiDeviceListener;

import java.util.concurrent.ConcurrentHashMap;

import standin.CloudStore;
import standin.MeshAir;
import standin.MeshLight;

public class GizWifiDevice implements Parcelable {
    private final String did;
    private final String productKey;
    private final String mac;
    boolean subscribed;
    boolean notifying;
    GizWifiDeviceListener listener;

    GizWifiDevice(String did, String productKey, String mac) {
        this.did = did;
        this.productKey = productKey;
        this.mac = mac;
    }

    public String getDid() {
        return did;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getMacAddress() {
        return mac;
    }

    public String getAlias() {
        CloudStore.Device record = CloudStore.device(did);
        return record == null ? null : record.alias;
    }

    public GizWifiDeviceNetStatus getNetStatus() {
        if (!isBind() || !online()) return GizWifiDeviceNetStatus.GizDeviceOffline;
        return subscribed ? GizWifiDeviceNetStatus.GizDeviceControlled : GizWifiDeviceNetStatus.GizDeviceOnline;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribe(String productSecret, boolean subscribed) {
        GizWifiSDK.sharedInstance().subscribe(this, productSecret, subscribed);
    }

    public boolean isBind() {
        return GizWifiSDK.sharedInstance().isBound(did);
    }

    public void setListener(GizWifiDeviceListener listener) {
        this.listener = listener;
    }

    public void write(ConcurrentHashMap<String, Object> data, int sn) {
        GizWifiSDK.sharedInstance().write(this, data, sn);
    }

    boolean isGateway() {
        return CloudStore.GATEWAY_PRODUCT_KEY.equals(productKey);
    }

    /** The stand-in gateway on the air with this device's Wi-Fi MAC, else null. */
    MeshLight gateway() {
        for (MeshLight light : MeshAir.all()) {
            if (light.isGateway() && light.getWifiMac() != null && mac.equalsIgnoreCase(light.getWifiMac().replace(":", ""))) return light;
        }
        return null;
    }

    private boolean online() {
        if (isGateway()) return gateway() != null;
        CloudStore.Device record = CloudStore.device(did);
        CloudStore.Device gateway = record == null ? null : CloudStore.device(record.gwDid);
        if (gateway == null || new GizWifiDevice(gateway.did, gateway.productKey, gateway.mac).gateway() == null) return false;
        for (MeshLight light : MeshAir.all()) {
            if (mac.equalsIgnoreCase(light.getMac().replace(":", ""))) return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(productKey);
        dest.writeString(mac);
    }

    public static final Creator<GizWifiDevice> CREATOR = new Creator<GizWifiDevice>() {
        @Override
        public GizWifiDevice createFromParcel(Parcel in) {
            return GizWifiSDK.sharedInstance().handle(in.readString(), in.readString(), in.readString());
        }

        @Override
        public GizWifiDevice[] newArray(int size) {
            return new GizWifiDevice[size];
        }
    };
}
