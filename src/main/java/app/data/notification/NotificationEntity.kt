package app.data.notification

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of the notification history. id is the row key the database assigns on insert;
 * ticketNo is the ticket the notification is about. Rows of type "header" are date dividers built
 * for the list, with a LocalDate string as date.
 */
@Entity(tableName = NotificationEntity.TABLE_NAME)
class NotificationEntity(
    ticketNo: Int, notType: String, title: String, resume: String, date: String, userId: Int, isLogged: Boolean
) {
    // Declared first so notification_id stays the first column of the table.
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "notification_id") var id: Int = 0
    @ColumnInfo(name = "ticket_no") val ticketNo: Int = ticketNo
    @ColumnInfo(name = "not_type") val notType: String = notType
    @ColumnInfo(name = "title") val title: String = title
    @ColumnInfo(name = "resume") val resume: String = resume
    @ColumnInfo(name = "date") val date: String = date
    @ColumnInfo(name = "user_id") val userId: Int = userId
    @ColumnInfo(name = "logged") val isLogged: Boolean = isLogged

    /** The list's name for notType. */
    val type: String get() = notType

    companion object {
        const val TABLE_NAME = "notification_history"

        /**
         * The names NotificationService passes: id is the ticket number, event the type, body the
         * resume and time the date.
         */
        operator fun invoke(id: Int, event: String, title: String, body: String, time: String, user_id: Int, isLogged: Boolean) =
            NotificationEntity(id, event, title, body, time, user_id, isLogged)
    }
}
