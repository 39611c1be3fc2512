/*
 * Posts and removes the ongoing timer notifications for Actualtime and Waypoint, built from an
 * instant's ticket, task and elapsed seconds. The two Actualtime show methods first copy the
 * instant into the "perfil" preferences, which clearActualtime later zeroes. Each show method
 * skips posting while a notification with its fixed id is active, so an existing one is never
 * refreshed. It then uses a standard layout on API 23 exactly and a custom RemoteViews layout
 * elsewhere, and attaches a tap intent to RedirectLoginActivity unless BuildFlavor reports a
 * restricted build. The ids -1 and -5 tie each show method to its clear method.
 */
package app.cyravia.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import app.cyravia.helper.DateFormats
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.WaypointInstant
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.RedirectLoginActivity
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import java.util.concurrent.TimeUnit

class NotificationHelper {
    companion object Notifier {
        // Actualtime
        @JvmStatic fun showActualtime(context: Context, instantRaw: Any, today: LocalDateTime, title: String) {
            // Any instantRaw that is not an ActualtimeInstant fails here with a
            // ClassCastException, before any preference or notification is touched.
            val instant = instantRaw as ActualtimeInstant
            // The instant is stored even when no notification is posted below, so the saved values
            // follow the latest call while a visible notification can still show an earlier one.
            val editor = context.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
            editor.putInt("actualtime_task", instant.glpiTaskId)
            editor.putInt("actualtime_timer", instant.actiontime)
            editor.putInt("actualtime_ticket", instant.ticketId)
            // The date is stored as text made by DateFormats.dateTimeFormatter(), so any reader of
            // actualtime_date has to parse it with a matching format.
            editor.putString("actualtime_date", today.format(DateFormats.dateTimeFormatter()))
            // apply writes to disk asynchronously and reports no failure, but later reads of this
            // preferences file see the new values at once.
            editor.apply()
            // Starts true and is cleared by the scan below when a notification with id -1 is
            // already active.
            var showNotification = true
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // -1 is the Actualtime notification; an active -2 notification is cancelled
            notificationManager.activeNotifications.forEach {
                if (it.id == -1)
                    showNotification = false
                if (it.id == -2)
                    notificationManager.cancel(-2)
            }

            // Keeps only the night bits of uiMode, so a dark theme picks the other logo drawable
            // for the custom view.
            val currentNightMode = (context.resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK)
            val logo = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)

            // The custom view is built on every call but only used outside API 23; its label joins
            // ticket and task, so ticket 42 with task 7 reads #42-7.
            val contentView = RemoteViews(context.packageName, R.layout.notification_collapsed).apply {
                setImageViewResource(R.id.notification_logo,
                    if (logo) R.drawable.ic_gapp_logo_actualtime else R.drawable.logo_plugin_actualtime)
                setTextViewText(R.id.notification_ticket, "#" + instant.ticketId + "-" + instant.glpiTaskId)
                setTextViewText(R.id.notification_ticket_description, title)
                setTextViewText(R.id.notification_actualtime_title, "Actualtime")
                // Moving the chronometer base back by actiontime seconds makes it start at the
                // time already spent and count up; with actiontime 90 it shows 01:30 at once.
                setChronometer(R.id.notification_timer, SystemClock.elapsedRealtime() -
                        instant.actiontime * 1000, null, true)
            }
            if (showNotification) {
                val intent = Intent(context, RedirectLoginActivity::class.java)
                intent.action = "ACTUALTIME"
                // CLEAR_TASK only takes effect together with NEW_TASK, and it empties the task so
                // RedirectLoginActivity starts as its root when the notification is tapped.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("ticket_id", instant.ticketId)
                intent.putExtra("task_id", instant.glpiTaskId)
                // FLAG_IMMUTABLE keeps the intent fixed once it is handed to the system, and
                // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that has the
                // same request code.
                val pendingIntent = PendingIntent.getActivity(context,
                    UniqueIds.generator.next(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(context, "ACTUALTIME_GAPP_CHANNEL")
                // Only API 23 exactly takes the standard title and text layout; every other
                // version, older or newer, gets the custom RemoteViews.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.color = context.getColor(R.color.ticgal_logo_darkblue)
                    // The bold markup is parsed into styled text, so the label renders bold
                    // instead of showing the tags.
                    builder.setContentText(HtmlCompat.fromHtml("<b>Actualtime - " +
                            context.getString(R.string.actualtime_timer_started) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    builder.setContentTitle("#" + instant.ticketId + "-" + instant.glpiTaskId + " " + title)
                    // The when time marks the timer's start, today minus actiontime in the system
                    // zone: today 10:00:00 with actiontime 300 gives 09:55:00.
                    builder.setWhen(today.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                            TimeUnit.SECONDS.toMillis(instant.actiontime.toLong()))
                    builder.setShowWhen(true)
                    // PRIORITY_MAX only ranks the notification on versions without channels; from
                    // Android 8 the channel's importance decides that instead.
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    // In a restricted build no content intent is set, so tapping the notification
                    // opens nothing.
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                } else {
                    // The collapsed and expanded forms share one view, so expanding shows no extra
                    // content.
                    builder.setCustomContentView(contentView) // Content on Colapsed View
                    builder.setCustomBigContentView(contentView)
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                }
                // The active-notification scan and clearActualtime both look for id -1, so
                // changing it here means changing them too.
                notificationManager.notify(-1, builder.build())
            }
        }

        /**
         * Same flow as showActualtime, but the ticket label omits the task id and the description
         * comes from userGapp's current ticket instead of a passed title.
         */
        @JvmStatic fun showActualtimeForUser(context: Context, instantRaw: Any, today: LocalDateTime, userGapp: GlpiUser) {
            val instant = instantRaw as ActualtimeInstant
            val editor = context.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
            editor.putInt("actualtime_task", instant.glpiTaskId)
            editor.putInt("actualtime_timer", instant.actiontime)
            editor.putInt("actualtime_ticket", instant.ticketId)
            editor.putString("actualtime_date", today.format(DateFormats.dateTimeFormatter()))
            editor.apply()
            var showNotification = true
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // -1 is the Actualtime notification; an active -2 notification is cancelled
            notificationManager.activeNotifications.forEach {
                if (it.id == -1)
                    showNotification = false
                if (it.id == -2)
                    notificationManager.cancel(-2)
            }

            val currentNightMode = (context.resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK)
            val logo = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)

            val contentView = RemoteViews(context.packageName, R.layout.notification_collapsed).apply {
                setImageViewResource(R.id.notification_logo,
                    if (logo) R.drawable.ic_gapp_logo_actualtime else R.drawable.logo_plugin_actualtime)
                setTextViewText(R.id.notification_ticket, "#" + instant.ticketId)
                val ticket = userGapp.currentTicket
                // A missing current ticket or title gives an empty description rather than null
                // text, so ticket 42 then shows #42 with a blank description.
                val ticketDescription = ticket?.title ?: ""
                setTextViewText(R.id.notification_ticket_description, ticketDescription)
                setTextViewText(R.id.notification_actualtime_title, "Actualtime")
                setChronometer(R.id.notification_timer, SystemClock.elapsedRealtime() -
                        instant.actiontime * 1000, null, true)
            }
            if (showNotification) {
                val intent = Intent(context, RedirectLoginActivity::class.java)
                intent.action = "ACTUALTIME"
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("ticket_id", instant.ticketId)
                intent.putExtra("task_id", instant.glpiTaskId)
                val pendingIntent = PendingIntent.getActivity(context,
                    UniqueIds.generator.next(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(context, "ACTUALTIME_GAPP_CHANNEL")
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.color = context.getColor(R.color.ticgal_logo_darkblue)
                    builder.setContentText(HtmlCompat.fromHtml("<b>Actualtime - " +
                            context.getString(R.string.actualtime_timer_started) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    // currentTicket is read again here with the same empty fallback, so with no
                    // ticket the title is just "#42 ".
                    builder.setContentTitle("#" + instant.ticketId + " " + (userGapp.currentTicket?.title ?: ""))
                    builder.setWhen(today.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                            TimeUnit.SECONDS.toMillis(instant.actiontime.toLong()))
                    builder.setShowWhen(true)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                } else {
                    builder.setCustomContentView(contentView) // Content on Colapsed View
                    builder.setCustomBigContentView(contentView)
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                }
                notificationManager.notify(-1, builder.build())
            }
        }

        /**
         * Removes the Actualtime notification and overwrites the four stored keys with 0 and an
         * empty date instead of deleting them, so readers get those values rather than their own
         * defaults; the -2 and Waypoint notifications stay.
         */
        @JvmStatic fun clearActualtime(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(-1)

            val editor = context.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit()
            editor.putInt("actualtime_task", 0)
            editor.putInt("actualtime_timer", 0)
            editor.putInt("actualtime_ticket", 0)
            editor.putString("actualtime_date", "")
            editor.apply()
        }

        // Waypoint
        @JvmStatic fun showWaypoint(context: Context, instantRaw: Any, today: LocalDateTime, title: String) {
            // Unlike the Actualtime methods, nothing is saved to preferences and no -2
            // notification is cancelled; a non-WaypointInstant fails here with a
            // ClassCastException.
            val instant = instantRaw as WaypointInstant
            var showNotification = true
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // -5 is the Waypoint notification
            notificationManager.activeNotifications.forEach {
                if (it.id == -5)
                    showNotification = false
            }

            val currentNightMode = (context.resources.configuration.uiMode
                    and Configuration.UI_MODE_NIGHT_MASK)
            val logo = (currentNightMode == Configuration.UI_MODE_NIGHT_YES)

            // Walk icons replace the Actualtime logos here, white in night mode, and the label
            // uses gappTaskId, so ticket 42 with task 7 reads #42-7.
            val contentView = RemoteViews(context.packageName, R.layout.notification_collapsed).apply {
                setImageViewResource(R.id.notification_logo,
                    if (logo) R.drawable.icon_walk_white else R.drawable.icon_walk_blue)
                setTextViewText(R.id.notification_ticket, "#" + instant.ticketId + "-" + instant.gappTaskId)
                setTextViewText(R.id.notification_ticket_description, title)
                setTextViewText(R.id.notification_actualtime_title, "Waypoint")
                setChronometer(R.id.notification_timer, SystemClock.elapsedRealtime() -
                        instant.actiontime * 1000, null, true)
            }
            if (showNotification) {
                val intent = Intent(context, RedirectLoginActivity::class.java)
                // The intent carries the same ACTUALTIME action and extra names as the Actualtime
                // one, with gappTaskId passed as task_id.
                intent.action = "ACTUALTIME"
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("ticket_id", instant.ticketId)
                intent.putExtra("task_id", instant.gappTaskId)
                val pendingIntent = PendingIntent.getActivity(context,
                    UniqueIds.generator.next(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val builder = NotificationCompat.Builder(context, "ACTUALTIME_GAPP_CHANNEL")
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                    // The API 23 branch keeps the Actualtime small icon and colour; only the text
                    // names Waypoint.
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.color = context.getColor(R.color.ticgal_logo_darkblue)
                    builder.setContentText(HtmlCompat.fromHtml("<b>Waypoint - " +
                            context.getString(R.string.actualtime_timer_started) + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    builder.setContentTitle("#" + instant.ticketId + "-" + instant.gappTaskId + " " + title)
                    builder.setWhen(today.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                            TimeUnit.SECONDS.toMillis(instant.actiontime.toLong()))
                    builder.setShowWhen(true)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                } else {
                    builder.setCustomContentView(contentView) // Content on Colapsed View
                    builder.setCustomBigContentView(contentView)
                    builder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    builder.priority = NotificationCompat.PRIORITY_MAX
                    builder.setOngoing(true)
                    builder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) {
                        builder.setContentIntent(pendingIntent)
                    }
                }
                // Id -5 differs from -1, so a Waypoint and an Actualtime notification can be shown
                // together, and clearWaypoint cancels only this one.
                notificationManager.notify(-5, builder.build())
            }
        }

        /**
         * Cancels only the Waypoint notification; unlike clearActualtime there are no stored
         * values to reset.
         */
        @JvmStatic fun clearWaypoint(context: Context) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(-5)
        }
    }
}
