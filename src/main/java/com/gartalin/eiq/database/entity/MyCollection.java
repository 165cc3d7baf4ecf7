/*
 * Room entity for saved collection entries, owned by an account through uid and deleted with it.
 * The TYPE_ constants are declared for type, and the numeric fields start at 0.
 */
package com.gartalin.eiq.database.entity;

import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(
        tableName = "collection",
        foreignKeys = @ForeignKey(entity = Account.class, parentColumns = "uid", childColumns = "uid", onDelete = ForeignKey.CASCADE),
        indices = {@Index("uid")})

public class MyCollection {

    public static final int TYPE_PIC = 1;
    public static final int TYPE_RGBYW = 2;
    public static final int TYPE_RGBW = 3;
    public static final int TYPE_RGB = 4;

    public static final int TYPE_YW = 5;
    public static final int TYPE_SINGLE_LIGHT = 6;

    // If id is left at 0 on insert, Room assigns a new key.
    @PrimaryKey(autoGenerate = true)
    public int id;

    public int type;

    public String url;

    public int y = 0;

    public int w = 0;

    public int color = 0;

    public String uid;

}
