package com.gartalin.eiq.utils;

import com.mivedex.mesh.core.MeshAdapter;

public class MacUtils {

    // "AA:BB:CC:DD:EE:FF" or "aabbccddeeff" to 6 bytes, in text order
    public static byte[] getMacBytes(String mac) {
        return MeshAdapter.macToByteArray(mac);
    }

    // bytes to "AA:BB:CC:DD:EE:FF", the inverse of getMacBytes
    public static String getBytesMac(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Upper-case pairs, so {0x0a, 0xff} gives "0A:FF" and an empty array gives "".
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
