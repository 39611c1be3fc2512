package app.data.notification

import android.os.AsyncTask
import app.callback.ApiCallback
import gal.tic.gapp.bbdd.NotificationDatabase
import gal.tic.gapp.elementos.GlpiApiError
import org.threeten.bp.LocalDateTime

/**
 * Reads the user's notifications off the main thread, newest first, and puts a "header" row (date:
 * the LocalDate string) before each day's rows. Answers code with the ArrayList.
 */
class NotificationLoader(val database: NotificationDatabase, val userId: Int, val interfaz: ApiCallback, val code: Int) :
    AsyncTask<Void, Void, ArrayList<NotificationEntity>>() {

    override fun doInBackground(vararg params: Void?): ArrayList<NotificationEntity> {
        val rows = ArrayList<NotificationEntity>()
        for (row in database.notificationDao().getByUserId(userId)) {
            val day = LocalDateTime.parse(row.date).toLocalDate().toString()
            if (rows.lastOrNull { it.type == "header" }?.date != day)
                rows.add(NotificationEntity(0, "header", "", "", day, userId, row.isLogged))
            rows.add(row)
        }
        return rows
    }

    override fun onPostExecute(result: ArrayList<NotificationEntity>) {
        interfaz.onResponse(code, true, GlpiApiError.fromMessage("ok"), result)
    }
}
