/*
 * Static checks on form input; each returns false for null instead of throwing.
 */
package com.gartalin.eiq.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class FormUtils {

    public static boolean isEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    // 6 to 16 characters, no blanks
    public static boolean isPassword(String password) {
        // matches() needs the whole text to fit the pattern, so a 17-character password fails.
        return password != null && password.matches("\\S{6,16}");
    }

    public static boolean isVaildName(String name) {
        return name != null && name.trim().length() > 0;
    }
}
