package app.cyravia.util

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import app.callback.ApiCallback
import app.cyravia.task.ActualtimeTask
import app.cyravia.task.FetchUserTask
import app.cyravia.task.FetchCategoriesTask
import app.cyravia.task.TamCheckTask
import app.cyravia.task.TicketHistoryTask
import com.google.android.gms.maps.model.LatLng
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TokenState
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.CreditActivity
import gal.tic.gapp.vista.FusionActivity
import gal.tic.gapp.vista.LoginActivity
import gal.tic.gapp.vista.NotificationViewer
import gal.tic.gapp.vista.TamActivity
import org.threeten.bp.LocalDateTime

/** Actions the screens share: back to the log-in, the plug-in screens and the plug-ins' calls. */
object AppActions {
    /**
     * The session has expired: LoginActivity logs in again with the saved login and reopens the
     * state's entity, profile and ticket. Also spelt redirectLogin, redirectToLogin, onSessionExpired.
     */
    @JvmStatic
    fun expireToken(activity: Activity, state: TokenState) {
        activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("token_state", state)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    /** The server refused the ticket for a missing right. */
    @JvmStatic
    fun requestRight(activity: Activity, ticketId: Int) {
        AppUtils.showError(activity, activity.getString(R.string.right_missing, ticketId))
    }

    private fun intentFor(activity: Activity, screen: Class<out Activity>, user: GlpiUser, config: ConfigGapp) =
        Intent(activity, screen).putExtra("USER", user).putExtra("CONFIG", config)

    @JvmStatic
    fun openTam(activity: Activity, user: GlpiUser, config: ConfigGapp) =
        activity.startActivity(intentFor(activity, TamActivity::class.java, user, config))

    @JvmStatic
    fun openCredit(activity: Activity, user: GlpiUser, config: ConfigGapp) =
        activity.startActivity(intentFor(activity, CreditActivity::class.java, user, config))

    @JvmStatic
    fun openNotificationLog(activity: Activity, user: GlpiUser, config: ConfigGapp) =
        activity.startActivity(intentFor(activity, NotificationViewer::class.java, user, config))

    @JvmStatic
    fun openInventory(activity: Activity, name: String, user: GlpiUser, config: ConfigGapp) =
        activity.startActivity(intentFor(activity, FusionActivity::class.java, user, config).putExtra("NAME", name))

    /** The actual-time plug-in's timer call (command as in ActualtimeTask). */
    @JvmStatic
    fun searchActualtime(command: Int, callback: ApiCallback, requestCode: Int, user: GlpiUser, config: ConfigGapp) {
        ActualtimeTask(command, interfaz = callback, code = requestCode, userGapp = user, configGapp = config)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** Shows the running timer found by searchActualtime, or clears the one saved when none runs. */
    @JvmStatic
    fun resumeActualtime(activity: Activity, result: Any, now: LocalDateTime, user: GlpiUser) {
        if ((result as ActualtimeInstant).runningTimer) NotificationHelper.showActualtimeForUser(activity, result, now, user)
        else NotificationHelper.clearActualtime(activity)
    }

    /** The TAM plug-in's working-day status (type 0), start (1) or end (2). */
    @JvmStatic
    fun getTamStatus(coord: LatLng?, type: Int, callback: ApiCallback, code: Int, user: GlpiUser, config: ConfigGapp) {
        TamCheckTask(coord, type, callback, code, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** One user's card (UserInfo) for the relation rows of a ticket. */
    @JvmStatic
    fun openRelation(userId: Int, callback: ApiCallback, code: Int, user: GlpiUser, config: ConfigGapp) {
        FetchUserTask(userId, callback, code, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** The non-core API's ITIL categories for incidents (1) or requests (2); the JSON comes back as the message. */
    @JvmStatic
    fun sendById(type: Int, callback: ApiCallback, code: Int, user: GlpiUser, config: ConfigGapp) {
        FetchCategoriesTask(type, callback, code, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /** A ticket's history (HistoryEntry list). */
    @JvmStatic
    fun loadHistory(ticketId: Int, callback: ApiCallback, code: Int, user: GlpiUser, config: ConfigGapp) {
        TicketHistoryTask(ticketId, callback, code, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
