/*
 * Holds the fixed GATT UUIDs needed to reach the lamp's mesh service and its characteristics, plus
 * a device information service with firmware and hardware version characteristics.
 */
package com.mivedex.mesh.attributes;

import java.util.UUID;

/**
 * Mesh 灯的 GATT Service / Characteristic
 */
public final class MeshUuid {

    public static final UUID SERVICE_MESH = UUID.fromString("0000ff10-0000-1000-8000-00805f9b34fb");
    /** 状态通知 */
    public static final UUID CHARA_STATUS = UUID.fromString("0000ff11-0000-1000-8000-00805f9b34fb");
    /** 登录 / 配对 */
    public static final UUID CHARA_PAIR = UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb");
    /** 加密命令 */
    public static final UUID CHARA_COMMAND = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb");
    /** OTA */
    public static final UUID CHARA_OTA = UUID.fromString("0000ff13-0000-1000-8000-00805f9b34fb");

    /**
     * Both services use the standard Bluetooth base UUID suffix and differ only in their leading
     * 16-bit value.
     */
    public static final UUID SERVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARA_FIRMWARE_VERSION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARA_HARDWARE_VERSION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    /**
     * Private, so the class holds constants only.
     */
    private MeshUuid() {
    }
}
