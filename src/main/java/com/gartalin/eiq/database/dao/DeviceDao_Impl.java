/*
 * Stores and reads MyDevice rows in the device table through a RoomDatabase. The constructor
 * builds three statement adapters once, and each one turns an entity's fields into bound
 * parameters: insert-or-replace, delete by did, and update by did. Every write method wraps its
 * adapter call in a single database transaction. Each blocking read binds its arguments into a
 * pooled RoomSQLiteQuery and maps the cursor into new MyDevice objects or strings. It then closes
 * the cursor and releases the query. The two observable reads instead hand a callable to RxJava or
 * LiveData, which re-run it whenever the device table changes.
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

import com.gartalin.eiq.database.entity.MyDevice;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class DeviceDao_Impl implements DeviceDao {
  /**
   * Database that every adapter and query runs against; it also provides the transaction calls and
   * the invalidation tracker that the observable reads depend on.
   */
  private final RoomDatabase __db;

  /**
   * Shared by both insert overloads; it holds the INSERT OR REPLACE statement and the mapping from
   * fields to placeholders.
   */
  private final EntityInsertionAdapter<MyDevice> __insertionAdapterOfMyDevice;

  /**
   * Deletes by did alone, so only that field of a passed entity matters; the other eight are never
   * read.
   */
  private final EntityDeletionOrUpdateAdapter<MyDevice> __deletionAdapterOfMyDevice;

  /**
   * Rewrites all nine columns of the row whose did equals the entity's own did.
   */
  private final EntityDeletionOrUpdateAdapter<MyDevice> __updateAdapterOfMyDevice;

  /**
   * Builds the three adapters once and keeps them for the life of this object; each anonymous
   * class supplies only its SQL text and how entity fields fill the placeholders.
   */
  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMyDevice = new EntityInsertionAdapter<MyDevice>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing one on a uniqueness constraint
        // removes the old row and inserts this one, instead of failing. The column list fixes the
        // placeholder order that bind below must follow.
        return "INSERT OR REPLACE INTO `device`(`did`,`uid`,`gid`,`gw_id`,`name`,`meshAddress`,`mac`,`productKey`,`remark`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyDevice value) {
        if (value.did == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.did);
        }
        if (value.uid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uid);
        }
        if (value.gid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.gid);
        }
        if (value.gw_id == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.gw_id);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        // meshAddress is a primitive int, so it has no null case; it is always bound, widened to
        // long.
        stmt.bindLong(6, value.meshAddress);
        if (value.mac == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mac);
        }
        if (value.productKey == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.productKey);
        }
        if (value.remark == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.remark);
        }
      }
    };
    this.__deletionAdapterOfMyDevice = new EntityDeletionOrUpdateAdapter<MyDevice>(__db) {
      @Override
      public String createQuery() {
        // An entity whose did is null binds NULL here, and did = NULL is never true in SQL, so
        // that entity deletes nothing.
        return "DELETE FROM `device` WHERE `did` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyDevice value) {
        if (value.did == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.did);
        }
      }
    };
    this.__updateAdapterOfMyDevice = new EntityDeletionOrUpdateAdapter<MyDevice>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation stop the statement with an error. The write
        // methods run it inside a transaction that is then never marked successful, so earlier
        // updates in the same batch roll back too. The key in SET is the same did used in WHERE,
        // so a row keeps its key, and an entity whose did has no row changes nothing.
        return "UPDATE OR ABORT `device` SET `did` = ?,`uid` = ?,`gid` = ?,`gw_id` = ?,`name` = ?,`meshAddress` = ?,`mac` = ?,`productKey` = ?,`remark` = ? WHERE `did` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MyDevice value) {
        if (value.did == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.did);
        }
        if (value.uid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uid);
        }
        if (value.gid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.gid);
        }
        if (value.gw_id == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.gw_id);
        }
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        stmt.bindLong(6, value.meshAddress);
        if (value.mac == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.mac);
        }
        if (value.productKey == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.productKey);
        }
        if (value.remark == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.remark);
        }
        // A null did here becomes WHERE did = NULL, which matches no row, so the update is a
        // silent no-op.
        if (value.did == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.did);
        }
      }
    };
  }

  /**
   * Inserts all given devices in one transaction. If any row throws, setTransactionSuccessful is
   * skipped and endTransaction rolls back every row already written in this call. An empty array
   * still opens and commits an empty transaction.
   */
  @Override
  public void insert(MyDevice... myDevices) {
    // Throws if the current thread is inside a suspending transaction, where this blocking method
    // must not open its own.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyDevice.insert(myDevices);
      // Reached only when every row went in without an exception; it marks the transaction so that
      // endTransaction commits instead of rolling back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on exception alike, so the transaction is always closed; without the
      // success mark it rolls back.
      __db.endTransaction();
    }
  }

  /**
   * List form of insert, with the same all-or-nothing transaction; rows are written in list order.
   */
  @Override
  public void insert(List<MyDevice> myDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMyDevice.insert(myDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each device by its did inside one transaction. handleMultiple runs the statement once
   * per element and returns an affected-row count, which is dropped here, so a did with no row is
   * a silent no-op.
   */
  @Override
  public void delete(MyDevice... myDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyDevice.handleMultiple(myDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * List form of delete, with the same single-transaction, all-or-nothing behaviour.
   */
  @Override
  public void delete(List<MyDevice> myDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMyDevice.handleMultiple(myDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates each device's row by did in one transaction. An abort on any element rolls back the
   * updates already applied to earlier elements in this call.
   */
  @Override
  public void update(MyDevice... myDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMyDevice.handleMultiple(myDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * List form of update; the rollback rule is the same as for the array form.
   */
  @Override
  public void update(List<MyDevice> myDevices) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfMyDevice.handleMultiple(myDevices);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns an Observable that runs the query when subscribed and again each time the device table
   * is reported changed, emitting a fresh list every time.
   */
  @Override
  public Observable<List<MyDevice>> rxQueryDevices(final String uid) {
    // IN with one placeholder acts as an equality test on uid. If uid is null, the bound NULL
    // makes the test never true, so every emission is an empty list.
    final String _sql = "SELECT * From `device` WHERE uid IN (?)";
    // Takes a query object from a shared pool, sized for one argument; it must go back with
    // release once no more runs will happen.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The table-name array tells Room which table's changes trigger a re-query; false means each
    // run is not wrapped in a transaction.
    return RxRoom.createObservable(__db, false, new String[]{"device"}, new Callable<List<MyDevice>>() {
      @Override
      public List<MyDevice> call() throws Exception {
        // Every run reuses the statement bound above, so the uid is fixed for the whole life of
        // the Observable.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are found once by name before the loop; a column missing from the
          // result throws instead of silently reading the wrong position.
          final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
          final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
          final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
          final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          // Presized to the row count; zero matching rows give an empty list, never null.
          final List<MyDevice> _result = new ArrayList<MyDevice>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MyDevice _item;
            _item = new MyDevice();
            _item.did = _cursor.getString(_cursorIndexOfDid);
            _item.uid = _cursor.getString(_cursorIndexOfUid);
            _item.gid = _cursor.getString(_cursorIndexOfGid);
            _item.gw_id = _cursor.getString(_cursorIndexOfGwId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            // Read back with getInt, the same width as the int field that bindLong widened on
            // write.
            _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
            _item.mac = _cursor.getString(_cursorIndexOfMac);
            _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
            _item.remark = _cursor.getString(_cursorIndexOfRemark);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor closes after each run, even if mapping threw, while the query object stays
          // alive for later runs.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking, one-shot form of the uid query: it runs on the calling thread and returns the rows
   * present at that moment.
   */
  @Override
  public List<MyDevice> queryDevices(final String uid) {
    final String _sql = "SELECT * From `device` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final List<MyDevice> _result = new ArrayList<MyDevice>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MyDevice _item;
        _item = new MyDevice();
        _item.did = _cursor.getString(_cursorIndexOfDid);
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.gid = _cursor.getString(_cursorIndexOfGid);
        _item.gw_id = _cursor.getString(_cursorIndexOfGwId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _item.mac = _cursor.getString(_cursorIndexOfMac);
        _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes first and then the query goes back to the pool; both happen on success
      // and on exception.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a user's devices whose productKey differs from the given one. SQL's NULL rules also
   * leave out rows whose productKey is NULL. A null productKey argument makes the comparison never
   * true, so the result is an empty list.
   */
  @Override
  public List<MyDevice> queryDevicesWithoutPK(final String uid,
      final String productKey) {
    final String _sql = "SELECT * From `device` WHERE uid IN (?) And productKey != (?) ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    if (productKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final List<MyDevice> _result = new ArrayList<MyDevice>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MyDevice _item;
        _item = new MyDevice();
        _item.did = _cursor.getString(_cursorIndexOfDid);
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.gid = _cursor.getString(_cursorIndexOfGid);
        _item.gw_id = _cursor.getString(_cursorIndexOfGwId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _item.mac = _cursor.getString(_cursorIndexOfMac);
        _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same uid filter, narrowed to one productKey. If either argument is null, the list is empty,
   * because IN (NULL) never holds.
   */
  @Override
  public List<MyDevice> queryDevicesByPK(final String uid, final String productKey) {
    final String _sql = "SELECT * From `device` WHERE uid IN (?) And productKey in (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    if (productKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final List<MyDevice> _result = new ArrayList<MyDevice>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MyDevice _item;
        _item = new MyDevice();
        _item.did = _cursor.getString(_cursorIndexOfDid);
        _item.uid = _cursor.getString(_cursorIndexOfUid);
        _item.gid = _cursor.getString(_cursorIndexOfGid);
        _item.gw_id = _cursor.getString(_cursorIndexOfGwId);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _item.mac = _cursor.getString(_cursorIndexOfMac);
        _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _item.remark = _cursor.getString(_cursorIndexOfRemark);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter as queryDevicesByPK, but only the did column is read, giving the keys without
   * building MyDevice objects.
   */
  @Override
  public List<String> queryDevicesDidByPK(final String uid, final String productKey) {
    final String _sql = "SELECT did From `device` WHERE uid IN (?) And productKey in (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    if (productKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productKey);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Presized from the row count; an empty cursor gives an empty list.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Index 0 is the right column because the SELECT names a single column, did.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * LiveData form of the uid query. The invalidation tracker runs the callable when the LiveData
   * is observed, and again after writes to the device table, delivering each new list.
   */
  @Override
  public LiveData<List<MyDevice>> ldQueryDevices(final String uid) {
    final String _sql = "SELECT * From `device` WHERE uid IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // The bound query is shared across all runs, as in the Observable version, so returning it to
    // the pool is again left to finalize.
    return __db.getInvalidationTracker().createLiveData(new String[]{"device"}, false, new Callable<List<MyDevice>>() {
      @Override
      public List<MyDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
          final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
          final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
          final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
          final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
          final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final List<MyDevice> _result = new ArrayList<MyDevice>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MyDevice _item;
            _item = new MyDevice();
            _item.did = _cursor.getString(_cursorIndexOfDid);
            _item.uid = _cursor.getString(_cursorIndexOfUid);
            _item.gid = _cursor.getString(_cursorIndexOfGid);
            _item.gw_id = _cursor.getString(_cursorIndexOfGwId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
            _item.mac = _cursor.getString(_cursorIndexOfMac);
            _item.productKey = _cursor.getString(_cursorIndexOfProductKey);
            _item.remark = _cursor.getString(_cursorIndexOfRemark);
            _result.add(_item);
          }
          return _result;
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

  /**
   * Looks up one device by did. Returns null when no row matches, including when did is null and
   * the IN test can never hold.
   */
  @Override
  public MyDevice queryDevice(final String did) {
    final String _sql = "SELECT * From `device` WHERE did IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (did == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, did);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final MyDevice _result;
      // Only the first row is mapped. On an empty cursor moveToFirst returns false, which selects
      // the null result.
      if(_cursor.moveToFirst()) {
        _result = new MyDevice();
        _result.did = _cursor.getString(_cursorIndexOfDid);
        _result.uid = _cursor.getString(_cursorIndexOfUid);
        _result.gid = _cursor.getString(_cursorIndexOfGid);
        _result.gw_id = _cursor.getString(_cursorIndexOfGwId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _result.mac = _cursor.getString(_cursorIndexOfMac);
        _result.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _result.remark = _cursor.getString(_cursorIndexOfRemark);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Finds a user's device by mesh address; for example, uid "u1" and meshAddress 3 bind "u1" at
   * position 1 and 3 at position 2. If several rows share that uid and address, only the first row
   * from the cursor is returned, and with no ORDER BY, SQL does not fix which row that is.
   */
  @Override
  public MyDevice queryDevice(final String uid, final int meshAddress) {
    final String _sql = "SELECT * From `device` WHERE uid IN (?) and meshAddress IN (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    _argIndex = 2;
    // The int is widened to long for binding; as a primitive it needs no NULL branch.
    _statement.bindLong(_argIndex, meshAddress);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfDid = CursorUtil.getColumnIndexOrThrow(_cursor, "did");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfGid = CursorUtil.getColumnIndexOrThrow(_cursor, "gid");
      final int _cursorIndexOfGwId = CursorUtil.getColumnIndexOrThrow(_cursor, "gw_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMeshAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "meshAddress");
      final int _cursorIndexOfMac = CursorUtil.getColumnIndexOrThrow(_cursor, "mac");
      final int _cursorIndexOfProductKey = CursorUtil.getColumnIndexOrThrow(_cursor, "productKey");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final MyDevice _result;
      if(_cursor.moveToFirst()) {
        _result = new MyDevice();
        _result.did = _cursor.getString(_cursorIndexOfDid);
        _result.uid = _cursor.getString(_cursorIndexOfUid);
        _result.gid = _cursor.getString(_cursorIndexOfGid);
        _result.gw_id = _cursor.getString(_cursorIndexOfGwId);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _result.mac = _cursor.getString(_cursorIndexOfMac);
        _result.productKey = _cursor.getString(_cursorIndexOfProductKey);
        _result.remark = _cursor.getString(_cursorIndexOfRemark);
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
