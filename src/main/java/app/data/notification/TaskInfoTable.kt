/*
 * Defines a Room entity with one row per task, keyed by task_id, holding its status, work notes
 * and completion flags. The client feedback and signature columns are nullable and default to
 * null, so a row can be built without them and filled in later through their var properties.
 */
package app.data.notification

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = TaskInfoTable.TABLE_NAME,
    primaryKeys = ["task_id"]
)
data class TaskInfoTable(
    @ColumnInfo(name = "task_id") val taskId: Int,
    @ColumnInfo(name = "task_status") var taskStatus: Int,
    @ColumnInfo(name = "malfunction_reason") val malfunctionReason: Int,
    @ColumnInfo(name = "work_desc") val workDesc: String,
    @ColumnInfo(name = "tech_obsv") val techObsv: String,
    @ColumnInfo(name = "done_status") val doneStatus: Boolean,
    @ColumnInfo(name = "new_intervention") val newIntervention: Boolean,
    @ColumnInfo(name = "client_obsv") var clientObsv: String? = null,
    @ColumnInfo(name = "tech_satisfaction") var techSatisfaction: Int? = null,
    @ColumnInfo(name = "general_satisfaction") var generalSatisfaction: Int? = null,
    @ColumnInfo(name = "signature_uri") var signatureUri: String? = null
) {
    companion object {
        const val TABLE_NAME = "rcs_table_taskinfo"
        /**
         * Room stores taskStatus as a raw Int, so these codes (0, 1, 2) must stay stable once rows
         * exist. Nothing in the entity limits taskStatus to them.
         */
        const val STATUS_NOT_STARTED = 0
        const val STATUS_IN_PROGRESS = 1
        const val STATUS_FINISHED = 2
    }
}
