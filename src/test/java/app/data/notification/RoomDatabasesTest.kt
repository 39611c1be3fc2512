/*
 * Round-trips rows through NotificationDatabase and RCSDatabase, each taken from its getDatabase,
 * and checks which rows each DAO query returns, in what order, and how constructor arguments land
 * in entity fields. Inserts that reuse a key replace the stored row. Every DAO call goes through
 * offMain, which runs it on its own thread and returns the value or the error to the test.
 */
package app.data.notification

import android.app.Application
import gal.tic.gapp.bbdd.NotificationDatabase
import gal.tic.gapp.bbdd.RCSDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Opens both databases through getDatabase and reads back what was written. Room refuses queries
 * on the main thread, so the DAO calls run on a worker thread.
 */
@RunWith(RobolectricTestRunner::class)
class RoomDatabasesTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * runCatching captures any failure inside the worker, assertion errors included, and
     * getOrThrow rethrows it here, so the test fails instead of the error dying on the other
     * thread. join also makes the worker's write to result visible before it is read.
     */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        val worker = Thread { result = runCatching(block) }
        worker.start()
        worker.join()
        return result!!.getOrThrow()
    }

    @Test
    fun notificationHistoryIsPerUserNewestFirst() {
        val db = NotificationDatabase.getDatabase(context)
        // A second call hands back the very same instance, not a new database.
        assertSame(db, NotificationDatabase.getDatabase(context))
        val dao = db.notificationDao()
        val rows = offMain {
            dao.insert(NotificationEntity(11, "Ticket", "first", "r1", "2024-05-01T10:00", 7, true))
            // The named arguments show the mapping: the constructor's id lands in ticketNo, event
            // in both type and notType, body in resume and time in date, while the row's own id is
            // generated.
            dao.insert(NotificationEntity(id = 12, event = "task", title = "other", body = "r2", time = "2024-05-01T11:00", user_id = 8, isLogged = false))
            dao.insert(NotificationEntity(13, "actualtime", "second", "r3", "2024-05-02T09:00", 7, false))
            dao.getByUserId(7)
        }
        // Only user 7's two rows come back, with the later insert first and carrying the larger
        // generated id.
        assertEquals(listOf(13, 11), rows.map { it.ticketNo })
        assertTrue(rows[0].id > rows[1].id)
        assertEquals("actualtime", rows[0].type)
        assertEquals("second", rows[0].title)
        assertEquals("r3", rows[0].resume)
        assertEquals("2024-05-02T09:00", rows[0].date)
        assertFalse(rows[0].isLogged)
        assertTrue(rows[1].isLogged)
        // Rows of other users stay apart, and a user with no rows gets an empty list rather than
        // null.
        assertEquals(listOf("task"), offMain { dao.getByUserId(8) }.map { it.notType })
        assertTrue(offMain { dao.getByUserId(9) }.isEmpty())
    }

    @Test
    fun taskPartsAndRowsReadBack() {
        val dao = RCSDatabase.getDatabase(context).rcsDao()
        offMain {
            dao.insertPart(PartEntity(1, "filter", "PN-1", 2, 1, false))
            dao.insertPart(PartEntity(2, "belt", "PN-2", 1, 3, false))
            dao.insertPart(PartEntity(1, "lamp", "PN-3", 4, 2, true))
        }
        val parts = offMain { dao.getPartsByTask(1) }
        // Task 1's rows come back in insertion order, and the lamp row flagged isDeleted is still
        // listed, so the query does not filter on that flag.
        assertEquals(listOf("PN-1", "PN-3"), parts.map { it.partNumber })
        assertTrue(parts[0].id < parts[1].id)
        assertEquals("lamp", parts[1].description)
        assertEquals(4, parts[1].quantity)
        assertEquals(2, parts[1].option)
        assertTrue(parts[1].isDeleted)
        // Deletion goes by part number, whatever the task.
        offMain { dao.deleteByPartNumber("PN-1") }
        assertEquals(listOf("PN-3"), offMain { dao.getPartsByTask(1) }.map { it.partNumber })

        // Before any insert, each lookup gives null.
        assertNull(offMain { dao.getTaskInfo(1) })
        assertNull(offMain { dao.getTextBox(1) })
        assertNull(offMain { dao.getTaskUpload(1) })
        val info = TaskInfoTable(1, 0, 2, "work", "obs", true, false)
        val box = TextBoxTable(1, "a", "b", true, null, 3)
        offMain {
            dao.insertTaskInfo(info)
            // The second insert with the same task id replaces the first, and STATUS_IN_PROGRESS
            // equals 1. The two upload rows replace each other in the same way, leaving the flags
            // that markUploads123 set.
            dao.insertTaskInfo(info.copy(taskStatus = TaskInfoTable.STATUS_IN_PROGRESS, techSatisfaction = 4))
            dao.insertTextBox(box)
            dao.insertTaskUpload(TaskUploadTable(1).markUpload1())
            dao.insertTaskUpload(TaskUploadTable(1).markUploads123())
        }
        assertEquals(info.copy(taskStatus = 1, techSatisfaction = 4), offMain { dao.getTaskInfo(1) })
        assertEquals(box, offMain { dao.getTextBox(1) })
        assertEquals(TaskUploadTable(1, true, true, true, false), offMain { dao.getTaskUpload(1) })
        assertNull(offMain { dao.getTaskInfo(2) })
    }
}
