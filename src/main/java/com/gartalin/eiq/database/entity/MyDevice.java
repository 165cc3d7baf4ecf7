/*
 * Room entity for a device, keyed by did and tied to its owning account through uid, which deletes
 * it along with that account. The device list adapter uses meshAddress to match live status
 * entries to rows.
 */
package com.gartalin.eiq.database.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * 设备实体
 */
@Entity(
        tableName = "device",
        foreignKeys = @ForeignKey(entity = Account.class, parentColumns = "uid", childColumns = "uid", onDelete = ForeignKey.CASCADE),
        indices = {@Index("uid")}
)
public class MyDevice {


    // The diff callback compares did to decide whether two list rows are the same device.
    @PrimaryKey
    @NonNull
    public String did;
    @NonNull
    public String uid;
    public String gid;
    public String gw_id;
    public String name;
    public int meshAddress;
    @NonNull
    public String mac;
    public String productKey;
    public String remark;


    @Override
    public String toString() {
        return "MyDevice{" +
                "did='" + did + '\'' +
                ", uid='" + uid + '\'' +
                ", gid='" + gid + '\'' +
                ", gw_id='" + gw_id + '\'' +
                ", name='" + name + '\'' +
                ", meshAddress=" + meshAddress +
                ", mac='" + mac + '\'' +
                ", productKey=" + productKey +
                ", remark='" + remark + '\'' +
                '}';
    }
}
