/*
 * Carries one scheduler entry as parsed from the answer; its fields are private and have getters
 * only, so no code here can change an entry.
 */
package com.gartalin.eiq.api.entity;

/**
 * One entry of GET common_scheduler. remark holds "timerId:onoff".
 */
public class GizScheduler {

    private String id;
    /**
     * A primitive, so it reads false whenever no value was set.
     */
    private boolean enabled;
    private String group_id;
    private String scene_id;
    private String did;
    private String raw;
    private String remark;
    /**
     * Repeat and time stay text; nothing here parses them.
     */
    private String repeat;
    private String time;

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getGroup_id() {
        return group_id;
    }

    public String getScene_id() {
        return scene_id;
    }

    public String getDid() {
        return did;
    }

    public String getRaw() {
        return raw;
    }

    public String getRemark() {
        return remark;
    }

    public String getRepeat() {
        return repeat;
    }

    public String getTime() {
        return time;
    }
}
