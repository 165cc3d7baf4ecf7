/*
 * Room entity for a scene owned by an account, with its whole task list stored as one JSON string
 * column. Two parse methods read that string back as either of two task bean types, and
 * beanToString writes a list back into it, so both views share one serialized form.
 */
package com.gartalin.eiq.database.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.gartalin.eiq.api.entity.GizScene;
import com.gartalin.eiq.api.entity.SceneRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景实体
 */

@Entity(
        tableName = "scene",
        foreignKeys = @ForeignKey(entity = Account.class, parentColumns = "uid", childColumns = "uid", onDelete = ForeignKey.CASCADE),
        indices = {@Index("uid")})
public class MyScene {
    @PrimaryKey
    @NonNull
    public String sid;
    @NonNull
    @ColumnInfo
    public String uid;
    @ColumnInfo
    public String name;
    @ColumnInfo
    public String imageNamed;
    @ColumnInfo
    public int sceneId;
    // Kept private with a getter and setter so Room can map it. Other code reaches the tasks
    // through the parse and serialize methods.
    @ColumnInfo
    private String tasks;

    public String getTasks() {
        return tasks;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    // If tasks is null or empty, or Gson cannot read it, the result is an empty list.
    public List<GizScene.TasksBean> parseTaskBeans() {
        List<GizScene.TasksBean> tempList = new ArrayList<>();
        if (!TextUtils.isEmpty(tasks)) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // TasksBean objects rather than maps. If parsing throws, tempList keeps the empty
                // list created above.
                tempList = new Gson().fromJson(tasks, new TypeToken<List<GizScene.TasksBean>>() {
                }.getType());
            } catch (Exception e) {

            }
        }
        return tempList;
    }

    // Reads the same JSON as parseTaskBeans but into the request-side bean type. Gson skips JSON
    // fields that the type lacks.
    public List<SceneRequest.Tasksbean> parseRequestTasks() {
        List<SceneRequest.Tasksbean> tempList = new ArrayList<>();
        if (!TextUtils.isEmpty(tasks)) {
            try {
                tempList = new Gson().fromJson(tasks, new TypeToken<List<SceneRequest.Tasksbean>>() {
                }.getType());
            } catch (Exception e) {

            }
        }
        return tempList;
    }

    public void beanToString(List<GizScene.TasksBean> tasksBeans) {
        // Replaces the whole column value in memory only. The entity must still be saved for the
        // change to reach the table.
        tasks = new Gson().toJson(tasksBeans);
    }


    @Override
    public String toString() {
        return "MyScene{" +
                "sid='" + sid + '\'' +
                ", uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", imageNamed='" + imageNamed + '\'' +
                ", sceneId=" + sceneId +
                ", tasks='" + tasks + '\'' +
                '}';
    }
}
