/*
 * Builds the Room database layer for the single notification_history table. createOpenHelper wires
 * a callback that creates, drops, opens and validates that table, and passes it to the configured
 * SQLite helper factory. createInvalidationTracker lets observers follow writes to the table, and
 * clearAllTables empties it. notificationDao hands out one lazily created DAO bound to this
 * database.
 */
package gal.tic.gapp.bbdd;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.notification.NotificationDao;
import app.data.notification.NotificationDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDatabase_Impl extends NotificationDatabase {
  // Volatile, so the unlocked null check in notificationDao sees an instance fully published by
  // another thread.
  private volatile NotificationDao _notificationDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1; the first string after the delegate is the identity
    // hash that createAllTables stores, and the second is a legacy hash.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // These column definitions must match onValidateSchema entry for entry, or validation
        // reports a mismatch when the database is opened.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notification_history` (`notification_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ticket_no` INTEGER NOT NULL, `not_type` TEXT NOT NULL, `title` TEXT NOT NULL, `resume` TEXT NOT NULL, `date` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `logged` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single master row holds the identity hash Room checks on open against the hash given
        // to RoomOpenHelper, so both literals must change together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '530aad5370cd8f9b391b03517c961767')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Used for destructive migration; each registered callback is told only after the table is
        // gone.
        _db.execSQL("DROP TABLE IF EXISTS `notification_history`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // The open database is stored first because the tracker setup and the callbacks that
        // follow work against it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsNotificationHistory = new HashMap<String, TableInfo.Column>(8);
        // Arguments are name, type, NOT NULL flag, primary key position and default; position 1
        // makes notification_id the only key column, and 0 keeps every other column out of the
        // key.
        _columnsNotificationHistory.put("notification_id", new TableInfo.Column("notification_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("ticket_no", new TableInfo.Column("ticket_no", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("not_type", new TableInfo.Column("not_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("resume", new TableInfo.Column("resume", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationHistory.put("logged", new TableInfo.Column("logged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationHistory = new TableInfo("notification_history", _columnsNotificationHistory, _foreignKeysNotificationHistory, _indicesNotificationHistory);
        // Reads the table as it exists in the file; any difference in columns, foreign keys or
        // indices makes equals false, and the failure message prints both the expected and the
        // found shape.
        final TableInfo _existingNotificationHistory = TableInfo.read(_db, "notification_history");
        if (! _infoNotificationHistory.equals(_existingNotificationHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "notification_history(gal.tic.gapp.bbdd.NotificationTable).\n"
                  + " Expected:\n" + _infoNotificationHistory + "\n"
                  + " Found:\n" + _existingNotificationHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "530aad5370cd8f9b391b03517c961767", "d624f2b56fc1f4247a3026bece7b3d74");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only notification_history is watched; the shadow-table and view maps are empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notification_history");
  }

  @Override
  public void clearAllTables() {
    // The delete, checkpoint and VACUUM block on disk work, so a call on the main thread is
    // refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // endTransaction in finally rolls the delete back unless setTransactionSuccessful was
      // reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notification_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flush the WAL and reclaim space once no transaction is open
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while a caller still holds an
      // outer one on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NotificationDao notificationDao() {
    // Double-checked locking: the fast path skips the lock once the DAO is set, and the second
    // check under the lock stops two threads from each building a NotificationDaoImpl.
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDaoImpl(this);
        }
        return _notificationDao;
      }
    }
  }
}
