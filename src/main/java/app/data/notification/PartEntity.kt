package app.data.notification

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A part noted for a task. option holds a RcsPart.PartState code (0 to 3).
 */
@Entity(tableName = PartEntity.TABLE_NAME)
class PartEntity(
    taskId: Int, description: String, partNumber: String, quantity: Int, option: Int, isDeleted: Boolean
) {
    // Declared first so id stays the first column of the table.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") var id: Int = 0
    @ColumnInfo(name = "task_id") val taskId: Int = taskId
    // The column name's spelling is the schema's.
    @ColumnInfo(name = "descrption") val description: String = description
    @ColumnInfo(name = "part_number") val partNumber: String = partNumber
    @ColumnInfo(name = "quantity") val quantity: Int = quantity
    @ColumnInfo(name = "option") val option: Int = option
    @ColumnInfo(name = "is_deleted") val isDeleted: Boolean = isDeleted

    companion object {
        const val TABLE_NAME = "rcs_table_parts"
    }
}
