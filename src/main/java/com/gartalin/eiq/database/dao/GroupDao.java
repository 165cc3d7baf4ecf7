/*
 * Declares reads and writes of the group table, scoped by uid, by id, or by uid plus multicast id.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.gartalin.eiq.database.entity.GizGroup;

import java.util.List;

@Dao
public interface GroupDao {

    @Query("SELECT * From `group` WHERE uid IN (:uid)")
    LiveData<List<GizGroup>> ldQueryGroups(String uid);

    @Query("SELECT * From `group` WHERE uid IN (:uid)")
    List<GizGroup> queryGroups(String uid);

    @Query("SELECT * From `group` WHERE id IN (:id)")
    GizGroup queryGroup(String id);

    /**
     * limit 1 keeps one group if several share the uid and multicast id.
     */
    @Query("SELECT * From `group` WHERE uid IN (:uid) AND multicast_id IN (:multicastId) limit 1")
    GizGroup queryGroup(String uid, String multicastId);

    /**
     * Returns the ids alone, one per group of the user.
     */
    @Query("SELECT id From `group` WHERE uid IN (:uid)")
    List<String> queryGroupIds(String uid);

    /**
     * REPLACE overwrites a group whose id already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GizGroup... groups);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<GizGroup> groups);

    @Update
    void update(GizGroup... groups);

    @Delete
    void delete(GizGroup... groups);

    @Delete
    void delete(List<GizGroup> groups);
}
