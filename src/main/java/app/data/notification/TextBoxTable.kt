/*
 * Defines a Room entity with one row per task_id, holding two non-null text fields. The two option
 * flags and the malfunction code are nullable and have no defaults, so every caller must pass them
 * explicitly.
 */
package app.data.notification

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = TextBoxTable.TABLE_NAME,
    primaryKeys = ["task_id"]
)
data class TextBoxTable(
    @ColumnInfo(name = "task_id") val taskId: Int,
    @ColumnInfo(name = "textbox_1") val textBox1: String,
    @ColumnInfo(name = "textbox_2") val textBox2: String,
    @ColumnInfo(name = "option_1") val option1: Boolean?,
    @ColumnInfo(name = "option_2") val option2: Boolean?,
    @ColumnInfo(name = "malfunction") val malfunction: Int?
) {
    companion object {
        const val TABLE_NAME = "rcs_table_textbox"
    }
}
