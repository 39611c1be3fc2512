/*
 * Stores and reads per-task records in four SQLite tables through Room: parts, text boxes, task
 * info and upload flags. Each write passes an entity to an insertion adapter built once in the
 * constructor, which runs INSERT OR REPLACE inside a transaction of its own. Each read binds the
 * task id to a pooled query, maps the matching row or rows back into entity objects, and closes
 * the cursor and releases the query in a finally block. Booleans are stored as 1 or 0, and
 * nullable values are stored as SQL NULL. Every method first asserts that it is not running inside
 * a suspending transaction.
 */
package app.data.notification;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PartsDao. Every method here blocks and runs its SQL on the calling thread through the
 * shared RoomDatabase.
 */
public final class RcsDaoImpl implements PartsDao {
    /**
     * Shared by every method. It opens transactions for the writes and runs the queries for the
     * reads.
     */
    private final RoomDatabase db;

    /**
     * A prepared insert for parts, built once and reused by insertPart.
     */
    private final androidx.room.EntityInsertionAdapter<PartEntity> partInsertionAdapter;

    private final androidx.room.EntityInsertionAdapter<TextBoxTable> textBoxInsertionAdapter;

    private final androidx.room.EntityInsertionAdapter<TaskInfoTable> taskInfoInsertionAdapter;

    private final androidx.room.EntityInsertionAdapter<TaskUploadTable> uploadTaskInsertionAdapter;

    /**
     * A reusable DELETE statement. Each call to deleteByPartNumber acquires it and releases it
     * again when done.
     */
    private final SharedSQLiteStatement deletePartStatement;

    /**
     * Builds all four insertion adapters and the delete statement here, so the methods below only
     * bind values and execute.
     */
    public RcsDaoImpl(final RoomDatabase __db) {
        this.db = __db;
        this.partInsertionAdapter = new androidx.room.EntityInsertionAdapter<PartEntity>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound id of 0 into NULL, so a part that was never saved,
                // with id 0, is inserted without an explicit id. A nonzero id such as 5 is sent as
                // it is, and OR REPLACE then overwrites any row it conflicts with instead of
                // failing.
                return "INSERT OR REPLACE INTO `rcs_table_parts` (`id`,`task_id`,`descrption`,`part_number`,`quantity`,`option`,`is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final PartEntity value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTaskId());
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                if (value.getPartNumber() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPartNumber());
                }
                stmt.bindLong(5, value.getQuantity());
                stmt.bindLong(6, value.getOption());
                // isDeleted is stored as an integer: true is stored as 1 and false as 0.
                final int _tmp = value.isDeleted() ? 1 : 0;
                stmt.bindLong(7, _tmp);
            }
        };
        this.textBoxInsertionAdapter = new androidx.room.EntityInsertionAdapter<TextBoxTable>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a second insert that conflicts on a key or unique column
                // overwrites the existing row. Repeated saves for a task therefore update it in
                // place instead of throwing.
                return "INSERT OR REPLACE INTO `rcs_table_textbox` (`task_id`,`textbox_1`,`textbox_2`,`option_1`,`option_2`,`malfunction`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final TextBoxTable value) {
                stmt.bindLong(1, value.getTaskId());
                if (value.getTextBox1() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTextBox1());
                }
                if (value.getTextBox2() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTextBox2());
                }
                // option1 is a nullable Boolean and is kept as three states: null is stored as
                // NULL, true as 1 and false as 0. This lets getTextBox tell an unset option apart
                // from false.
                final Integer _tmp;
                if (value.getOption1() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getOption1() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, _tmp);
                }
                // option2 follows the same three-state mapping, bound at index 5.
                final Integer _tmp_1;
                if (value.getOption2() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getOption2() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp_1);
                }
                // malfunction is a nullable Integer, so a missing value is stored as NULL and not
                // as 0.
                if (value.getMalfunction() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getMalfunction());
                }
            }
        };
        this.taskInfoInsertionAdapter = new androidx.room.EntityInsertionAdapter<TaskInfoTable>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `rcs_table_taskinfo` (`task_id`,`task_status`,`malfunction_reason`,`work_desc`,`tech_obsv`,`done_status`,`new_intervention`,`client_obsv`,`tech_satisfaction`,`general_satisfaction`,`signature_uri`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final TaskInfoTable value) {
                // taskId, taskStatus and malfunctionReason are primitives, so they are always
                // bound as numbers and never as NULL.
                stmt.bindLong(1, value.getTaskId());
                stmt.bindLong(2, value.getTaskStatus());
                stmt.bindLong(3, value.getMalfunctionReason());
                if (value.getWorkDesc() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getWorkDesc());
                }
                if (value.getTechObsv() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTechObsv());
                }
                // doneStatus and newIntervention are primitive booleans, stored as 1 or 0. They
                // can never be NULL, unlike the satisfaction ratings below.
                final int _tmp = value.getDoneStatus() ? 1 : 0;
                stmt.bindLong(6, _tmp);
                final int _tmp_1 = value.getNewIntervention() ? 1 : 0;
                stmt.bindLong(7, _tmp_1);
                if (value.getClientObsv() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getClientObsv());
                }
                // The two satisfaction ratings are nullable Integers and are written as NULL when
                // unset. getTaskInfo reads them back as null.
                if (value.getTechSatisfaction() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, value.getTechSatisfaction());
                }
                if (value.getGeneralSatisfaction() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getGeneralSatisfaction());
                }
                // signatureUri is stored as plain text, or as NULL when absent.
                if (value.getSignatureUri() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getSignatureUri());
                }
            }
        };
        this.uploadTaskInsertionAdapter = new androidx.room.EntityInsertionAdapter<TaskUploadTable>(__db) {
            @Override
            public String createQuery() {
                // Holds one row of four flags per task. OR REPLACE lets a later save overwrite the
                // earlier flags.
                return "INSERT OR REPLACE INTO `rcs_table_uploadtask` (`task_id`,`upload_procedure_1`,`upload_procedure_2`,`upload_procedure_3`,`upload_procedure_4`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement stmt, final TaskUploadTable value) {
                stmt.bindLong(1, value.getTaskId());
                // All four upload flags are primitive booleans, stored as 1 or 0 at indexes 2 to
                // 5.
                final int _tmp = value.getUploadProcedure1() ? 1 : 0;
                stmt.bindLong(2, _tmp);
                final int _tmp_1 = value.getUploadProcedure2() ? 1 : 0;
                stmt.bindLong(3, _tmp_1);
                final int _tmp_2 = value.getUploadProcedure3() ? 1 : 0;
                stmt.bindLong(4, _tmp_2);
                final int _tmp_3 = value.getUploadProcedure4() ? 1 : 0;
                stmt.bindLong(5, _tmp_3);
            }
        };
        this.deletePartStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches on part_number alone, with no task filter. Every row with that number is
                // removed, whatever task it belongs to.
                final String _query = "DELETE FROM rcs_table_parts WHERE part_number = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByPartNumber(final String partNumber) {
        // Fails fast if the call is made from inside a coroutine-based transaction, where this
        // blocking call must not run.
        this.db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deletePartStatement.acquire();
        // A null partNumber is bound as NULL. In SQL, part_number = NULL is never true, so a null
        // argument deletes nothing.
        if (partNumber == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, partNumber);
        }
        // The delete runs in its own transaction. If executeUpdateDelete throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the change back.
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            // The statement is released only after the transaction ends, so the next caller can
            // acquire the same compiled statement. Skipping this release would keep it held.
            this.db.endTransaction();
            this.deletePartStatement.release(_stmt);
        }
    }

    @Override
    public void insertTaskInfo(final TaskInfoTable taskInfo) {
        // Same pattern as the other inserts: assert, begin, insert with OR REPLACE, mark as
        // successful, then end. An exception leaves the data unchanged.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.taskInfoInsertionAdapter.insert(taskInfo);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void insertTextBox(final TextBoxTable textBox) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            // A row for an existing task_id key is replaced rather than rejected.
            this.textBoxInsertionAdapter.insert(textBox);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public TaskInfoTable getTaskInfo(final int idTask) {
        // IS compares like = for a non-null integer. Only the first matching row is read, so if
        // several rows matched, the extra rows would be ignored.
        final String _sql = "SELECT * FROM rcs_table_taskinfo WHERE task_id IS ?";
        // Takes a query object from Room's pool with room for one argument. It must be returned
        // with release() in the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, idTask);
        this.db.assertNotSuspendingTransaction();
        // false asks for no copy of the cursor, and null means no cancellation signal. The result
        // is a live cursor that must be closed.
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Columns are looked up by name rather than by position. A renamed or missing column
            // throws here, not while a value is being read.
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
            final int _cursorIndexOfTaskStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "task_status");
            final int _cursorIndexOfMalfunctionReason = CursorUtil.getColumnIndexOrThrow(_cursor, "malfunction_reason");
            final int _cursorIndexOfWorkDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "work_desc");
            final int _cursorIndexOfTechObsv = CursorUtil.getColumnIndexOrThrow(_cursor, "tech_obsv");
            final int _cursorIndexOfDoneStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "done_status");
            final int _cursorIndexOfNewIntervention = CursorUtil.getColumnIndexOrThrow(_cursor, "new_intervention");
            final int _cursorIndexOfClientObsv = CursorUtil.getColumnIndexOrThrow(_cursor, "client_obsv");
            final int _cursorIndexOfTechSatisfaction = CursorUtil.getColumnIndexOrThrow(_cursor, "tech_satisfaction");
            final int _cursorIndexOfGeneralSatisfaction = CursorUtil.getColumnIndexOrThrow(_cursor, "general_satisfaction");
            final int _cursorIndexOfSignatureUri = CursorUtil.getColumnIndexOrThrow(_cursor, "signature_uri");
            final TaskInfoTable _result;
            // moveToFirst returns false when no row matches, and the method then returns null.
            // Callers must therefore handle a task with no saved info.
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final int _tmpTaskStatus = _cursor.getInt(_cursorIndexOfTaskStatus);
                final int _tmpMalfunctionReason = _cursor.getInt(_cursorIndexOfMalfunctionReason);
                final String _tmpWorkDesc = _cursor.getString(_cursorIndexOfWorkDesc);
                final String _tmpTechObsv = _cursor.getString(_cursorIndexOfTechObsv);
                final boolean _tmpDoneStatus;
                // Any nonzero stored value reads back as true, and only 0 reads as false.
                final int _tmp = _cursor.getInt(_cursorIndexOfDoneStatus);
                _tmpDoneStatus = _tmp != 0;
                final boolean _tmpNewIntervention;
                final int _tmp_1 = _cursor.getInt(_cursorIndexOfNewIntervention);
                _tmpNewIntervention = _tmp_1 != 0;
                final String _tmpClientObsv = _cursor.getString(_cursorIndexOfClientObsv);
                final Integer _tmpTechSatisfaction;
                // The NULL check comes first so that an unset rating comes back as null and not as
                // a number.
                if (_cursor.isNull(_cursorIndexOfTechSatisfaction)) {
                    _tmpTechSatisfaction = null;
                } else {
                    _tmpTechSatisfaction = _cursor.getInt(_cursorIndexOfTechSatisfaction);
                }
                final Integer _tmpGeneralSatisfaction;
                if (_cursor.isNull(_cursorIndexOfGeneralSatisfaction)) {
                    _tmpGeneralSatisfaction = null;
                } else {
                    _tmpGeneralSatisfaction = _cursor.getInt(_cursorIndexOfGeneralSatisfaction);
                }
                // getString gives null for a NULL column, so an absent signature stays null.
                final String _tmpSignatureUri = _cursor.getString(_cursorIndexOfSignatureUri);
                // The constructor argument order must match the order of the TaskInfoTable
                // constructor, as the fields are passed by position.
                _result = new TaskInfoTable(_tmpTaskId,_tmpTaskStatus,_tmpMalfunctionReason,_tmpWorkDesc,_tmpTechObsv,_tmpDoneStatus,_tmpNewIntervention,_tmpClientObsv,_tmpTechSatisfaction,_tmpGeneralSatisfaction,_tmpSignatureUri);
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
    public void insertPart(final PartEntity part) {
        // Saves one part. With id 0 a new row is added, and with an existing id the stored row is
        // overwritten.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.partInsertionAdapter.insert(part);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public TextBoxTable getTextBox(final int idTask) {
        // Reads the single text-box row for the task, or returns null when there is none.
        final String _sql = "SELECT * FROM rcs_table_textbox WHERE task_id IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, idTask);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
            final int _cursorIndexOfTextBox1 = CursorUtil.getColumnIndexOrThrow(_cursor, "textbox_1");
            final int _cursorIndexOfTextBox2 = CursorUtil.getColumnIndexOrThrow(_cursor, "textbox_2");
            final int _cursorIndexOfOption1 = CursorUtil.getColumnIndexOrThrow(_cursor, "option_1");
            final int _cursorIndexOfOption2 = CursorUtil.getColumnIndexOrThrow(_cursor, "option_2");
            final int _cursorIndexOfMalfunction = CursorUtil.getColumnIndexOrThrow(_cursor, "malfunction");
            final TextBoxTable _result;
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final String _tmpTextBox1 = _cursor.getString(_cursorIndexOfTextBox1);
                final String _tmpTextBox2 = _cursor.getString(_cursorIndexOfTextBox2);
                // Two steps restore the three states written by the adapter: NULL gives null, 0
                // gives false, and any other number gives true.
                final Boolean _tmpOption1;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfOption1)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfOption1);
                }
                if (_tmp == null) {
                    _tmpOption1 = null;
                } else {
                    _tmpOption1 = _tmp != 0;
                }
                final Boolean _tmpOption2;
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfOption2)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfOption2);
                }
                if (_tmp_1 == null) {
                    _tmpOption2 = null;
                } else {
                    _tmpOption2 = _tmp_1 != 0;
                }
                // malfunction stays null when the column is NULL, matching the nullable binding in
                // the insert adapter.
                final Integer _tmpMalfunction;
                if (_cursor.isNull(_cursorIndexOfMalfunction)) {
                    _tmpMalfunction = null;
                } else {
                    _tmpMalfunction = _cursor.getInt(_cursorIndexOfMalfunction);
                }
                // The values are passed by position in the TextBoxTable constructor order.
                _result = new TextBoxTable(_tmpTaskId,_tmpTextBox1,_tmpTextBox2,_tmpOption1,_tmpOption2,_tmpMalfunction);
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
    public void insertTaskUpload(final TaskUploadTable taskUpload) {
        // Saves the four upload flags for a task, overwriting any earlier row that conflicts
        // through OR REPLACE.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.uploadTaskInsertionAdapter.insert(taskUpload);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<PartEntity> getPartsByTask(final int idTask) {
        // Returns every part of the task, not just the first, ordered by ascending id. With ids 3,
        // 1 and 2, the list comes back as 1, 2, 3.
        final String _sql = "SELECT * FROM rcs_table_parts WHERE task_id IS ? ORDER BY id ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, idTask);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "descrption");
            final int _cursorIndexOfPartNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "part_number");
            final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
            final int _cursorIndexOfOption = CursorUtil.getColumnIndexOrThrow(_cursor, "option");
            final int _cursorIndexOfIsDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_deleted");
            // The list is sized from the row count up front. When no rows match, the result is an
            // empty list and never null.
            final List<PartEntity> _result = new ArrayList<PartEntity>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final PartEntity _item;
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final String _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                final String _tmpPartNumber = _cursor.getString(_cursorIndexOfPartNumber);
                final int _tmpQuantity = _cursor.getInt(_cursorIndexOfQuantity);
                final int _tmpOption = _cursor.getInt(_cursorIndexOfOption);
                final boolean _tmpIsDeleted;
                final int _tmp = _cursor.getInt(_cursorIndexOfIsDeleted);
                _tmpIsDeleted = _tmp != 0;
                // id is not a constructor argument. It is set afterwards with setId, so each
                // returned part carries its stored id and insertPart will replace that row rather
                // than add a new one.
                _item = new PartEntity(_tmpTaskId,_tmpDescription,_tmpPartNumber,_tmpQuantity,_tmpOption,_tmpIsDeleted);
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            // Rows that have is_deleted set are still included, because the query does not filter
            // on that column.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public TaskUploadTable getTaskUpload(final int idTask) {
        // Reads the upload-flag row for the task, or returns null when none has been saved.
        final String _sql = "SELECT * FROM rcs_table_uploadtask WHERE task_id IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, idTask);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = CursorUtil.getColumnIndexOrThrow(_cursor, "task_id");
            final int _cursorIndexOfUploadProcedure1 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_procedure_1");
            final int _cursorIndexOfUploadProcedure2 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_procedure_2");
            final int _cursorIndexOfUploadProcedure3 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_procedure_3");
            final int _cursorIndexOfUploadProcedure4 = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_procedure_4");
            final TaskUploadTable _result;
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final boolean _tmpUploadProcedure1;
                // Each flag column is turned back into a boolean by comparing it with 0.
                final int _tmp = _cursor.getInt(_cursorIndexOfUploadProcedure1);
                _tmpUploadProcedure1 = _tmp != 0;
                final boolean _tmpUploadProcedure2;
                final int _tmp_1 = _cursor.getInt(_cursorIndexOfUploadProcedure2);
                _tmpUploadProcedure2 = _tmp_1 != 0;
                final boolean _tmpUploadProcedure3;
                final int _tmp_2 = _cursor.getInt(_cursorIndexOfUploadProcedure3);
                _tmpUploadProcedure3 = _tmp_2 != 0;
                final boolean _tmpUploadProcedure4;
                final int _tmp_3 = _cursor.getInt(_cursorIndexOfUploadProcedure4);
                _tmpUploadProcedure4 = _tmp_3 != 0;
                // The flags are passed by position in the TaskUploadTable constructor order,
                // procedures 1 to 4.
                _result = new TaskUploadTable(_tmpTaskId,_tmpUploadProcedure1,_tmpUploadProcedure2,_tmpUploadProcedure3,_tmpUploadProcedure4);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released on every path, including when the
            // row mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
