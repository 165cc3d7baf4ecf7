/*
 * Wraps one MyScheduler as a header row of the expandable scheduler list; type and level 0 route
 * it to the adapter's header branch, and its sub items, of type MyScheduler, are the rows shown
 * when it expands. The adapter reads the formatted time, AM/PM label, enabled flag and target name
 * from it on each bind.
 */
package com.gartalin.eiq.scheduler2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.gartalin.eiq.database.AppDatabase;
import com.gartalin.eiq.database.entity.MyScheduler;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class SchedulerParentItem extends AbstractExpandableItem<MyScheduler> implements MultiItemEntity {

    /**
     * Every helper reads this field on each call, so replacing it changes what the next bind
     * shows.
     */
    private MyScheduler scheduler;

    public SchedulerParentItem(MyScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public int getItemType() {
        return 0;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    public MyScheduler getScheduler()
    {
        return scheduler;
    }

    public void setScheduler(MyScheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    /**
     * Only hours above 12 are reduced: "17:05" gives 05:05, "12:30" stays 12:30 with PM, and a
     * malformed time gives 00:00.
     */
    @SuppressLint("DefaultLocale")
    String getTimeTxt() {
        String[] split = scheduler.time.split(":");
        int hour = 0;
        int min = 0;
        if (split.length == 2) {
            hour = Integer.parseInt(split[0]);
            if (hour > 12) {
                hour = hour - 12;
            }
            min = Integer.parseInt(split[1]);
        }
        return String.format("%02d:%02d", hour, min);

    }


    String getAmPm() {

        String[] split = scheduler.time.split(":");
        if (split.length == 2) {
            int hour = Integer.parseInt(split[0]);
            if (hour >= 12) {
                return "PM";
            }
        }
        return "AM";
    }

    /**
     * Returns enabled, which the header switch shows; onoff is not read.
     */
    boolean enable() {
        return scheduler.enabled;
    }

    boolean[] getWeekRepeat() {

        return scheduler.getWeekCheck();
    }


    /**
     * Type 0 names a group and type 1 a scene, each found by targetId through a database query on
     * the calling thread; any other type gives an empty string.
     */
    String getTarget(Context context) {
        switch (scheduler.type) {
            case 0:
                return AppDatabase.getInstance(context).getGroupDao()
                        .queryGroup(scheduler.targetId).getGroup_name();
            case 1:
                return AppDatabase.getInstance(context).getSceneDao()
                        .queryScene(scheduler.targetId).name;
            default:
                return "";
        }
    }
}
