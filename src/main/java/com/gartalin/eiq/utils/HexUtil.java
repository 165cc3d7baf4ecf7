/*
 * Converts between byte arrays and text of two hex digits per byte.
 */
package com.gartalin.eiq.utils;

public class HexUtil {

    // lower-case, no separator
    public static String formatHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking keeps a negative byte to two digits: -1 gives "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    // either case; null or empty gives no bytes
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // An odd trailing character is dropped, and a pair that is not hex makes parseInt throw
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
