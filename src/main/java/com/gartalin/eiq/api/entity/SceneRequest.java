/*
 * Request model for a scene: a name, a remark and a list of Tasksbean entries. Unlike
 * GizScene.TasksBean, each task here carries only did, task_type, group_id and two fields with
 * fixed defaults, so a caller that sets just the first three still sends remark and raw.
 */
package com.gartalin.eiq.api.entity;

import java.util.List;

public class SceneRequest {

    /**
     * Plain string constants that callers can pass to setTask_type; nothing in this file checks
     * that task_type holds one of them.
     */
    public static final String TYPE_DEVICE = "device";
    public static final String TYPE_GROUP = "group";

    private String scene_name;
    private String remark;
    private List<Tasksbean> tasks;

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public List<Tasksbean> getTasks() {
        return tasks;
    }

    public void setTasks(List<Tasksbean> tasks) {
        this.tasks = tasks;
    }

    public static class Tasksbean {

        private String did;
        /**
         * These initializers run whenever a Tasksbean is constructed, so remark and raw keep these
         * values unless a setter replaces them. remark is the text of an empty JSON object held as
         * a String, not a nested object.
         */
        private String remark = "{}";
        private String task_type;
        private String raw = "AAAAAAAEAOQRAgYBAwAAAAAAAAA\\u003d";
        private String group_id;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getTask_type() {
            return task_type;
        }

        public void setTask_type(String task_type) {
            this.task_type = task_type;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getRaw() {
            return raw;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }
    }

}
