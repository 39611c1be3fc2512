/*
 * Room database of NotificationEntity rows, exposed through NotificationDao and built once per
 * process on first request, then reused.
 */
package gal.tic.gapp.bbdd

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.data.notification.NotificationDao
import app.data.notification.NotificationEntity

@Database(entities = [NotificationEntity::class], version = 1)
abstract class NotificationDatabase : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        private var INSTANCE: NotificationDatabase? = null
        /**
         * Locking makes concurrent first callers wait, so only one builder runs;
         * applicationContext stops the singleton from holding an Activity.
         */
        @Synchronized
        fun getDatabase(context: Context): NotificationDatabase {
            INSTANCE =
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext, NotificationDatabase::class.java,
                    "notification_database"
                )
                    .build()
            return INSTANCE!!
        }
    }
}
