/*
 * Room access to the per-task tables. Each insert of task info, text box, part or upload replaces
 * any row with the same primary key, and the reads filter by task_id.
 */
package app.data.notification

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The four rcs_table_* tables of RCSDatabase. The get methods return null when the task has no
 * row.
 */
@Dao
interface PartsDao {
    /**
     * Matches part_number across all tasks, so a part number noted on two tasks removes both rows.
     */
    @Query("DELETE FROM rcs_table_parts WHERE part_number = :partNumber")
    fun deleteByPartNumber(partNumber: String)

    /**
     * With REPLACE, saving task info again under the same primary key overwrites the earlier row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTaskInfo(taskInfo: TaskInfoTable)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTextBox(textBox: TextBoxTable)

    @Query("SELECT * FROM rcs_table_taskinfo WHERE task_id IS :idTask")
    fun getTaskInfo(idTask: Int): TaskInfoTable?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPart(part: PartEntity)

    @Query("SELECT * FROM rcs_table_textbox WHERE task_id IS :idTask")
    fun getTextBox(idTask: Int): TextBoxTable?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTaskUpload(taskUpload: TaskUploadTable)

    @Query("SELECT * FROM rcs_table_parts WHERE task_id IS :idTask ORDER BY id ASC")
    fun getPartsByTask(idTask: Int): List<PartEntity>

    @Query("SELECT * FROM rcs_table_uploadtask WHERE task_id IS :idTask")
    fun getTaskUpload(idTask: Int): TaskUploadTable?
}
