/*
 * Models one scene as Gson reads or writes it: top-level scene fields plus a list of TasksBean
 * entries, each of which may hold an AttrsBean. Field names are spelled in snake_case so Gson's
 * default naming maps them straight onto JSON keys with no annotations; only AttrsBean needs one.
 * toJsonString serializes the whole tree, nested beans included.
 */
package com.gartalin.eiq.api.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GizScene {

    private String remark;
    /**
     * Both timestamps stay raw strings; nothing here parses them, so whatever format the JSON
     * carries passes through unchanged.
     */
    private String created_at;
    private String updated_at;
    private String scene_name;
    private String id;
    /**
     * Null when the JSON has no tasks key, because Gson leaves an absent field at its Java
     * default; callers that iterate it must check for null first.
     */
    private List<TasksBean> tasks;

    @Override
    public String toString() {
        // Concatenating a null field prints the text null rather than throwing; tasks prints
        // through List.toString, which calls TasksBean.toString on each entry.
        return "GizScene{" +
                "remark='" + remark + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", scene_name='" + scene_name + '\'' +
                ", id='" + id + '\'' +
                ", tasks=" + tasks +
                '}';
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<TasksBean> getTasks() {
        return tasks;
    }

    public void setTasks(List<TasksBean> tasks) {
        this.tasks = tasks;
    }

    /**
     * Builds a fresh Gson with default settings on each call; null fields are left out of the
     * output, while primitive fields such as time and switchX are always written, even at 0 or
     * false.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * One element of the tasks array; each field maps by its exact spelling to a JSON key of the
     * same name.
     */
    public static class TasksBean {

        private String task_type;
        private String did;
        private String product_key;
        private String group_name;
        private String raw;
        /**
         * Null when the task JSON has no attrs key.
         */
        private AttrsBean attrs;
        private String dev_remark;
        /**
         * The only numeric field; it stays 0 when the key is absent, so a stored 0 can't be told
         * apart from a missing value.
         */
        private int time;
        private String group_id;
        private String verbose_name;
        private String dev_alias;

        @Override
        public String toString() {
            return "TasksBean{" +
                    "task_type='" + task_type + '\'' +
                    ", did='" + did + '\'' +
                    ", product_key='" + product_key + '\'' +
                    ", group_name='" + group_name + '\'' +
                    ", raw='" + raw + '\'' +
                    ", attrs=" + attrs +
                    ", dev_remark='" + dev_remark + '\'' +
                    ", time=" + time +
                    ", group_id='" + group_id + '\'' +
                    ", verbose_name='" + verbose_name + '\'' +
                    ", dev_alias='" + dev_alias + '\'' +
                    '}';
        }

        public String getTask_type() {
            return task_type;
        }

        public void setTask_type(String task_type) {
            this.task_type = task_type;
        }

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getProduct_key() {
            return product_key;
        }

        public void setProduct_key(String product_key) {
            this.product_key = product_key;
        }

        public String getGroup_name() {
            return group_name;
        }

        public void setGroup_name(String group_name) {
            this.group_name = group_name;
        }

        public String getRaw() {
            return raw;
        }

        public void setRaw(String raw) {
            this.raw = raw;
        }

        public AttrsBean getAttrs() {
            return attrs;
        }

        public void setAttrs(AttrsBean attrs) {
            this.attrs = attrs;
        }

        public String getDev_remark() {
            return dev_remark;
        }

        public void setDev_remark(String dev_remark) {
            this.dev_remark = dev_remark;
        }

        public int getTime() {
            return time;
        }

        public void setTime(int time) {
            this.time = time;
        }

        public String getGroup_id() {
            return group_id;
        }

        public void setGroup_id(String group_id) {
            this.group_id = group_id;
        }

        public String getVerbose_name() {
            return verbose_name;
        }

        public void setVerbose_name(String verbose_name) {
            this.verbose_name = verbose_name;
        }

        public String getDev_alias() {
            return dev_alias;
        }

        public void setDev_alias(String dev_alias) {
            this.dev_alias = dev_alias;
        }

        /**
         * Carries a single boolean read from and written to the JSON key switch.
         */
        public static class AttrsBean {

            /**
             * switch is a Java keyword and can't be a field name, so the field is switchX and this
             * annotation maps it to the key switch in both directions; it reads as false when the
             * key is missing.
             */
            @SerializedName("switch")
            private boolean switchX;

            public boolean isSwitchX() {
                return switchX;
            }

            public void setSwitchX(boolean switchX) {
                this.switchX = switchX;
            }
        }
    }
}
