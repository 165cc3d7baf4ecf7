/*
 * Decides whether a scanned device is the one to log in to automatically, and holds the mesh name
 * and password for that login along with optional address, product-id and signal conditions.
 */
package com.mivedex.mesh.core;

import com.mivedex.mesh.model.MeshDevice;

import java.util.Arrays;

/**
 * 自动登录过滤: 名字必须一致, meshAddress > 0 时一致, pids 非空时包含, rssi 设置时不低于
 */
public class AutoLoginFilter {
    private String name;
    private String password;
    private int meshAddress = 0;
    private int[] pids;
    private Integer rssi;

    public AutoLoginFilter(String meshName, String password) {
        this.name = meshName;
        this.password = password;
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

    public int[] getPids() {
        return pids;
    }

    public void setPids(int... pids) {
        this.pids = pids;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isTarget(MeshDevice dev) {
        // A null name rejects every device, and the comparison is exact and case-sensitive.
        if (name == null || !name.equals(dev.deviceName)) {
            return false;
        }
        if (meshAddress > 0 && meshAddress != dev.meshAddress) {
            return false;
        }
        // A null rssi means no minimum; after setRssi(-70), a device at -80 is rejected and one at
        // -65 passes.
        if (rssi != null && dev.rssi < rssi) {
            return false;
        }
        // An empty pid array, such as setPids() called with no arguments gives, imposes no product
        // filter.
        if (pids != null && pids.length > 0) {
            for (int pid : pids) {
                if (pid == dev.pid) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AutoLoginFilter{name=" + name + ", meshAddress=" + meshAddress
                + ", pids=" + Arrays.toString(pids) + ", rssi=" + rssi + "}";
    }
}
