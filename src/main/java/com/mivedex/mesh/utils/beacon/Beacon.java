/*
 * Splits an advertising record into BeaconItems in order; a null record leaves the list empty.
 */
package com.mivedex.mesh.utils.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 解析广播包: [len][type][len-1 data], len 为 0 或到结尾时停止
 */
public class Beacon {
    public List<BeaconItem> mItems = new ArrayList<>();

    public Beacon(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            int len = scanRecord[i] & 0xff;
            // len counts the type byte, so [02 01 06] gives type 0x01 with data [06]; a structure
            // running past the end stops parsing and keeps the earlier items.
            if (len == 0 || i + 1 + len > scanRecord.length) {
                break;
            }
            int type = scanRecord[i + 1] & 0xff;
            mItems.add(new BeaconItem(type, Arrays.copyOfRange(scanRecord, i + 2, i + 1 + len)));
            i += len + 1;
        }
    }
}
