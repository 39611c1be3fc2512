/*
 * Builds the Room database layer for four task-related tables: parts, textbox, task info and
 * upload task. createOpenHelper wires a callback that creates or drops all four together and
 * validates them one at a time in a fixed order. createInvalidationTracker watches all four
 * tables, and clearAllTables empties them inside one transaction. rcsDao returns a single
 * RcsDaoImpl, typed as PartsDao, created on first use and then shared.
 */
package gal.tic.gapp.bbdd;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.notification.PartsDao;
import app.data.notification.RcsDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RCSDatabase_Impl extends RCSDatabase {
  // Declared as PartsDao but only ever assigned an RcsDaoImpl; volatile so the lock-free read in
  // rcsDao sees a fully built object.
  private volatile PartsDao _rcsDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration configuration) {
    // Schema version 1; the first hash after the delegate must stay equal to the value
    // createAllTables inserts into room_master_table, or Room rejects the file on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        // Parts rows get their own autoincrement id, so several rows may share a task_id; the
        // other three tables key on task_id and hold at most one row per task.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rcs_table_parts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `task_id` INTEGER NOT NULL, `descrption` TEXT NOT NULL, `part_number` TEXT NOT NULL, `quantity` INTEGER NOT NULL, `option` INTEGER NOT NULL, `is_deleted` INTEGER NOT NULL)");
        // option_1, option_2 and malfunction lack NOT NULL and may hold null; their validation
        // entries use false for the notNull flag to match.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rcs_table_textbox` (`task_id` INTEGER NOT NULL, `textbox_1` TEXT NOT NULL, `textbox_2` TEXT NOT NULL, `option_1` INTEGER, `option_2` INTEGER, `malfunction` INTEGER, PRIMARY KEY(`task_id`))");
        // The last four columns, client_obsv through signature_uri, are nullable; all earlier ones
        // are NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rcs_table_taskinfo` (`task_id` INTEGER NOT NULL, `task_status` INTEGER NOT NULL, `malfunction_reason` INTEGER NOT NULL, `work_desc` TEXT NOT NULL, `tech_obsv` TEXT NOT NULL, `done_status` INTEGER NOT NULL, `new_intervention` INTEGER NOT NULL, `client_obsv` TEXT, `tech_satisfaction` INTEGER, `general_satisfaction` INTEGER, `signature_uri` TEXT, PRIMARY KEY(`task_id`))");
        // Each upload_procedure column is a required integer, so an inserted row must supply all
        // four.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rcs_table_uploadtask` (`task_id` INTEGER NOT NULL, `upload_procedure_1` INTEGER NOT NULL, `upload_procedure_2` INTEGER NOT NULL, `upload_procedure_3` INTEGER NOT NULL, `upload_procedure_4` INTEGER NOT NULL, PRIMARY KEY(`task_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master row is written after the four tables exist, and its hash literal must change
        // whenever any table definition above changes.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '24d51cd4bc05575000670e918d68f2a3')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Destructive migration drops all four tables; no foreign keys are declared, so the drop
        // order has no effect.
        _db.execSQL("DROP TABLE IF EXISTS `rcs_table_parts`");
        _db.execSQL("DROP TABLE IF EXISTS `rcs_table_textbox`");
        _db.execSQL("DROP TABLE IF EXISTS `rcs_table_taskinfo`");
        _db.execSQL("DROP TABLE IF EXISTS `rcs_table_uploadtask`");
        // Callbacks are told only after all four drops have run.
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
        // mDatabase is set before the tracker is initialised and the callbacks run, since both use
        // this connection.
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
        // Tables are checked in the order parts, textbox, taskinfo, uploadtask, and the method
        // returns at the first mismatch, so a failure reports only one table even if several
        // differ.
        final HashMap<String, TableInfo.Column> _columnsRcsTableParts = new HashMap<String, TableInfo.Column>(7);
        // Only id is in the primary key (position 1); task_id in this table is an ordinary NOT
        // NULL column.
        _columnsRcsTableParts.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableParts.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Names are compared with the live table, so this entry and the CREATE statement must stay
        // identical character for character.
        _columnsRcsTableParts.put("descrption", new TableInfo.Column("descrption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableParts.put("part_number", new TableInfo.Column("part_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableParts.put("quantity", new TableInfo.Column("quantity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableParts.put("option", new TableInfo.Column("option", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableParts.put("is_deleted", new TableInfo.Column("is_deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRcsTableParts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRcsTableParts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRcsTableParts = new TableInfo("rcs_table_parts", _columnsRcsTableParts, _foreignKeysRcsTableParts, _indicesRcsTableParts);
        // Reads the parts table as it exists in the file, for comparison with the shape built
        // above.
        final TableInfo _existingRcsTableParts = TableInfo.read(_db, "rcs_table_parts");
        if (! _infoRcsTableParts.equals(_existingRcsTableParts)) {
          // The message names the entity class and prints the expected and found shapes, so the
          // differing column can be seen.
          return new RoomOpenHelper.ValidationResult(false, "rcs_table_parts(gal.tic.gapp.bbdd.PartsTable).\n"
                  + " Expected:\n" + _infoRcsTableParts + "\n"
                  + " Found:\n" + _existingRcsTableParts);
        }
        final HashMap<String, TableInfo.Column> _columnsRcsTableTextbox = new HashMap<String, TableInfo.Column>(6);
        // In the textbox table, task_id alone is the primary key, giving one row per task.
        _columnsRcsTableTextbox.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTextbox.put("textbox_1", new TableInfo.Column("textbox_1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTextbox.put("textbox_2", new TableInfo.Column("textbox_2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // A notNull value of false must match the nullable column in the CREATE statement;
        // changing only one side makes validation fail.
        _columnsRcsTableTextbox.put("option_1", new TableInfo.Column("option_1", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTextbox.put("option_2", new TableInfo.Column("option_2", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTextbox.put("malfunction", new TableInfo.Column("malfunction", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRcsTableTextbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRcsTableTextbox = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRcsTableTextbox = new TableInfo("rcs_table_textbox", _columnsRcsTableTextbox, _foreignKeysRcsTableTextbox, _indicesRcsTableTextbox);
        final TableInfo _existingRcsTableTextbox = TableInfo.read(_db, "rcs_table_textbox");
        if (! _infoRcsTableTextbox.equals(_existingRcsTableTextbox)) {
          return new RoomOpenHelper.ValidationResult(false, "rcs_table_textbox(gal.tic.gapp.bbdd.TextBoxTable).\n"
                  + " Expected:\n" + _infoRcsTableTextbox + "\n"
                  + " Found:\n" + _existingRcsTableTextbox);
        }
        // Eleven columns, matching the task info CREATE statement, with task_id as the key.
        final HashMap<String, TableInfo.Column> _columnsRcsTableTaskinfo = new HashMap<String, TableInfo.Column>(11);
        _columnsRcsTableTaskinfo.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("task_status", new TableInfo.Column("task_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("malfunction_reason", new TableInfo.Column("malfunction_reason", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("work_desc", new TableInfo.Column("work_desc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("tech_obsv", new TableInfo.Column("tech_obsv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("done_status", new TableInfo.Column("done_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("new_intervention", new TableInfo.Column("new_intervention", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The four columns from client_obsv onward are nullable here, as in the CREATE statement.
        _columnsRcsTableTaskinfo.put("client_obsv", new TableInfo.Column("client_obsv", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("tech_satisfaction", new TableInfo.Column("tech_satisfaction", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("general_satisfaction", new TableInfo.Column("general_satisfaction", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableTaskinfo.put("signature_uri", new TableInfo.Column("signature_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRcsTableTaskinfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRcsTableTaskinfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRcsTableTaskinfo = new TableInfo("rcs_table_taskinfo", _columnsRcsTableTaskinfo, _foreignKeysRcsTableTaskinfo, _indicesRcsTableTaskinfo);
        final TableInfo _existingRcsTableTaskinfo = TableInfo.read(_db, "rcs_table_taskinfo");
        if (! _infoRcsTableTaskinfo.equals(_existingRcsTableTaskinfo)) {
          return new RoomOpenHelper.ValidationResult(false, "rcs_table_taskinfo(gal.tic.gapp.bbdd.TaskInfoTable).\n"
                  + " Expected:\n" + _infoRcsTableTaskinfo + "\n"
                  + " Found:\n" + _existingRcsTableTaskinfo);
        }
        // Upload task has five columns: task_id as the key plus four required integer columns.
        final HashMap<String, TableInfo.Column> _columnsRcsTableUploadtask = new HashMap<String, TableInfo.Column>(5);
        _columnsRcsTableUploadtask.put("task_id", new TableInfo.Column("task_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableUploadtask.put("upload_procedure_1", new TableInfo.Column("upload_procedure_1", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableUploadtask.put("upload_procedure_2", new TableInfo.Column("upload_procedure_2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableUploadtask.put("upload_procedure_3", new TableInfo.Column("upload_procedure_3", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRcsTableUploadtask.put("upload_procedure_4", new TableInfo.Column("upload_procedure_4", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRcsTableUploadtask = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRcsTableUploadtask = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRcsTableUploadtask = new TableInfo("rcs_table_uploadtask", _columnsRcsTableUploadtask, _foreignKeysRcsTableUploadtask, _indicesRcsTableUploadtask);
        final TableInfo _existingRcsTableUploadtask = TableInfo.read(_db, "rcs_table_uploadtask");
        if (! _infoRcsTableUploadtask.equals(_existingRcsTableUploadtask)) {
          return new RoomOpenHelper.ValidationResult(false, "rcs_table_uploadtask(gal.tic.gapp.bbdd.TaskUploadTable).\n"
                  + " Expected:\n" + _infoRcsTableUploadtask + "\n"
                  + " Found:\n" + _existingRcsTableUploadtask);
        }
        // Reached only when all four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "24d51cd4bc05575000670e918d68f2a3", "a3fac55e3ea6acf9ecf87db0e189c0c7");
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
    // Writes to any of these four tables notify observers registered for that table; the
    // shadow-table and view maps are empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rcs_table_parts","rcs_table_textbox","rcs_table_taskinfo","rcs_table_uploadtask");
  }

  @Override
  public void clearAllTables() {
    // The deletes, checkpoint and VACUUM block on disk work, so a call on the main thread is
    // refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction: if any fails, endTransaction rolls every table
      // back, because setTransactionSuccessful was never reached.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rcs_table_parts`");
      _db.execSQL("DELETE FROM `rcs_table_textbox`");
      _db.execSQL("DELETE FROM `rcs_table_taskinfo`");
      _db.execSQL("DELETE FROM `rcs_table_uploadtask`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Flush the WAL and reclaim space once no transaction is open
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is not allowed inside a transaction, so it is skipped while a caller still holds
      // one open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PartsDao rcsDao() {
    // Lock-free fast path once the DAO exists.
    if (_rcsDao != null) {
      return _rcsDao;
    } else {
      // Locks on this database object; the re-check stops a thread that waited on the lock from
      // building a second RcsDaoImpl.
      synchronized(this) {
        if(_rcsDao == null) {
          _rcsDao = new RcsDaoImpl(this);
        }
        return _rcsDao;
      }
    }
  }
}
