/*
 * Declares operations on the `scheduler` table for MyScheduler rows: a replacing insert, update
 * and delete of given entities, and reads of all rows for a uid, blocking or as LiveData.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.gartalin.eiq.database.entity.MyScheduler;

import java.util.List;

@Dao
public interface SchedulerDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MyScheduler... list);

    @Query("SELECT * FROM scheduler WHERE uid IN (:uid)")
    LiveData<List<MyScheduler>> ldQuerySchedulers(String uid);


    @Query("SELECT * FROM scheduler WHERE uid IN (:uid)")
    List<MyScheduler> querySchedulers(String uid);


    /**
     * limit 1 keeps a single row even when several rows share this uid and timerId.
     */
    @Query("SELECT * FROM scheduler WHERE uid IN (:uid) AND timerId IN (:timerId) limit 1")
    MyScheduler queryScheduler(String uid, int timerId);

    @Update
    void update(MyScheduler... list);

    @Delete
    void delete(MyScheduler... list);
}
