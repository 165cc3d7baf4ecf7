/*
 * Declares the reads and writes on the `scene` table for MyScene rows. Rows are fetched by owner
 * uid, by uid plus sceneId or name, or by sid, either as blocking calls or as LiveData or an
 * RxJava Observable that follow later changes. Insert, delete and update each take varargs or a
 * List, and inserts replace a conflicting row instead of failing.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.gartalin.eiq.database.entity.MyScene;

import io.reactivex.Observable;

import java.util.List;

@Dao
public interface SceneDao {

    /**
     * IN with a single bound value acts as an equality test, so a null uid matches no rows.
     */
    @Query("SELECT * From `scene` WHERE uid IN (:uid)")
    LiveData<List<MyScene>> ldQueryScenes(String uid);


    @Query("SELECT * From `scene` WHERE uid IN (:uid)")
    List<MyScene> queryScenes(String uid);


    @Query("SELECT * From `scene` WHERE uid IN (:uid) AND sceneId IN (:sceneId) limit 1")
    LiveData<MyScene> ldQueryScene(String uid,int sceneId);

    @Query("SELECT * From `scene` WHERE uid IN (:uid) AND sceneId IN (:sceneId) limit 1")
    MyScene queryScene(String uid,int sceneId);

    @Query("SELECT * From `scene` WHERE uid IN (:uid) AND name IN (:name)")
    List<MyScene> queryScene(String uid,String name);

    /**
     * Has no LIMIT, so the single-object return keeps one row even if several share the sid.
     */
    @Query("SELECT * From `scene` WHERE sid IN (:sid) ")
    MyScene queryScene(String sid);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MyScene... list);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<MyScene> list);


    @Delete
    void delete(MyScene... scenes);


    @Delete
    void delete(List<MyScene> list);

    @Update
    void update(MyScene... list);

    @Update
    void update(List<MyScene> list);



    @Query("SELECT * From `scene` WHERE uid IN (:uid)")
    Observable<List<MyScene>> rxQueryScenes(String uid);
}
