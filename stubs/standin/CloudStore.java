// Stand-in for the Gizwits cloud's records, in memory: users, device bindings, groups, scenes, timers and
// voice-service links. Shared by the SDK stand-in (com.gizwits.gizwifisdk) and CloudServer.
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * All records sit in static in-memory maps that clear() empties, so in this stub accounts,
 * bindings, groups, scenes and timers last only as long as the process, unlike the cloud.
 */
public class CloudStore {
    /** Product key a stand-in gateway's firmware reports when it comes online (the app's GATEWAY_MESH). */
    public static final String GATEWAY_PRODUCT_KEY = "144e364735d64cf0abfb9971a1107849";

    public static class User {
        public String uid, email, password, token;
        public final Set<Integer> auths = new TreeSet<>();
    }

    public static class Device {
        public String did, productKey, mac, alias, meshId, gwDid, remark = "";
        public final Set<String> users = new HashSet<>();
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Device> devices = new LinkedHashMap<>();
    static final Map<String, JsonObject> groups = new LinkedHashMap<>();
    static final Map<String, JsonObject> scenes = new LinkedHashMap<>();
    static final Map<String, JsonObject> schedulers = new LinkedHashMap<>();
    static final Map<String, String> authCodes = new HashMap<>();

    public static synchronized void clear() {
        users.clear();
        devices.clear();
        groups.clear();
        scenes.clear();
        schedulers.clear();
        authCodes.clear();
    }

    static String newId(int length) {
        return (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").substring(0, length);
    }

    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Registers an account; null when the email is taken. */
    public static synchronized User addUser(String email, String password) {
        if (email == null || password == null || userByEmail(email) != null) return null;
        User user = new User();
        user.uid = newId(32);
        user.token = newId(32);
        user.email = email;
        user.password = password;
        users.put(user.uid, user);
        return user;
    }

    public static synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    public static synchronized User login(String email, String password) {
        User user = email == null ? null : userByEmail(email);
        return user != null && user.password.equals(password) ? user : null;
    }

    public static synchronized User userByToken(String token) {
        for (User user : users.values()) {
            if (user.token.equals(token)) return user;
        }
        return null;
    }

    /** The user whose uid and token match, else null. */
    public static synchronized User user(String uid, String token) {
        User user = uid == null ? null : users.get(uid);
        return user != null && user.token.equals(token) ? user : null;
    }

    static String normalizeMac(String mac) {
        return mac == null ? null : mac.replace(":", "").toLowerCase(Locale.US);
    }

    /** Binds (or re-binds) the device with this product key and MAC to the user and returns its record. */
    public static synchronized Device bind(String uid, String productKey, String mac, String meshId, String alias, String gwDid) {
        String m = normalizeMac(mac);
        Device device = null;
        for (Device d : devices.values()) {
            if (d.mac.equals(m) && d.productKey.equals(productKey)) device = d;
        }
        if (device == null) {
            device = new Device();
            device.did = newId(22);
            device.productKey = productKey;
            device.mac = m;
            devices.put(device.did, device);
        }
        if (meshId != null) device.meshId = meshId;
        if (alias != null) device.alias = alias;
        device.gwDid = gwDid;
        device.users.add(uid);
        return device;
    }

    public static synchronized Device device(String did) {
        return did == null ? null : devices.get(did);
    }

    public static synchronized List<Device> devices(String uid) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.users.contains(uid)) list.add(device);
        }
        return list;
    }

    public static synchronized boolean unbind(String uid, String did) {
        Device device = device(did);
        if (device == null || !device.users.remove(uid)) return false;
        for (JsonObject group : groups.values()) {
            if (uid.equals(group.get("uid").getAsString())) CloudServer.remove(group.getAsJsonArray("dids"), did);
        }
        return true;
    }

    /** Issues a one-time code with which a voice platform links its service type to the user. */
    static synchronized String newAuthCode(User user, int type) {
        String code = newId(8).toUpperCase(Locale.US);
        authCodes.put(code, user.uid + ":" + type);
        return code;
    }

    /** The voice platform's side: redeeming a code links its service type to the user. */
    public static synchronized boolean redeemAuthCode(String code) {
        String entry = authCodes.remove(code);
        if (entry == null) return false;
        String[] parts = entry.split(":");
        User user = users.get(parts[0]);
        if (user == null) return false;
        user.auths.add(Integer.parseInt(parts[1]));
        return true;
    }
}
