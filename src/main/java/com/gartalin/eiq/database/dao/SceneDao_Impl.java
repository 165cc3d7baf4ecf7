/*
 * Implements SceneDao on a RoomDatabase by binding MyScene fields into fixed SQL on the `scene`
 * table and mapping cursor rows back into new MyScene objects. The constructor builds three
 * statement adapters: a replacing insert, a delete by sid and an update by sid. Each write method
 * runs one of them inside its own transaction. The blocking queries take a pooled RoomSQLiteQuery,
 * read the cursor and release both before returning. The LiveData and Observable queries instead
 * hand Room a Callable that reruns the same bound statement whenever the `scene` table is
 * invalidated.
 */
package com.gartalin.eiq.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.gartalin.eiq.database.entity.MyScene;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SceneDao_Impl implements SceneDao {
  // The database every adapter and query runs against; it also supplies the transactions and the
  // invalidation tracker that the observable queries depend on.
  private final RoomDatabase __db;

  // Binds all six columns into an INSERT OR REPLACE, so a row that collides on a unique key is
  // replaced rather than raising an error.
  private final EntityInsertionAdapter __insertionAdapterOfMyScene;

  // Deletes by sid alone; the other fields of the passed MyScene play no part in choosing the row.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMyScene;

  // Rewrites all six columns of the row whose sid equals the entity's sid.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMyScene;

  public SceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyScene = new EntityInsertionAdapter<MyScene>(__db) {
      @Override
      public String createQuery() {
        // The placeholder order must match the bind indices below: 1 sid, 2 uid, 3 name, 4
        // imageNamed, 5 sceneId, 6 tasks.
        return "INSERT OR REPLACE INTO `scene`(`sid`,`uid`,`name`,`imageNamed`,`sceneId`,`tasks`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyScene value) {
        // A null String field is stored as SQL NULL, and the query methods read it back as null
        // through getString.
        if (value.sid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sid);
        }
        if (value.uid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uid);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.imageNamed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.imageNamed);
        }
        // sceneId has no null branch and is always bound as a number.
        stmt.bindLong(5, value.sceneId);
        // tasks is read and written through getTasks and setTasks, not through a field.
        if (value.getTasks() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTasks());
        }
      }
    };
    this.__deletionAdapterOfMyScene = new EntityDeletionOrUpdateAdapter<MyScene>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `scene` WHERE `sid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyScene value) {
        // With a null sid the WHERE test `sid = NULL` is never true, so nothing is deleted.
        if (value.sid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sid);
        }
      }
    };
    this.__updateAdapterOfMyScene = new EntityDeletionOrUpdateAdapter<MyScene>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw; update() then skips
        // setTransactionSuccessful, so every row in that batch rolls back.
        return "UPDATE OR ABORT `scene` SET `sid` = ?,`uid` = ?,`name` = ?,`imageNamed` = ?,`sceneId` = ?,`tasks` = ? WHERE `sid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyScene value) {
        if (value.sid == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.sid);
        }
        if (value.uid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uid);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.imageNamed == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.imageNamed);
        }
        stmt.bindLong(5, value.sceneId);
        if (value.getTasks() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getTasks());
        }
        // Index 7 fills the WHERE clause with the same sid as index 1, so the row's sid never
        // changes, only the columns beside it; a null sid matches no row.
        if (value.sid == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.sid);
        }
      }
    };
  }

  @Override
  public void insert(MyScene... list) {
    // Checks that the thread is not inside a suspending transaction before opening a blocking one.
    // Because endTransaction sits in finally and success is marked only after the adapter returns,
    // the whole batch either commits together or rolls back if any row throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the insert statement once per element; an empty array just commits an empty
      // transaction.
      __insertionAdapterOfMyScene.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<MyScene> list) {
    // Same transaction pattern as the varargs overload, applied to a List.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyScene.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MyScene... scenes) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per entity and returns the affected-row count, which
      // is dropped here, so deleting rows that do not exist passes silently.
      __deletionAdapterOfMyScene.handleMultiple(scenes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<MyScene> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyScene.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(MyScene... list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Entities whose sid matches no row change nothing and raise no error.
      __updateAdapterOfMyScene.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(List<MyScene> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMyScene.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Observable<List<MyScene>> rxQueryScenes(String uid) {
    // The statement is bound once here and reused by every rerun of the Callable, so it is
    // released only in finalize, not after the first read.
    final String _sql = "SELECT * From `scene` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, and `uid IN (NULL)` is never true in SQL, so the stream emits an
    // empty list rather than failing.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // RxRoom runs the Callable when subscribed and again after each change to the `scene` table;
    // the false argument means the read is not wrapped in a transaction.
    return RxRoom.createObservable(__db, false, new String[]{"scene"}, new Callable<List<MyScene>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<MyScene> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column indices are looked up by name on every run, and a missing column throws instead
          // of reading the wrong slot.
          final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
          final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
          final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
          // getCount only sizes the list up front; a query with no rows still returns an empty
          // list, never null.
          final List<MyScene> _result = new ArrayList<MyScene>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MyScene _item;
            _item = new MyScene();
            _item.sid = _cursor.getString(_cursorIndexOfSid);
            _item.uid = _cursor.getString(_cursorIndexOfUid);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
            _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
            _item.setTasks(_cursor.getString(_cursorIndexOfTasks));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public List<MyScene> queryScenes(String uid) {
    final String _sql = "SELECT * From `scene` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // Unlike the observable forms, this read runs right away on the calling thread, so the
    // suspending-transaction check applies here.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
      final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final List<MyScene> _result = new ArrayList<MyScene>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MyScene _item;
        _item = new MyScene();
        _item.sid = _cursor.getString(_cursorIndexOfSid);
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.setTasks(_cursor.getString(_cursorIndexOfTasks));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even when a column lookup
      // throws, so neither leaks.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MyScene>> ldQueryScenes(String uid) {
    final String _sql = "SELECT * From `scene` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The LiveData reruns the Callable while it is observed and after writes to `scene`. The
    // Callable lives as long as the LiveData, which is why the statement is released in its
    // finalize rather than after a read.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scene"}, false, new Callable<List<MyScene>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<MyScene> call() throws Exception {
        // The read runs on the LiveData's own thread, so there is no suspending-transaction check
        // here as in the blocking queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
          final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
          final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
          final List<MyScene> _result = new ArrayList<MyScene>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MyScene _item;
            _item = new MyScene();
            _item.sid = _cursor.getString(_cursorIndexOfSid);
            _item.uid = _cursor.getString(_cursorIndexOfUid);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
            _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
            _item.setTasks(_cursor.getString(_cursorIndexOfTasks));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public MyScene queryScene(String uid, int sceneId) {
    final String _sql = "SELECT * From `scene` WHERE uid IN (?) AND sceneId IN (?) limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // sceneId is bound as a long at index 2, to match the second placeholder.
    _argIndex = 2;
    _statement.bindLong(_argIndex, sceneId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
      final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final MyScene _result;
      // limit 1 caps the result at one row; when nothing matches, moveToFirst is false and the
      // caller gets null.
      if(_cursor.moveToFirst()) {
        _result = new MyScene();
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.uid = _cursor.getString(_cursorIndexOfUid);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
        _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _result.setTasks(_cursor.getString(_cursorIndexOfTasks));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MyScene> queryScene(String uid, String name) {
    final String _sql = "SELECT * From `scene` WHERE uid IN (?) AND name IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    // A null uid or name makes its IN test false, so the list comes back empty.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
      final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      // Every row with this uid and name is kept, so duplicate names under one uid give several
      // entries.
      final List<MyScene> _result = new ArrayList<MyScene>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MyScene _item;
        _item = new MyScene();
        _item.sid = _cursor.getString(_cursorIndexOfSid);
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.setTasks(_cursor.getString(_cursorIndexOfTasks));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MyScene queryScene(String sid) {
    // Without a LIMIT, if several rows share the sid only the first row the cursor returns is
    // mapped and the rest are ignored.
    final String _sql = "SELECT * From `scene` WHERE sid IN (?) ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (sid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
      final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
      final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
      final MyScene _result;
      // An empty cursor yields null, so callers must check for it.
      if(_cursor.moveToFirst()) {
        _result = new MyScene();
        _result.sid = _cursor.getString(_cursorIndexOfSid);
        _result.uid = _cursor.getString(_cursorIndexOfUid);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
        _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _result.setTasks(_cursor.getString(_cursorIndexOfTasks));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<MyScene> ldQueryScene(String uid, int sceneId) {
    final String _sql = "SELECT * From `scene` WHERE uid IN (?) AND sceneId IN (?) limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, sceneId);
    // Each rerun maps an empty cursor to null, so the LiveData emits null whenever the scene is
    // absent or is later deleted, and a real object again once it is inserted.
    return __db.getInvalidationTracker().createLiveData(new String[]{"scene"}, false, new Callable<MyScene>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public MyScene call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSid = CursorUtil.getColumnIndexOrThrow(_cursor, "sid");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfImageNamed = CursorUtil.getColumnIndexOrThrow(_cursor, "imageNamed");
          final int _cursorIndexOfSceneId = CursorUtil.getColumnIndexOrThrow(_cursor, "sceneId");
          final int _cursorIndexOfTasks = CursorUtil.getColumnIndexOrThrow(_cursor, "tasks");
          final MyScene _result;
          if(_cursor.moveToFirst()) {
            _result = new MyScene();
            _result.sid = _cursor.getString(_cursorIndexOfSid);
            _result.uid = _cursor.getString(_cursorIndexOfUid);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.imageNamed = _cursor.getString(_cursorIndexOfImageNamed);
            _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
            _result.setTasks(_cursor.getString(_cursorIndexOfTasks));
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
