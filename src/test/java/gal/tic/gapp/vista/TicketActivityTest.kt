/*
 * Robolectric tests of the ticket screen: reaching it from a row of the home's list or through
 * TicketLauncher, its processing timeline, linked tickets, solution colours, document actions, and
 * image loading within the session. Each test gets the server that Flow.start() sets up and
 * tearDown stops. timeline() is the shared path. It logs in as glpi, opens a ticket id, builds
 * TicketActivity from the intent the home started, waits until the timeline adapter has items, and
 * then lays the list out in a 480 by 4000 box. Tests read the list's child views, so they see only
 * the rows that fit that box.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.cyravia.task.UserPhotosLoader
import com.squareup.picasso.Picasso
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import org.robolectric.RuntimeEnvironment
import kotlin.concurrent.thread
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.utils.TicketLauncher
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The ticket list row opens the ticket; its detail and processing timeline; solution approval and a full-screen document on the timeline. */
@RunWith(RobolectricTestRunner::class)
class TicketActivityTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun rowTapOpensTheLoadedTicket() {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup().get()
        // The filter button turning enabled is taken as the sign that the ticket list has loaded.
        waitUntil("the ticket list") { main.findViewById<View>(R.id.openfilter).isEnabled }
        val list = main.findViewById<RecyclerView>(R.id.vista_reciclada).apply {
            // EXACTLY specs fix the list at 480 by 4000, so its first row is laid out and can be
            // clicked.
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 4000)
        }
        list.getChildAt(0).performClick()
        val intent = started(main)
        assertEquals(TicketActivity::class.java.name, intent.component!!.className)
        // The row passes the ticket as currentTicket inside the USER extra, and its id must match
        // the id extra.
        val ticket = intent.getParcelableExtra<GlpiUser>("USER")!!.currentTicket
        assertEquals(intent.getIntExtra("id", 0), ticket.id)
        assertEquals(3, intent.getIntExtra("starting_point", 0))
        assert(ticket.title.isNotEmpty() && ticket.requesterName.isNotEmpty())
    }

    @Test
    fun ticketOpensOnItsProcessingTimeline() {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup().get()
        waitUntil("the ticket list") { main.findViewById<View>(R.id.openfilter).isEnabled }
        val list = main.findViewById<RecyclerView>(R.id.vista_reciclada).apply {
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 4000)
        }
        list.getChildAt(0).performClick()
        val intent = started(main)
        val id = intent.getIntExtra("id", 0)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, intent).setup().get()
        waitUntil("the processing timeline") {
            // Kotlin reads this as (itemCount ?: 0) > 0, so a missing list or adapter counts as
            // empty and keeps the wait going.
            ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview)?.adapter?.itemCount ?: 0 > 0
        }
        // tam_title holds the screen's title, which must include the ticket id.
        assert(ticket.findViewById<TextView>(R.id.tam_title).text.contains(id.toString()))
        // Only the screen's own title is on its toolbar, and the FAB menu's labels wait for the menu.
        assert(ticket.findViewById<Toolbar>(R.id.ticket_toolbar).title.isNullOrEmpty())
        assert(listOf(R.id.fab_followup_label, R.id.fab_task_label, R.id.fab_solution_label, R.id.fab_document_label)
            .none { ticket.findViewById<View>(it).isShown })
    }

    /** Ticket id opened the way TicketLauncher opens it, once its timeline is laid out. */
    private fun timeline(id: Int): Pair<TicketActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup().get()
        // The screen is reached through the launcher, so the test sees exactly the extras the
        // launcher builds.
        TicketLauncher.open(main, id, main.configGapp, main.userGapp)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, started(main)).setup().get()
        waitUntil("the processing timeline") {
            ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview)?.adapter?.itemCount ?: 0 > 0
        }
        return ticket to ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview).apply {
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 4000)
        }
    }

    @Test
    fun linkedTicketsShowAndATapOpensTheOther() {
        val (ticket, _) = timeline(2)
        // Selecting the ticket tab is what brings the relation chips into view.
        ticket.findViewById<BottomNavigationView>(R.id.ticket_navigation).selectedItemId = R.id.ticket_ticket_menu_ticket
        // ticket 2 is linked to 6 and the parent of 4
        val chips = { listOf(R.id.info_chip_relation1, R.id.info_chip_relation2, R.id.info_chip_relation3).map { ticket.findViewById<Chip>(it) } }
        // chips is a lambda, so each call looks the views up again. The wait ends when the first
        // chip turns visible.
        waitUntil("the linked tickets") { chips()[0]?.visibility == View.VISIBLE }
        assertEquals(listOf("#6 Install office suite on PC-ACC-001", "#4 Screen flickering"), chips().take(2).map { it.text.toString() })
        // With two relations, the third chip stays GONE.
        assertEquals(View.GONE, chips()[2].visibility)
        assertNull("no error dialog", ShadowDialog.getLatestDialog())
        chips()[0].performClick()
        assertEquals(6, started(ticket).getIntExtra("id", 0))
    }

    @Test
    fun anApprovedSolutionIsShownAccepted() {
        val (ticket, list) = timeline(4)
        // Collects the colour of each laid-out row's status strip, skipping rows whose background
        // is not a plain ColorDrawable.
        val colours = list.children.mapNotNull { (it.findViewById<View>(R.id.ticket_processing_status_color).background as? ColorDrawable)?.color }
        assertTrue(ticket.getColor(R.color.ticket_solution_accepted) in colours.toList())
    }

    @Test
    fun aDocumentDownloadAsksForADeclaredPermission() {
        val (ticket, list) = timeline(2)
        // first() throws if no laid-out row has a visible file card.
        list.children.map { it.findViewById<View>(R.id.processing_document_card_file) }.first { it.visibility == View.VISIBLE }.performClick()
        val asked = shadowOf(ticket).lastRequestedPermission.requestedPermissions.toList()
        val declared = ticket.packageManager.getPackageInfo(ticket.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!.toList()
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
        // The request must name only WRITE_EXTERNAL_STORAGE, and that permission must be among
        // those the app declares.
        assertTrue(declared.containsAll(asked))
    }

    @Test
    fun aDocumentLinkNoAppOpensShowsAToast() {
        val (ticket, list) = timeline(2)
        // the seed document's link is empty, and no installed app takes it
        shadowOf(ticket.application).checkActivities(true)
        list.children.map { it.findViewById<View>(R.id.processing_document_card_url) }.first { it.visibility == View.VISIBLE }.performClick()
        // Nothing may be started; the screen has to catch the failure and show a toast that begins
        // with Error.
        assertNull(shadowOf(ticket).peekNextStartedActivity())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error"))
    }

    @Test
    fun picturesLoadWithTheSession() {
        // the image loader of an earlier screen test would stay; the app starts with none
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        val home = Flow.logIn("tech", "tech")
        // Setting up the home from this intent lets the app's startup run with this session before
        // the viewer and the loader do.
        Robolectric.buildActivity(MainActivityNew::class.java, home).setup()
        val user = home.getParcelableExtra<GlpiUser>("USER")!!
        val config = home.getParcelableExtra<ConfigGapp>("CONFIG")!!
        // a ticket's image document, full screen
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), ImageViewerActivity::class.java)
            .putExtra("URL", config.apiUrl + "/Document/1")).setup().get()
        // The viewer is built directly with a URL extra for Document/1, and it must show a
        // drawable once the load finishes.
        waitUntil("the document image") { viewer.findViewById<ImageView>(R.id.fullscreen_content).drawable != null }
        // a user's picture, at the address the timeline and the actor rows build
        var picture: Bitmap? = null
        // Picasso's blocking get() refuses to run on the main thread, so the loader and the load
        // run on a worker thread that the test joins.
        thread {
            UserPhotosLoader.fetchUserPhotos(arrayListOf(4), user, config)
            picture = Picasso.get().load(config.baseUrl + GLPIClass.typeNames[4]).get()
        }.join()
        assert(picture != null)
    }
}
