/*
 * Reads, inserts and updates account rows keyed by uid.
 */
package com.gartalin.eiq.database.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.gartalin.eiq.database.entity.Account;

@Dao
public interface AccountDao {

    /**
     * IN with one bound value acts as equality; limit 1 returns at most one row, or null when none
     * matches.
     */
    @Query("SELECT * From `account` WHERE uid IN (:uid) limit 1")
    Account getAccount(String uid);

    /**
     * The LiveData re-queries after changes to the account table.
     */
    @Query("SELECT * From `account` WHERE uid IN (:uid) limit 1")
    LiveData<Account> queryAccount(String uid);

    // ABORT, not REPLACE: replacing the row would cascade-delete the user's data.
    @Insert
    void insert(Account account);

    @Update
    void update(Account account);
}
