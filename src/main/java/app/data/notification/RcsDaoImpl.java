package app.data.notification;

import android.database.Cursor;

import b.e0.e0;
import b.e0.h0;
import b.e0.m0;
import b.e0.v0.b_2;
import b.e0.v0.c_2;
import b.h0.a.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the four rcs_table_* tables that hold a task's parts, text boxes, task info and
 * upload flags. Every insert is INSERT OR REPLACE, and every single-row read returns null when the
 * task has no row.
 */
public final class RcsDaoImpl implements PartsDao {
    private final e0 db;

    private final b.e0.j_2<PartEntity> partInsertionAdapter;

    private final b.e0.j_2<TextBoxTable> textBoxInsertionAdapter;

    private final b.e0.j_2<TaskInfoTable> taskInfoInsertionAdapter;

    private final b.e0.j_2<TaskUploadTable> uploadTaskInsertionAdapter;

    private final m0 deletePartStatement;

    public RcsDaoImpl(final e0 __db) {
        this.db = __db;
        this.partInsertionAdapter = new b.e0.j_2<PartEntity>(__db) {
            @Override
            public String d() {
                // An id of 0 is bound as NULL through nullif, so the database assigns the id for a
                // new part. Any other id targets that row, and OR REPLACE overwrites it whole on a
                // unique-key clash.
                return "INSERT OR REPLACE INTO `rcs_table_parts` (`id`,`task_id`,`descrption`,`part_number`,`quantity`,`option`,`is_deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void g(final h_2 stmt, final PartEntity value) {
                // Parameter indexes follow the column list in the SQL above, so reordering columns
                // means renumbering every bind.
                stmt.P0(1, value.getId());
                stmt.P0(2, value.getTaskId());
                if (value.getDescription() == null) {
                    stmt.R1(3);
                } else {
                    stmt.S(3, value.getDescription());
                }
                if (value.getPartNumber() == null) {
                    stmt.R1(4);
                } else {
                    stmt.S(4, value.getPartNumber());
                }
                stmt.P0(5, value.getQuantity());
                stmt.P0(6, value.getOption());
                // isDeleted is stored as 1 or 0. Parts flagged this way stay in the table and are
                // still returned by getPartsByTask, which does not filter on is_deleted.
                final int _tmp = value.isDeleted() ? 1 : 0;
                stmt.P0(7, _tmp);
            }
        };
        this.textBoxInsertionAdapter = new b.e0.j_2<TextBoxTable>(__db) {
            @Override
            public String d() {
                // OR REPLACE swaps in the whole row on a key clash, so every field of value is
                // written. A null here clears what was stored.
                return "INSERT OR REPLACE INTO `rcs_table_textbox` (`task_id`,`textbox_1`,`textbox_2`,`option_1`,`option_2`,`malfunction`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void g(final h_2 stmt, final TextBoxTable value) {
                stmt.P0(1, value.getTaskId());
                if (value.getTextBox1() == null) {
                    stmt.R1(2);
                } else {
                    stmt.S(2, value.getTextBox1());
                }
                if (value.getTextBox2() == null) {
                    stmt.R1(3);
                } else {
                    stmt.S(3, value.getTextBox2());
                }
                // option1 and option2 are nullable Booleans, so three states survive the round
                // trip: NULL, 0 for false and 1 for true. getTextBox reverses this mapping.
                final Integer _tmp;
                if (value.getOption1() == null) {
                    _tmp = null;
                } else {
                    _tmp = value.getOption1() ? 1 : 0;
                }
                if (_tmp == null) {
                    stmt.R1(4);
                } else {
                    stmt.P0(4, _tmp);
                }
                final Integer _tmp_1;
                if (value.getOption2() == null) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = value.getOption2() ? 1 : 0;
                }
                if (_tmp_1 == null) {
                    stmt.R1(5);
                } else {
                    stmt.P0(5, _tmp_1);
                }
                if (value.getMalfunction() == null) {
                    stmt.R1(6);
                } else {
                    stmt.P0(6, value.getMalfunction());
                }
            }
        };
        this.taskInfoInsertionAdapter = new b.e0.j_2<TaskInfoTable>(__db) {
            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `rcs_table_taskinfo` (`task_id`,`task_status`,`malfunction_reason`,`work_desc`,`tech_obsv`,`done_status`,`new_intervention`,`client_obsv`,`tech_satisfaction`,`general_satisfaction`,`signature_uri`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void g(final h_2 stmt, final TaskInfoTable value) {
                stmt.P0(1, value.getTaskId());
                stmt.P0(2, value.getTaskStatus());
                // malfunction_reason is always bound as an int here, unlike the nullable
                // malfunction column of the text box table.
                stmt.P0(3, value.getMalfunctionReason());
                if (value.getWorkDesc() == null) {
                    stmt.R1(4);
                } else {
                    stmt.S(4, value.getWorkDesc());
                }
                if (value.getTechObsv() == null) {
                    stmt.R1(5);
                } else {
                    stmt.S(5, value.getTechObsv());
                }
                // Non-null booleans are stored as 1 or 0, and getTaskInfo treats any nonzero value
                // as true.
                final int _tmp = value.getDoneStatus() ? 1 : 0;
                stmt.P0(6, _tmp);
                final int _tmp_1 = value.getNewIntervention() ? 1 : 0;
                stmt.P0(7, _tmp_1);
                if (value.getClientObsv() == null) {
                    stmt.R1(8);
                } else {
                    stmt.S(8, value.getClientObsv());
                }
                if (value.getTechSatisfaction() == null) {
                    stmt.R1(9);
                } else {
                    stmt.P0(9, value.getTechSatisfaction());
                }
                if (value.getGeneralSatisfaction() == null) {
                    stmt.R1(10);
                } else {
                    stmt.P0(10, value.getGeneralSatisfaction());
                }
                if (value.getSignatureUri() == null) {
                    stmt.R1(11);
                } else {
                    stmt.S(11, value.getSignatureUri());
                }
            }
        };
        this.uploadTaskInsertionAdapter = new b.e0.j_2<TaskUploadTable>(__db) {
            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `rcs_table_uploadtask` (`task_id`,`upload_procedure_1`,`upload_procedure_2`,`upload_procedure_3`,`upload_procedure_4`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void g(final h_2 stmt, final TaskUploadTable value) {
                stmt.P0(1, value.getTaskId());
                // Each upload flag is stored as 1 or 0, and getTaskUpload reads any nonzero value
                // back as true.
                final int _tmp = value.getUploadProcedure1() ? 1 : 0;
                stmt.P0(2, _tmp);
                final int _tmp_1 = value.getUploadProcedure2() ? 1 : 0;
                stmt.P0(3, _tmp_1);
                final int _tmp_2 = value.getUploadProcedure3() ? 1 : 0;
                stmt.P0(4, _tmp_2);
                final int _tmp_3 = value.getUploadProcedure4() ? 1 : 0;
                stmt.P0(5, _tmp_3);
            }
        };
        this.deletePartStatement = new m0(__db) {
            @Override
            public String d() {
                // This deletes every part carrying that number in every task, since task_id is not
                // part of the filter.
                final String _query = "DELETE FROM rcs_table_parts WHERE part_number = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByPartNumber(final String partNumber) {
        this.db.b();
        final h_2 _stmt = this.deletePartStatement.a();
        // A null part number is bound as NULL, and part_number = NULL is never true in SQL, so
        // nothing is deleted in that case.
        if (partNumber == null) {
            _stmt.R1(1);
        } else {
            _stmt.S(1, partNumber);
        }
        this.db.c();
        try {
            _stmt.b0();
            this.db.A();
        } finally {
            this.db.i();
            this.deletePartStatement.f(_stmt);
        }
    }

    @Override
    public void insertTaskInfo(final TaskInfoTable taskInfo) {
        this.db.b();
        this.db.c();
        try {
            this.taskInfoInsertionAdapter.i(taskInfo);
            this.db.A();
        } finally {
            this.db.i();
        }
    }

    @Override
    public void insertTextBox(final TextBoxTable textBox) {
        this.db.b();
        this.db.c();
        try {
            this.textBoxInsertionAdapter.i(textBox);
            this.db.A();
        } finally {
            this.db.i();
        }
    }

    @Override
    public TaskInfoTable getTaskInfo(final int idTask) {
        // idTask is an int, so IS behaves like = here, and the NULL-matching of IS never comes
        // into play.
        final String _sql = "SELECT * FROM rcs_table_taskinfo WHERE task_id IS ?";
        final h0 _statement = h0.e(_sql, 1);
        int _argIndex = 1;
        _statement.P0(_argIndex, idTask);
        this.db.b();
        final Cursor _cursor = c_2.d(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = b_2.c(_cursor, "task_id");
            final int _cursorIndexOfTaskStatus = b_2.c(_cursor, "task_status");
            final int _cursorIndexOfMalfunctionReason = b_2.c(_cursor, "malfunction_reason");
            final int _cursorIndexOfWorkDesc = b_2.c(_cursor, "work_desc");
            final int _cursorIndexOfTechObsv = b_2.c(_cursor, "tech_obsv");
            final int _cursorIndexOfDoneStatus = b_2.c(_cursor, "done_status");
            final int _cursorIndexOfNewIntervention = b_2.c(_cursor, "new_intervention");
            final int _cursorIndexOfClientObsv = b_2.c(_cursor, "client_obsv");
            final int _cursorIndexOfTechSatisfaction = b_2.c(_cursor, "tech_satisfaction");
            final int _cursorIndexOfGeneralSatisfaction = b_2.c(_cursor, "general_satisfaction");
            final int _cursorIndexOfSignatureUri = b_2.c(_cursor, "signature_uri");
            final TaskInfoTable _result;
            // Only the first matching row is read. No row gives null, so callers must handle a
            // missing record.
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final int _tmpTaskStatus = _cursor.getInt(_cursorIndexOfTaskStatus);
                final int _tmpMalfunctionReason = _cursor.getInt(_cursorIndexOfMalfunctionReason);
                final String _tmpWorkDesc = _cursor.getString(_cursorIndexOfWorkDesc);
                final String _tmpTechObsv = _cursor.getString(_cursorIndexOfTechObsv);
                final boolean _tmpDoneStatus;
                final int _tmp = _cursor.getInt(_cursorIndexOfDoneStatus);
                _tmpDoneStatus = _tmp != 0;
                final boolean _tmpNewIntervention;
                final int _tmp_1 = _cursor.getInt(_cursorIndexOfNewIntervention);
                _tmpNewIntervention = _tmp_1 != 0;
                final String _tmpClientObsv = _cursor.getString(_cursorIndexOfClientObsv);
                final Integer _tmpTechSatisfaction;
                // This is checked before getInt so an absent rating stays null instead of reading
                // as a number.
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
                final String _tmpSignatureUri = _cursor.getString(_cursorIndexOfSignatureUri);
                _result = new TaskInfoTable(_tmpTaskId,_tmpTaskStatus,_tmpMalfunctionReason,_tmpWorkDesc,_tmpTechObsv,_tmpDoneStatus,_tmpNewIntervention,_tmpClientObsv,_tmpTechSatisfaction,_tmpGeneralSatisfaction,_tmpSignatureUri);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.c();
        }
    }

    @Override
    public void insertPart(final PartEntity part) {
        this.db.b();
        this.db.c();
        try {
            this.partInsertionAdapter.i(part);
            this.db.A();
        } finally {
            this.db.i();
        }
    }

    @Override
    public TextBoxTable getTextBox(final int idTask) {
        final String _sql = "SELECT * FROM rcs_table_textbox WHERE task_id IS ?";
        final h0 _statement = h0.e(_sql, 1);
        int _argIndex = 1;
        _statement.P0(_argIndex, idTask);
        this.db.b();
        final Cursor _cursor = c_2.d(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = b_2.c(_cursor, "task_id");
            final int _cursorIndexOfTextBox1 = b_2.c(_cursor, "textbox_1");
            final int _cursorIndexOfTextBox2 = b_2.c(_cursor, "textbox_2");
            final int _cursorIndexOfOption1 = b_2.c(_cursor, "option_1");
            final int _cursorIndexOfOption2 = b_2.c(_cursor, "option_2");
            final int _cursorIndexOfMalfunction = b_2.c(_cursor, "malfunction");
            final TextBoxTable _result;
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final String _tmpTextBox1 = _cursor.getString(_cursorIndexOfTextBox1);
                final String _tmpTextBox2 = _cursor.getString(_cursorIndexOfTextBox2);
                // A NULL column must come back as null, not false, so isNull is tested before
                // getInt. Any nonzero integer reads as true.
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
                final Integer _tmpMalfunction;
                if (_cursor.isNull(_cursorIndexOfMalfunction)) {
                    _tmpMalfunction = null;
                } else {
                    _tmpMalfunction = _cursor.getInt(_cursorIndexOfMalfunction);
                }
                _result = new TextBoxTable(_tmpTaskId,_tmpTextBox1,_tmpTextBox2,_tmpOption1,_tmpOption2,_tmpMalfunction);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.c();
        }
    }

    @Override
    public void insertTaskUpload(final TaskUploadTable taskUpload) {
        this.db.b();
        this.db.c();
        try {
            this.uploadTaskInsertionAdapter.i(taskUpload);
            this.db.A();
        } finally {
            this.db.i();
        }
    }

    @Override
    public List<PartEntity> getPartsByTask(final int idTask) {
        // Parts come back in ascending id order. A task with no parts gives an empty list, never
        // null.
        final String _sql = "SELECT * FROM rcs_table_parts WHERE task_id IS ? ORDER BY id ASC";
        final h0 _statement = h0.e(_sql, 1);
        int _argIndex = 1;
        _statement.P0(_argIndex, idTask);
        this.db.b();
        final Cursor _cursor = c_2.d(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfId = b_2.c(_cursor, "id");
            final int _cursorIndexOfTaskId = b_2.c(_cursor, "task_id");
            // The column is spelled descrption in the table, matching the insert statement.
            // Renaming it means changing both SQL strings together with the schema.
            final int _cursorIndexOfDescription = b_2.c(_cursor, "descrption");
            final int _cursorIndexOfPartNumber = b_2.c(_cursor, "part_number");
            final int _cursorIndexOfQuantity = b_2.c(_cursor, "quantity");
            final int _cursorIndexOfOption = b_2.c(_cursor, "option");
            final int _cursorIndexOfIsDeleted = b_2.c(_cursor, "is_deleted");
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
                _item = new PartEntity(_tmpTaskId,_tmpDescription,_tmpPartNumber,_tmpQuantity,_tmpOption,_tmpIsDeleted);
                // The id is not a constructor argument, so it is read and set after construction.
                // Without this, parts read here would not carry their stored id.
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.c();
        }
    }

    @Override
    public TaskUploadTable getTaskUpload(final int idTask) {
        final String _sql = "SELECT * FROM rcs_table_uploadtask WHERE task_id IS ?";
        final h0 _statement = h0.e(_sql, 1);
        int _argIndex = 1;
        _statement.P0(_argIndex, idTask);
        this.db.b();
        final Cursor _cursor = c_2.d(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfTaskId = b_2.c(_cursor, "task_id");
            final int _cursorIndexOfUploadProcedure1 = b_2.c(_cursor, "upload_procedure_1");
            final int _cursorIndexOfUploadProcedure2 = b_2.c(_cursor, "upload_procedure_2");
            final int _cursorIndexOfUploadProcedure3 = b_2.c(_cursor, "upload_procedure_3");
            final int _cursorIndexOfUploadProcedure4 = b_2.c(_cursor, "upload_procedure_4");
            final TaskUploadTable _result;
            if (_cursor.moveToFirst()) {
                final int _tmpTaskId = _cursor.getInt(_cursorIndexOfTaskId);
                final boolean _tmpUploadProcedure1;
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
                _result = new TaskUploadTable(_tmpTaskId,_tmpUploadProcedure1,_tmpUploadProcedure2,_tmpUploadProcedure3,_tmpUploadProcedure4);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.c();
        }
    }
}
