/*
 * Implements SchedulerDao over a Room database by mapping MyScheduler objects to rows of the
 * `scheduler` table and back. The constructor builds three statement adapters: insert-or-replace,
 * delete by id and update by id. Each write method runs its adapter inside one transaction per
 * call, so a whole batch commits or none of it does. The read methods bind uid, and for one of
 * them timerId, into a pooled RoomSQLiteQuery, then copy each cursor row field by field into a new
 * MyScheduler. The LiveData variant reruns its query whenever the invalidation tracker reports a
 * change to `scheduler`.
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

import com.gartalin.eiq.database.entity.MyScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class SchedulerDao_Impl implements SchedulerDao {
    /**
     * Every adapter and query runs through this database, and it owns the transactions and the
     * invalidation tracking used below.
     */
    private final RoomDatabase db;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMyScheduler;
    private final EntityInsertionAdapter __insertionAdapterOfMyScheduler;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfMyScheduler;

    public SchedulerDao_Impl(RoomDatabase __db) {
        this.db = __db;
        // The column order in the SQL must match bind indexes 1 to 10. With INSERT OR REPLACE, a
        // row whose id already exists is overwritten instead of the insert failing.
        this.__insertionAdapterOfMyScheduler = new EntityInsertionAdapter<MyScheduler>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `scheduler`(`id`,`timerId`,`onoff`,`type`,`targetId`,`repeat`,`uid`,`enabled`,`time`,`raw`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MyScheduler value) {
                // Each nullable String field goes through bindNull when null, so a null field is
                // stored as SQL NULL and the other parameters keep their positions.
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                stmt.bindLong(2, value.timerId);
                // Booleans are stored as 1 or 0, and the readers below turn any non-zero value
                // back into true.
                stmt.bindLong(3, value.onoff ? 1L : 0L);
                stmt.bindLong(4, value.type);
                if (value.targetId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.targetId);
                }
                if (value.repeat == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.repeat);
                }
                if (value.uid == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.uid);
                }
                stmt.bindLong(8, value.enabled ? 1L : 0L);
                if (value.time == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.time);
                }
                if (value.raw == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.raw);
                }
            }
        };
        // Only the id is bound, so a row is matched by its primary key alone and the object's
        // other fields play no part in the delete.
        this.__deletionAdapterOfMyScheduler = new EntityDeletionOrUpdateAdapter<MyScheduler>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `scheduler` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MyScheduler value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
            }
        };
        // The SET list rewrites every column, including id, with the object's values, and the
        // WHERE clause finds the row by that same id. An object whose id has no row changes
        // nothing. With OR ABORT, a constraint conflict makes the statement throw, and update()
        // then rolls back the whole batch.
        this.__updateAdapterOfMyScheduler = new EntityDeletionOrUpdateAdapter<MyScheduler>(__db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `scheduler` SET `id` = ?,`timerId` = ?,`onoff` = ?,`type` = ?,`targetId` = ?,`repeat` = ?,`uid` = ?,`enabled` = ?,`time` = ?,`raw` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MyScheduler value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                stmt.bindLong(2, value.timerId);
                stmt.bindLong(3, value.onoff ? 1L : 0L);
                stmt.bindLong(4, value.type);
                if (value.targetId == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.targetId);
                }
                if (value.repeat == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.repeat);
                }
                if (value.uid == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.uid);
                }
                stmt.bindLong(8, value.enabled ? 1L : 0L);
                if (value.time == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.time);
                }
                if (value.raw == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.raw);
                }
                // Parameter 11 repeats the id for the WHERE clause. A null id matches no row,
                // because `id = NULL` is never true in SQL.
                if (value.id == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.id);
                }
            }
        };
    }

    @Override
    public void insert(MyScheduler... schedulers) {
        // Fails fast if this blocking call is made while a suspending Room transaction is open on
        // the database.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.__insertionAdapterOfMyScheduler.insert(schedulers);
            // This line is reached only if every insert succeeded, and endTransaction in the
            // finally block commits only then. For example, if the second of three schedulers
            // throws, none of the three is saved.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(MyScheduler... schedulers) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // handleMultiple runs the delete once for each object. Objects whose id has no row are
            // skipped without an error.
            this.__deletionAdapterOfMyScheduler.handleMultiple(schedulers);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void update(MyScheduler... schedulers) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // Each object is updated by its own id in turn. A throw from any of them skips
            // setTransactionSuccessful, so earlier updates in the batch are rolled back too.
            this.__updateAdapterOfMyScheduler.handleMultiple(schedulers);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<MyScheduler> querySchedulers(String uid) {
        // IN with a single parameter works as equality. A null uid binds NULL, which matches no
        // row, so the method returns an empty list.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM scheduler WHERE uid IN (?)", 1);
        if (uid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, uid);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfTimerId = CursorUtil.getColumnIndexOrThrow(_cursor, "timerId");
            int _cursorIndexOfOnoff = CursorUtil.getColumnIndexOrThrow(_cursor, "onoff");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
            int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            int _cursorIndexOfRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "raw");
            // The cursor's row count sizes the list. No matching rows gives an empty list, never
            // null.
            List<MyScheduler> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                MyScheduler _item = new MyScheduler();
                _item.id = _cursor.getString(_cursorIndexOfId);
                _item.timerId = _cursor.getInt(_cursorIndexOfTimerId);
                _item.onoff = _cursor.getInt(_cursorIndexOfOnoff) != 0;
                _item.type = _cursor.getInt(_cursorIndexOfType);
                _item.targetId = _cursor.getString(_cursorIndexOfTargetId);
                _item.repeat = _cursor.getString(_cursorIndexOfRepeat);
                _item.uid = _cursor.getString(_cursorIndexOfUid);
                _item.enabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                _item.time = _cursor.getString(_cursorIndexOfTime);
                _item.raw = _cursor.getString(_cursorIndexOfRaw);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing and releasing in finally returns the statement to Room's pool even if a
            // column lookup throws, so _statement must not be touched after this.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<MyScheduler>> ldQuerySchedulers(String uid) {
        // The statement is bound once here and reused every time the LiveData recomputes. It is
        // released only in finalize, not after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM scheduler WHERE uid IN (?)", 1);
        if (uid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, uid);
        }
        // Naming `scheduler` makes any write to that table, including those made by insert, update
        // and delete here, trigger a requery. The false flag means the query is not wrapped in a
        // transaction.
        return this.db.getInvalidationTracker().createLiveData(new String[]{"scheduler"}, false, new Callable<List<MyScheduler>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<MyScheduler> call() throws Exception {
                // Runs each time the LiveData becomes active or the table is invalidated, and
                // emits a freshly built list each time.
                Cursor _cursor = DBUtil.query(SchedulerDao_Impl.this.db, _statement, false);
                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfTimerId = CursorUtil.getColumnIndexOrThrow(_cursor, "timerId");
                    int _cursorIndexOfOnoff = CursorUtil.getColumnIndexOrThrow(_cursor, "onoff");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
                    int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
                    int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
                    int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
                    int _cursorIndexOfRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "raw");
                    List<MyScheduler> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        MyScheduler _item = new MyScheduler();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.timerId = _cursor.getInt(_cursorIndexOfTimerId);
                        _item.onoff = _cursor.getInt(_cursorIndexOfOnoff) != 0;
                        _item.type = _cursor.getInt(_cursorIndexOfType);
                        _item.targetId = _cursor.getString(_cursorIndexOfTargetId);
                        _item.repeat = _cursor.getString(_cursorIndexOfRepeat);
                        _item.uid = _cursor.getString(_cursorIndexOfUid);
                        _item.enabled = _cursor.getInt(_cursorIndexOfEnabled) != 0;
                        _item.time = _cursor.getString(_cursorIndexOfTime);
                        _item.raw = _cursor.getString(_cursorIndexOfRaw);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here, because the statement must stay bound for
                    // the next recomputation.
                    _cursor.close();
                }
            }
        });
    }

    @Override
    public MyScheduler queryScheduler(String uid, int timerId) {
        MyScheduler _result;
        boolean _tmpEnabled = false;
        // limit 1 returns at most one row. If several rows share the same uid and timerId, no
        // ORDER BY is given, so which one comes back is not fixed.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM scheduler WHERE uid IN (?) AND timerId IN (?) limit 1", 2);
        if (uid == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, uid);
        }
        // The int timerId is widened to long for binding, so it compares equal to the stored
        // integer.
        _statement.bindLong(2, timerId);
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.db, _statement, false);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfTimerId = CursorUtil.getColumnIndexOrThrow(_cursor, "timerId");
            int _cursorIndexOfOnoff = CursorUtil.getColumnIndexOrThrow(_cursor, "onoff");
            int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
            int _cursorIndexOfRepeat = CursorUtil.getColumnIndexOrThrow(_cursor, "repeat");
            int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
            int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            int _cursorIndexOfRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "raw");
            // An empty cursor makes moveToFirst false and the method returns null, so callers must
            // handle a missing scheduler.
            if (_cursor.moveToFirst()) {
                MyScheduler _tmpResult = new MyScheduler();
                _tmpResult.id = _cursor.getString(_cursorIndexOfId);
                _tmpResult.timerId = _cursor.getInt(_cursorIndexOfTimerId);
                _tmpResult.onoff = _cursor.getInt(_cursorIndexOfOnoff) != 0;
                _tmpResult.type = _cursor.getInt(_cursorIndexOfType);
                _tmpResult.targetId = _cursor.getString(_cursorIndexOfTargetId);
                _tmpResult.repeat = _cursor.getString(_cursorIndexOfRepeat);
                _tmpResult.uid = _cursor.getString(_cursorIndexOfUid);
                // _tmpEnabled starts false and becomes true only for a non-zero column value. This
                // gives the same result as the `!= 0` mapping in the list readers: 0 maps to
                // false, and 1 or any other non-zero value maps to true.
                if (_cursor.getInt(_cursorIndexOfEnabled) != 0) {
                    _tmpEnabled = true;
                }
                _tmpResult.enabled = _tmpEnabled;
                _tmpResult.time = _cursor.getString(_cursorIndexOfTime);
                _tmpResult.raw = _cursor.getString(_cursorIndexOfRaw);
                _result = _tmpResult;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
