/*
 * Room entity for the account table, keyed by uid, which the group, collection, device, scene and
 * scheduler entities reference with cascading deletes. The mesh name and mesh password are
 * computed from uid on each call and have no columns of their own.
 */
package com.gartalin.eiq.database.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "account",
        indices = {
                @Index("uid")})
public class Account {
    @NonNull
    @PrimaryKey
    public String uid;

    /**
     * uid的前六位
     **/
    public String getMeshName() {
        // For uid "abcdef123456" this returns "abcdef". A uid shorter than six characters gives
        // the literal "error" instead of throwing.
        if (uid.length() >= 6) {
            return uid.substring(0, 6);
        } else {
            return "error";
        }
    }

    /**
     * uid的倒数八位
     **/
    public String getMeshPassword() {
        // For the 12-character uid "abcdef123456", substring(12 - 8) returns "ef123456". A uid
        // shorter than eight characters gives "error".
        if (uid.length() >= 8) {
            return uid.substring(uid.length() - 8);
        } else {
            return "error";
        }
    }

    @ColumnInfo
    public boolean hasLoadDaultRes = false;
    @ColumnInfo
    public int location;
    @ColumnInfo
    public String email;
    @NonNull
    @ColumnInfo
    public String password;
    @ColumnInfo
    public String name;
    @ColumnInfo
    public String phone;
    @NonNull
    @ColumnInfo
    public String token;
    @ColumnInfo
    public String remake;

    @ColumnInfo
    public String lastLoginTimeMillis;

    // Leaves out the password, token and mesh password.
    @Override
    public String toString() {
        return "Account{" +
                "\nuid='" + uid + '\'' +
                ", MeshName='" + getMeshName() + '\'' +
                ", location=" + location +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", remake='" + remake + '\'' +
                ", lastLoginTimeMillis=" + lastLoginTimeMillis +
                "\n}";
    }
}
