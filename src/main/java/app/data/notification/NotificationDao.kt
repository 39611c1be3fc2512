/*
 * Room access to the notification history: inserts one row, or lists one user's rows with the
 * highest notification_id first.
 */
package app.data.notification

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotificationDao {
    @Insert
    fun insert(notification: NotificationEntity)

    @Query("SELECT * FROM notification_history WHERE user_id IS :userId ORDER BY notification_id DESC")
    fun getByUserId(userId: Int): List<NotificationEntity>
}
