/*
 * Covers push notifications and the notification log. NotificationService stores and posts an
 * incoming message; the posted notification's tap goes through RedirectLoginActivity and
 * LoginActivity to the home screen and on to the ticket. NotificationViewer lists stored entries
 * under day headers and opens a tapped entry's ticket or shows the server's error. Every database
 * call through dao runs on a separate thread that is joined at once, since Room rejects
 * main-thread queries by default and Robolectric runs the test on the main thread.
 */
package gal.tic.gapp.vista

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NotificationAdapter
import app.data.notification.NotificationEntity
import com.google.firebase.messaging.RemoteMessage
import gal.tic.gapp.bbdd.NotificationDatabase
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.service.NotificationService
import gal.tic.gapp.vista.Flow.server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** A push is stored, shown, and its tap opens the ticket; the notification log. Room runs off the main thread. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the database is opened during a test, once the application exists.
     */
    private val dao by lazy { NotificationDatabase.getDatabase(app).notificationDao() }

    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun pushIsStoredShownAndItsTapOpensTheTicket() {
        Flow.logIn("tech", "tech")
        val service = Robolectric.setupService(NotificationService::class.java)
        // The body "A reply--sig" is stored as "A reply", and user_id 4 is the key the rows are
        // read back by.
        val data = mapOf("event" to "Ticket", "ticket_id" to "2", "title" to "@1@New@2@ followup", "body" to "A reply--sig", "user_id" to "4")
        // The service writes to the database, so it runs on a worker thread; join waits for the
        // write.
        thread { service.onMessageReceived(RemoteMessage(data)) }.join()
        var rows = listOf<NotificationEntity>()
        thread { rows = dao.getByUserId(4) }.join()
        // The ticket_id string "2" is stored as the number 2.
        assertEquals(listOf(2, "Ticket", "A reply"), rows[0].let { listOf(it.ticketNo, it.type, it.resume) })

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification is posted under the ticket number, 2 here; its PendingIntent's saved
        // intent is the one a tap would send.
        val tap = shadowOf(shadowOf(manager).getNotification(2).contentIntent).savedIntent
        assertEquals(RedirectLoginActivity::class.java.name, tap.component!!.className)
        val login = Flow.started(Robolectric.buildActivity(RedirectLoginActivity::class.java, tap).setup().get())
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val home = Flow.started(Robolectric.buildActivity(LoginActivity::class.java, login).setup().get())
        assertEquals(MainActivityNew::class.java.name, home.component!!.className)
        // The home screen's intent carries the ticket to open as "TICKET".
        assertEquals(2, home.getIntExtra("TICKET", 0))
        val ticket = Flow.started(Robolectric.buildActivity(MainActivityNew::class.java, home).setup().get())
        // The home passes that ticket on as the user's currentTicket.
        assertEquals(2, ticket.getParcelableExtra<GlpiUser>("USER")!!.currentTicket?.id)
        // the timer notifications put ticket_id as an Int
        val byInt = Intent(app, RedirectLoginActivity::class.java).putExtra("ticket_id", 5)
        // An Int ticket_id reaches the same "TICKET" extra as a string one.
        assertEquals(5, Flow.started(Robolectric.buildActivity(RedirectLoginActivity::class.java, byInt).setup().get()).getIntExtra("TICKET", 0))
    }

    @Test
    fun logListsByDayAndATapOpensTheTicket() {
        val home = Flow.logIn("glpi", "glpi")
        val user = home.getParcelableExtra<GlpiUser>("USER")!!
        thread {
            // Three entries over two days, all under the logged-in user's id so the viewer lists
            // them.
            dao.insert(NotificationEntity(3, "Ticket", "[GLPI #3] old", "r1", "2024-05-01T10:00", user.userId, true))
            dao.insert(NotificationEntity(1, "task", "[GLPI #1] task", "r2", "2024-05-02T09:00", user.userId, true))
            dao.insert(NotificationEntity(2, "Ticket", "[GLPI #2] <b>new</b>", "r3", "2024-05-02T11:00", user.userId, true))
        }.join()
        val viewer = Robolectric.buildActivity(NotificationViewer::class.java, Intent(app, NotificationViewer::class.java)
            .putExtras(home.extras!!)).setup().get()
        val list = viewer.findViewById<RecyclerView>(R.id.notificationList)
        Flow.waitUntil("the list") { list.adapter != null && list.childCount > 0 }
        val items = (list.adapter as NotificationAdapter).items
        // Newest day first, each day led by a header, and within a day the newer entry first: the
        // 11:00 Ticket comes before the 09:00 task.
        assertEquals(listOf("header", "Ticket", "task", "header", "Ticket"), items.map { it.type })
        // A header's date is the day part of its entries' timestamps.
        assertEquals(listOf("2024-05-02", "2024-05-01"), items.filter { it.type == "header" }.map { it.date })
        // Child 1 is the first entry after the header; its title shows "new" with the bracketed
        // ticket prefix and the bold tags removed.
        assertEquals("new", list.getChildAt(1).findViewById<TextView>(R.id.notification_title).text.toString())
        list.getChildAt(1).findViewById<TextView>(R.id.notification_ticket_no).performClick()
        val ticket = Flow.started(viewer)
        assertEquals(TicketActivity::class.java.name, ticket.component!!.className)
        assertEquals(2, ticket.getIntExtra("id", 0))
    }

    @Test
    fun aTapOnAMissingTicketShowsTheError() {
        val home = Flow.logIn("glpi", "glpi")
        // Ticket 99 does not exist on the server.
        thread { dao.insert(NotificationEntity(99, "Ticket", "[GLPI #99] gone", "r1", "2024-05-02T11:00", home.getParcelableExtra<GlpiUser>("USER")!!.userId, true)) }.join()
        val viewer = Robolectric.buildActivity(NotificationViewer::class.java, Intent(app, NotificationViewer::class.java)
            .putExtras(home.extras!!)).setup().get()
        // A lambda, so the row is looked up again on each poll until the list has laid out its
        // first entry.
        val row = { viewer.findViewById<RecyclerView>(R.id.notificationList)?.getChildAt(1) }
        Flow.waitUntil("the list") { row() != null }
        row()!!.findViewById<TextView>(R.id.notification_ticket_no).performClick()
        // Reads only a showing dialog's message, and null anywhere in the chain gives null instead
        // of an exception.
        val message = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        // the loading spinner comes first, with no message
        Flow.waitUntil("the error dialog") { !message().isNullOrEmpty() }
        assertEquals("Item not found", message())
        // No ticket screen is opened for a missing ticket.
        assertNull(shadowOf(viewer).peekNextStartedActivity())
    }
}
