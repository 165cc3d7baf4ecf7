/*
 * Queries a user's saved collection entries by type, each as LiveData, and inserts or deletes
 * entries.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.gartalin.eiq.database.entity.MyCollection;

import java.util.List;

@Dao
public interface CollectionDao {

    /**
     * Type 1 rows are the ones PicFragment shows by their url.
     */
    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type = 1")
    LiveData<List<MyCollection>> queryPicture(String uid);

    // every colour entry (types 2-6)
    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type != 1")
    LiveData<List<MyCollection>> queryRGBYW(String uid);

    /**
     * Types 3 and 4 both match, so every type 4 row also appears in this list.
     */
    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type IN (3, 4)")
    LiveData<List<MyCollection>> queryRGBW(String uid);

    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type = 4")
    LiveData<List<MyCollection>> queryRGB(String uid);

    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type = 5")
    LiveData<List<MyCollection>> queryYW(String uid);

    @Query("SELECT * From `collection` WHERE uid IN (:uid) AND type = 6")
    LiveData<List<MyCollection>> querySingleLight(String uid);

    /**
     * Uses the default ABORT conflict handling, so a clashing row fails the whole call.
     */
    @Insert
    void insert(MyCollection... collections);

    /**
     * Rows are matched by id only; the other fields of the passed objects are ignored.
     */
    @Delete
    void delete(MyCollection... collections);
}
