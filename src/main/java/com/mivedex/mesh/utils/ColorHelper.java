package com.mivedex.mesh.utils;

/**
 * 屏幕 RGB (gamma 编码) 转 LED RGB (线性 PWM): gamma 2.2
 */
public class ColorHelper {

    public static class ColorTriplet {
        public int R, G, B;
    }

    public static ColorTriplet translateColor(int r, int g, int b) {
        ColorTriplet t = new ColorTriplet();
        t.R = gamma(r);
        t.G = gamma(g);
        t.B = gamma(b);
        return t;
    }

    /**
     * Input is clamped to 0..255 first; e.g. 128 gives 56, and 1 gives 1 rather than 0.
     */
    private static int gamma(int v) {
        v = Math.max(0, Math.min(255, v));
        // 非零的通道至少保留 1, 只有黑色才会变成全 0
        return Math.max(v > 0 ? 1 : 0, (int) Math.round(Math.pow(v / 255.0, 2.2) * 255));
    }
}
