/*
 * Records one scanned device and passes it between Android components as a Parcelable. load fills
 * it from a scan record by walking the advertising items that Beacon parses out. A type 0x09 item
 * supplies the name, and a manufacturer-data item of at least 13 bytes supplies the company id.
 * For a matching company id, that item also supplies the product id and mesh address.
 * updateTimeMillis marks when the object was created or last loaded.
 */
package com.mivedex.mesh.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mivedex.mesh.utils.beacon.Beacon;
import com.mivedex.mesh.utils.beacon.BeaconItem;

public class MeshDevice implements Parcelable {
    public int pid;
    public int companyId;
    public int meshAddress;
    public long updateTimeMillis;
    public String deviceName = "";
    public String mac = "";
    public int rssi;
    public byte[] advertisementData;

    public MeshDevice(){
        updateTimeMillis = System.currentTimeMillis();
    }

    protected MeshDevice(Parcel in) {
        pid = in.readInt();
        companyId = in.readInt();
        meshAddress = in.readInt();
        deviceName = in.readString();
        mac = in.readString();
        rssi = in.readInt();
        advertisementData = in.createByteArray();
        // Read last because writeToParcel writes it last; both methods must keep the same order.
        updateTimeMillis = in.readLong();
    }

    public static final Creator<MeshDevice> CREATOR = new Creator<MeshDevice>() {
        @Override
        public MeshDevice createFromParcel(Parcel in) {
            return new MeshDevice(in);
        }

        @Override
        public MeshDevice[] newArray(int size) {
            return new MeshDevice[size];
        }
    };

    public void load(String mac,String name,int rssi, byte[] scanRecord) {
        // Null or empty records return early, leaving every field and the timestamp unchanged.
        if(scanRecord == null || scanRecord.length == 0) return;
        this.mac = mac;
        this.deviceName = name;
        this.rssi = rssi;
        this.advertisementData = scanRecord;
        Beacon beacon = new Beacon(scanRecord);
        for (BeaconItem item : beacon.mItems) {
            // A name item replaces the name passed in, and one without bytes falls back to that
            // argument.
            if (item.type == 0x09) {
                if(item.bytes != null){
                    deviceName = new String(item.bytes);
                }else{
                    deviceName = name!=null ? name:"";
                }
            }
            // manufacturer specific data
            if(item.type == 0xff){
                int len = item.bytes.length;
                if (len < 13) continue;
                byte[] data = item.bytes;
                // The company id is little-endian in the first two bytes.
                this.companyId = (data[0] & 0xff) | (data[1] << 8);
                if(isMeshDevice()){
                    // Product id and mesh address are read little-endian only for mesh devices;
                    // data[8]=0x01 and data[9]=0x02 give pid 0x0201.
                    this.pid = ((data[8] & 0xff) | ((data[9] & 0xff) << 8));
                    this.meshAddress = data[11] & 0xff | data[12] << 8;
                }
            }
        }
        // A name that is still null or empty after all items becomes the placeholder "Invalid".
        if(TextUtils.isEmpty(this.deviceName)) this.deviceName = "Invalid";
        updateTimeMillis = System.currentTimeMillis();
    }

    public boolean isMeshDevice(){
        return (companyId == 0x0211);
    }

    @Override
    public String toString() {
        return String.format("%s:{name:%s; pid:0x%04X; dst:%d; rssi:%d}", this.mac, this.deviceName,this.pid,this.meshAddress,this.rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pid);
        dest.writeInt(companyId);
        dest.writeInt(meshAddress);
        dest.writeString(deviceName);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeByteArray(advertisementData);
        dest.writeLong(updateTimeMillis);
    }
}
