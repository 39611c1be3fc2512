/*
 * Receives Firebase Cloud Messaging data messages and stores each one as a NotificationEntity in
 * the local notification database. When the "perfil" preferences mark the user as logged in, it
 * also posts a system notification that opens RedirectLoginActivity. Messages whose event is
 * "actualtime" take a separate branch. They record or clear the running timer's task, ticket,
 * elapsed seconds and send date in "perfil", then show or cancel a single chronometer notification
 * with id -1. A new token is saved under the "FCM" key of the same preferences file, so other code
 * can read it from there.
 */
package gal.tic.gapp.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat
import app.data.notification.NotificationEntity
import app.cyravia.helper.DateFormats
import app.cyravia.util.BuildFlavor
import app.cyravia.util.EmojiParser
import app.cyravia.util.UniqueIds
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import gal.tic.gapp.bbdd.NotificationDatabase
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.RedirectLoginActivity
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import java.util.Locale
import java.util.concurrent.TimeUnit

class NotificationService : FirebaseMessagingService() {

    /**
     * The token is written to the log only in debug builds, but it is always persisted.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (BuildFlavor.isDebug()) android.util.Log.d("GLPI/FCM", token)
        val sharedPreferences = getSharedPreferences("perfil", MODE_PRIVATE)
        sharedPreferences.edit().putString("FCM", token).apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Messages about tickets carry "ticket_id", and others fall back to "items_id". The chosen
        // key is used for logging and as the stored id for "Ticket" and "actualtime" events.
        val initializedViaId = if (message.data["ticket_id"] != null) "ticket_id" else "items_id"

        // A fresh request code per message keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification that is
        // still showing.
        val uniqueId = UniqueIds.generator.next()

        android.util.Log.e("GLPI/NOTIFY", "------------------------------------")
        android.util.Log.d("GLPI/NOTIFY", "Notification received:")
        android.util.Log.d("GLPI/NOTIFY", "ID -> ${message.data[initializedViaId]}")
        android.util.Log.d("GLPI/NOTIFY", "Event -> ${message.data["event"]}")
        android.util.Log.e("GLPI/NOTIFY", "------------------------------------")

        // Creamos el objeto local para almacenar las notificaciones

        val database = NotificationDatabase.getDatabase(applicationContext)

        val id: Int

        if (message.data["event"] != "actualtime") {

            // External task events are dropped before anything is stored or shown. "TASK" matches
            // too, since the comparison ignores case.
            if (message.data["is_external"] == "1") {
                if (message.data["event"]?.equals("task", true) == true) return
            }

            // The "@1@"/"@2@" markers become bold tags that HtmlCompat renders later. A missing
            // "title" makes the !! throw.
            val title = message.data["title"]!!.replace("@1@", "<b>").replace("@2@", "</b>")
            val expandedTitle = EmojiParser.expandEmoji(title)

            // Everything from the last "--" onward is cut, so "Hello -- footer" becomes "Hello ".
            // If there is no "--", the whole body is kept.
            val subtitle = message.data["body"]!!.substringBeforeLast("--")
            val body = EmojiParser.expandEmoji(subtitle)


            // This is the stored id and also the notification id. "PlanningRecall" reads the
            // ticket number from a link in the body, so "...redirect=ticket_42&amp..." gives 42.
            // If no number is found, toInt throws. All other events get 0 and replace one
            // another's notification.
            id = when (message.data["event"]) {
                "Ticket" -> message.data[initializedViaId]!!.toInt()
                "PlanningRecall" -> body.lowercase(Locale.ROOT).substringAfter("index.php?redirect=ticket_").substringBefore("&amp").toInt()
                else -> 0

            }

            val notificationDAO = database.notificationDao()

            // The row is stored whether or not the user is logged in, with isLogged recording that
            // state. Only the system notification is skipped when logged out.
            notificationDAO.insert(NotificationEntity(
                id = id,
                event = message.data["event"]!!,
                title = expandedTitle,
                body = body,
                time = LocalDateTime.now().toString(),
                user_id = message.data["user_id"]!!.toInt(),
                isLogged = getSharedPreferences("perfil", MODE_PRIVATE).getBoolean("logged", false)
            ))

            if (!getSharedPreferences("perfil", MODE_PRIVATE).getBoolean("logged", false)) return

            val resultIntent = Intent(this, RedirectLoginActivity::class.java)
            resultIntent.action = "notification"
            // The target activity starts in a new task, and whatever task was there before is
            // cleared.
            resultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

            // The same number travels twice: as a string ticket id and as the integer notification
            // id.
            resultIntent.putExtra("ticket_id", id.toString())
            resultIntent.putExtra("notification_id", id)
            resultIntent.putExtra("event", message.data["event"])

            val resultPendingIntent = PendingIntent.getActivity(this, uniqueId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // On Android 8 and later this notification appears only if a channel with this id
            // already exists.
            val builder = NotificationCompat.Builder(this, "DEFAULT_GAPP_CHANNEL").apply {
                setSmallIcon(R.drawable.ic_gapp_logo_notificationsplain)
                setColor(getColor(R.color.ticgal_logo_darkblue))
                setContentTitle(HtmlCompat.fromHtml(expandedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY))
                setContentText(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
                setPriority(NotificationCompat.PRIORITY_MAX)
                setChannelId("DEFAULT_GAPP_CHANNEL")

                // The expanded text is the HTML flattened to plain text. Literal backslash-n
                // sequences become spaces and any leftover backslashes are removed, so "a\nb"
                // written with a real backslash shows as "a b".
                setStyle(
                    NotificationCompat.BigTextStyle().bigText(HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("\\n", " ").replace("\\", ""))
                )
                setContentIntent(resultPendingIntent)
            }
            val notification = builder.build()
            // The system notification id matches the stored row id, so a second "Ticket" message
            // for the same ticket replaces the earlier notification.
            notificationManager.notify(id, notification)
        } else {

            val notificationDAO = database.notificationDao()

            // Timer rows are keyed by the item id. Title and "resume" are stored raw, with no
            // emoji expansion or bold markers.
            notificationDAO.insert(NotificationEntity(
                id = message.data[initializedViaId]!!.toInt(),
                event = message.data["event"]!!,
                title = message.data["title"]!!,
                body = message.data["resume"]!!,
                time = LocalDateTime.now().toString(),
                user_id = message.data["user_id"]!!.toInt(),
                isLogged = getSharedPreferences("perfil", MODE_PRIVATE).getBoolean("logged", false)
            ))

            val sp = getSharedPreferences("perfil", MODE_PRIVATE)
            // Only the value 1 starts the timer, and any other integer stops it. A non-numeric
            // value throws.
            val started = message.data["started"]!!.toInt() == 1

            if (!sp.getBoolean("logged", false)) return

            if (started) {
                val editor = sp.edit()
                // Values may arrive wrapped in single quotes, which are stripped before parsing,
                // so "'125'" is stored as 125.
                editor.putInt("actualtime_task", message.data["item_id"]!!.replace("'", "").toInt())
                editor.putInt("actualtime_timer", message.data["time"]!!.replace("'", "").toInt())
                editor.putInt("actualtime_ticket", message.data["ticket_id"]!!.replace("'", "").toInt())
                editor.putString("actualtime_date", message.data["send"]!!.replace("'", ""))
                editor.apply()

                val intent = Intent(this@NotificationService, RedirectLoginActivity::class.java)
                intent.action = "ACTUALTIME"
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("ticket_id", message.data["ticket_id"])
                intent.putExtra("task_id", message.data["item_id"])
                val pendingIntent = PendingIntent.getActivity(this@NotificationService, uniqueId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val packageName = packageName

                val remoteViewCollapsed = RemoteViews(packageName, R.layout.notification_collapsed)
                remoteViewCollapsed.setTextViewText(R.id.notification_ticket, getString(R.string.ticket) + " #" + message.data["ticket_id"])
                remoteViewCollapsed.setTextViewText(R.id.notification_ticket_description, message.data["title"].toString())
                remoteViewCollapsed.setTextViewText(R.id.notification_actualtime_title, "Actualtime")
                // The chronometer base is the current elapsed-realtime minus the elapsed
                // milliseconds. For "'90'" the base is now minus 90000, so the display starts at
                // 01:30 and counts up.
                val currentTime = SystemClock.elapsedRealtime()
                remoteViewCollapsed.setChronometer(
                    R.id.notification_timer,
                    currentTime - message.data["time"]!!.replace("'", "").toInt() * 1000, null, true
                )
                val mBuilder = NotificationCompat.Builder(this@NotificationService, "ACTUALTIME_GAPP_CHANNEL")
                // Only API 23 uses a standard notification with setWhen and a system chronometer.
                // Every other version shows the custom RemoteViews layout in both its collapsed
                // and expanded forms.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {

                    mBuilder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    mBuilder.setColor(getColor(R.color.ticgal_logo_darkblue))
                    mBuilder.setContentTitle(HtmlCompat.fromHtml("<b>" + message.data["resume"] + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY))
                    mBuilder.setContentText("#" + message.data["ticket_id"] + " - " + message.data["title"])

                    // Momento de inicio: fecha de envío menos el tiempo ya transcurrido
                    val toMillis = LocalDateTime.parse(message.data["send"]?.replace("'", ""), DateFormats.dateTimeFormatter())
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() -
                            TimeUnit.SECONDS.toMillis(message.data["time"]!!.replace("'", "").toLong())

                    // Example: a send time of 10:00:00 with time 300 gives a start of 09:55:00
                    // local time, from which the chronometer counts.
                    mBuilder.setWhen(toMillis)
                    mBuilder.setShowWhen(true)
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                    mBuilder.setUsesChronometer(true)
                    mBuilder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    // A restricted build (the RCS Connect flavor) gets no tap action.
                    if (!BuildFlavor.isRestrictedBuild()) mBuilder.setContentIntent(pendingIntent)
                } else {
                    mBuilder.setCustomContentView(remoteViewCollapsed)
                    mBuilder.setCustomBigContentView(remoteViewCollapsed)
                    mBuilder.setSmallIcon(R.drawable.ic_gapp_logo_actualtime)
                    mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
                    mBuilder.setUsesChronometer(true)
                    mBuilder.setChannelId("ACTUALTIME_GAPP_CHANNEL")
                    if (!BuildFlavor.isRestrictedBuild()) mBuilder.setContentIntent(pendingIntent)
                }
                val noti = mBuilder.build()
                // The fixed id -1 allows at most one timer notification. A new start replaces it,
                // and a stop message cancels it.
                notificationManager.notify(-1, noti)
            } else {
                // On a stop message, the stored timer fields are reset to zeros and an empty date
                // before the timer notification is removed.
                val editor = sp.edit()
                editor.putInt("actualtime_task", 0)
                editor.putInt("actualtime_timer", 0)
                editor.putInt("actualtime_ticket", 0)
                editor.putString("actualtime_date", "")
                editor.apply()
                notificationManager.cancel(-1)
            }
        }
    }
}
