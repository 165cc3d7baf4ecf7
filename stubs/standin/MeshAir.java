// Stand-in for the air between BLE mesh devices: the stand-in lights and gateways in range, by MAC.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MeshAir {
    private static final Map<String, MeshLight> devices = new LinkedHashMap<>();

    private MeshAir() {
    }

    public static synchronized void put(MeshLight light) {
        devices.put(key(light.getMac()), light);
    }

    public static synchronized MeshLight find(String mac) {
        return mac == null ? null : devices.get(key(mac));
    }

    public static synchronized List<MeshLight> all() {
        return new ArrayList<>(devices.values());
    }

    /** Removes every device; open links end silently. */
    public static synchronized void clear() {
        for (MeshLight light : devices.values()) {
            light.drop(false);
        }
        devices.clear();
    }

    /**
     * The gateway with this Wi-Fi MAC puts a plain mesh packet (as MeshRequest.getBytes) on its mesh
     * and returns the plain 20-byte notify packets the mesh answers.
     */
    public static synchronized List<byte[]> relay(String gatewayWifiMac, byte[] plainPacket) {
        for (MeshLight light : devices.values()) {
            if (light.isGateway() && key(light.getWifiMac()).equals(key(gatewayWifiMac))) {
                return light.mesh(plainPacket);
            }
        }
        return new ArrayList<>();
    }

    static String key(String mac) {
        return mac == null ? "" : mac.replace(":", "").replace("-", "").toUpperCase(Locale.US);
    }
}
