/*
 * Logs a phone into one BLE mesh node through FastBle, then moves encrypted packets both ways.
 * `connect` resets `ConnectionInfo` and derives login material in `preLogin`, then starts a GATT
 * connect. A successful connect runs three steps on the pair characteristic: write the login
 * packet (`_requestAccess`), read the reply (`_readResponse`), and derive `mSessionKey` in
 * `checkLoginResult`. Each stage pushes the shared `ConnectionInfo` to `connectionPublish` with a
 * status code: 1 start, 200 logged in, -200 login failed, -1 or -300 disconnected. After login,
 * queued `IRequest`s are encrypted and written one every 50 ms, and status notifications are
 * decrypted and pushed to `notifyDataPublish`.
 */
package com.mivedex.mesh.core;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.mivedex.mesh.attributes.MeshUuid;
import com.mivedex.mesh.model.MeshDevice;
import com.mivedex.mesh.utils.ArraysUtils;
import com.telink.crypto.AES;

import io.reactivex.subjects.PublishSubject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds per-connection state in mutable fields shared by the GATT callbacks, the Handler queue and
 * the crypto helpers. A new `connect` call overwrites that state.
 */
public class MeshAdapter {

    private final String TAG = "MeshAdapter";

    /**
     * Opcodes sent as the first byte of a pair-characteristic packet, or read back from it:
     * 0x04-0x06 carry new mesh credentials, 0x0C is the login request, and 0x0D-0x0F are login
     * replies.
     */
    private static final byte BLE_GATT_OP_PAIR_NETWORK_NAME = 0x04;
    private static final byte BLE_GATT_OP_PAIR_PASS = 0x05;
    private static final byte BLE_GATT_OP_PAIR_LTK = 0x06;
    private static final byte BLE_GATT_OP_PAIR_ENC_REQ = 0x0C;
    private static final byte BLE_GATT_OP_PAIR_ENC_RSP = 0x0D;
    private static final byte BLE_GATT_OP_PAIR_ENC_FAIL = 0x0E;
    private static final byte BLE_GATT_OP_PAIR_ENC_SUCCESS = 0x0F;

    /**
     * Mesh name and password are padded or cut to this many bytes, which is also the AES block
     * width used by every key XOR below.
     */
    private static final int MAX_MESH_NAME_LENGTH = 16;
    /**
     * With `retryTime` starting at 0, failures at 0 and 1 retry, so one connect gets at most three
     * attempts before `_onLoginFailed`.
     */
    private static final int DEFAULT_RETRY_TIME = 2;

    private PublishSubject<ConnectionInfo> connectionPublish = PublishSubject.create();
    private PublishSubject<byte[]> notifyDataPublish = PublishSubject.create();

    private byte[] macByteArray;
    private byte[] macReverseByteArray;
    private byte[] meshName;
    private byte[] password;
    /**
     * Eight random client bytes, regenerated by each `preLogin`. They go into the login packet and
     * the session key.
     */
    private byte[] checkBytes = new byte[8];
    /**
     * Stays null until a login reply passes `getSessionKey`. While null, `encryptData` and
     * `decryptData` pass bytes through unchanged.
     */
    private byte[] mSessionKey;
    /**
     * Sequence number handed to `IRequest.getBytes`. It is seeded from 0 to 254 in `preLogin` and
     * increased after every write made through `send`.
     */
    private int seq = 1;

    /**
     * Outgoing requests drained from index 0 by `msgRun`. `sendMsgFirst` inserts at the head and
     * `sendMessage` appends.
     */
    private List<IRequest> mMessageQueues = new ArrayList<>();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. `msgRun`
     * and the queue are touched on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Sends one request per run and reposts itself after 50 ms while the queue is non-empty. Only
     * one run is ever pending, because the enqueue methods post only when the queue was empty.
     */
    private Runnable msgRun = new Runnable() {
        @Override
        public void run() {
            if (mMessageQueues.isEmpty()) {
                return;
            }
            IRequest request = mMessageQueues.remove(0);
            send(request, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                }

                @Override
                public void onWriteFailure(BleException exception) {

                }
            });
            if (!mMessageQueues.isEmpty()) {
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * 连接回调
     */
    private BleGattCallback connectCallBack = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            // 开始连接
            _onStartConnect();
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // 连接失败
            connectionInfo.connectBleDevice = bleDevice;
            // `retryTime++` logs the old value and then increments. `retryTime` of 3, set after a
            // disconnect or a login, skips retrying until `_connect` resets it.
            if (connectionInfo.retryTime < DEFAULT_RETRY_TIME) {
                Log.d(TAG, "连接失败! retry time->" + connectionInfo.retryTime++);
                BleManager.getInstance().connect(bleDevice.getMac(), connectCallBack);
            } else {
                _onLoginFailed("连接失败");
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // 连接成功
            connectionInfo.connectBleDevice = bleDevice;
            _requestAccess();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // 连接断开
            connectionInfo.connectBleDevice = bleDevice;
            // -1 marks a disconnect the app asked for, and -300 one the device or the link caused.
            // `retryTime` is then set to 3 so a later connect failure on this info does not retry.
            connectionInfo.status = isActiveDisConnected ? -1 : -300;
            getConnectionPublish().onNext(connectionInfo);
            connectionInfo.retryTime = 3;
            gatt.disconnect();
            gatt.close();
        }
    };

    /**
     * 默认 LTK
     */
    private byte[] defaultLTK = {0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Replaced with a fresh object by each `_connect`, so subscribers receive the same instance
     * for every event of one connection.
     */
    private ConnectionInfo connectionInfo = new ConnectionInfo();

    MeshAdapter() {
    }

    @NonNull
    public PublishSubject<ConnectionInfo> getConnectionPublish() {
        // Recreates the subject if it was completed or errored. A subscriber to the old subject
        // stops getting events and must call this getter again.
        if (connectionPublish == null) {
            connectionPublish = PublishSubject.create();
        }
        if (connectionPublish.hasComplete() || connectionPublish.hasThrowable()) {
            connectionPublish = PublishSubject.create();
        }
        return connectionPublish;
    }

    @NonNull
    public PublishSubject<byte[]> getNotifyPublich() {
        if (notifyDataPublish == null) {
            notifyDataPublish = PublishSubject.create();
        }
        // Unlike `getConnectionPublish`, only a completed subject is replaced here; an errored one
        // is still returned.
        if (notifyDataPublish.hasComplete()) {
            notifyDataPublish = PublishSubject.create();
        }
        return notifyDataPublish;
    }

    /**
     * The request is put at the head, so the next `msgRun` sends it before anything already
     * queued.
     */
    public void sendMsgFirst(IRequest request) {
        boolean wasEmpty = mMessageQueues.isEmpty();
        mMessageQueues.add(0, request);
        if (wasEmpty) {
            handler.postDelayed(msgRun, 50);
        }
    }

    public void sendMessage(IRequest request) {
        boolean wasEmpty = mMessageQueues.isEmpty();
        mMessageQueues.add(request);
        if (wasEmpty) {
            handler.postDelayed(msgRun, 50);
        }
    }

    public void read(String service, String chara, BleReadCallback callback) {
        BleManager.getInstance().read(connectionInfo.connectBleDevice, service, chara, callback);
    }

    /**
     * Writes a single byte to the status characteristic, 1 to turn notifications on or 0 to turn
     * them off. The write result is not reported.
     */
    public void enableNotification(boolean enable) {
        BleManager.getInstance().write(connectionInfo.connectBleDevice, MeshUuid.SERVICE_MESH.toString(), MeshUuid.CHARA_STATUS.toString(), new byte[]{(byte) (enable ? 1 : 0)}, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {

            }

            @Override
            public void onWriteFailure(BleException exception) {

            }
        });
    }

    /**
     * The notify subscription and the enable write both use the device from the current
     * connection, so call this after login. Whether the subscribe succeeds or fails, the status
     * characteristic is still written with 1.
     */
    public void setupNotification() {
        BleManager.getInstance().notify(connectionInfo.connectBleDevice, MeshUuid.SERVICE_MESH.toString(), MeshUuid.CHARA_STATUS.toString(), new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                enableNotification(true);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                enableNotification(true);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // 这里是通知的回调
                notifyDataPublish.onNext(decryptData(data));
            }
        });
    }

    public void disconnect() {
        if (connectionInfo.connectBleDevice != null) {
            BleManager.getInstance().disconnect(connectionInfo.connectBleDevice);
        }
    }

    public void readRssi(BleRssiCallback callback) {
        BleManager.getInstance().readRssi(connectionInfo.connectBleDevice, callback);
    }

    @NonNull
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    List<byte[]> getSetNewAccountPkt(String meshname, String meshpass) {
        return configureMesh(meshname, meshpass);
    }

    /**
     * `getBytes` sees the current `seq` before the string overload increments it. The logged bytes
     * are plaintext, and encryption is applied only after logging.
     */
    void send(IRequest request, BleWriteCallback callback) {
        byte[] bytes = request.getBytes(seq);
        Log.d(TAG, "send->" + ArraysUtils.bytesToHexString(bytes, " "));
        send(request.getService(), request.getCharacteristic(), encryptData(bytes), callback);
    }

    void connect(@NonNull MeshDevice device, @NonNull String password) {
        _connect(device, password);
    }

    /**
     * 发送数据
     *
     * @param bytes 指令数据
     */
    void send(String service, String chara, byte[] bytes, BleWriteCallback callback) {
        seq++;
        BleManager.getInstance().write(connectionInfo.connectBleDevice, service, chara, bytes, callback);
    }

    /**
     * Order matters: `preLogin` must fill the MAC arrays, random bytes and padded credentials
     * before `connect`, because the success callback builds the login packet from them.
     */
    private void _connect(MeshDevice device, String password) {
        connectionInfo = new ConnectionInfo();
        connectionInfo.setupScanDevice(device);
        connectionInfo.password = password;
        connectionInfo.retryTime = 0;
        preLogin(device.mac, device.deviceName, password);
        BleManager.getInstance().connect(device.mac, connectCallBack);
    }

    private void _requestAccess() {
        try {
            // Waits 100 ms on the callback thread before writing the login packet.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] loginPacket = getLoginPacket();
        BleManager.getInstance().write(connectionInfo.connectBleDevice, MeshUuid.SERVICE_MESH.toString(), MeshUuid.CHARA_PAIR.toString(), loginPacket, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                _readResponse();
            }

            @Override
            public void onWriteFailure(BleException exception) {
                _onLoginFailed(exception.getDescription());
            }
        });
    }

    private void _readResponse() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleManager.getInstance().read(connectionInfo.connectBleDevice, MeshUuid.SERVICE_MESH.toString(), MeshUuid.CHARA_PAIR.toString(), new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // A false result covers a fail opcode, a check mismatch and a short reply alike,
                // so all of them are reported as a wrong password.
                if (checkLoginResult(data)) {
                    _onLoginSuccess();
                } else {
                    _onLoginFailed("密码错误");
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                _onLoginFailed(exception.getDescription());
            }
        });
    }

    private void _onStartConnect() {
        connectionInfo.status = 1;
        getConnectionPublish().onNext(connectionInfo);
    }

    private void _onLoginSuccess() {
        connectionInfo.status = 200;
        connectionInfo.retryTime = 3;
        getConnectionPublish().onNext(connectionInfo);
    }

    /**
     * Publishes -200 first, then disconnects. The disconnect then triggers `onDisConnected`, which
     * publishes again with -1 or -300.
     */
    private void _onLoginFailed(String result) {
        connectionInfo.status = -200;
        getConnectionPublish().onNext(connectionInfo);
        if (connectionInfo.connectBleDevice != null) {
            BleManager.getInstance().disconnect(connectionInfo.connectBleDevice);
        }
    }

    // ------------------------加解密-----------------------------

    private void preLogin(String macAddress, String meshname, String meshpass) {
        // A MAC such as "AA:BB:CC:DD:EE:FF" becomes six bytes. The reversed copy gives `getSecIVS`
        // its first three IV bytes.
        macByteArray = macToByteArray(macAddress);
        macReverseByteArray = new byte[macByteArray.length];
        System.arraycopy(macByteArray, 0, macReverseByteArray, 0, macByteArray.length);
        ArraysUtils.reverse(macReverseByteArray, 0, macReverseByteArray.length - 1);
        SecureRandom random = new SecureRandom();
        random.nextBytes(checkBytes);
        seq = random.nextInt(255);

        byte[] nameBytes = meshname.getBytes(Charset.forName("UTF-8"));
        byte[] pwdBytes = meshpass.getBytes(Charset.forName("UTF-8"));

        // UTF-8 bytes padded with zeros or cut to 16: "abc" becomes 3 bytes plus 13 zeros, and a
        // 20-byte name keeps its first 16.
        meshName = copyBytesFixedSize(nameBytes, MAX_MESH_NAME_LENGTH);
        password = copyBytesFixedSize(pwdBytes, MAX_MESH_NAME_LENGTH);
    }

    private byte[] encryptData(byte[] data) {
        // The IV ties each packet to this device's MAC and to the packet's first three bytes, so
        // the data must be at least 3 bytes long.
        if (mSessionKey != null && macByteArray != null) {
            byte[] head = new byte[3];
            System.arraycopy(data, 0, head, 0, head.length);
            byte[] ivM = getSecIVM(macByteArray, head);
            return AES.encrypt(mSessionKey, ivM, data);
        }
        return data;
    }

    private byte[] decryptData(byte[] data) {
        if (mSessionKey == null) return data;
        // The IV is three bytes from the reversed MAC followed by the packet's first five bytes at
        // positions 3 to 7, so a notification must have at least 5 bytes.
        byte[] ivS = getSecIVS(macReverseByteArray);
        System.arraycopy(data, 0, ivS, 3, 5);
        return AES.decrypt(mSessionKey, ivS, data);
    }

    private boolean checkLoginResult(byte[] data) {
        // A 0x0E reply fails at once without touching the key.
        if (data[0] == BLE_GATT_OP_PAIR_ENC_FAIL) {
            return false;
        }
        try {
            byte[] checkBytes = new byte[16];
            byte[] randRespBytes = new byte[8];
            // `data[1..16]` is the device's 16-byte check and `data[1..8]` its 8-byte random. Both
            // start at index 1, so the check's first half is the random itself. A reply shorter
            // than 17 bytes makes `arraycopy` throw, which is caught here and gives false.
            System.arraycopy(data, 1, checkBytes, 0, checkBytes.length);
            System.arraycopy(data, 1, randRespBytes, 0, randRespBytes.length);
            // The key is stored before the opcode test, so a reply with a valid check but an
            // opcode other than 0x0D or 0x0F leaves the key set and still returns false.
            mSessionKey = getSessionKey(meshName, password, this.checkBytes, randRespBytes, checkBytes);
            if (mSessionKey != null) {
                return data[0] == BLE_GATT_OP_PAIR_ENC_RSP || data[0] == BLE_GATT_OP_PAIR_ENC_SUCCESS;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Builds 17 bytes: 0x0C, the 8 random bytes, then ciphertext bytes 8-15 from `AES.encrypt(nc,
     * keys)`, reversed. `keys` is name XOR password, and `nc` is the random bytes zero-padded to
     * 16. Returns null if AES throws.
     */
    private byte[] getLoginPacket() {
        byte[] keys = new byte[16];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (byte) (meshName[i] ^ password[i]);
        }

        byte[] nc = new byte[16];
        System.arraycopy(checkBytes, 0, nc, 0, checkBytes.length);
        byte[] encryptData;
        try {
            encryptData = AES.encrypt(nc, keys);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        byte[] newPkt = new byte[17];
        newPkt[0] = BLE_GATT_OP_PAIR_ENC_REQ;
        System.arraycopy(checkBytes, 0, newPkt, 1, checkBytes.length);
        System.arraycopy(encryptData, 8, newPkt, 9, 8);
        ArraysUtils.reverse(newPkt, 9, 16);
        return newPkt;
    }

    /**
     * Needs a logged-in `mSessionKey`. Returns three 17-byte packets in this order: 0x04 + new
     * name, 0x05 + new password, 0x06 + LTK. Each 16-byte body is encrypted with the session key
     * and then reversed. Any exception yields an empty list.
     */
    private List<byte[]> configureMesh(String meshname, String meshpass) {
        try {
            List<byte[]> bytes = new ArrayList<>();
            byte[] meshnameBytes = copyBytesFixedSize(meshname.getBytes(StandardCharsets.UTF_8),
                    MAX_MESH_NAME_LENGTH);
            byte[] meshpassBytes = copyBytesFixedSize(meshpass.getBytes(StandardCharsets.UTF_8),
                    MAX_MESH_NAME_LENGTH);
            byte[] ltk = generateLtk(meshname, meshpass);

            meshnameBytes = AES.encrypt(mSessionKey, meshnameBytes);//encrypt mesh name by session key
            meshpassBytes = AES.encrypt(mSessionKey, meshpassBytes);//encrypt meshpass by session key
            ltk = AES.encrypt(mSessionKey, ltk);
            ArraysUtils.reverse(meshnameBytes, 0, meshnameBytes.length - 1);//reverse
            ArraysUtils.reverse(meshpassBytes, 0, meshpassBytes.length - 1);
            ArraysUtils.reverse(ltk, 0, ltk.length - 1);
            //mesh name
            byte[] ssidBytes = new byte[17];
            ssidBytes[0] = BLE_GATT_OP_PAIR_NETWORK_NAME;
            System.arraycopy(meshnameBytes, 0, ssidBytes, 1, meshnameBytes.length);
            // mesh password
            byte[] pwdBytes = new byte[17];
            pwdBytes[0] = BLE_GATT_OP_PAIR_PASS;
            System.arraycopy(meshpassBytes, 0, pwdBytes, 1, meshpassBytes.length);
            // LTK
            byte[] ltkBytes = new byte[17];
            ltkBytes[0] = BLE_GATT_OP_PAIR_LTK;
            System.arraycopy(ltk, 0, ltkBytes, 1, ltk.length);

            bytes.add(ssidBytes);
            bytes.add(pwdBytes);
            bytes.add(ltkBytes);
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * The 32-character MD5 hex string is turned back into 16 raw bytes, one LTK block.
     */
    private byte[] generateLtk(String meshname, String meshpass) throws UnsupportedEncodingException {
        String md5Hex = md5(meshname, meshpass);
        return ArraysUtils.hexToBytes(md5Hex);
    }

    private String md5(String meshname, String meshpass) {
        try {
            String str = mergeString(meshname, meshpass);
            // Hashes the interleaved name and password with the platform default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                String s = Integer.toHexString(b & 0xFF);
                // Pads single-digit values so each byte gives exactly two hex characters: 0x0A
                // becomes "0a".
                if (s.length() == 1) {
                    s = "0" + s;
                }
                result.append(s);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Interleaves characters and appends the longer string's tail: "abc" and "12" give "a1b2c".
     */
    private String mergeString(String first, String second) {
        char[] chars1 = first.toCharArray();
        char[] chars2 = second.toCharArray();
        StringBuilder result = new StringBuilder();
        int index;
        int count = Math.max(chars1.length, chars2.length);
        for (index = 0; index < count; index++) {
            if (index < chars1.length) {
                result.append(chars1[index]);
            }
            if (index < chars2.length) {
                result.append(chars2[index]);
            }
        }
        return result.toString();
    }

    /**
     * The result is always `newSize` long; unused trailing bytes stay zero.
     */
    private byte[] copyBytesFixedSize(byte[] src, int newSize) {
        byte[] result = new byte[newSize];
        Arrays.fill(result, (byte) 0);
        byte[] newData = Arrays.copyOfRange(src, 0, Math.min(newSize, src.length));
        System.arraycopy(newData, 0, result, 0, newData.length);
        return result;
    }

    /**
     * Example: MAC bytes AA BB CC DD EE FF put CC DD EE FF at indices 0-3, which are reversed to
     * FF EE DD CC. Index 4 gets 0x01, and indices 5-7 get the three head bytes.
     */
    private byte[] getSecIVM(byte[] mac, byte[] head) {
        byte[] ivm = new byte[8];
        System.arraycopy(mac, 2, ivm, 0, 4);
        ArraysUtils.reverse(ivm, 0, 3);
        ivm[4] = 0x01;
        System.arraycopy(head, 0, ivm, 5, 3);
        return ivm;
    }

    /**
     * Only the first three bytes are set here. `decryptData` fills indices 3-7 from the
     * notification.
     */
    private byte[] getSecIVS(byte[] macR) {
        byte[] ivs = new byte[8];
        ivs[0] = macR[0];
        ivs[1] = macR[1];
        ivs[2] = macR[2];
        return ivs;
    }

    /**
     * Confirms that the device knows the same name and password, then builds the key. `randR` (the
     * device random zero-padded to 16) is encrypted with the name XOR password. The expected check
     * is the device random followed by that result's bytes 8-15, reversed. Returns null on
     * mismatch.
     */
    private byte[] getSessionKey(byte[] name, byte[] pass, byte[] rand, byte[] respRand, byte[] respCkeck) throws Exception {
        byte[] randR = new byte[16];
        System.arraycopy(respRand, 0, randR, 0, respRand.length);
        byte[] keys = new byte[16];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = (byte) (name[i] ^ pass[i]);
        }
        byte[] randR2 = AES.encrypt(randR, keys);
        byte[] result = new byte[16];
        System.arraycopy(respRand, 0, result, 0, respRand.length);
        System.arraycopy(randR2, 8, result, 8, 8);
        ArraysUtils.reverse(result, 8, 15);
        if (!ArraysUtils.equals(result, respCkeck)) return null;
        // Reuses `randR` as client random (8) followed by device random (8). That block is
        // encrypted with `keys`, and the whole output is reversed to form the session key.
        System.arraycopy(rand, 0, randR, 0, rand.length);
        System.arraycopy(respRand, 0, randR, 8, respRand.length);
        byte[] sessionKey = AES.encrypt(keys, randR);
        ArraysUtils.reverse(sessionKey, 0, sessionKey.length - 1);
        return sessionKey;
    }

    /**
     * Expects an even number of hex digits once the colons are removed; an odd count makes
     * `charAt(i + 1)` throw. Each pair becomes one byte, high nibble first: "1F" gives 0x1F.
     */
    public static byte[] macToByteArray(String deviceId) {
        String mac = deviceId.replace(":", "");
        int macLen = mac.length();
        byte[] bytes = new byte[macLen / 2];
        for (int i = 0; i < macLen; i += 2) {
            byte high = (byte) Character.digit(mac.charAt(i), 16);
            byte low = (byte) Character.digit(mac.charAt(i + 1), 16);
            byte b = (byte) ((high << 4) + low);
            bytes[i / 2] = b;
        }
        return bytes;
    }
}
