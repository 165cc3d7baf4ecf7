/*
 * Implements the app's Room database over six tables: account, group, device, scene, scheduler and
 * collection. createOpenHelper wraps a RoomOpenHelper whose delegate creates, drops and checks the
 * schema at version 1. On every open, that delegate turns on foreign keys and starts change
 * tracking before any user callbacks run. Each table except account points at account.uid with ON
 * DELETE CASCADE, so deleting an account row deletes its dependent rows. The DAO getters each
 * build one instance lazily and share it through a volatile field guarded by a lock on this.
 * clearAllTables empties all tables in one transaction, then checkpoints and vacuums the file.
 */
package com.gartalin.eiq.database;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.gartalin.eiq.database.dao.AccountDao;
import com.gartalin.eiq.database.dao.AccountDao_Impl;
import com.gartalin.eiq.database.dao.CollectionDao;
import com.gartalin.eiq.database.dao.CollectionDao_Impl;
import com.gartalin.eiq.database.dao.DeviceDao;
import com.gartalin.eiq.database.dao.DeviceDao_Impl;
import com.gartalin.eiq.database.dao.GroupDao;
import com.gartalin.eiq.database.dao.GroupDao_Impl;
import com.gartalin.eiq.database.dao.SceneDao;
import com.gartalin.eiq.database.dao.SceneDao_Impl;
import com.gartalin.eiq.database.dao.SchedulerDao;
import com.gartalin.eiq.database.dao.SchedulerDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Concrete database used at runtime; it holds no state beyond the open helper inherited from
 * AppDatabase and the six cached DAOs below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile so that an instance published under the lock by one thread is seen
  // fully built by a thread reading it without the lock.
  private volatile AccountDao _accountDao;

  private volatile GroupDao _groupDao;

  private volatile DeviceDao _deviceDao;

  private volatile SceneDao _sceneDao;

  private volatile SchedulerDao _schedulerDao;

  private volatile CollectionDao _collectionDao;

  // Called by the base class during initialization with the builder's configuration; the result
  // becomes the helper behind getOpenHelper.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version RoomOpenHelper compares with the file's stored version to
    // choose between creating, migrating or just opening. The two trailing strings are the
    // identity hash and legacy hash it checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Account rows are keyed by uid, which every other table references; password and token
        // must be non-null, and location and hasLoadDaultRes are stored as integers.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `account` (`uid` TEXT NOT NULL, `location` INTEGER NOT NULL, `email` TEXT, `password` TEXT NOT NULL, `name` TEXT, `phone` TEXT, `token` TEXT NOT NULL, `remake` TEXT, `lastLoginTimeMillis` TEXT, `hasLoadDaultRes` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // This index must match index_account_uid in validateMigration, or a migrated database
        // fails validation.
        _db.execSQL("CREATE  INDEX `index_account_uid` ON `account` (`uid`)");
        // The table name is backquoted because group is an SQL keyword. Because updates use NO
        // ACTION, changing an account uid that still has groups fails while foreign keys are on.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group` (`id` TEXT NOT NULL, `uid` TEXT NOT NULL, `remark` TEXT, `multicast_id` TEXT, `created_at` TEXT, `updated_at` TEXT, `gw_did` TEXT, `group_name` TEXT, `product_key` TEXT, `verbose_name` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`uid`) REFERENCES `account`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_group_uid` ON `group` (`uid`)");
        // Only uid is a declared foreign key; gid and gw_id are plain text that SQLite does not
        // check against any table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device` (`did` TEXT NOT NULL, `uid` TEXT NOT NULL, `gid` TEXT, `gw_id` TEXT, `name` TEXT, `meshAddress` INTEGER NOT NULL, `mac` TEXT NOT NULL, `productKey` TEXT, `remark` TEXT, PRIMARY KEY(`did`), FOREIGN KEY(`uid`) REFERENCES `account`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_device_uid` ON `device` (`uid`)");
        // A scene keeps its tasks as a single nullable TEXT value, and sceneId is a required
        // integer separate from the sid key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene` (`sid` TEXT NOT NULL, `uid` TEXT NOT NULL, `name` TEXT, `imageNamed` TEXT, `sceneId` INTEGER NOT NULL, `tasks` TEXT, PRIMARY KEY(`sid`), FOREIGN KEY(`uid`) REFERENCES `account`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_scene_uid` ON `scene` (`uid`)");
        // Here uid is nullable; a row with a null uid is not checked against account and is not
        // removed by the cascade.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scheduler` (`id` TEXT NOT NULL, `timerId` INTEGER NOT NULL, `onoff` INTEGER NOT NULL, `type` INTEGER NOT NULL, `targetId` TEXT, `repeat` TEXT, `uid` TEXT, `enabled` INTEGER NOT NULL, `time` TEXT, `raw` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`uid`) REFERENCES `account`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_scheduler_uid` ON `scheduler` (`uid`)");
        // AUTOINCREMENT makes SQLite track the highest id in sqlite_sequence, so ids of deleted
        // collection rows are not handed out again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `collection` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT, `url` TEXT, `type` INTEGER NOT NULL, `y` INTEGER NOT NULL, `w` INTEGER NOT NULL, `color` INTEGER NOT NULL, FOREIGN KEY(`uid`) REFERENCES `account`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE  INDEX `index_collection_uid` ON `collection` (`uid`)");
        // Holds a single row with the schema identity hash; RoomOpenHelper reads it on open and
        // throws if it differs from the hash passed to its constructor.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps this a single row even if the table already existed with a row
        // under the same id.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9e7395c7dce4f77e2ac239cc0e622cd1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `account`");
        _db.execSQL("DROP TABLE IF EXISTS `group`");
        _db.execSQL("DROP TABLE IF EXISTS `device`");
        _db.execSQL("DROP TABLE IF EXISTS `scene`");
        _db.execSQL("DROP TABLE IF EXISTS `scheduler`");
        _db.execSQL("DROP TABLE IF EXISTS `collection`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Tracking is set up before user callbacks run, so writes those callbacks make are
        // reported to observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAccount = new HashMap<String, TableInfo.Column>(10);
        _columnsAccount.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsAccount.put("location", new TableInfo.Column("location", "INTEGER", true, 0));
        _columnsAccount.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsAccount.put("password", new TableInfo.Column("password", "TEXT", true, 0));
        _columnsAccount.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAccount.put("phone", new TableInfo.Column("phone", "TEXT", false, 0));
        _columnsAccount.put("token", new TableInfo.Column("token", "TEXT", true, 0));
        _columnsAccount.put("remake", new TableInfo.Column("remake", "TEXT", false, 0));
        _columnsAccount.put("lastLoginTimeMillis", new TableInfo.Column("lastLoginTimeMillis", "TEXT", false, 0));
        _columnsAccount.put("hasLoadDaultRes", new TableInfo.Column("hasLoadDaultRes", "INTEGER", true, 0));
        // Account references no other table, so its expected foreign-key set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAccount = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAccount = new HashSet<TableInfo.Index>(1);
        _indicesAccount.add(new TableInfo.Index("index_account_uid", false, Arrays.asList("uid")));
        final TableInfo _infoAccount = new TableInfo("account", _columnsAccount, _foreignKeysAccount, _indicesAccount);
        final TableInfo _existingAccount = TableInfo.read(_db, "account");
        // A missing or renamed column, a changed nullability, or a missing index all make this
        // comparison fail.
        if (! _infoAccount.equals(_existingAccount)) {
          throw new IllegalStateException("Migration didn't properly handle account(com.gartalin.eiq.database.entity.Account).\n"
                  + " Expected:\n" + _infoAccount + "\n"
                  + " Found:\n" + _existingAccount);
        }
        final HashMap<String, TableInfo.Column> _columnsGroup = new HashMap<String, TableInfo.Column>(10);
        _columnsGroup.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsGroup.put("uid", new TableInfo.Column("uid", "TEXT", true, 0));
        _columnsGroup.put("remark", new TableInfo.Column("remark", "TEXT", false, 0));
        _columnsGroup.put("multicast_id", new TableInfo.Column("multicast_id", "TEXT", false, 0));
        _columnsGroup.put("created_at", new TableInfo.Column("created_at", "TEXT", false, 0));
        _columnsGroup.put("updated_at", new TableInfo.Column("updated_at", "TEXT", false, 0));
        _columnsGroup.put("gw_did", new TableInfo.Column("gw_did", "TEXT", false, 0));
        _columnsGroup.put("group_name", new TableInfo.Column("group_name", "TEXT", false, 0));
        _columnsGroup.put("product_key", new TableInfo.Column("product_key", "TEXT", false, 0));
        _columnsGroup.put("verbose_name", new TableInfo.Column("verbose_name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroup = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are referenced table, on-delete action, on-update action, child columns and
        // parent columns; they must mirror the FOREIGN KEY clause in the CREATE statement.
        _foreignKeysGroup.add(new TableInfo.ForeignKey("account", "CASCADE", "NO ACTION", Arrays.asList("uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesGroup = new HashSet<TableInfo.Index>(1);
        _indicesGroup.add(new TableInfo.Index("index_group_uid", false, Arrays.asList("uid")));
        final TableInfo _infoGroup = new TableInfo("group", _columnsGroup, _foreignKeysGroup, _indicesGroup);
        final TableInfo _existingGroup = TableInfo.read(_db, "group");
        if (! _infoGroup.equals(_existingGroup)) {
          throw new IllegalStateException("Migration didn't properly handle group(com.gartalin.eiq.database.entity.GizGroup).\n"
                  + " Expected:\n" + _infoGroup + "\n"
                  + " Found:\n" + _existingGroup);
        }
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(9);
        _columnsDevice.put("did", new TableInfo.Column("did", "TEXT", true, 1));
        _columnsDevice.put("uid", new TableInfo.Column("uid", "TEXT", true, 0));
        _columnsDevice.put("gid", new TableInfo.Column("gid", "TEXT", false, 0));
        _columnsDevice.put("gw_id", new TableInfo.Column("gw_id", "TEXT", false, 0));
        _columnsDevice.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDevice.put("meshAddress", new TableInfo.Column("meshAddress", "INTEGER", true, 0));
        _columnsDevice.put("mac", new TableInfo.Column("mac", "TEXT", true, 0));
        _columnsDevice.put("productKey", new TableInfo.Column("productKey", "TEXT", false, 0));
        _columnsDevice.put("remark", new TableInfo.Column("remark", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(1);
        // Same cascade rule as for group; device rows go when their account row is deleted.
        _foreignKeysDevice.add(new TableInfo.ForeignKey("account", "CASCADE", "NO ACTION", Arrays.asList("uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(1);
        _indicesDevice.add(new TableInfo.Index("index_device_uid", false, Arrays.asList("uid")));
        final TableInfo _infoDevice = new TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "device");
        if (! _infoDevice.equals(_existingDevice)) {
          throw new IllegalStateException("Migration didn't properly handle device(com.gartalin.eiq.database.entity.MyDevice).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsScene = new HashMap<String, TableInfo.Column>(6);
        _columnsScene.put("sid", new TableInfo.Column("sid", "TEXT", true, 1));
        _columnsScene.put("uid", new TableInfo.Column("uid", "TEXT", true, 0));
        _columnsScene.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsScene.put("imageNamed", new TableInfo.Column("imageNamed", "TEXT", false, 0));
        _columnsScene.put("sceneId", new TableInfo.Column("sceneId", "INTEGER", true, 0));
        _columnsScene.put("tasks", new TableInfo.Column("tasks", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScene = new HashSet<TableInfo.ForeignKey>(1);
        // Scene rows cascade with their account just like groups and devices.
        _foreignKeysScene.add(new TableInfo.ForeignKey("account", "CASCADE", "NO ACTION", Arrays.asList("uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesScene = new HashSet<TableInfo.Index>(1);
        _indicesScene.add(new TableInfo.Index("index_scene_uid", false, Arrays.asList("uid")));
        final TableInfo _infoScene = new TableInfo("scene", _columnsScene, _foreignKeysScene, _indicesScene);
        final TableInfo _existingScene = TableInfo.read(_db, "scene");
        if (! _infoScene.equals(_existingScene)) {
          throw new IllegalStateException("Migration didn't properly handle scene(com.gartalin.eiq.database.entity.MyScene).\n"
                  + " Expected:\n" + _infoScene + "\n"
                  + " Found:\n" + _existingScene);
        }
        final HashMap<String, TableInfo.Column> _columnsScheduler = new HashMap<String, TableInfo.Column>(10);
        _columnsScheduler.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsScheduler.put("timerId", new TableInfo.Column("timerId", "INTEGER", true, 0));
        _columnsScheduler.put("onoff", new TableInfo.Column("onoff", "INTEGER", true, 0));
        _columnsScheduler.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsScheduler.put("targetId", new TableInfo.Column("targetId", "TEXT", false, 0));
        _columnsScheduler.put("repeat", new TableInfo.Column("repeat", "TEXT", false, 0));
        // Not-null is false here to match the nullable uid in the CREATE statement.
        _columnsScheduler.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsScheduler.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
        _columnsScheduler.put("time", new TableInfo.Column("time", "TEXT", false, 0));
        _columnsScheduler.put("raw", new TableInfo.Column("raw", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduler = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysScheduler.add(new TableInfo.ForeignKey("account", "CASCADE", "NO ACTION", Arrays.asList("uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesScheduler = new HashSet<TableInfo.Index>(1);
        _indicesScheduler.add(new TableInfo.Index("index_scheduler_uid", false, Arrays.asList("uid")));
        final TableInfo _infoScheduler = new TableInfo("scheduler", _columnsScheduler, _foreignKeysScheduler, _indicesScheduler);
        final TableInfo _existingScheduler = TableInfo.read(_db, "scheduler");
        if (! _infoScheduler.equals(_existingScheduler)) {
          throw new IllegalStateException("Migration didn't properly handle scheduler(com.gartalin.eiq.database.entity.MyScheduler).\n"
                  + " Expected:\n" + _infoScheduler + "\n"
                  + " Found:\n" + _existingScheduler);
        }
        final HashMap<String, TableInfo.Column> _columnsCollection = new HashMap<String, TableInfo.Column>(7);
        // The AUTOINCREMENT key is recorded as an INTEGER primary key at position 1; AUTOINCREMENT
        // itself is not part of the comparison.
        _columnsCollection.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCollection.put("uid", new TableInfo.Column("uid", "TEXT", false, 0));
        _columnsCollection.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsCollection.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsCollection.put("y", new TableInfo.Column("y", "INTEGER", true, 0));
        _columnsCollection.put("w", new TableInfo.Column("w", "INTEGER", true, 0));
        _columnsCollection.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollection = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysCollection.add(new TableInfo.ForeignKey("account", "CASCADE", "NO ACTION", Arrays.asList("uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesCollection = new HashSet<TableInfo.Index>(1);
        _indicesCollection.add(new TableInfo.Index("index_collection_uid", false, Arrays.asList("uid")));
        final TableInfo _infoCollection = new TableInfo("collection", _columnsCollection, _foreignKeysCollection, _indicesCollection);
        final TableInfo _existingCollection = TableInfo.read(_db, "collection");
        if (! _infoCollection.equals(_existingCollection)) {
          throw new IllegalStateException("Migration didn't properly handle collection(com.gartalin.eiq.database.entity.MyCollection).\n"
                  + " Expected:\n" + _infoCollection + "\n"
                  + " Found:\n" + _existingCollection);
        }
      }
    }, "9e7395c7dce4f77e2ac239cc0e622cd1", "d3740caba75599260a1a29b2398a4f3d");
    // A null name in the configuration gives an in-memory database; otherwise it names the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so a different SQLite implementation can be
    // supplied through the builder without changing this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "account","group","device","scene","scheduler","collection");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since deleting and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // The account rows go first; with enforcement deferred or off, the order of the six deletes
      // does not cause a constraint error.
      _db.execSQL("DELETE FROM `account`");
      _db.execSQL("DELETE FROM `group`");
      _db.execSQL("DELETE FROM `device`");
      _db.execSQL("DELETE FROM `scene`");
      _db.execSQL("DELETE FROM `scheduler`");
      _db.execSQL("DELETE FROM `collection`");
      super.setTransactionSuccessful();
    } finally {
      // Ending in finally rolls back all deletes if any one throws, so no partial clear is
      // committed.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full checkpoint moves the write-ahead log into the main file before VACUUM; the cursor
      // is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller holds an outer
      // one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AccountDao getAccountDao() {
    if (_accountDao != null) {
      return _accountDao;
    } else {
      synchronized(this) {
        if(_accountDao == null) {
          _accountDao = new AccountDao_Impl(this);
        }
        return _accountDao;
      }
    }
  }

  @Override
  public GroupDao getGroupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public DeviceDao getDeviceDao() {
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  @Override
  public SceneDao getSceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  @Override
  public SchedulerDao getSchedulerDao() {
    if (_schedulerDao != null) {
      return _schedulerDao;
    } else {
      synchronized(this) {
        if(_schedulerDao == null) {
          _schedulerDao = new SchedulerDao_Impl(this);
        }
        return _schedulerDao;
      }
    }
  }

  @Override
  public CollectionDao getCollectionDao() {
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }
}
