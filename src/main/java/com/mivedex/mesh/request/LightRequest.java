/*
 * Builds light-control commands as MeshRequest objects. Each public factory assembles a short
 * parameter array whose first byte selects the command group. It hands that array to
 * createRequest, which wraps it in a new MeshRequest that keeps that class's default opcode,
 * service and mesh address. Only requestScene changes the opcode afterwards, and the caller still
 * sets the target address on the returned request. Every int argument is narrowed with a byte
 * cast, so only its low 8 bits reach the device (300 becomes 44).
 */
package com.mivedex.mesh.request;

import android.graphics.Color;

import java.util.Random;

/**
 * 灯特有的
 */
public class LightRequest {

    /**
     * Values for the func argument of setLightEffect, sent unchanged as its second parameter byte.
     */
    public static final int FUNC_STOP_EFFECT = 0;
    public static final int FUNC_FLASH = 1;
    public static final int FUNC_BREATH = 2;


    /**
     * 修改开关状态
     *
     * @param on true 开 false 关
     */
    public static MeshRequest setOnoff(boolean on) {
        // Command group 0x03; the second byte is 0x01 for on and 0x00 for off.
        return createRequest(new byte[]{
                (byte) 0x03,
                (byte) (on ? 0x01 : 0x00)
        });
    }


    /**
     * 修改亮度
     *
     * @param ratio     混色比
     * @param lightness 亮度
     */
    public static MeshRequest setLight(float ratio, float lightness) {
        // Lightness below 0.02 is raised to 0.02, so a zero or negative input still yields a small
        // nonzero level.
        lightness = lightness < 0.02f ? 0.02f : lightness;
        // The cast truncates toward zero, so lightness 1.0 gives 255 and the 0.02 floor gives
        // (int) 5.1 = 5.
        int level = (int) (lightness * 255);
        // Example: lightness 0.5 gives level (int) 127.5 = 127; with ratio 0.3, value1 = (int)
        // 38.1 = 38.
        int value1 = (int) (level * ratio);
        // value2 takes the remainder, so value1 + value2 always equals level; with ratio between 0
        // and 1 neither part is negative (89 in the example above).
        int value2 = level - value1;
        // Layout is 0x01 0x01 followed by the two channel values, the same as the int overload and
        // the first four bytes of setColorYW.
        return createRequest(new byte[]{
                (byte) 0x01,
                (byte) 0x01,
                (byte) value1,
                (byte) value2
        });
    }

    /**
     * Sends the two channel levels as given, with no floor and no split; only the low 8 bits of
     * each are kept.
     */
    public static MeshRequest setLight(int value1, int value2) {
        return createRequest(new byte[]{
                (byte) 0x01,
                (byte) 0x01,
                (byte) value1,
                (byte) value2
        });
    }

    /**
     * 根据HSV设置颜色
     *
     * @param hsv 颜色HSV
     */
    public static MeshRequest setColor(float[] hsv) {
        // The floored brightness is written back into the caller's array, so the array passed in
        // is changed in place.
        if (hsv[2] < 0.02f) {
            hsv[2] = 0.02f;         // HSV 中的明度
        }
        // Because brightness is at least 0.02, the brightest channel comes out nonzero, so the
        // empty-parameter branch of setColor(int, int, int) is not reached from here.
        int color = Color.HSVToColor(hsv);
        return setColor(Color.red(color), Color.green(color), Color.blue(color));
    }

    public static MeshRequest setColor(int rgb) {
        // The alpha in rgb is ignored; only the red, green and blue channels are forwarded.
        return setColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    public static MeshRequest setColorYW(int rgb, int yellow, int white) {
        // Same 0x01 0x01 prefix as setColor, but the warm and cool white bytes carry the given
        // yellow and white values ahead of the RGB triple.
        return createRequest(new byte[]{
                (byte) 0x01,
                (byte) 0x01,
                (byte) yellow,          // 暖光
                (byte) white,             // 冷光
                (byte) Color.red(rgb),
                (byte) Color.green(rgb),
                (byte) Color.blue(rgb),
        });
    }

    /**
     * 根据RGB设置颜色
     *
     * @param red   red 0-255
     * @param green green 0-255
     * @param blue  blue 0-255
     */
    public static MeshRequest setColor(int red, int green, int blue) {
        // When the three channels sum to zero the parameter array is empty, so the request carries
        // only the header from getBytes. Otherwise both white bytes are sent as zero ahead of the
        // RGB triple. Example: (0, 0, 0) gives no parameter bytes, while (255, 0, 0) gives 01 01
        // 00 00 FF 00 00.
        return createRequest(red + green + blue == 0 ? new byte[]{} :
                new byte[]{
                        (byte) 0x01,
                        (byte) 0x01,
                        (byte) 0x00,          // 暖光
                        (byte) 0x00,             // 冷光
                        (byte) red,
                        (byte) green,
                        (byte) blue
                });
    }

    /**
     * 开/关定时器
     *
     * @param enable true 开  false 关
     * @param index  定时器索引
     */
    public static MeshRequest enableTimer(boolean enable, int index) {
        // Timer command group 0x0e: the second byte is 0x03 to enable or 0x04 to disable the timer
        // at index.
        return createRequest(new byte[]{
                (byte) 0x0e,
                (byte) (enable ? 0x03 : 0x04),
                (byte) index
        });
    }

    /**
     * 删除定时器
     *
     * @param timerIndex 定时器索引
     */
    public static MeshRequest delTimer(int index, int timerIndex) {
        // Operation 0x01 within the timer group followed by timerIndex, the same bytes that
        // MeshRequest.delTimer builds.
        return createRequest(new byte[]{
                (byte) 0x0e,
                (byte) 0x01,
                (byte) timerIndex
        });
    }

    /**
     * @param func 功能, FUNC_STOP_EFFECT / FUNC_FLASH / FUNC_BREATH
     * @param r1   1级色
     * @param r2   2级色
     * @param pie  周期
     */
    public static MeshRequest setLightEffect(int func, int r1, int r2, int pie) {
        // Group 0x0D: func, the two color levels and the period each take one byte, in argument
        // order.
        return createRequest(new byte[]{
                (byte) 0x0D,
                (byte) func,        // 功能
                (byte) r1,          // 1级颜色
                (byte) r2,          // 2级颜色
                (byte) pie          // 周期
        });
    }

    /**
     * 保存 on off 状态 停电后是否记忆
     *
     * @param enable true 开启
     */
    public static MeshRequest saveLightStatus(boolean enable) {
        // The mapping is inverted relative to the flag: enable sends 0x00 and disable sends 0x01.
        // The trailing 0xAA is a fixed byte.
        return createRequest(new byte[]{
                (byte) 0x0F,
                (byte) (enable ? 0x00 : 0x01),
                (byte) 0xAA,
        });
    }

    /**
     * 设备进入流水灯模式
     */
    public static MeshRequest setStreamModeStart(int firstColor, int secondColor) {
        // Group 0x07 carries two RGB triples, first color then second, and a trailing byte that
        // selects the step. That byte is 0xE1 here, 0xE2 in setStreamModeEnd and 0xE5 in
        // setStreamModeEndNoOpen.
        return createRequest(new byte[]{
                (byte) 0x07,
                (byte) Color.red(firstColor),
                (byte) Color.green(firstColor),
                (byte) Color.blue(firstColor),
                (byte) Color.red(secondColor),
                (byte) Color.green(secondColor),
                (byte) Color.blue(secondColor),
                (byte) 0xE1,
        });
    }

    /**
     * 结束流水灯模式设置
     */
    public static MeshRequest setStreamModeEnd(int firstColor, int secondColor, int mode) {
        // Same layout as setStreamModeStart with the mode byte inserted before the 0xE2 trailer,
        // giving nine parameter bytes instead of eight.
        return createRequest(new byte[]{
                (byte) 0x07,
                (byte) Color.red(firstColor),
                (byte) Color.green(firstColor),
                (byte) Color.blue(firstColor),
                (byte) Color.red(secondColor),
                (byte) Color.green(secondColor),
                (byte) Color.blue(secondColor),
                (byte) mode,               // 模式
                (byte) 0xE2,
        });
    }

    /**
     * Like setStreamModeEnd, but the mode byte is fixed at 0x04 and the trailer is 0xE5.
     */
    public static MeshRequest setStreamModeEndNoOpen(int firstColor, int secondColor) {
        return createRequest(new byte[]{
                (byte) 0x07,
                (byte) Color.red(firstColor),
                (byte) Color.green(firstColor),
                (byte) Color.blue(firstColor),
                (byte) Color.red(secondColor),
                (byte) Color.green(secondColor),
                (byte) Color.blue(secondColor),
                (byte) 0x04,
                (byte) 0xE5,
        });
    }


    /**
     * Scene group 0x06 with sub-byte 0x01 adds a scene, and the fourth byte gives its kind. The
     * kind is 0x00 here, 0x01 in addFlashScene, 0x02 in addStreamScene and 0x03 in
     * addBreatheScene. This kind also sends a mode and a time of day as hour and minute, ten bytes
     * in all.
     */
    public static MeshRequest addScene(int sceneId, int level1, int level2, int pie, int mode, int hour, int minute) {
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x01,
                (byte) sceneId,     // 场景id
                (byte) 0x00,
                (byte) level1,
                (byte) level2,
                (byte) pie,         // 周期时间
                (byte) mode,
                (byte) hour,          // 小时
                (byte) minute,          // 分
        });
    }

    /**
     * Flash kind 0x01: two color levels, the period and one extra byte, eight bytes in all.
     */
    public static MeshRequest addFlashScene(int sceneId, int r1, int r2, int pie, int extra) {
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x01,
                (byte) sceneId,     // 场景id
                (byte) 0x01,
                (byte) r1,
                (byte) r2,
                (byte) pie,         // 周期时间
                (byte) extra,
        });
    }

    public static MeshRequest addStreamScene(int sceneId, int pie, int mode) {
        // 随机数
        Random random = new Random();
        // The two trailing bytes come from nextInt(255), each in 0 to 254, so repeated calls with
        // the same arguments produce different parameters.
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x01,
                (byte) sceneId,     // 场景id
                (byte) 0x02,
                (byte) pie,      // 周期
                (byte) mode,      // 模式
                (byte) random.nextInt(255),          // 随机数
                (byte) random.nextInt(255),
        });
    }

    /**
     * Breathe kind 0x03, with the same byte layout as addFlashScene.
     */
    public static MeshRequest addBreatheScene(int sceneId, int r1, int r2, int pie, int extra) {
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x01,
                (byte) sceneId,     // 场景id
                (byte) 0x03,
                (byte) r1,
                (byte) r2,
                (byte) pie,         // 周期时间
                (byte) extra,
        });
    }

    /**
     * 删除场景
     */
    public static MeshRequest delScene(int sceneId) {
        // Scene sub-commands share 0x06 followed by the scene id: 0x00 deletes, 0x02 starts and
        // 0x03 stops.
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x00,
                (byte) sceneId
        });
    }

    /**
     * 开启场景
     */
    public static MeshRequest startScene(int sceneId) {
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x02,
                (byte) sceneId
        });
    }

    /**
     * 关闭场景
     */
    public static MeshRequest stopScene(int sceneId) {
        return createRequest(new byte[]{
                (byte) 0x06,
                (byte) 0x03,
                (byte) sceneId
        });
    }

    /**
     * 请求场景相关
     */
    public static MeshRequest requestScene(int sceneId) {
        // Group 0x10 followed by the scene id.
        MeshRequest request = createRequest(new byte[]{
                (byte) 0x10,
                (byte) sceneId
        });
        // Replaces the default 0xe4 opcode; this is the only factory in this class that sends a
        // different opcode.
        request.setOpcode((byte) 0xc0);
        return request;
    }


    public static MeshRequest powerRGBW(boolean enable, int time) {
        // Neither argument is encoded; the parameter array is empty, so getBytes emits just the
        // 10-byte header.
        return createRequest(new byte[]{});
    }


    public static MeshRequest trackLight(int id, int state) {
        // Group 0x30 followed by id and state.
        return createRequest(new byte[]{
                (byte) 0x30,
                (byte) id,
                (byte) state,
        });
    }

    /**
     * 构建请求
     *
     * @param params2send 参数
     */
    private static MeshRequest createRequest(byte[] params2send) {
        // Each call builds a fresh request, so callers can set the mesh address or opcode on it
        // without affecting other requests.
        MeshRequest request = new MeshRequest();
        request.setParam(params2send);
        return request;
    }

}
