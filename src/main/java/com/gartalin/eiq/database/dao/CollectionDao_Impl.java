/*
 * Implements CollectionDao. Insert and delete each run their adapter over all the given entries in
 * one transaction. The six typed queries share query() and differ only in their WHERE clause on
 * type. Each one returns a LiveData that reruns one bound statement whenever the collection table
 * changes and maps every row into a new MyCollection.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.gartalin.eiq.database.entity.MyCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class CollectionDao_Impl implements CollectionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MyCollection> __insertionAdapterOfMyCollection;

  private final EntityDeletionOrUpdateAdapter<MyCollection> __deletionAdapterOfMyCollection;

  public CollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyCollection = new EntityInsertionAdapter<MyCollection>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0): an id left at 0 lets SQLite assign the next row id.
        return "INSERT OR ABORT INTO `collection`(`id`,`type`,`url`,`y`,`w`,`color`,`uid`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollection value) {
        // Any non-zero id is inserted as given, and the call fails if that id clashes with an
        // existing row.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.type);
        // A null url or uid is stored as SQL NULL; the int fields have no null case.
        if (value.url == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.url);
        }
        stmt.bindLong(4, value.y);
        stmt.bindLong(5, value.w);
        stmt.bindLong(6, value.color);
        if (value.uid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.uid);
        }
      }
    };
    this.__deletionAdapterOfMyCollection = new EntityDeletionOrUpdateAdapter<MyCollection>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `collection` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyCollection value) {
        stmt.bindLong(1, value.id);
      }
    };
  }

  @Override
  public void insert(MyCollection... collections) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Entries are inserted one by one in the open transaction, so one abort rolls back all of
      // them.
      __insertionAdapterOfMyCollection.insert(collections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MyCollection... collections) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entry whose id matches no row is skipped without error.
      __deletionAdapterOfMyCollection.handleMultiple(collections);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<MyCollection>> queryPicture(final String uid) {
    return query("SELECT * From `collection` WHERE uid IN (?) AND type = 1", uid);
  }

  @Override
  public LiveData<List<MyCollection>> queryRGBYW(final String uid) {
    // Takes every row whose type is not 1, whatever its value.
    return query("SELECT * From `collection` WHERE uid IN (?) AND type != 1", uid);
  }

  @Override
  public LiveData<List<MyCollection>> queryRGBW(final String uid) {
    // Type 4 rows appear both here and in queryRGB.
    return query("SELECT * From `collection` WHERE uid IN (?) AND type IN (3, 4)", uid);
  }

  @Override
  public LiveData<List<MyCollection>> queryRGB(final String uid) {
    return query("SELECT * From `collection` WHERE uid IN (?) AND type = 4", uid);
  }

  @Override
  public LiveData<List<MyCollection>> queryYW(final String uid) {
    return query("SELECT * From `collection` WHERE uid IN (?) AND type = 5", uid);
  }

  @Override
  public LiveData<List<MyCollection>> querySingleLight(final String uid) {
    return query("SELECT * From `collection` WHERE uid IN (?) AND type = 6", uid);
  }

  // Re-run on each change to "collection" while the LiveData is active.
  private LiveData<List<MyCollection>> query(final String _sql, final String uid) {
    // One statement is acquired and bound per LiveData; it is kept for every re-run and released
    // in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null uid binds NULL, and uid IN (NULL) matches nothing, so the list comes back empty.
    if (uid == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, uid);
    }
    // The table-name array ties re-runs to writes on collection only; changes to other tables do
    // not refresh the list.
    return __db.getInvalidationTracker().createLiveData(new String[]{"collection"}, false, new Callable<List<MyCollection>>() {
      @Override
      public List<MyCollection> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Indexes are resolved once per run, before the loop, and throw if a column is missing.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfY = CursorUtil.getColumnIndexOrThrow(_cursor, "y");
          final int _cursorIndexOfW = CursorUtil.getColumnIndexOrThrow(_cursor, "w");
          final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          // getCount sizes the list up front; an empty result gives an empty list, never null.
          final List<MyCollection> _result = new ArrayList<MyCollection>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MyCollection _item = new MyCollection();
            // id and the colour fields are read as int even though they are bound as long.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.url = _cursor.getString(_cursorIndexOfUrl);
            _item.y = _cursor.getInt(_cursorIndexOfY);
            _item.w = _cursor.getInt(_cursorIndexOfW);
            _item.color = _cursor.getInt(_cursorIndexOfColor);
            _item.uid = _cursor.getString(_cursorIndexOfUid);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, but the statement stays open for the next one.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
