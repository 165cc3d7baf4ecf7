/*
 * Opens the app's single Room database file, with six entity tables and six DAO getters;
 * getInstance builds it lazily, once per process.
 */
package com.gartalin.eiq.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.gartalin.eiq.database.dao.AccountDao;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.dao.GroupDao;
import com.gartalin.eiq.database.dao.SceneDao;
import com.gartalin.eiq.database.dao.SchedulerDao;
import com.gartalin.eiq.database.entity.Account;
import com.gartalin.eiq.database.entity.GizGroup;
import com.gartalin.eiq.database.entity.MyCollection;
import com.gartalin.eiq.database.entity.MyDevice;
import com.gartalin.eiq.database.entity.MyScene;
import com.gartalin.eiq.database.entity.MyScheduler;

@Database(entities = {Account.class, GizGroup.class, MyDevice.class, MyScene.class, MyScheduler.class, MyCollection.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static final String DB_NAME = "eiq.db";
    // volatile, so a thread that reads it outside the lock sees a fully built instance.
    private static volatile AppDatabase instance;

    // Double-checked locking: the unlocked test skips the lock once the instance is built, and the
    // locked test stops two threads from both building it. Only the first caller's context is
    // used; later contexts are ignored.
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding the caller's
                    // activity, and allowMainThreadQueries lets the blocking DAO calls run on the
                    // UI thread.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract AccountDao getAccountDao();

    public abstract GroupDao getGroupDao();

    public abstract DeviceDao getDeviceDao();

    public abstract SceneDao getSceneDao();

    public abstract SchedulerDao getSchedulerDao();

    public abstract CollectionDao getCollectionDao();
}
