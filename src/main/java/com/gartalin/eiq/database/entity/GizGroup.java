/*
 * Room entity for the group table. Each row has its own id and belongs to one account through uid,
 * so deleting that account deletes its groups. The fields are private, and Room reads and writes
 * the columns through the plain getters and setters. getMeshAddress turns the stored multicast_id
 * text into a number that callers such as the device adapter use as a mesh target.
 */
package com.gartalin.eiq.database.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import org.jetbrains.annotations.NotNull;

@Entity(
        tableName = "group",
        foreignKeys = @ForeignKey(entity = Account.class, parentColumns = "uid", childColumns = "uid", onDelete = ForeignKey.CASCADE),
        indices = {@Index("uid")})
public class GizGroup {

    // Primary key and must be non-null before insert. The annotation on setId marks the same rule.
    @NonNull
    @PrimaryKey
    private String id;
    // Links the row to account.uid. The index lets cascade deletes and per-account lookups find
    // rows without scanning the whole table.
    @NonNull
    @ColumnInfo
    private String uid;
    @ColumnInfo
    private String remark;
    // Stored as text; getMeshAddress parses it on demand.
    @ColumnInfo
    private String multicast_id;
    @ColumnInfo
    private String created_at;
    @ColumnInfo
    private String updated_at;
    @ColumnInfo
    private String gw_did;
    @ColumnInfo
    private String group_name;
    @ColumnInfo
    private String product_key;
    @ColumnInfo
    private String verbose_name;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMulticast_id() {
        return multicast_id;
    }

    public void setMulticast_id(String multicast_id) {
        this.multicast_id = multicast_id;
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

    public String getGw_did() {
        return gw_did;
    }

    public void setGw_did(String gw_did) {
        this.gw_did = gw_did;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getProduct_key() {
        return product_key;
    }

    public void setProduct_key(String product_key) {
        this.product_key = product_key;
    }

    public String getVerbose_name() {
        return verbose_name;
    }

    public void setVerbose_name(String verbose_name) {
        this.verbose_name = verbose_name;
    }

    @NotNull
    public String getId() {
        return id;
    }

    public void setId(@NotNull String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "GizGroup{" +
                "id='" + id + '\'' +
                ", uid='" + uid + '\'' +
                ", remark='" + remark + '\'' +
                ", multicast_id='" + multicast_id + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", gw_did='" + gw_did + '\'' +
                ", group_name='" + group_name + '\'' +
                ", product_key='" + product_key + '\'' +
                ", verbose_name='" + verbose_name + '\'' +
                '}';
    }

    // Parses multicast_id as a mesh address; null, empty or any non-digit string gives 0. A digit
    // string above Integer.MAX_VALUE throws.
    public int getMeshAddress() {
        // The emptiness check has to come first: isDigitsOnly reports true for an empty string,
        // and parseInt would then throw. Example: "32769" gives 32769, while "0x8001" and "-5"
        // fail the digit check and give 0.
        if (!TextUtils.isEmpty(multicast_id) && TextUtils.isDigitsOnly(multicast_id)) {
            return Integer.parseInt(multicast_id);
        } else {
            return 0;
        }
    }
}
