// Stand-in for a Telink-style BLE mesh light or Wi-Fi gateway (pid 0x4501): advertising, login,
// encrypted commands and light state, status/detail notifications, binding writes, OTA, Wi-Fi setup.
package standin;

import com.mivedex.mesh.attributes.MeshUuid;
import com.telink.crypto.AES;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Simulates a mesh light or Wi-Fi gateway in memory: it builds an advertising record, runs the
 * pair-characteristic login that derives a session key from mesh name and password, then decrypts
 * command writes and applies them to every light in MeshAir that shares its mesh and matches the
 * destination. Changed lights are reported as encrypted 0xDC status notifications, but only after
 * the client writes 1 to the status characteristic. So a client must connect, log in, enable
 * notifications, then send commands. All shared state is guarded by the MeshAir.class lock, which
 * every public entry point takes.
 */
public class MeshLight {
    public static final int GATEWAY_PID = 0x4501;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String mac;
    private final byte[] macBytes = new byte[6];
    private final int productId;
    private int meshAddress;
    private String name = "Mesh";
    private String password = "123";
    private byte[] ltk;
    private boolean on = true;
    private int brightness = 100;
    private int red = 255, green = 255, blue = 255, warm, cold, mode;
    private boolean saveStatus = true;
    private int[] time;
    private final List<Integer> groups = new ArrayList<>();
    private final Map<Integer, byte[]> scenes = new TreeMap<>();
    private final Map<Integer, byte[]> timers = new TreeMap<>();
    private int seq, sno = RANDOM.nextInt(0xffff) + 1;
    /**
     * Signal strength stays at -50 unless setRssi is called, whereas a real radio reading changes
     * with distance and interference.
     */
    private int rssi = -50;
    /**
     * The firmware and hardware strings never change, even after an OTA image is accepted, whereas
     * a real light reports the versions it actually runs.
     */
    private final String firmware = "V1.0";
    private final String hardware = "TLSR8267 2016";
    private byte[] otaImage;
    private ByteArrayOutputStream otaBuffer;
    private int otaNext;
    private boolean otaOk;
    private byte[] wifi;
    private BitSet wifiParts;
    private int wifiSsidLen;
    private String ssid, wifiPassword;
    private Link link;

    public MeshLight(String mac, int productId, int meshAddress) {
        this.mac = mac;
        this.productId = productId;
        this.meshAddress = meshAddress;
        String hex = MeshAir.key(mac);
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
    }

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public int getProductId() {
        return productId;
    }

    public boolean isOn() {
        return on;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getMode() {
        return mode;
    }

    public int getWarm() {
        return warm;
    }

    public boolean isSaveStatus() {
        return saveStatus;
    }

    /** The clock the app last set: year, month (0-11), day (0-30), hour, minute, second; null if never. */
    public int[] getTime() {
        return time;
    }

    public List<Integer> getGroups() {
        synchronized (MeshAir.class) {
            return new ArrayList<>(groups);
        }
    }

    public Map<Integer, byte[]> getScenes() {
        synchronized (MeshAir.class) {
            return new LinkedHashMap<>(scenes);
        }
    }

    public Map<Integer, byte[]> getTimers() {
        synchronized (MeshAir.class) {
            return new LinkedHashMap<>(timers);
        }
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isGateway() {
        return productId == GATEWAY_PID;
    }

    /** Gateway only: its Wi-Fi MAC, 12 lower-case hex digits (the BLE MAC with the last byte + 1). */
    public String getWifiMac() {
        if (!isGateway()) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : wifiMacBytes()) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public String getSsid() {
        return ssid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    /** Last accepted OTA image, as sent in 16-byte packets (the last one padded with 0xFF). */
    public byte[] otaImage() {
        return otaImage;
    }

    /** Advertisement: flags, complete local name (mesh name), manufacturer data 0x0211. */
    public byte[] scanRecord() {
        synchronized (MeshAir.class) {
            byte[] n = name.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
            out.write(n.length + 1);
            out.write(0x09);
            out.write(n, 0, n.length);
            out.write(14);
            out.write(0xff);
            byte[] m = new byte[13];
            m[0] = 0x11;
            m[1] = 0x02;
            m[8] = (byte) productId;
            m[9] = (byte) (productId >> 8);
            m[11] = (byte) meshAddress;
            m[12] = (byte) (meshAddress >> 8);
            out.write(m, 0, m.length);
            return out.toByteArray();
        }
    }

    /** A GATT connection to this device (one at a time; a new one replaces the old silently). */
    public Link connect(Listener listener) {
        synchronized (MeshAir.class) {
            drop(false);
            link = new Link(listener);
            return link;
        }
    }

    public interface Listener {
        void onNotify(byte[] data);

        void onLost();
    }

    public final class Link {
        private final Listener listener;
        private boolean open = true, notifying;
        private byte[] sk;
        private byte[] reply = fail();
        private String newName, newPassword;

        Link(Listener listener) {
            this.listener = listener;
        }

        public boolean has(String service, String chara) {
            if (is(service, MeshUuid.SERVICE_MESH)) {
                return is(chara, MeshUuid.CHARA_STATUS) || is(chara, MeshUuid.CHARA_PAIR)
                        || is(chara, MeshUuid.CHARA_COMMAND) || is(chara, MeshUuid.CHARA_OTA);
            }
            return is(service, MeshUuid.SERVICE_INFO) && (is(chara, MeshUuid.CHARA_FIRMWARE_VERSION)
                    || is(chara, MeshUuid.CHARA_HARDWARE_VERSION));
        }

        public boolean canNotify(String service, String chara) {
            return is(service, MeshUuid.SERVICE_MESH) && is(chara, MeshUuid.CHARA_STATUS);
        }

        public boolean isOpen() {
            return open;
        }

        public byte[] read(String service, String chara) {
            synchronized (MeshAir.class) {
                if (!open || !has(service, chara)) return null;
                if (is(chara, MeshUuid.CHARA_PAIR)) return reply.clone();
                if (is(chara, MeshUuid.CHARA_FIRMWARE_VERSION)) return firmware.getBytes(StandardCharsets.UTF_8);
                if (is(chara, MeshUuid.CHARA_HARDWARE_VERSION)) return hardware.getBytes(StandardCharsets.UTF_8);
                return null;
            }
        }

        public void write(String service, String chara, byte[] data) {
            synchronized (MeshAir.class) {
                if (!open || !has(service, chara) || data == null || data.length == 0) return;
                if (is(chara, MeshUuid.CHARA_PAIR)) {
                    pair(data);
                } else if (is(chara, MeshUuid.CHARA_STATUS)) {
                    notifying = data[0] == 1;
                    if (notifying && sk != null) {
                        List<MeshLight> mesh = new ArrayList<>();
                        for (MeshLight l : MeshAir.all()) {
                            if (l.sameMesh(MeshLight.this)) mesh.add(l);
                        }
                        send(status(mesh));
                    }
                } else if (sk != null && is(chara, MeshUuid.CHARA_COMMAND) && data.length >= 10) {
                    byte[] iv = {macBytes[5], macBytes[4], macBytes[3], macBytes[2], 0x01, data[0], data[1], data[2]};
                    // CTR: the app's encrypt call also reverses it
                    send(mesh(AES.encrypt(sk, iv, data)));
                } else if (sk != null && is(chara, MeshUuid.CHARA_OTA)) {
                    ota(data);
                }
            }
        }

        public void close() {
            synchronized (MeshAir.class) {
                open = false;
                if (link == this) link = null;
            }
        }

        private void pair(byte[] d) {
            byte[] k = key();
            if (d[0] == 0x0C && d.length >= 17) {
                byte[] ra = Arrays.copyOfRange(d, 1, 9);
                sk = null;
                reply = fail();
                if (Arrays.equals(Arrays.copyOfRange(d, 9, 17), check(ra, k))) {
                    byte[] rd = new byte[8];
                    RANDOM.nextBytes(rd);
                    byte[] both = new byte[16];
                    System.arraycopy(ra, 0, both, 0, 8);
                    System.arraycopy(rd, 0, both, 8, 8);
                    sk = reverse(AES.encrypt(k, both));
                    reply = new byte[17];
                    reply[0] = 0x0D;
                    System.arraycopy(rd, 0, reply, 1, 8);
                    System.arraycopy(check(rd, k), 0, reply, 9, 8);
                }
            } else if (sk != null && d.length >= 17 && d[0] >= 0x04 && d[0] <= 0x06) {
                byte[] plain = AES.decrypt(sk, reverse(Arrays.copyOfRange(d, 1, 17)));
                if (d[0] == 0x04) {
                    newName = text(plain);
                } else if (d[0] == 0x05) {
                    newPassword = text(plain);
                } else if (newName != null && newPassword != null
                        && Arrays.equals(plain, ltkOf(newName, newPassword))) {
                    name = newName;
                    password = newPassword;
                    ltk = plain;
                }
            }
        }

        private void send(List<byte[]> packets) {
            for (byte[] p : packets) {
                if (!open || !notifying || sk == null) return;
                byte[] iv = {macBytes[5], macBytes[4], macBytes[3], p[0], p[1], p[2], p[3], p[4]};
                // CTR: the app's decrypt call also builds it
                listener.onNotify(AES.decrypt(sk, iv, p));
            }
        }
    }

    void drop(boolean tell) {
        Link l = link;
        if (l == null) return;
        l.close();
        if (tell) l.listener.onLost();
    }

    // ------------------------ mesh ------------------------

    /** Applies a plain command packet from this node to its mesh; returns the plain answers. */
    List<byte[]> mesh(byte[] p) {
        synchronized (MeshAir.class) {
            List<byte[]> out = new ArrayList<>();
            if (p == null || p.length < 10 || p[8] != 0x11 || p[9] != 0x02) return out;
            int dst = u16(p, 5);
            int op = p[7] & 0xff;
            byte[] params = Arrays.copyOfRange(p, 10, p.length);
            List<MeshLight> targets = new ArrayList<>();
            if (dst == 0) {
                targets.add(this);
            } else {
                for (MeshLight l : MeshAir.all()) {
                    if (l.sameMesh(this) && l.matches(dst)) targets.add(l);
                }
            }
            List<MeshLight> changed = new ArrayList<>();
            for (MeshLight l : targets) {
                if (l.apply(op, params, out)) changed.add(l);
            }
            out.addAll(status(changed));
            return out;
        }
    }

    private boolean sameMesh(MeshLight o) {
        return name.equals(o.name) && password.equals(o.password);
    }

    private boolean matches(int dst) {
        return dst == 0xffff || dst == meshAddress || (dst >= 0x8000 && groups.contains(dst));
    }

    /** Returns true when the change should be reported in a status notification. */
    private boolean apply(int op, byte[] p, List<byte[]> out) {
        if (op == 0xDA) {
            byte[] t = new byte[10];
            t[2] = (byte) (on ? 1 : 0);
            t[3] = (byte) mode;
            t[4] = (byte) brightness;
            t[5] = (byte) red;
            t[6] = (byte) green;
            t[7] = (byte) blue;
            out.add(packet(0xDB, productId, t));
            return false;
        }
        if (op != 0xE4 || p.length == 0) return false;
        switch (p[0]) {
            case 0x01:
                if (p.length >= 7) {
                    color(get(p, 2), get(p, 3), get(p, 4), get(p, 5), get(p, 6));
                } else if (p.length >= 4) {
                    warm = get(p, 2);
                    cold = get(p, 3);
                    brightness = percent(warm + cold);
                    on = true;
                    mode = 0;
                }
                return true;
            case 0x02:
                // The clock is only stored and never advances afterwards, whereas a real light
                // keeps counting from the time it was given.
                time = new int[]{2000 + get(p, 1), get(p, 2), get(p, 3), get(p, 4), get(p, 5), get(p, 6)};
                return false;
            case 0x03:
                on = get(p, 1) != 0;
                return true;
            case 0x04:
                name = "Mesh";
                password = "123";
                ltk = null;
                groups.clear();
                scenes.clear();
                timers.clear();
                drop(true);
                return false;
            case 0x05: {
                Integer g = u16(p, 2);
                if (get(p, 1) == 1) {
                    if (!groups.contains(g)) groups.add(g);
                } else if (g == 0xffff) {
                    groups.clear();
                } else {
                    groups.remove(g);
                }
                return false;
            }
            case 0x06:
                return scene(get(p, 1), get(p, 2), Arrays.copyOfRange(p, Math.min(3, p.length), p.length));
            case 0x07:
                // [07 rgb rgb E1] starts the stream set-up, E2 ends it and runs, E5 ends it unlit
                if (get(p, p.length - 1) != 0xE1) mode = 3;
                if (get(p, p.length - 1) == 0xE2) on = true;
                return true;
            case 0x08:
                meshAddress = u16(p, 1);
                return true;
            case 0x0D:
                mode = get(p, 1);
                if (mode != 0) on = true;
                return true;
            case 0x0E:
                return timer(get(p, 1), get(p, 2), Arrays.copyOfRange(p, Math.min(3, p.length), p.length));
            case 0x0F:
                saveStatus = get(p, 1) == 0;
                return false;
            case 0x13:
                if (isGateway()) wifi(p, out);
                return false;
            default:
                return false;
        }
    }

    private void color(int y, int w, int r, int g, int b) {
        warm = y;
        cold = w;
        red = r;
        green = g;
        blue = b;
        int level = Math.max(y + w, Math.max(r, Math.max(g, b)));
        on = level > 0;
        if (on) brightness = percent(level);
        mode = 0;
    }

    private boolean scene(int action, int id, byte[] record) {
        if (action == 0) {
            scenes.remove(id);
        } else if (action == 1) {
            scenes.put(id, record);
        } else if (action == 2 && scenes.containsKey(id)) {
            byte[] s = scenes.get(id);
            int type = get(s, 0);
            if (type == 0) {
                // [00 l1 warm cold r g b]: all zero is "off"
                color(get(s, 2), get(s, 3), get(s, 4), get(s, 5), get(s, 6));
            } else {
                mode = type == 1 ? 1 : type == 3 ? 2 : 3;
                on = true;
            }
            return true;
        } else if (action == 3) {
            mode = 0;
            return true;
        }
        return false;
    }

    /**
     * Timer records are only stored, removed, or have their top enable bit flipped; nothing here
     * ever fires a timer at its set time, as a real light does.
     */
    private boolean timer(int action, int id, byte[] record) {
        byte[] t = timers.get(id);
        if (action == 0 || action == 2) {
            timers.put(id, record);
        } else if (action == 1) {
            timers.remove(id);
        } else if (t != null && t.length > 0 && (action == 3 || action == 4)) {
            t[0] = (byte) (action == 3 ? t[0] | 0x80 : t[0] & 0x7f);
        }
        return false;
    }

    /**
     * The SSID and password are stored and the 0xEA reply is sent as soon as every 8-byte part has
     * arrived; no network is actually joined, whereas a real gateway would try to connect.
     */
    private void wifi(byte[] p, List<byte[]> out) {
        int index = get(p, 1);
        if (index == 0) {
            wifi = new byte[get(p, 2)];
            wifiSsidLen = Math.min(get(p, 3), wifi.length);
            wifiParts = new BitSet();
        } else if (wifi != null) {
            int at = (index - 1) * 8;
            int n = Math.min(p.length - 2, wifi.length - at);
            if (n <= 0) return;
            System.arraycopy(p, 2, wifi, at, n);
            wifiParts.set(index);
        } else {
            return;
        }
        if (wifiParts.cardinality() < (wifi.length + 7) / 8) return;
        ssid = new String(wifi, 0, wifiSsidLen, StandardCharsets.UTF_8);
        wifiPassword = new String(wifi, wifiSsidLen, wifi.length - wifiSsidLen, StandardCharsets.UTF_8);
        wifi = null;
        byte[] t = new byte[10];
        t[0] = (byte) productId;
        t[1] = (byte) (productId >> 8);
        System.arraycopy(wifiMacBytes(), 0, t, 2, 6);
        out.add(packet(0xEA, 0x0211, t));
    }

    /**
     * An accepted image is only kept in memory for otaImage to return; nothing is installed or
     * restarted, unlike a real light, which applies the update.
     */
    private void ota(byte[] d) {
        if (d.length == 20) {
            int index = u16(d, 0);
            if (index == 0) {
                otaBuffer = new ByteArrayOutputStream();
                otaNext = 0;
                otaOk = true;
            }
            if (otaBuffer == null || index != otaNext || crc16(d) != u16(d, 18)) {
                otaOk = false;
                return;
            }
            otaBuffer.write(d, 2, 16);
            otaNext++;
        } else if (d.length == 4 && otaBuffer != null) {
            if (otaOk && u16(d, 0) == otaNext && crc16(d) == u16(d, 2)) {
                otaImage = otaBuffer.toByteArray();
            }
            otaBuffer = null;
        }
    }

    /** 0xDC packets, two 5-byte slots each: [addr, seq, brightness (0 = off), pidLo, pidHi]. */
    private List<byte[]> status(List<MeshLight> lights) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < lights.size(); i += 2) {
            byte[] t = new byte[10];
            for (int j = 0; j < 2 && i + j < lights.size(); j++) {
                MeshLight l = lights.get(i + j);
                l.seq = l.seq % 255 + 1;
                t[j * 5] = (byte) l.meshAddress;
                t[j * 5 + 1] = (byte) l.seq;
                t[j * 5 + 2] = (byte) (l.on ? Math.max(1, l.brightness) : 0);
                t[j * 5 + 3] = (byte) l.productId;
                t[j * 5 + 4] = (byte) (l.productId >> 8);
            }
            out.add(packet(0xDC, 0x0211, t));
        }
        return out;
    }

    /** [sno(3)][src LE][00 00][op][b8 b9 LE][10-byte tail], from this device. */
    private byte[] packet(int op, int b89, byte[] tail) {
        sno = sno % 0xffffff + 1;
        byte[] p = new byte[20];
        p[0] = (byte) sno;
        p[1] = (byte) (sno >> 8);
        p[2] = (byte) (sno >> 16);
        p[3] = (byte) meshAddress;
        p[4] = (byte) (meshAddress >> 8);
        p[7] = (byte) op;
        p[8] = (byte) b89;
        p[9] = (byte) (b89 >> 8);
        System.arraycopy(tail, 0, p, 10, 10);
        return p;
    }

    // ------------------------ helpers ------------------------

    private byte[] wifiMacBytes() {
        byte[] w = macBytes.clone();
        w[5]++;
        return w;
    }

    private byte[] key() {
        byte[] n = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 16);
        byte[] w = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 16);
        for (int i = 0; i < 16; i++) n[i] ^= w[i];
        return n;
    }

    /** rev(E(rand‖0⁸, K)[8..15]) as the login packets carry it. */
    private static byte[] check(byte[] rand, byte[] k) {
        byte[] e = AES.encrypt(Arrays.copyOf(rand, 16), k);
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) r[i] = e[15 - i];
        return r;
    }

    private static byte[] ltkOf(String n, String w) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(n.length(), w.length()); i++) {
            if (i < n.length()) sb.append(n.charAt(i));
            if (i < w.length()) sb.append(w.charAt(i));
        }
        try {
            return MessageDigest.getInstance("MD5").digest(sb.toString().getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] fail() {
        byte[] r = new byte[17];
        r[0] = 0x0E;
        return r;
    }

    private static String text(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i];
        return r;
    }

    private static int percent(int level) {
        return Math.max(1, Math.round(Math.min(level, 255) * 100f / 255));
    }

    private static int get(byte[] b, int i) {
        return i >= 0 && i < b.length ? b[i] & 0xff : 0;
    }

    private static int u16(byte[] b, int i) {
        return get(b, i) | get(b, i + 1) << 8;
    }

    private static boolean is(String s, UUID uuid) {
        return uuid.toString().equalsIgnoreCase(s);
    }

    static int crc16(byte[] b) {
        int crc = 0xffff;
        for (int i = 0; i < b.length - 2; i++) {
            crc ^= b[i] & 0xff;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
        }
        return crc;
    }
}
