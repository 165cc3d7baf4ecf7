/*
 * Sends a firmware image to the connected device through the OTA characteristic, and reads the
 * device's firmware and hardware version strings. start splits the image into indexed 20-byte
 * packets carrying a CRC, plus a closing 4-byte packet, and queues them. write sends one packet
 * per call and calls itself again from each write success callback after the configured delay,
 * reporting progress from the queue length. checkVersion reads the firmware string, then the
 * hardware string, and reports both together even if either read fails. release disconnects and
 * clears the adapter, listeners and queue.
 */
package com.mivedex.mesh.core;

import android.util.Log;

import androidx.annotation.NonNull;

import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.mivedex.mesh.attributes.MeshUuid;

import java.util.ArrayList;
import java.util.List;

public class MeshUpgrading {
    /**
     * Packets still to send; write takes from the front, so the size shrinks from taskSize to 0.
     */
    private List<byte[]> tasks = new ArrayList<>();
    /**
     * Total packet count at start, used as the denominator for progress.
     */
    private int taskSize;
    private MeshAdapter adapter;
    private long delay = 0;
    private OnUpgradeListener onUpgradeListener;
    private OnVersionListener onVersionListener;
    private String firmware = "";
    private String hardware = "";

    public interface OnUpgradeListener {
        void onProgress(int progress);

        void onSuccess();

        void onFailed();
    }

    public interface OnVersionListener {
        void onResult(String firmware, String hardware);
    }

    public MeshUpgrading(@NonNull MeshAdapter adapter, long delay) {
        this.adapter = adapter;
        // The delay is made non-negative and capped at 50 ms, e.g. -80 becomes 80 and then 50.
        this.delay = Math.abs(delay);
        if (this.delay > 50) {
            this.delay = 50;
        }
    }

    public void checkVersion(OnVersionListener listener) {
        this.onVersionListener = listener;
        requestFirmwareVersion();
    }

    public void release() {
        adapter.disconnect();
        onUpgradeListener = null;
        onVersionListener = null;
        adapter = null;
        tasks.clear();
        taskSize = 0;
    }

    public void start(@NonNull byte[] data, @NonNull OnUpgradeListener onOTAListener) {
        // An empty image fails at once without touching the queue or the stored listener.
        if (data.length == 0) {
            onOTAListener.onFailed();
            return;
        }
        onUpgradeListener = onOTAListener;
        tasks.clear();
        tasks.addAll(getFirmwareQueue(data));
        taskSize = tasks.size();
        write();
    }

    private void write() {
        //固件写入

        //结束状态
        if (tasks.size() <= 0) {
            // An empty queue means every packet, the closing one included, was written; progress
            // is forced to 100 before success.
            if (onUpgradeListener != null) {
                onUpgradeListener.onProgress(100);
                onUpgradeListener.onSuccess();
            }
            return;
        }
        if (onUpgradeListener != null && taskSize > 0) {
            // Progress is the share already sent, taken before this packet goes out: with 200
            // packets and 150 left, resp is 75 and progress 25.
            float resp = (tasks.size() * 100f) / taskSize;
            onUpgradeListener.onProgress((int) (100 - resp));
        }
        adapter.send(MeshUuid.SERVICE_MESH.toString(), MeshUuid.CHARA_OTA.toString(),
                tasks.remove(0), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        try {
                            // With a delay of 0 the next write starts right away from this
                            // callback.
                            Thread.sleep(delay);
                        } catch (Exception ignore) {
                        }
                        write();
                    }

                    @Override
                    public void onWriteFailure(BleException e) {
                        // onUpgradeListener is null once release() has run.
                        if (onUpgradeListener != null) {
                            onUpgradeListener.onFailed();
                        }
                    }
                });
    }

    private List<byte[]> getFirmwareQueue(byte[] data) {
        return MeshUpgrading.pktFirmware(data);
    }

    private static List<byte[]> pktFirmware(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        if (data == null || data.length == 0) {
            Log.e("打包前的验证", "------------------------固件未选取------------------------------------");
            return packets;
        }
        // Example: a 40-byte image gives 2 full packets and an 8-byte remainder.
        int numberOfFullPackets = data.length / 16;
        int lengthOfLastPacket = data.length % 16;
        packets.clear();

        for (int i = 0; i < numberOfFullPackets; i++) {
            int offset = i * 16;
            byte[] packet = new byte[20];
            System.arraycopy(data, offset, packet, 2, 16);
            // Bytes 0..1 hold the packet index little-endian, bytes 2..17 hold image data and
            // bytes 18..19 a little-endian CRC of the first 18 bytes.
            packet[0] = (byte) (i & 0xff);
            packet[1] = (byte) ((i >> 8) & 0xff);
            int img_crc = crc16(packet);
            packet[18] = (byte) (img_crc & 0xff);
            packet[19] = (byte) ((img_crc >> 8) & 0xff);
            packets.add(packet);
        }

        if (lengthOfLastPacket > 0) {
            int offset = numberOfFullPackets * 16;
            byte[] packet = new byte[20];
            // The partial packet is prefilled with 0xff, so in the 40-byte example bytes 10 to 17
            // of packet index 2 stay 0xff.
            for (int i = 0; i < 20; i++) packet[i] = (byte) 0xff;

            System.arraycopy(data, offset, packet, 2, lengthOfLastPacket);
            packet[0] = (byte) (numberOfFullPackets & 0xff);
            packet[1] = (byte) ((numberOfFullPackets >> 8) & 0xff);
            int img_crc = crc16(packet);
            packet[18] = (byte) (img_crc & 0xff);
            packet[19] = (byte) ((img_crc >> 8) & 0xff);
            packets.add(packet);
        }
        // The closing packet carries the data packet count little-endian (3 in the 40-byte
        // example), then the CRC of those two bytes; crc16 skips the last two bytes, so the 0xff
        // filler is left out.
        int flast = packets.size();
        int flastl = flast & 0xff;
        int flasth = (flast >> 8) & 0xff;
        byte[] end = new byte[4];
        for (int i = 0; i < end.length; i++) end[i] = (byte) 0xff;
        end[0] = (byte) flastl;
        end[1] = (byte) flasth;
        int img_crc = MeshUpgrading.crc16(end);
        packets.add(new byte[]{
                end[0],
                end[1],
                (byte) (img_crc & 0xff),
                (byte) ((img_crc >> 8) & 0xff)
        });
        Log.e("打包", "------------------------------------打包完成-----------------------------------" + packets.size());
        return packets;
    }

    private static int crc16(byte[] buffer) {
        int crc = 0xffff;
        // The last two bytes are excluded because callers store the result there.
        int len = buffer.length - 2;
        int polynomial = 0xa001;
        int[] table = new int[2];
        int value;
        int tmp;
        Log.e("crc16", "packet len" + buffer.length);
        for (int i = 0; i < 2; i++) {
            // table[0] is 0 and table[1] is 0xa001, so each round XORs the polynomial only when
            // the bit shifted out was 1: a bitwise reflected CRC-16 starting from 0xffff.
            int tmpcrc = polynomial * i;
            table[i] = tmpcrc & 0xffff;
        }
        int index = 0;
        for (int i = 0; i < len; i++) {
            // The byte is sign-extended, but each of the 8 rounds uses only bit 0 of value, so the
            // result matches using the unsigned byte.
            value = buffer[index];
            for (int j = 0; j < 8; j++) {
                tmp = crc ^ value;
                crc = (crc >> 1) ^ table[tmp & 0x01];
                crc &= 0xffff;
                value = value >> 1;
            }
            index++;
        }
        return crc;
    }

    private void requestFirmwareVersion() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter.read(MeshUuid.SERVICE_INFO.toString(),
                MeshUuid.CHARA_FIRMWARE_VERSION.toString(),
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] bytes) {
                        // Decoded with the platform default charset; a failed read keeps the
                        // earlier value, "" on a fresh instance.
                        firmware = new String(bytes);
                        requestHardwareVersion();
                    }

                    @Override
                    public void onReadFailure(BleException e) {
                        requestHardwareVersion();
                    }
                });
    }

    private void requestHardwareVersion() {
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        adapter.read(MeshUuid.SERVICE_INFO.toString(),
                MeshUuid.CHARA_HARDWARE_VERSION.toString(),
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] bytes) {
                        String hard = new String(bytes);

                        // Checked in this order, so a reply containing both "2015" and "2016"
                        // gives "8266"; any other reply keeps the earlier value.
                        if (hard.contains("2015")) {
                            hardware = "8266";
                        } else if (hard.contains("2016")) {
                            hardware = "8267";
                        } else if (hard.contains("2017")) {
                            hardware = "8269";
                        }

                        if (onVersionListener != null) {
                            onVersionListener.onResult(firmware, hardware);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException e) {
                        // A failed read still reports, with whatever values the fields hold.
                        if (onVersionListener != null) {
                            onVersionListener.onResult(firmware, hardware);
                        }
                    }
                });
    }
}
