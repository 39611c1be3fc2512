/*
 * Defines a Room entity that records, per task_id, which of four upload flags are set, each stored
 * as a Boolean column defaulting to false. The mark methods change this same instance and return
 * it, so calls can be chained. None of them clears a flag. The @get:JvmName annotations give the
 * JVM getters names that match the column names.
 */
package app.data.notification

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = TaskUploadTable.TABLE_NAME,
    primaryKeys = ["task_id"]
)
data class TaskUploadTable(
    @ColumnInfo(name = "task_id") val taskId: Int,
    @ColumnInfo(name = "upload_procedure_1") @get:JvmName("getUploadProcedure1") var upload1: Boolean = false,
    @ColumnInfo(name = "upload_procedure_2") @get:JvmName("getUploadProcedure2") var upload2: Boolean = false,
    @ColumnInfo(name = "upload_procedure_3") @get:JvmName("getUploadProcedure3") var upload3: Boolean = false,
    @ColumnInfo(name = "upload_procedure_4") @get:JvmName("getUploadProcedure4") var upload4: Boolean = false
) {
    fun markUpload1(): TaskUploadTable {
        this.upload1 = true
        return this
    }
    fun markAllUploads(): TaskUploadTable {
        this.upload1 = true
        this.upload2 = true
        this.upload3 = true
        this.upload4 = true
        return this
    }

    fun markUploads12(): TaskUploadTable {
        this.upload1 = true
        this.upload2 = true
        return this
    }

    /**
     * Sets flags one to three and leaves upload4 as it was. Like markUploads12, it sets a leading
     * run of the four flags.
     */
    fun markUploads123(): TaskUploadTable {
        this.upload1 = true
        this.upload2 = true
        this.upload3 = true
        return this
    }
    companion object {
        const val TABLE_NAME = "rcs_table_uploadtask"
    }
}
