/*
 * Decodes a 20-byte alarm report into public fields and keeps a weekday mask for weekly alarms.
 * parse fills the fields from fixed byte offsets, and byte 12 packs the action, repeat mode and
 * enable flag, so one byte drives three fields. A daily alarm takes month and day, while a weekly
 * one takes the week mask instead. The two setWeek overloads write that mask and getWeekRepeat
 * unpacks it into seven flags.
 */
package com.mivedex.mesh.model;

import java.io.Serializable;
import java.util.Arrays;

public class Alarm implements Serializable {
    public enum Repeat {
        DAY(0, "day"),
        WEEK(2, "week");

        int type;
        String name;

        Repeat(int type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    public enum Action {
        OFF(0, "off"),
        ON(1, "on"),
        SCENE(2, "scene");

        int type;
        String name;

        Action(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }
    }

    public int meshAddress;
    public boolean valid;

    public int alarmId;
    public Alarm.Action action;
    public Alarm.Repeat repeat;
    public boolean enable;

    public int month;
    public int day;
    private int week;

    public int hour;
    public int minute;
    public int second;

    public int sceneId;
    public int count;


    public void parse(byte[] data) {
        // Any other length returns at once and leaves all fields as they were.
        if (data.length != 20) return;
        // Little-endian 16-bit address: data[3]=0x34 and data[4]=0x12 give 0x1234.
        meshAddress = ((data[4] & 0xff) << 8 | data[3] & 0xff);
        valid = (data[10] == (byte) 0xa5);
        alarmId = (data[11] & 0xff);
        // The low nibble picks the action, and values other than 1 and 2 fall back to OFF; for
        // data[12]=0x92 the nibble is 2, so SCENE.
        switch (data[12]&0x0f) {
            case 1:
                action = Action.ON;
                break;
            case 2:
                action = Action.SCENE;
                break;
            default:
                action = Action.OFF;
        }
        // Bits 4 to 6 give the repeat code; 0x92 yields 1, and any nonzero code is treated as
        // weekly.
        int rep = (data[12] & 0x70) >> 4;
        if (rep == 0) {
            repeat = Repeat.DAY;
            month = (data[13] & 0xff);
            day = (data[14] & 0xff);
        } else {
            repeat = Repeat.WEEK;
            setWeek(data[14]);
        }
        // The top bit of the same byte; 0x92 has it set, so enable is true.
        enable = ((data[12] & 0x80) == 0x80);
        hour = (data[15] & 0xff);
        minute = (data[16] & 0xff);
        second = (data[17] & 0xff);
        sceneId = (data[18] & 0xff);
        count = (data[19] & 0xff);
    }

    public void setWeek(int week){
        this.week = week;
    }

    public int getWeek(){
        return week;
    }

    public void setWeek(boolean monday,boolean tuesday,boolean wednesday,boolean thursday,boolean friday,boolean saturday,boolean sunday){
        week = 0;
        // Bit 0 is Monday through bit 6 Sunday, so Monday, Wednesday and Sunday give 1+4+64=69.
        week = (monday? 1:0) + (tuesday? 2:0) + (wednesday? 4:0) + (thursday? 8:0) + (friday? 16:0) + (saturday? 32:0) + (sunday? 64:0);
    }

    public boolean[] getWeekRepeat(){
        boolean[] repeat = new boolean[7];
        Arrays.fill(repeat,false);
        // Index 0 reads bit 0 (Monday) and index 6 reads bit 6 (Sunday), mirroring setWeek; a mask
        // of 69 sets indexes 0, 2 and 6.
        repeat[0] = ((week & 0x01) == 0x01);
        repeat[1] = ((week >> 1 & 0x01) == 0x01);
        repeat[2] = ((week >> 2 & 0x01) == 0x01);
        repeat[3] = ((week >> 3 & 0x01) == 0x01);
        repeat[4] = ((week >> 4 & 0x01) == 0x01);
        repeat[5] = ((week >> 5 & 0x01) == 0x01);
        repeat[6] = ((week >> 6 & 0x01) == 0x01);
        return repeat;
    }

    @Override
    public String toString() {
        return "Alarm{" +
                "meshAddress=" + meshAddress +
                ", valid=" + valid +
                ", alarmId=" + alarmId +
                ", action=" + action +
                ", repeat=" + repeat +
                ", month=" + month +
                ", day=" + day +
                ", week=" + week +
                ", enable=" + enable +
                ", hour=" + hour +
                ", minute=" + minute +
                ", second=" + second +
                ", sceneId=" + sceneId +
                ", count=" + count +
                '}';
    }
}
