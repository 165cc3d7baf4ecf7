package com.gartalin.eiq.api.entity;

/**
 * One entry of GET group/{id}/devices.
 */
public class GizGroupDevice {

    /**
     * Only the did of each entry is kept.
     */
    private String did;

    public String getDid() {
        return did;
    }
}
