/*
 * Implements AccountDao with SQL on the account table. Insert and update each run inside a
 * transaction, getAccount queries once, and queryAccount returns a LiveData that reruns the same
 * bound statement. bindAccount writes the ten columns in the order that both INSERT and UPDATE
 * list them, and readAccount maps the first cursor row back to an Account, so a column added to
 * one of these must be added to all three.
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

import com.gartalin.eiq.database.entity.Account;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Account> __insertionAdapterOfAccount;

  /**
   * The update statement binds eleven values: the ten columns plus the uid for the WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<Account> __updateAdapterOfAccount;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccount = new EntityInsertionAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a REPLACE would delete the old row and cascade to the user's other tables.
        return "INSERT OR ABORT INTO `account`(`uid`,`location`,`email`,`password`,`name`,`phone`,`token`,`remake`,`lastLoginTimeMillis`,`hasLoadDaultRes`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        bindAccount(stmt, value);
      }
    };
    this.__updateAdapterOfAccount = new EntityDeletionOrUpdateAdapter<Account>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `account` SET `uid` = ?,`location` = ?,`email` = ?,`password` = ?,`name` = ?,`phone` = ?,`token` = ?,`remake` = ?,`lastLoginTimeMillis` = ?,`hasLoadDaultRes` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Account value) {
        bindAccount(stmt, value);
        // Slot 11 is the WHERE value. It takes the same uid as slot 1, so a row is found by its
        // current uid and the uid itself is never changed.
        bindString(stmt, 11, value.uid);
      }
    };
  }

  private static void bindAccount(SupportSQLiteStatement stmt, Account value) {
    bindString(stmt, 1, value.uid);
    // location is bound as a long and read back with getInt.
    stmt.bindLong(2, value.location);
    bindString(stmt, 3, value.email);
    bindString(stmt, 4, value.password);
    bindString(stmt, 5, value.name);
    bindString(stmt, 6, value.phone);
    bindString(stmt, 7, value.token);
    bindString(stmt, 8, value.remake);
    // lastLoginTimeMillis is stored as text, not as a number.
    bindString(stmt, 9, value.lastLoginTimeMillis);
    // The boolean is stored as 1 or 0 and is read back as true for any non-zero value.
    stmt.bindLong(10, value.hasLoadDaultRes ? 1L : 0L);
  }

  private static void bindString(SupportSQLiteProgram stmt, int index, String value) {
    // Null fields are bound as SQL NULL rather than as text.
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insert(Account account) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the write did not throw; endTransaction in
    // finally then commits, or rolls back after an exception.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAccount.insert(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Account account) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the changed row count, which is dropped here; an account with no matching
      // uid updates nothing and raises no error.
      __updateAdapterOfAccount.handle(account);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Account getAccount(final String uid) {
    final String _sql = "SELECT * From `account` WHERE uid IN (?) limit 1";
    // The pooled query object must be released, and the finally block does so after the cursor is
    // closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, uid);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      return readAccount(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Account> queryAccount(final String uid) {
    final String _sql = "SELECT * From `account` WHERE uid IN (?) limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    bindString(_statement, 1, uid);
    // The statement stays bound for the LiveData's whole life, so it is released only in finalize,
    // not after each run.
    return __db.getInvalidationTracker().createLiveData(new String[]{"account"}, false, new Callable<Account>() {
      @Override
      public Account call() throws Exception {
        // Each run opens and closes its own cursor over the same statement.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return readAccount(_cursor);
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

  // First row of the cursor, or null when it is empty.
  private static Account readAccount(Cursor _cursor) {
    // Column indexes are looked up before moveToFirst, so a missing column throws even when no row
    // matches.
    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
    final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
    final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
    final int _cursorIndexOfPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "password");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
    final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
    final int _cursorIndexOfRemake = CursorUtil.getColumnIndexOrThrow(_cursor, "remake");
    final int _cursorIndexOfLastLoginTimeMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLoginTimeMillis");
    final int _cursorIndexOfHasLoadDaultRes = CursorUtil.getColumnIndexOrThrow(_cursor, "hasLoadDaultRes");
    // An empty cursor returns null. For example, a null uid binds NULL, and uid IN (NULL) matches
    // no row.
    if (!_cursor.moveToFirst()) {
      return null;
    }
    final Account _result = new Account();
    _result.uid = _cursor.getString(_cursorIndexOfUid);
    _result.location = _cursor.getInt(_cursorIndexOfLocation);
    _result.email = _cursor.getString(_cursorIndexOfEmail);
    _result.password = _cursor.getString(_cursorIndexOfPassword);
    _result.name = _cursor.getString(_cursorIndexOfName);
    _result.phone = _cursor.getString(_cursorIndexOfPhone);
    _result.token = _cursor.getString(_cursorIndexOfToken);
    _result.remake = _cursor.getString(_cursorIndexOfRemake);
    _result.lastLoginTimeMillis = _cursor.getString(_cursorIndexOfLastLoginTimeMillis);
    _result.hasLoadDaultRes = _cursor.getInt(_cursorIndexOfHasLoadDaultRes) != 0;
    return _result;
  }
}
