/*
 * Static byte-array helpers for hex formatting and parsing, inclusive in-place reversal, and
 * content equality.
 */
package com.mivedex.mesh.utils;

public class ArraysUtils {

    public static String bytesToHexString(byte[] a, String sep) {
        if (a == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            // Masking with 0xff keeps negative bytes positive, so {0x0A, (byte) 0xFF} with
            // separator ":" gives "0A:FF".
            sb.append(String.format("%02X", a[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * 原地反转, from 和 to 都包含
     */
    public static void reverse(byte[] a, int from, int to) {
        // Swaps the ends and moves inward; reverse(a, 1, 3) on {1,2,3,4} gives {1,4,3,2}, and from
        // >= to changes nothing.
        while (from < to) {
            byte t = a[from];
            a[from] = a[to];
            a[to] = t;
            from++;
            to--;
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Integer division drops a trailing odd character, so "0A1" yields the single byte 0x0A.
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return r;
    }

    public static boolean equals(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }
}
