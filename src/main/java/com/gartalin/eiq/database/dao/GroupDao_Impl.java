/*
 * Implements GroupDao on the group table. Writes go through three adapters that share bindGroup
 * and bindString, and each write runs in a transaction. Reads bind their uid or id into a pooled
 * statement, run it, and turn the rows into GizGroup objects through readGroups. ldQueryGroups
 * instead keeps its bound statement for a LiveData that reruns on changes to the group table,
 * while the two queryGroup overloads share queryFirst to return one group or null.
 */
package com.gartalin.eiq.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.gartalin.eiq.database.entity.GizGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so a group with an existing id is overwritten.
   */
  private final EntityInsertionAdapter<GizGroup> __insertionAdapterOfGizGroup;

  /**
   * Deletes by id alone; the other fields of the passed group are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<GizGroup> __deletionAdapterOfGizGroup;

  /**
   * Updates use OR ABORT, so a constraint clash fails the call and rolls back the transaction.
   */
  private final EntityDeletionOrUpdateAdapter<GizGroup> __updateAdapterOfGizGroup;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // `group` is an SQL keyword and stays back-quoted in every statement.
    this.__insertionAdapterOfGizGroup = new EntityInsertionAdapter<GizGroup>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `group`(`id`,`uid`,`remark`,`multicast_id`,`created_at`,`updated_at`,`gw_did`,`group_name`,`product_key`,`verbose_name`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GizGroup value) {
        bindGroup(stmt, value);
      }
    };
    this.__deletionAdapterOfGizGroup = new EntityDeletionOrUpdateAdapter<GizGroup>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `group` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GizGroup value) {
        // A null id binds NULL, and `id` = NULL matches no row, so nothing is deleted.
        bindString(stmt, 1, value.getId());
      }
    };
    this.__updateAdapterOfGizGroup = new EntityDeletionOrUpdateAdapter<GizGroup>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `group` SET `id` = ?,`uid` = ?,`remark` = ?,`multicast_id` = ?,`created_at` = ?,`updated_at` = ?,`gw_did` = ?,`group_name` = ?,`product_key` = ?,`verbose_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GizGroup value) {
        bindGroup(stmt, value);
        // The WHERE value is the same id as slot 1, so an update locates the row by its current id
        // and cannot change that id.
        bindString(stmt, 11, value.getId());
      }
    };
  }

  private static void bindGroup(SupportSQLiteStatement stmt, GizGroup value) {
    // The ten slots follow the column order of both the INSERT and the UPDATE lists; changing
    // either list means changing this order too.
    bindString(stmt, 1, value.getId());
    bindString(stmt, 2, value.getUid());
    bindString(stmt, 3, value.getRemark());
    bindString(stmt, 4, value.getMulticast_id());
    bindString(stmt, 5, value.getCreated_at());
    bindString(stmt, 6, value.getUpdated_at());
    bindString(stmt, 7, value.getGw_did());
    bindString(stmt, 8, value.getGroup_name());
    bindString(stmt, 9, value.getProduct_key());
    bindString(stmt, 10, value.getVerbose_name());
  }

  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    // Every GizGroup field bound here is a String, so null maps to SQL NULL and anything else to
    // text.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(GizGroup... groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All the passed groups go in one transaction. An exception on any of them skips
      // setTransactionSuccessful, so endTransaction rolls back the whole batch.
      __insertionAdapterOfGizGroup.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<GizGroup> groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same as the varargs form, for a List.
      __insertionAdapterOfGizGroup.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GizGroup... groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per group; a group with no matching id changes nothing
      // and raises no error.
      __updateAdapterOfGizGroup.handleMultiple(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GizGroup... groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGizGroup.handleMultiple(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<GizGroup> groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An empty list runs no statement but still opens and commits the transaction.
      __deletionAdapterOfGizGroup.handleMultiple(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<GizGroup>> ldQueryGroups(final String uid) {
    final String _sql = "SELECT * From `group` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null uid binds NULL, and uid IN (NULL) matches no row.
    bindString(_statement, 1, uid);
    // The statement is kept for the LiveData's life and released in finalize; each run opens and
    // closes its own cursor.
    return __db.getInvalidationTracker().createLiveData(new String[]{"group"}, false, new Callable<List<GizGroup>>() {
      @Override
      public List<GizGroup> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return readGroups(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<GizGroup> queryGroups(final String uid) {
    final String _sql = "SELECT * From `group` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, uid);
    // Runs synchronously on the caller's thread and closes both the cursor and the statement in
    // finally, even if mapping throws.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      return readGroups(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GizGroup queryGroup(final String id) {
    final String _sql = "SELECT * From `group` WHERE id IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, id);
    // This SQL has no limit, so queryFirst reads every matching row and keeps the first.
    return queryFirst(_statement);
  }

  @Override
  public GizGroup queryGroup(final String uid, final String multicastId) {
    final String _sql = "SELECT * From `group` WHERE uid IN (?) AND multicast_id IN (?) limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    bindString(_statement, 1, uid);
    bindString(_statement, 2, multicastId);
    // With limit 1, queryFirst sees at most one row.
    return queryFirst(_statement);
  }

  @Override
  public List<String> queryGroupIds(final String uid) {
    final String _sql = "SELECT id From `group` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Only id is selected, so it is column 0.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // A NULL id is added to the list as null.
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // null when no row matches; only the first row is read.
  private GizGroup queryFirst(RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final List<GizGroup> _list = readGroups(_cursor);
      // No rows give an empty list and so null; three rows return the first one in cursor order.
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      _cursor.close();
      // The statement is released here, so callers must not reuse it.
      _statement.release();
    }
  }

  private static List<GizGroup> readGroups(Cursor _cursor) {
    // Indexes are looked up by name, so they do not depend on the column order of SELECT *, and a
    // missing column throws before any row is read.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
    final int _cursorIndexOfMulticastId = CursorUtil.getColumnIndexOrThrow(_cursor, "multicast_id");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
    final int _cursorIndexOfGwDid = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_did");
    final int _cursorIndexOfGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
    final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "product_key");
    final int _cursorIndexOfVerboseName = CursorUtil.getColumnIndexOrThrow(_cursor, "verbose_name");
    // The list is sized from getCount and is empty, never null, when no row matches.
    final List<GizGroup> _result = new ArrayList<GizGroup>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final GizGroup _item = new GizGroup();
      // Each column is copied through its setter as a String, including created_at and updated_at.
      _item.setId(_cursor.getString(_cursorIndexOfId));
      _item.setUid(_cursor.getString(_cursorIndexOfUid));
      _item.setRemark(_cursor.getString(_cursorIndexOfRemark));
      _item.setMulticast_id(_cursor.getString(_cursorIndexOfMulticastId));
      _item.setCreated_at(_cursor.getString(_cursorIndexOfCreatedAt));
      _item.setUpdated_at(_cursor.getString(_cursorIndexOfUpdatedAt));
      _item.setGw_did(_cursor.getString(_cursorIndexOfGwDid));
      _item.setGroup_name(_cursor.getString(_cursorIndexOfGroupName));
      _item.setProduct_key(_cursor.getString(_cursorIndexOfProductKey));
      _item.setVerbose_name(_cursor.getString(_cursorIndexOfVerboseName));
      _result.add(_item);
    }
    return _result;
  }
}
