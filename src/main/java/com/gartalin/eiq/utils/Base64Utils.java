package com.gartalin.eiq.utils;

import android.text.TextUtils;
import android.util.Base64;

public class Base64Utils {

    // No line breaks: the text goes into JSON fields.
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // An empty or null text (a cloud remark never set) gives no bytes.
    public static byte[] decode(String text) {
        if (TextUtils.isEmpty(text)) {
            return new byte[0];
        }
        // Malformed text throws IllegalArgumentException rather than giving empty bytes.
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
