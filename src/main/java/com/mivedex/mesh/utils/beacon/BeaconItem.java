package com.mivedex.mesh.utils.beacon;

/**
 * 广播包中的一个 AD 结构: type 无符号, bytes 为 type 之后的数据
 */
public class BeaconItem {
    public int type;
    public byte[] bytes;

    /**
     * Keeps the array as given; Beacon passes a fresh copy for each item.
     */
    public BeaconItem(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }
}
