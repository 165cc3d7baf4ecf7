/*
 * Holds one light's reported state and moves it between Android components as a Parcelable. The
 * parcel constructor reads the seven ints in the same order writeToParcel writes them, so the two
 * must change together. cloneNew gives a separate copy of the same fields.
 */
package com.mivedex.mesh.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class DeviceStatus implements Parcelable {

    public int productId;
    public int meshAddress;
    public int seq;
    public int mode;
    public int color;
    public int hue;
    public int brightness;

    public boolean isOn(){
        // colorToHSV overwrites these defaults, and only hsv[2], the value component, is used.
        float[] hsv = { 0, 1, 1 };
        Color.colorToHSV(color, hsv);
        // The light counts as on if either brightness or the colour's HSV value is above zero, so
        // brightness 0 with colour black reads as off.
        return this.brightness > 0 || hsv[2] > 0;
    }

    public DeviceStatus(){

    }

    protected DeviceStatus(Parcel in) {
        productId = in.readInt();
        meshAddress = in.readInt();
        seq = in.readInt();
        // color comes before mode here even though mode is declared first; this matches
        // writeToParcel and must stay in step with it.
        color = in.readInt();
        mode = in.readInt();
        hue = in.readInt();
        brightness = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(productId);
        dest.writeInt(meshAddress);
        dest.writeInt(seq);
        dest.writeInt(color);
        dest.writeInt(mode);
        dest.writeInt(hue);
        dest.writeInt(brightness);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceStatus> CREATOR = new Creator<DeviceStatus>() {
        @Override
        public DeviceStatus createFromParcel(Parcel in) {
            return new DeviceStatus(in);
        }

        @Override
        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    /**
     * Copies all seven int fields into a new instance, so later changes to the copy leave this one
     * untouched.
     */
    public DeviceStatus cloneNew(){
        DeviceStatus newStatus = new DeviceStatus();
        newStatus.seq = this.seq;
        newStatus.productId = this.productId;
        newStatus.meshAddress = this.meshAddress;
        newStatus.mode = this.mode;
        newStatus.hue = this.hue;
        newStatus.color = this.color;
        newStatus.brightness =this.brightness;
        return newStatus;
    }

    @Override
    public String toString() {
        return "DeviceStatus{" +
                "meshAddress=" + meshAddress +
                ", seq=" + seq +
                ", mode=" + mode +
                ", productId=" + productId +
                ", color=" + color +
                ", hue=" + hue +
                ", brightness=" + brightness +
                '}';
    }
}
