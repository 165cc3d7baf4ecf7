/*
 * Wraps the device list of a bindings answer behind a single getter.
 */
package com.gartalin.eiq.api.entity;

import java.util.List;

/**
 * Answer of GET bindings.
 */
public class GizDevices {

    private List<DevicesBean> devices;

    public List<DevicesBean> getDevices() {
        return devices;
    }
}
