/*
 * Maps each supported device type to a fixed record: a numeric product id, a name string resource,
 * a key and secret pair, and four image resources for the on, off, offline and product views.
 * Callers resolve a constant from a numeric id or from a key string. Both lookups are linear scans
 * of values() that fall back to OTHER instead of returning null. The getters only expose what the
 * constructor stored, so this table is the one place where a device's metadata is set. A separate
 * static id list marks the device types for which isNeedUpdateDevice answers true.
 */
package com.gartalin.eiq.model;

import com.gartalin.eiq.R;

/**
 * Declaration order matters because every lookup returns the first constant that matches. Moving a
 * constant can change which one wins when two constants share a value.
 */
public enum MyProduct {

    /**
     * Shares id 0x4501 with GATEWAY_MESH further down. Because this constant is declared first,
     * getProduct(0x4501) always returns GATEWAY_MESH_V2. Its name is app_name and all four images
     * are the launcher icon.
     */
    GATEWAY_MESH_V2(0x4501,     // 网关Mesh（MCU）新版本
            R.string.app_name,
            "4cdf59eacc1747889a0e3fb618429fe7",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher),

    /**
     * The 0x01xx entries from here down to DOWN_LIGHT_YW share the product_light_v2 name and take
     * their on, off and offline images from R.drawable. Many 0x4xxx lights further down use
     * product_light_v1 and R.mipmap images instead.
     */
    BULB_RGB(0x0103,            // RGB灯泡
            R.string.product_light_v2,
            "4d887e06755648438ecb5b1a77ae4b79",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_bulb_rgb_on,
            R.drawable.ic_device_bulb_rgb_off,
            R.drawable.ic_device_bulb_rgb_offline,
            R.mipmap.add_icon_light),

    BULB_RGB_YW(0x0101,         // RGBYW灯泡
            R.string.product_light_v2,
            "f6c75ce7960c4eab9e9ec32fe908cfe8",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_bulb_rgb_yw_on,
            R.drawable.ic_device_bulb_rgb_yw_off,
            R.drawable.ic_device_bulb_rgb_offline, //新图标没有离线样式，还是用老的吧
            R.mipmap.add_icon_light),

    BULB_W(0x0105,              // 白光灯
            R.string.product_light_v2,
            "33485a86d47840a99428169b6f874367",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_bulb_w_on,
            R.drawable.ic_device_bulb_w_off,
            R.drawable.ic_device_bulb_w_offline,
            R.mipmap.add_icon_light),

    BULB_YW(0x0104,             // 暖白光灯
            R.string.product_light_v2,
            "a50ecefd3e9d4f0e98040dfce0f4bf5e",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_bulb_yw_on,
            R.drawable.ic_device_bulb_yw_off,
            R.drawable.ic_device_bulb_yw_offline,
            R.mipmap.add_icon_light),

    PANEL_LIGHT_RGB(0x0113,
            R.string.product_light_v2,
            "9b256cd79a0446268d9e2f26f3f3ba78",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_panel_light_rgb_on,
            R.drawable.ic_device_panel_light_rgb_off,
            R.drawable.ic_device_panel_light_rgb_offline,
            R.mipmap.add_icon_light),

    PANEL_LIGHT_RGB_YW(0x0111,
            R.string.product_light_v2,
            "e61b74c3d73f4fb9afc71a622b1fd917",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_panel_light_rgb_yw_on,
            R.drawable.ic_device_panel_light_rgb_yw_off,
            R.drawable.ic_device_panel_light_rgb_yw_offline,
            R.mipmap.add_icon_light),

    PANEL_LIGHT_W(0x0115,
            R.string.product_light_v2,
            "9eb0360ad0a14a1eb55787ea35f1c8c5",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_panel_light_w_on,
            R.drawable.ic_device_panel_light_w_off,
            R.drawable.ic_device_panel_light_w_offline,
            R.mipmap.add_icon_light),

    PANEL_LIGHT_YW(0x0114,
            R.string.product_light_v2,
            "0c47b8764cb645eebc4ed6aff4a91460",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_panel_light_yw_on,
            R.drawable.ic_device_panel_light_yw_off,
            R.drawable.ic_device_panel_light_yw_offline,
            R.mipmap.add_icon_light),

    DOWN_LIGHT_RGB(0x0123,
            R.string.product_light_v2,
            "8ca7a989282b4221803337effbc39d36",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_downlight_rgb_on,
            R.drawable.ic_device_downlight_rgb_off,
            R.drawable.ic_device_downlight_rgb_offline,
            R.mipmap.add_icon_light),

    DOWN_LIGHT_RGB_YW(0x0121,
            R.string.product_light_v2,
            "79d7bd974fe849f0b4d889fe0a987b0a",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_downlight_rgb_yw_on,
            R.drawable.ic_device_downlight_rgb_yw_off,
            R.drawable.ic_device_downlight_rgb_yw_offline,
            R.mipmap.add_icon_light),

    DOWN_LIGHT_W(0x0125,
            R.string.product_light_v2,
            "222f3cb39ac8472e81268378d6b4e6ce",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_downlight_w_on,
            R.drawable.ic_device_downlight_w_off,
            R.drawable.ic_device_downlight_w_offline,
            R.mipmap.add_icon_light),

    DOWN_LIGHT_YW(0x0124,
            R.string.product_light_v2,
            "315d65552d6547c8a053bcf9c0929116",
            "YOUR_PRODUCT_SECRET",
            R.drawable.ic_device_downlight_yw_on,
            R.drawable.ic_device_downlight_yw_off,
            R.drawable.ic_device_downlight_yw_offline,
            R.mipmap.add_icon_light),

    /**
     * Carries the same 0x4501 id as GATEWAY_MESH_V2 above, so getProduct(int) never returns this
     * constant. getProduct(String) with this key still resolves it, and getProductIdByKey maps
     * this key to 0x4501.
     */
    GATEWAY_MESH(0x4501,        // 网关Mesh（蓝牙）
            R.string.app_name,
            "144e364735d64cf0abfb9971a1107849",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher),


    /**
     * One of the four entries whose ids fill needUpdateDevicePids, so isNeedUpdateDevice(0x4321)
     * returns true.
     */
    LIGHT_RGB_YW(0x4321,         // 	RGB-YW灯
        R.string.product_light_v1,
        "ce56b776845545e98cdda6f7e4fd392f",
        "YOUR_PRODUCT_SECRET",
        R.mipmap._bg_button_dousetheglim_default,
        R.mipmap._bg_button_dousetheglim_close,
        R.mipmap._bg_button_dousetheglim_malfunction,
        R.mipmap.add_icon_light),

    LIGHT_PANEL_YW(0x4007,  // 	暖白面板灯
            R.string.product_light_v1,
            "ee08b0a9cb8e41ba9a78771a0a88752d",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.base_sb_button_panel_light_sel,
            R.mipmap.base_sb_button_panel_light_def,
            R.mipmap.base_sb_button_panel_light_offline,
            R.mipmap.add_icon_light),

    LIGHT_CEILING_YW(0x400a,
            R.string.product_light_v1,
            "d0945eefdb9c41f990e406650cca5465",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_spotlight_sel,
            R.mipmap.sb_button_spotlight_def,
            R.mipmap.sb_button_spotlight_offline,
            R.mipmap.add_icon_light),

    LIGHT_CEILING_RGB_YW(0x400b,
            R.string.product_light_v1,
            "8866e31c40ac41b79b3976ea414d12eb",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_spotlight_sel,
            R.mipmap.sb_button_spotlight_def,
            R.mipmap.sb_button_spotlight_offline,
            R.mipmap.add_icon_light),

    LIGHT_TUBE_YW(0x4008,
            R.string.product_light_v1,
            "e4383515d3a24c13b3afbf9f88d5c95a",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.base_sb_button_modulator_tube_sel,
            R.mipmap.base_sb_button_modulator_tube_def,
            R.mipmap.base_sb_button_modulator_tube_offline,
            R.mipmap.add_icon_light),

    LIGHT_TUBE_RGB_YW(0x4009,
            R.string.product_light_v1,
            "2c05258a928b4cac94cca096ec1536b5",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.base_sb_button_modulator_tube_sel,
            R.mipmap.base_sb_button_modulator_tube_def,
            R.mipmap.base_sb_button_modulator_tube_offline,
            R.mipmap.add_icon_light),

    LIGHT_STRIP_RGB(0x4305,
            R.string.product_light_v1,
            "4c6fb09d9a8a49c7a35014a623d50ec3",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_tape_lights_def,
            R.mipmap.sb_button_tape_lights_sel,
            R.mipmap.sb_button_tape_lights_offline,
            R.mipmap.add_icon_light),

    LIGHT_STRIP_RGB_YW(0x4304,
            R.string.product_light_v1,
            "b219be8721dd4020a8c7c43ccdae6ccd",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_tape_lights2_def,
            R.mipmap.sb_button_tape_lights2_sel,
            R.mipmap.sb_button_tape_lights2_offline,
            R.mipmap.add_icon_light),

    LIGHT_W(0x4001,             // 白光灯
            R.string.product_light_v1,
            "c1a148c41ca6427db575ef8867567387",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim01_default,
            R.mipmap._bg_button_dousetheglim01_close,
            R.mipmap._bg_button_dousetheglim01_malfunction,
            R.mipmap.add_icon_light),

    LIGHT_YW(0x4002,            // 暖白光灯
            R.string.product_light_v1,
            "041e44e4d3dd4c8e923968873c2fe9ec",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim03_default,
            R.mipmap._bg_button_dousetheglim03_close,
            R.mipmap._bg_button_dousetheglim03_malfunction,
            R.mipmap.add_icon_light),

    /**
     * Uses the same three state images as LIGHT_RGB_YW and is also in the upgrade list, so
     * isNeedUpdateDevice(0x4303) is true.
     */
    LIGHT_RGB(0x4303,           // RGB灯
            R.string.product_light_v1,
            "65b85f8a471f467a8c49057736afdd84",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim_default,
            R.mipmap._bg_button_dousetheglim_close,
            R.mipmap._bg_button_dousetheglim_malfunction,
            R.mipmap.add_icon_light),

    /**
     * Shares its name and every image with LIGHT_W. OTHER also reuses the same three state images,
     * so these devices look identical in any state.
     */
    LIGHT_ONOFF(0x4003,         // 开关灯
            R.string.product_light_v1,
            "0976513e23c84db98714166b5955e4d6",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim01_default,
            R.mipmap._bg_button_dousetheglim01_close,
            R.mipmap._bg_button_dousetheglim01_malfunction,
            R.mipmap.add_icon_light),

    /**
     * For this sensor and each one down to SENSOR_SMOKE, the on, off and offline images are the
     * same resource. An image chosen by device state therefore never changes for these entries.
     */
    SENSOR_IR(0x4201,           // 人体红外
            R.string.product_ir_sensor,
            "5482e806878b4de2b6ba6271e9cfd4f5",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_i_on,
            R.mipmap.sb_button_i_on,
            R.mipmap.sb_button_i_on,
            R.mipmap.add_icon_infrared),

    SENSOR_IR_LIGHT(0x4205,   // 人体光感探测器
            R.string.product_ir_light_sensor,
            "c0fabc9b38f3467886ad250cdb4f9648",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_il_on,
            R.mipmap.sb_button_il_on,
            R.mipmap.sb_button_il_on,
            R.mipmap.add_icon_infrafed_light),

    SENSOR_LIGHT(0x4202,        // 光感探测器
            R.string.product_light_sensor,
            "8eed65954dd84d3fba387dc1e87c161b",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_l_on,
            R.mipmap.sb_button_l_on,
            R.mipmap.sb_button_l_on,
            R.mipmap.add_icon_light_sensation),

    SENSOR_DOOR_MAGNETIC(0x4206,          // 门磁感应器
            R.string.product_door_magnetic_sensor,
            "c9cfec93b6c842efb05377466ff84271",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_door_contact_on,
            R.mipmap.sb_button_door_contact_on,
            R.mipmap.sb_button_door_contact_on,
            R.mipmap.add_icon_menci),

    SENSOR_TEMP_HUM(0x4204,     // 温湿度传感器
            R.string.product_hum_temp_sensor,
            "48a110316a0940a2b049848a56fcd668",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_humiture_def,
            R.mipmap.sb_button_humiture_def,
            R.mipmap.sb_button_humiture_def,
            R.mipmap.add_icon_humiture),

    SENSOR_MICROWAVE(0x4203,        // 微波探测器
            R.string.product_microwave_sensor,
            "45a1ec037a574f3198932462b6464739",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_m_on,
            R.mipmap.sb_button_m_on,
            R.mipmap.sb_button_m_on,
            R.mipmap.add_icon_microwave),

    SENSOR_WATERLOGGING(0x420a,         // 水浸传感器
            R.string.product_water_sensor,
            "a5c89c25cc5b48e4a08a1c3674a6070e",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_water_logging_def,
            R.mipmap.sb_button_water_logging_def,
            R.mipmap.sb_button_water_logging_def,
            R.mipmap.add_icon_water_logging),

    SENSOR_COMBUSTIBLE_GAS(0x4209,      // 可燃气传感器
            R.string.product_gas_sensor,
            "1e77b8e701994861a35e8acd66badbe1",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_combustible_gas_def,
            R.mipmap.sb_button_combustible_gas_def,
            R.mipmap.sb_button_combustible_gas_def,
            R.mipmap.add_icon_combustible_gas),

    SENSOR_CO(0x4208,       // 一氧化碳传感器

            R.string.product_co_sensor,
            "e40bb2fe591846dea7e54e388ee1d319",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_co_def,
            R.mipmap.sb_button_co_def,
            R.mipmap.sb_button_co_def,
            R.mipmap.add_icon_co),

    SENSOR_SMOKE(0x4207,        // 烟雾传感器
            R.string.product_smoke_sensor,
            "a1ad3de001a849c38634bd08226b9215",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_smoke_def,
            R.mipmap.sb_button_smoke_def,
            R.mipmap.sb_button_smoke_def,
            R.mipmap.add_icon_smoke),

    REMOTE_CONTROL_ONOFF(0x4601,        // 开关型遥控器
            R.string.product_remote_control_switcher,
            "7fad4a13852849b4adf7f796afdb1d97",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_switch_on,
            R.mipmap.sb_button_switch_on,
            R.mipmap.sb_button_switch_on,  // 离线样式没有
            R.mipmap.add_icom_switch),

    /**
     * This entry, REMOTE_CONTROL_MINI_RGB_YW, REMOTE_CONTROL_GROUP and REMOTE_CONTROL_BLUE_SKY
     * pass identical name and image arguments. Only the id and key tell them apart.
     */
    REMOTE_CONTROL_RGB_YW(0x4602,       // RGB-YW遥控器
            R.string.product_remote_control,
            "e1bd12b4a4dd4ccbabc1e5320d87be86",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel, // 离线样式没有
            R.mipmap.add_icon_remote_comerol),

    REMOTE_CONTROL_MINI_RGB_YW(0x4606,  //RGB-YW迷你型遥控器
            R.string.product_remote_control,
            "0efee182c6f2434684bfb98f8151cb34",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel, // 离线样式没有
            R.mipmap.add_icon_remote_comerol),

    /**
     * Only the on image is a remote icon here. The name is app_name, and the off, offline and
     * product images all fall back to the launcher icon.
     */
    REMOTE_CONTROL_PAIR_CODE(0x4604,        // 配对码 MCU蓝牙
            R.string.app_name,
            "c9d3fc69e19b4cbfb2ea6af8ccca05a7",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_remote_sel,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher,
            R.mipmap.ic_launcher),

    REMOTE_CONTROL_GROUP(0x4603,           //组合型遥控器
            R.string.product_remote_control,
            "6605ccf2cc384356966a835fb666ca91",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel, // 离线样式没有
            R.mipmap.add_icon_remote_comerol),

    PANEL_SEEK_RGB_YW(0x4403,           // RGB-YW情景开关
            R.string.product_pannel_switcher,
            "9193c68057ac4ddd8a1b5351adeeadb5",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_rgb_sel,
            R.mipmap.sb_button_panel_switch_rgb_def,
            R.mipmap.sb_button_panel_switch_rgb_offline,
            R.mipmap.add_icon_panel_switch),

    /**
     * PANEL_GROUP, PANEL_OUTPUT4, PANEL_OUTPUT2, PANEL_OUTPUT1 and PANEL_LIGHT_HOSPITAL all pass
     * the same name and the same four images, so a lookup result can only be told apart by id or
     * key.
     */
    PANEL_GROUP(0x4404,      // 组面板
            R.string.product_pannel_switcher,
            "bfba2a452dcb4cbcbbb9d0f8cabafab8",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),

    PANEL_OUTPUT4(0x4405,    // 四路面板
            R.string.product_pannel_switcher,
            "7e405c3a2c7b4bbbbb9e672d5e06fee3",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),

    PANEL_OUTPUT2(0x4407,    // 双路面板
            R.string.product_pannel_switcher,
            "24c1b56b354a4161a8f558a97ba3b4f8",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),

    PANEL_OUTPUT1(0x4406,    // 单路情景面板
            R.string.product_pannel_switcher,
            "713dd0da51a84b9eb698986694c7f30e",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),




    SOCKET(0x4101,    // 插座类
            R.string.product_socket,
            "0ff23a87fce74c48ab3a1d2d381c290f",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_socket_sel,
            R.mipmap.sb_button_socket_def,
            R.mipmap.sb_button_socket_offline,
            R.mipmap.add_icon_socket),

    /**
     * IR_TO_USB and IR_TO_BOX pass the launcher icon as their product image. Most other entries
     * pass a dedicated add_icon resource there.
     */
    IR_TO_USB(0x4801,  // 红外转发器与IR to box
        R.string.product_ir_remote,
        "d08812bb1d2049e597bf82c24f6fbe93",
        "YOUR_PRODUCT_SECRET",
        R.mipmap.ir_remote,
        R.mipmap.ir_remote,
        R.mipmap.ir_remote, // 离线样式也没有
        R.mipmap.ic_launcher),

    IR_TO_BOX(0x4802,  // 红外转发器与IR to box
            R.string.product_ir_remote,
            "55498b162dc9481bbb47f5f1e0a06494",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.ir_remote_mini,
            R.mipmap.ir_remote_mini,
            R.mipmap.ir_remote_mini,
            R.mipmap.ic_launcher),


    CURTAIN(0x4103,        //窗帘控制器
            R.string.product_curtain,
            "22006a1f0627472e929a7696a9db9ebd",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_curtain_def,
            R.mipmap.sb_button_curtain_def,
            R.mipmap.sb_button_curtain_offline,
            R.mipmap.add_icon_curtain),

    BOX_HVCB(0x4102,//HVCB   //开关盒子
            R.string.product_hvcb,
            "3bd60399dba5456498ab346b1305cece",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_hvcb_on,
            R.mipmap.sb_button_hvcb_off,
            R.mipmap.sb_button_hvcb_offline,
            R.mipmap.add_icon_hvcb),

    VOICE_EIQ(0x4607, //声音盒子 EIQ
            R.string.product_voice_control,
            "68431ffd06b14956a58789ca752fc61a",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_audio_gateway_def,
            R.mipmap.sb_button_audio_gateway_def,
            R.mipmap.sb_button_audio_gateway_offline,
            R.mipmap.add_icon_audio_gateway),

    ALARM_SOUND_LIGHT(0x4307,      //灯光声音报警器
            R.string.product_alarm,
            "f4b22b5d0a9d4af3b1130e09a355b103",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_btn_alarm_on,
            R.mipmap.sb_btn_alarm_on, //没有关闭的图标
            R.mipmap.sb_btn_alarm_on,  //没有离线的图标
            R.mipmap.add_icon_sound_and_light),

    PANEL_LIGHT_HOSPITAL(0x4408,  //医院灯面板
            R.string.product_pannel_switcher,
            "215ad9a2d14240659f7652c504166eec",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),

    /**
     * The offline image is the launcher icon, while the sibling panels use
     * sb_button_panel_switch_offline. An offline school panel therefore shows a different picture
     * from the others.
     */
    PANEL_LIGHT_SCHOOL(0x4409,  //校园灯面板
            R.string.product_pannel_switcher,
            "bf7fd77e48f245d3a36c76cf235f9c54",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_sel,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.ic_launcher,  //没有离线的图标
            R.mipmap.add_icon_panel_switch),

    /**
     * Reuses SENSOR_LIGHT's name and every image, just as SENSOR_PERSON_SCHOOL below reuses
     * SENSOR_IR's. Only the id and key separate each school sensor from its plain counterpart.
     */
    SENSOR_LIGHT_SCHOOL(0x4212, // 校园光感探测器
        R.string.product_light_sensor,
        "8024e5dd915f4beeb307ca313d74bd19",
        "YOUR_PRODUCT_SECRET",
        R.mipmap.sb_button_l_on,
        R.mipmap.sb_button_l_on,
        R.mipmap.sb_button_l_on,
        R.mipmap.add_icon_light_sensation),

    SENSOR_PERSON_SCHOOL(0x4211, // 校园人体探测器
            R.string.product_ir_sensor,
            "da26f7871d43494fb3da58c242e687e7",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_i_on,
            R.mipmap.sb_button_i_on,
            R.mipmap.sb_button_i_on,
            R.mipmap.add_icon_infrared),

    LIGHT_Three_anti(0x4004,             //三防灯
            R.string.product_three_anti_lamp,
            "4cf0796d6b584788a060329a291c47da",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_modulator_tube_sel,
            R.mipmap.sb_button_modulator_tube_def,
            R.mipmap.sb_button_modulator_tube_offline,
            R.mipmap.add_icon_modulator_tube),

    LIGHT_BLUE_SKY(0x401a,               //蓝天灯
            R.string.product_blue_sky_light,
            "9a86f93a5afe4dbfb2b77d90ea6623d1",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_blue_sky_light_on,
            R.mipmap.sb_button_blue_sky_light_off,
            R.mipmap.sb_button_blue_sky_light_offline,
            R.mipmap.add_icon_blue_sky_light),

    /**
     * Passes the _def image for both on and off, unlike the other panels, whose on image is _sel.
     * The on and off states therefore look the same.
     */
    PANEL_BLUE_SKY(0x440a,      //蓝天面板
            R.string.product_pannel_switcher,
            "41c685fe21ee4f83a970b550a5914923",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_def,
            R.mipmap.sb_button_panel_switch_offline,
            R.mipmap.add_icon_panel_switch),

    REMOTE_CONTROL_BLUE_SKY(0x4609,         //蓝天遥控器
            R.string.product_remote_control,
            "7e6a8c738c274194bfeed1e52a40b591",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel,
            R.mipmap.sb_button_remote_sel,
            R.mipmap.add_icon_remote_comerol),

    /**
     * LIGHT_RGB_W and LIGHT_RGB_WW below share every resource argument and differ only in id and
     * key.
     */
    LIGHT_RGB_W(0x430f,      //RGB-W
            R.string.product_light_v1,
            "f64312d18d3f4998a45e7a53f6b226cc",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim_defaultrgbw,
            R.mipmap._bg_button_dousetheglim_closergbw,
            R.mipmap._bg_button_dousetheglim_malfunctionrgbw,
            R.mipmap.add_icon_light),

   LIGHT_RGB_WW(0x430c,      //RGB-WW
            R.string.product_light_v1,
            "5aead2bab6aa4f44b346c350e7843ff9",
            "YOUR_PRODUCT_SECRET",
            R.mipmap._bg_button_dousetheglim_defaultrgbw,
            R.mipmap._bg_button_dousetheglim_closergbw,
            R.mipmap._bg_button_dousetheglim_malfunctionrgbw,
            R.mipmap.add_icon_light),


    LIGHT_STRIP_RGB_W(0x430a,      //灯带 RGB-W
            R.string.product_light_v1,
            "71e0b31121794b41aa3d371c622f0f7d",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_tape_lights4_on,
            R.mipmap.sb_button_tape_lights4_off,
            R.mipmap.sb_button_tape_lights4_offline,
            R.mipmap.add_icon_light),

    LIGHT_STRIP_YW(0x430b,      //灯带 Y-W
            R.string.product_light_v1,
            "21a3ce3b2abb42b79de7c4023230739a",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_tape_lights5_on,
            R.mipmap.sb_button_tape_lights5_off,
            R.mipmap.sb_button_tape_lights5_offline,
            R.mipmap.add_icon_light),


    LIGHT_STRIP_SINGLE_LIGHT(0x430d,    //灯带 单色
            R.string.product_light_v1,
            "2ea8491bf8c14938adc5e53d3623e42b",
            "YOUR_PRODUCT_SECRET",
            R.mipmap.sb_button_tape_lights3_on,
            R.mipmap.sb_button_tape_lights3_off,
            R.mipmap.sb_button_tape_lights3_offline,
            R.mipmap.add_icon_light),



    /**
     * Fallback returned by both getProduct overloads. Its id 0x0000 equals the value
     * getProductIdByKey returns on a miss, so a returned 0 cannot distinguish a miss from a match
     * on this key. getProduct(0) returns OTHER through an ordinary match, since no other constant
     * has id 0.
     */
    OTHER(0x0000,
            R.string.product_other,
            "other",
            "other",
            R.mipmap._bg_button_dousetheglim01_default,
            R.mipmap._bg_button_dousetheglim01_close,
            R.mipmap._bg_button_dousetheglim01_malfunction,
            R.mipmap.add_icon_light);

    /**
     * Compared with == in getProduct(int) and isNeedUpdateDevice. It is not unique across
     * constants, because 0x4501 appears twice.
     */
    private int productId;
    /**
     * Android string resource id. Many constants pass the same one, such as product_light_v1 or
     * product_pannel_switcher.
     */
    private int nameRes; // 名称资源
    /**
     * Compared with String.equals by both key lookups. Every constant passes a non-null literal,
     * so equals is never called on null, and a null argument simply matches nothing.
     */
    private String key;  // 阿里控制台能获取key
    /**
     * Only stored here and returned as-is by getSecret. Nothing in this enum reads it.
     */
    private String secret; // 阿里控制台能获取secret

    /**
     * onRes, offRes and offlineRes hold image resource ids for the three device states. Several
     * constants pass the same id for two or all three of them.
     */
    private int onRes; // 开启状态资源
    private int offRes; // 关闭状态资源
    private int offlineRes; // 离线状态资源
    /**
     * Set from the last constructor argument. Many light entries share add_icon_light here.
     */
    private int productRes; // 默认状态图


    /**
     * Stores the eight arguments unchanged in this order: id, name, key, secret, then on, off,
     * offline and product images. Since six of them are int, swapping two image or id arguments
     * still compiles, so position alone decides what each getter returns.
     */
    MyProduct(int productId, int nameRes, String key, String secret,
              int onRes, int offRes, int offlineRes, int productRes) {
        this.productId = productId;
        this.nameRes = nameRes;
        this.key = key;
        this.secret = secret;

        this.onRes = onRes;
        this.offRes = offRes;
        this.offlineRes = offlineRes;
        this.productRes = productRes;
    }

    /**
     * The getters return the stored values unchanged. The fields are assigned only in the
     * constructor, so each constant's data stays fixed for the life of the process.
     */
    public int getProductId() {
        return productId;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public int getNameRes() {
        return nameRes;
    }

    /**
     * Choosing among getOnRes, getOffRes and getOfflineRes for a device's current state is left to
     * the caller.
     */
    public int getOnRes() {
        return onRes;
    }

    public int getOffRes() {
        return offRes;
    }

    public int getOfflineRes() {
        return offlineRes;
    }

    public int getProductRes() {
        return productRes;
    }

    /**
     * 由productKey 查找 productId
     *
     * @param key 阿里设备productKey
     * @return 找不到返回0
     */
    public static int getProductIdByKey(String key) {
        // Scans constants in declaration order and returns the id of the first constant whose key
        // equals the argument. values() returns a fresh copy of the constant array on each call,
        // and the scan is linear. Example: LIGHT_YW's key yields 0x4002.
        for (MyProduct myProduct : values()) {
            if (myProduct.getKey().equals(key))
                return myProduct.productId;
        }

        // Reached for an unknown or null key. The 0 returned equals OTHER's id, so it is
        // indistinguishable from a match on OTHER's key.
        return 0;
    }



    /**
     * First constant with an equal id wins. Example: getProduct(0x4002) returns LIGHT_YW, and
     * getProduct(0x4501) returns GATEWAY_MESH_V2 rather than GATEWAY_MESH.
     */
    public static MyProduct getProduct(int productId) {
        for (MyProduct product : values()) {
            if (product.getProductId() == productId)
                return product;
        }

        // Unknown ids map to OTHER instead of null, so callers can read a name and images without
        // a null check. Example: getProduct(0x9999) returns OTHER.
        return OTHER;
    }

    /**
     * Same scan keyed on the key string, so it can tell the two 0x4501 gateway entries apart where
     * getProduct(int) cannot. A null key returns OTHER, since String.equals(null) is false.
     */
    public static MyProduct getProduct(String key) {
        for (MyProduct product : values()) {
            if (product.getKey().equals(key))
                return product;
        }

        return OTHER;
    }

    /*
    需要升级是设备的productId
     */

    static int[] needUpdateDevicePids = {
            LIGHT_W.productId,
            LIGHT_YW.productId,
            LIGHT_RGB.productId,
            LIGHT_RGB_YW.productId,
    };

    /**
     * Linear membership check against needUpdateDevicePids, which holds the ids of LIGHT_W,
     * LIGHT_YW, LIGHT_RGB and LIGHT_RGB_YW. The array can read those productId fields because enum
     * constants are constructed before the enum's other static initializers run. Example: 0x4002
     * returns true.
     */
    public static boolean isNeedUpdateDevice(int productId) {
        for (int needUpdateDevicePid : needUpdateDevicePids) {
            if (needUpdateDevicePid == productId)
                return true;
        }

        // Any id not in the list returns false. This includes 0 for OTHER and 0x0104 for BULB_YW,
        // even though BULB_YW carries the same Chinese comment as LIGHT_YW.
        return false;
    }
}
