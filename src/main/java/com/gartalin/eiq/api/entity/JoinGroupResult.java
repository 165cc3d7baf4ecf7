package com.gartalin.eiq.api.entity;

import java.util.List;

/**
 * Answer of POST group/{id}/devices: the dids accepted and refused.
 */
public class JoinGroupResult {

    /**
     * failed has no getter and is read only by toString.
     */
    private List<String> success;
    private List<String> failed;

    public List<String> getSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "JoinGroupResult{" +
                "success=" + success +
                ", failed=" + failed +
                '}';
    }
}
