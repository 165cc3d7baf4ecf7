/*
 * Reads display metrics from a Context's resources to convert units and report the screen size.
 */
package com.gartalin.eiq.utils;

import android.content.Context;
import android.util.TypedValue;

public class UITools {

    public static int dp2px(Context context, float dpValue) {
        // The cast truncates: at density 2.75, 5dp is 13.75 and gives 13px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
