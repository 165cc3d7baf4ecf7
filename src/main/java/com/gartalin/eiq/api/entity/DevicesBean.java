package com.gartalin.eiq.api.entity;

/**
 * One bound device of GET bindings. mesh_id and mac are hex text, remark is Base64.
 */
public class DevicesBean {

    /**
     * The snake_case names mirror the answer's keys. Getters return the text as received: mesh_id
     * and mac stay hex, and remark stays Base64.
     */
    private String did;
    private String gw_did;
    private String product_key;
    private String mesh_id;
    private String remark;
    private String mac;
    private String dev_alias;

    public String getDid() {
        return did;
    }

    public String getGw_did() {
        return gw_did;
    }

    public String getProduct_key() {
        return product_key;
    }

    public String getMesh_id() {
        return mesh_id;
    }

    public String getRemark() {
        return remark;
    }

    public String getMac() {
        return mac;
    }

    public String getDev_alias() {
        return dev_alias;
    }
}
