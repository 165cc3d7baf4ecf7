/*
 * Room entity for a timer owned by an account. It also serves as a list item for a multi-type
 * adapter. repeat holds day names as text, and two helpers read it in the same Sunday-to-Saturday
 * order: one into seven booleans and one into a bit mask. The three TYPE_ constants are declared
 * for the type field.
 */
package com.gartalin.eiq.database.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * 定时任务实体
 */

@Entity(
        tableName = "scheduler",
        foreignKeys = @ForeignKey(entity = Account.class, parentColumns = "uid", childColumns = "uid", onDelete = ForeignKey.CASCADE),
        indices = {@Index("uid")})
public class MyScheduler implements MultiItemEntity {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_SCENE = 1;
    public static final int TYPE_DEVICE = 2;

    @NonNull @PrimaryKey
    public String id;

    public int timerId;

    public boolean onoff;
    public int type;
    public String targetId;
    public String repeat;
    public String uid;
    public boolean enabled;
    public String time;
    public String raw;

    // A null or empty repeat gives all false. Days are matched by substring, so separators and
    // order do not matter: "wed,mon" sets indices 1 and 3.
    public boolean[] getWeekCheck() {
        boolean[] weekCheck = new boolean[7];
        if (TextUtils.isEmpty(repeat)) {
            return weekCheck;
        }

        // index 0: Sunday ... index 6: Saturday
        weekCheck[0] = repeat.contains("sun");
        weekCheck[1] = repeat.contains("mon");
        weekCheck[2] = repeat.contains("tue");
        weekCheck[3] = repeat.contains("wed");
        weekCheck[4] = repeat.contains("thu");
        weekCheck[5] = repeat.contains("fri");
        weekCheck[6] = repeat.contains("sat");
        return weekCheck;
    }

    // Sunday is bit 0 and Saturday is bit 6, the same order as getWeekCheck. Each day adds a
    // distinct bit, so the sum equals a bitwise OR. Example: "mon,fri" gives 0x02 + 0x20 = 0x22
    // (34), and all seven days give 0x7F (127).
    public int getSelectDays() {
        int selDayValue = 0;
        selDayValue += repeat.contains("sun") ? 0x01 : 0x00;
        selDayValue += repeat.contains("mon") ? 0x02 : 0x00;
        selDayValue += repeat.contains("tue") ? 0x04 : 0x00;
        selDayValue += repeat.contains("wed") ? 0x08 : 0x00;
        selDayValue += repeat.contains("thu") ? 0x10 : 0x00;
        selDayValue += repeat.contains("fri") ? 0x20 : 0x00;
        selDayValue += repeat.contains("sat") ? 0x40 : 0x00;
        return selDayValue;
    }


    @Override
    public String toString() {
        return "MyScheduler{" +
                "id='" + id + '\'' +
                ", timerId=" + timerId +
                ", onoff=" + onoff +
                ", type=" + type +
                ", targetId='" + targetId + '\'' +
                ", repeat='" + repeat + '\'' +
                ", uid='" + uid + '\'' +
                ", enabled=" + enabled +
                ", time='" + time + '\'' +
                ", raw='" + raw + '\'' +
                '}';
    }

    // Returns 1 for every scheduler, whatever the type field holds, so a multi-item adapter treats
    // them all as one view type.
    @Override
    public int getItemType() {
        return 1;
    }
}
