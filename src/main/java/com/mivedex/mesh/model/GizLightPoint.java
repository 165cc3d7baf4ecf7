/*
 * Builds a light's data points from a key-value map and converts them to a DeviceStatus. The
 * constructor copies only keys that are present with non-null values, so missing keys keep their
 * defaults. Each value must already be a Boolean or an Integer, or the cast throws
 * ClassCastException. toStatus then maps these fields onto the status fields.
 */
package com.mivedex.mesh.model;

import android.graphics.Color;

import java.util.concurrent.ConcurrentHashMap;

public class GizLightPoint {
    public boolean power = false;           // bool 开关
    public int led_r;                // uint32 红色
    public int led_g;                // uint32 绿色
    public int led_b;                // uint32 蓝色
    public int led_brightness;       // uint32 亮度
    public int mode;                 // uint32 自定义模式效果
    public int color_temperatur;     // uint32 色温

    //移动平台属性
    public boolean ah_ble_mesh_sn;            // bool 设备收发包类型
    public int ah_ble_mesh_pid;      // uint32 pid
    public int ah_ble_mesh_id;       // uint32 mesh id

    public GizLightPoint(ConcurrentHashMap<String, Object> map) {
        if(map.get("power") != null) {
            this.power = (boolean)map.get("power");
        }

        if(map.get("led_r") != null) {
            this.led_r = (int)map.get("led_r");
        }

        if(map.get("led_g") != null) {
            this.led_g = (int)map.get("led_g");
        }

        if(map.get("led_b") != null) {
            this.led_b = (int)map.get("led_b");
        }

        if(map.get("led_brightness") != null) {
            this.led_brightness = (int)map.get("led_brightness");
        }

        if(map.get("mode") != null) {
            this.mode = (int)map.get("mode");
        }

        if(map.get("color_temperatur") != null) {
            this.color_temperatur = (int)map.get("color_temperatur");
        }

        if(map.get("ah_ble_mesh_sn") != null) {
            this.ah_ble_mesh_sn = (boolean)map.get("ah_ble_mesh_sn");
        }

        if(map.get("ah_ble_mesh_pid") != null) {
            this.ah_ble_mesh_pid = (int)map.get("ah_ble_mesh_pid");
        }

        if(map.get("ah_ble_mesh_id") != null) {
            this.ah_ble_mesh_id = (int)map.get("ah_ble_mesh_id");
        }

    }

    /**
     * power is not copied; DeviceStatus.isOn instead infers the state from brightness and colour.
     */
    public DeviceStatus toStatus(){
        DeviceStatus status = new DeviceStatus();

        // The bool packet-type flag becomes 1 or 0 in seq.
        status.seq = ah_ble_mesh_sn?1:0;
        status.productId = ah_ble_mesh_pid;
        status.brightness = led_brightness;
        status.meshAddress = ah_ble_mesh_id;
        // Colour temperature is carried in the hue field.
        status.hue = color_temperatur;
        status.mode = mode;
        // Builds an opaque colour from the three channels; r=255, g=128, b=0 gives 0xFFFF8000.
        status.color = Color.argb(255,led_r,led_g,led_b);

        return status;
    }

    @Override
    public String toString() {
        return "GizLightPoint{" +
                "power=" + power +
                ", led_r=" + led_r +
                ", led_g=" + led_g +
                ", led_b=" + led_b +
                ", led_brightness=" + led_brightness +
                ", mode=" + mode +
                ", color_temperatur=" + color_temperatur +
                ", ah_ble_mesh_sn=" + ah_ble_mesh_sn +
                ", ah_ble_mesh_pid=" + ah_ble_mesh_pid +
                ", ah_ble_mesh_id=" + ah_ble_mesh_id +
                '}';
    }
}
