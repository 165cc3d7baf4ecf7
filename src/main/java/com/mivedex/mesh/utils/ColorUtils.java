package com.mivedex.mesh.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * 声音的强度转颜色, 目前固定返回红色
     */
    public int microPhoneToColor(int soundLevel) {
        return Color.RED;
    }

    /**
     * 音频转颜色, 目前固定返回红色
     */
    public int musicToColor(int[] audioDatas) {
        return Color.RED;
    }

    /**
     * 改变亮度
     *
     * @param argb RGB
     * @param l    0 - 1
     * @return 改变后的 argb
     */
    public int dim(int argb, float l) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        hsv[2] = l;
        return Color.HSVToColor(Color.alpha(argb), hsv);
    }
}
