/*
 * Declares reads and writes of device rows. Most queries are scoped by uid, and results come as a
 * plain list, as LiveData or as an RxJava Observable.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.gartalin.eiq.database.entity.MyDevice;

import io.reactivex.Observable;

import java.util.List;

@Dao
public interface DeviceDao {

    /**
     * REPLACE deletes a conflicting row and writes the new one, so inserting a known device
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MyDevice... myDevices);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<MyDevice> myDevices);

    @Delete
    void delete(MyDevice... myDevices);

    @Delete
    void delete(List<MyDevice> myDevices);

    @Update
    void update(MyDevice... myDevices);

    @Update
    void update(List<MyDevice> myDevices);

    /**
     * The Observable emits the list again after each change to the device table.
     */
    @Query("SELECT * From `device` WHERE uid IN (:uid)")
    Observable<List<MyDevice>> rxQueryDevices(String uid);

    @Query("SELECT * From `device` WHERE uid IN (:uid)")
    List<MyDevice> queryDevices(String uid);

    /**
     * A null productKey makes != NULL never true, so the list comes back empty.
     */
    @Query("SELECT * From `device` WHERE uid IN (:uid) And productKey != (:productKey) ")
    List<MyDevice> queryDevicesWithoutPK(String uid, String productKey);

    /**
     * in with one bound value acts as equality on productKey.
     */
    @Query("SELECT * From `device` WHERE uid IN (:uid) And productKey in (:productKey)")
    List<MyDevice> queryDevicesByPK(String uid, String productKey);

    /**
     * Returns only the did column of the same rows that queryDevicesByPK finds.
     */
    @Query("SELECT did From `device` WHERE uid IN (:uid) And productKey in (:productKey)")
    List<String> queryDevicesDidByPK(String uid, String productKey);

    @Query("SELECT * From `device` WHERE uid IN (:uid)")
    LiveData<List<MyDevice>> ldQueryDevices(String uid);

    /**
     * Returns null when no device has this did.
     */
    @Query("SELECT * From `device` WHERE did IN (:did)")
    MyDevice queryDevice(String did);

    @Query("SELECT * From `device` WHERE uid IN (:uid) and meshAddress IN (:meshAddress)")
    MyDevice queryDevice(String uid, int meshAddress);
}
