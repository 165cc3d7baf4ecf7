/*
 * Holds one outgoing mesh command: target service and characteristic UUIDs, a processing type, a
 * 16-bit mesh address, an opcode and a parameter array. getBytes serializes these into a 10-byte
 * header followed by the parameters, using a sequence number supplied by its caller. Setters
 * return this so the static factories can chain them. The factories build common device commands
 * (reset, grouping, address change, time sync, timers), each with opcode 0xe4 unless it sets
 * another.
 */
package com.mivedex.mesh.request;

import com.mivedex.mesh.attributes.MeshUuid;
import com.mivedex.mesh.core.IRequest;

import java.util.Calendar;
import java.util.UUID;

public class MeshRequest implements IRequest {

    /**
     * Values for the type field; this class only stores and returns type, and nothing here
     * branches on it.
     */
    public static final class Type {
        /**
         * 默认
         */
        public static final int DEFAULT = 0;
        /**
         * 网关
         */
        public static final int GATEWAY = 1;
        /**
         * OTA
         */
        public static final int OTA = 2;
    }

    private UUID service = MeshUuid.SERVICE_MESH;
    private UUID characteristic = MeshUuid.CHARA_COMMAND;
    private int type = Type.DEFAULT;

    /**
     * Defaults to 0 until setMeshAddress is called; getBytes writes only its low 16 bits.
     */
    private int meshAddress = 0x0000;
    /**
     * Default opcode, which most factories here also set explicitly.
     */
    private byte opcode = (byte) 0xe4;
    /**
     * 长度自行处理
     */
    private byte[] param = new byte[]{
            0x00, 0x01
    };


    /**
     * 设置处理类型
     */
    public MeshRequest setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * 设置MeshAddress
     */
    public MeshRequest setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
        return this;
    }

    /**
     * 设置Opcode
     */
    public MeshRequest setOpcode(byte opcode) {
        this.opcode = opcode;
        return this;
    }

    /**
     * 设置参数
     */
    public MeshRequest setParam(byte[] param) {
        // Stores the array reference as passed; getBytes reads it at call time, so changes made to
        // the array after this call show up in later output.
        this.param = param;
        return this;
    }

    /**
     * 设置Service
     */
    public MeshRequest setService(UUID service) {
        this.service = service;
        return this;
    }

    /**
     * 设置Characteristic
     */
    public MeshRequest setCharacteristic(UUID characteristic) {
        this.characteristic = characteristic;
        return this;
    }

    @Override
    public byte[] getBytes(int seq) {
        // Total length is 10 header bytes plus param.length; param must be non-null because its
        // length is read.
        byte[] param = this.param;
        // 构建数据
        byte[] data = new byte[10 + param.length];
        int meshAddress = this.meshAddress;

        int i = 0;
        // Seq
        data[i++] = (byte) (seq & 0xff);
        // The sequence number is written as 3 little-endian bytes, and bits above 24 are dropped;
        // seq 0x012345 gives 45 23 01.
        data[i++] = (byte) (seq >> 8 & 0xff);
        data[i++] = (byte) (seq >> 16 & 0xff);
        // 0x00 00
        data[i++] = 0;
        // Two zero bytes sit between the sequence number and the address.
        data[i++] = 0;
        // Mesh Address
        data[i++] = (byte) (meshAddress & 0xff);
        // The mesh address is written little-endian: 0x1234 gives 34 12.
        data[i++] = (byte) (meshAddress >> 8 & 0xff);
        // Op code
        data[i++] = opcode;
        // Vendor-ID 固定为 0x0211
        data[i++] = (byte) 0x11;
        // Vendor id 0x0211 is written low byte first as 11 02; the parameters then start at offset
        // 10.
        data[i++] = (byte) 0x02;
        // 参数
        System.arraycopy(param, 0, data, i, param.length);

        return data;
    }

    @Override
    public String getService() {
        // Returned in the UUID's standard string form.
        return service.toString();
    }

    @Override
    public String getCharacteristic() {
        return characteristic.toString();
    }

    public int getType() {
        return type;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public byte[] getParam() {
        return param;
    }

    public byte getOpcode() {
        return opcode;
    }


    /**
     * 恢复出厂设置
     */
    public static MeshRequest factoryReset() {
        // A single parameter byte, 0x04, under opcode 0xe4.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x04
                });
    }

    /**
     * 请求设备详细信息
     */
    public static MeshRequest getDeviceDetail() {
        // Opcode 0xda with no parameters, so getBytes yields only the header.
        return new MeshRequest()
                .setOpcode((byte) 0xda)
                .setType(Type.DEFAULT)
                .setParam(new byte[]{

                });
    }

    /**
     * 对新设备发起加入分组的请求
     */
    public static MeshRequest joinGroup(int groupId) {
        // Group sub-command 0x05: 0x01 here adds, and removeFromGroup's 0x00 removes. The 16-bit
        // group id follows low byte first, so 0x8001 gives 01 80.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x05,
                        (byte) 0x01,
                        (byte) (groupId & 0xff),
                        (byte) (groupId >> 8 & 0xff)
                });
    }

    /**
     * 请求新设备退出分组
     */
    public static MeshRequest removeFromGroup(int groupId) {
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x05,
                        (byte) 0x00,
                        (byte) (groupId & 0xff),
                        (byte) (groupId >> 8 & 0xff)
                });
    }

    /**
     * 重设MeshAddress
     */
    public static MeshRequest changeMeshAddress(int meshAddress) {
        // Command 0x08 carries the new 16-bit address low byte first; the request itself still
        // targets whatever address setMeshAddress gives it.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x08,
                        (byte) (meshAddress & 0xff),
                        (byte) (meshAddress >> 8 & 0xff)
                });
    }

    /**
     * 修改时间
     */
    public static MeshRequest updateDeviceTime() {
        // Reads the current time in the default time zone at the moment of the call.
        Calendar cal = Calendar.getInstance();
        // The year is sent as an offset from 2000. The month comes straight from Calendar, which
        // numbers January as 0, and the day of month has 1 subtracted, so both are zero-based; the
        // hour runs 0 to 23.
        byte[] params2send = new byte[]{
                (byte) 0x02,

                (byte) (cal.get(Calendar.YEAR) - 2000),
                (byte) cal.get(Calendar.MONTH),
                (byte) (cal.get(Calendar.DAY_OF_MONTH) - 1),
                (byte) cal.get(Calendar.HOUR_OF_DAY),
                (byte) cal.get(Calendar.MINUTE),
                (byte) cal.get(Calendar.SECOND),
        };

        // No opcode is set, so the default 0xe4 is sent.
        return new MeshRequest()
                .setParam(params2send);
    }

    /**
     * 请求设备分组
     */
    public static MeshRequest requestDeviceGroup8() {
        // Opcode 0xdd with an empty parameter array; requestDeviceGroup4 builds identical bytes.
        return new MeshRequest()
                .setOpcode((byte) 0xdd)
                .setParam(new byte[]{
                });
    }

    /**
     * 请求设备分组
     */
    public static MeshRequest requestDeviceGroup4() {
        return new MeshRequest()
                .setOpcode((byte) 0xdd)
                .setParam(new byte[]{
                });
    }

    /**
     * 添加定时器
     */
    public static MeshRequest addTimer(int id, boolean cycleDay, int dayBit, boolean cycleYear, int sm, int hour, int min) {
        // Repeat mode: 0x02 for a day pattern, 0x01 for yearly, 0x00 for neither; cycleDay takes
        // precedence when both flags are set.
        int _02 = cycleDay ? 0x02 : cycleYear ? 0x01 : 0x00;
        // sm 0 selects 0x20 and any other value selects 0x10. The flags byte is 0x80 plus these
        // two: cycleDay with sm 0 gives 0x80 + 0x02 + 0x20 = 0xA2, while cycleYear with sm 1 gives
        // 0x91.
        int _10 = sm == 0 ? 0x20 : 0x10;
        // The day mask is sent only for day repeats; otherwise the last byte is 0.
        byte _08 = cycleDay ? (byte) dayBit : (byte) 0x00;

        // Ten parameter bytes: 0x0e, operation, id, flags, 0, sm, hour, minute, 0 and the day
        // mask.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x0e,
                        (byte) 0x00,  // 操作类型   添加 0x00   //  更新定时开关的状态 0x02 // 更新定时开关的元素数据 0x01
                        (byte) id,
                        (byte) (
                                (1 << 7) +
                                        _02 +
                                        _10
                        ),
                        (byte) 0x00,
                        (byte) sm,
                        (byte) hour,
                        (byte) min,
                        (byte) 0x00,
                        _08,
                });
    }

    /**
     * 更新定时器
     */
    public static MeshRequest updateTimer(int id, boolean cycleDay, int dayBit, boolean cycleYear, int sm, int hour, int min) {
        // Same encoding as addTimer; only the operation byte differs, 0x02 instead of 0x00.
        int _02 = cycleDay ? 0x02 : cycleYear ? 0x01 : 0x00;
        int _10 = sm == 0 ? 0x20 : 0x10;
        byte _08 = cycleDay ? (byte) dayBit : (byte) 0x00;

        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x0e,
                        (byte) 0x02,  // 操作类型   添加 0x00   //  更新定时开关的状态 0x02 // 更新定时开关的元素数据 0x01
                        (byte) id,
                        (byte) (
                                (1 << 7) +
                                        _02 +
                                        _10
                        ),
                        (byte) 0x00,
                        (byte) sm,
                        (byte) hour,
                        (byte) min,
                        (byte) 0x00,
                        _08,
                });
    }

    /**
     * 开/关定时器
     *
     * @param enable true 开  false 关
     * @param id     定时器索引
     */
    public static MeshRequest enableTimer(boolean enable, int id) {
        // Same bytes as LightRequest.enableTimer, with opcode 0xe4 set explicitly.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x0e,
                        (byte) (enable ? 0x03 : 0x04),
                        (byte) id
                });
    }

    /**
     * 删除定时器
     */
    public static MeshRequest delTimer(int timerId) {
        // Operation 0x01 within the timer group, followed by the timer id.
        return new MeshRequest()
                .setOpcode((byte) 0xe4)
                .setParam(new byte[]{
                        (byte) 0x0e,
                        (byte) 0x01,
                        (byte) timerId
                });
    }
}
