/*
 * Room database holding PartEntity, TextBoxTable, TaskInfoTable and TaskUploadTable rows, all
 * reached through PartsDao, with one instance built lazily and shared across the process.
 */
package gal.tic.gapp.bbdd

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.data.notification.PartEntity
import app.data.notification.PartsDao
import app.data.notification.TaskInfoTable
import app.data.notification.TaskUploadTable
import app.data.notification.TextBoxTable

/**
 * Changing any of these entities without raising version makes Room refuse to open a database file
 * created with the old schema.
 */
@Database(
    entities = [PartEntity::class, TextBoxTable::class, TaskInfoTable::class, TaskUploadTable::class], version = 1
)
abstract class RCSDatabase : RoomDatabase() {
    abstract fun rcsDao(): PartsDao

    companion object {
        private var INSTANCE: RCSDatabase? = null
        fun getDatabase(context: Context): RCSDatabase {
            synchronized(this) {
                INSTANCE = INSTANCE ?: Room.databaseBuilder(context.applicationContext, RCSDatabase::class.java, "rcs_database").build()
                return INSTANCE!!
            }
        }
    }
}
