/*
 * Drives AddTicketActivity through category choice, file attachment, sending and the hand-back of
 * the new ticket's id, then reads the ticket back from the StubServer and, in two tests, opens
 * TicketActivity on it. screen returns the controller so that a test can recreate the screen, and
 * attach feeds a real cache file through the document picker's result. One test holds the
 * AsyncTask executor so it can recreate the screen mid-upload, then checks that the file still
 * arrives.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.actualtime.SearchableDialog
import app.cyravia.util.TicketApiLauncher
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/** The new ticket screen as the home's FAB menu starts it, and the hand-back to the home, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AddTicketActivityTest {
    private val config = ConfigGapp()
    private val user = GlpiUser()

    @Before
    fun start() {
        Flow.start()
        Flow.session("normal", "normal", config, user)
        Flow.answer { TicketApiLauncher.fetchGlpiConfig(it, 0, user, config) }
    }

    @After
    fun stop() = Flow.server.stop()

    /** The intent MainActivityNew's FAB menu builds (for result 11). */
    private fun open(type: Int) = screen(type).get()

    /**
     * Returning the controller rather than the activity lets the upload test call recreate on it.
     */
    private fun screen(type: Int) = Robolectric.buildActivity(AddTicketActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AddTicketActivity::class.java).putExtra("type", type)
            .putExtra("entity", "Root entity > Helpdesk North").putExtra("CONFIG", config).putExtra("USER", user)).setup()

    /** Picks a new file for the ticket through the document picker. */
    private fun attach(add: AddTicketActivity) {
        // Storage permission is granted first. The click must then start a document picker, whose
        // result the shadow delivers as if the user had chosen the file.
        shadowOf(add.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(add, R.id.fab_file)
        val picker = shadowOf(add).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(add.cacheDir, "scan.txt").apply { writeText("scanner log") }
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The counter reading 1 shows that the screen took exactly one file.
        assertEquals("1", add.findViewById<TextView>(R.id.files_counter).text.toString())
    }

    @Test
    fun sendsAnIncidentWithCategoryAndFileAndHandsItsIdBack() {
        val add = open(1)
        val chip = add.findViewById<Chip>(R.id.chip_category)
        // The chip gaining a click listener is taken as the sign that the categories have loaded.
        waitUntil("the categories") { chip.hasOnClickListeners() }
        type(add, R.id.titulo_box, "Scanner offline")
        type(add, R.id.text_box, "No light on the scanner")
        chip.performClick()
        waitUntil("the category dialog") { add.supportFragmentManager.findFragmentByTag("Category")?.view != null }
        // RecyclerView creates no child views until it is measured and laid out, so the test lays
        // it out itself before reading rows.
        val rows = (add.supportFragmentManager.findFragmentByTag("Category") as SearchableDialog).requireView()
            .findViewById<RecyclerView>(R.id.recycler).apply { measure(0, 0); layout(0, 0, 480, 2000) }
        // the incident picker lists no request-only category
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.row_name).text.toString() }
        assertTrue("Network" in names && "Access request" !in names)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.row_name).text == "Software" }.findViewById<View>(R.id.layout).performClick()
        assertEquals("Software", chip.text.toString())

        attach(add)

        click(add, R.id.send)
        waitUntil("the hand-back") { add.isFinishing }
        // The new ticket's id comes back in the ticket_id extra, and fetching that ticket sets
        // user.currentTicket for the checks below.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        val id = shadowOf(add).resultIntent.getIntExtra("ticket_id", 0)
        Flow.answer { TicketApiLauncher.fetchTicket(id, it, 0, user, config) }
        assertEquals(listOf("Scanner offline", 1), listOf(user.currentTicket.title, user.currentTicket.type))
        // kept escaped, as the server keeps input and its own rows
        assertFalse(user.currentTicket.content.contains("<"))
        // The document-item fetch for the new ticket must answer true once the attached file has
        // gone up.
        assertEquals(true, Flow.answer { TicketApiLauncher.fetchDocumentItems(id, it, 0, user, config) })

        // the description heads the ticket's timeline as it was written, with no markup showing
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, Intent(RuntimeEnvironment.getApplication(), TicketActivity::class.java)
            .putExtra("id", id).putExtra("USER", user).putExtra("CONFIG", config)).setup().get()
        // Items in the adapter mean the timeline has loaded; the layout that follows creates the
        // rows searched for the description.
        waitUntil("the timeline") { ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview)?.adapter?.itemCount ?: 0 > 0 }
        val timeline = ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview).apply { measure(0, 0); layout(0, 0, 480, 4000) }
        assertTrue((0 until timeline.childCount).any {
            timeline.getChildAt(it).findViewById<TextView>(R.id.ticket_processing_desc)?.text.toString().trim() == "No light on the scanner"
        })
    }

    @Test
    fun theFilesStillGoUpWhenTheScreenIsRecreatedDuringTheUpload() {
        val screen = screen(1)
        val add = screen.get()
        type(add, R.id.titulo_box, "New badge")
        type(add, R.id.text_box, "The scan of the form")
        attach(add)
        // the calls are held, so the screen is re-created with the file's upload under way
        val requests = PausedExecutorService()
        // With a paused executor in place of the AsyncTask one, the app's queued work runs only
        // when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(requests)
        click(add, R.id.send)
        // Queued work runs only while the UPLOAD fragment is missing, so the loop stops just after
        // the upload starts and before it can end, which is when recreate must happen.
        waitUntil("the upload") { (add.supportFragmentManager.findFragmentByTag("UPLOAD") != null).also { if (!it) requests.runAll() } }
        screen.recreate()
        // From here on, every queued task is released until the screen finishes.
        waitUntil("the upload's end") { requests.runAll(); add.isFinishing }
        // Resetting restores the normal executor, so later tests do not start paused.
        ShadowPausedAsyncTask.reset()
        val id = shadowOf(add).resultIntent.getIntExtra("ticket_id", 0)
        assertEquals(true, Flow.answer { TicketApiLauncher.fetchDocumentItems(id, it, 0, user, config) })
        // Once the upload has ended, the recreated activity no longer holds the UPLOAD fragment.
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("UPLOAD"))
    }

    @Test
    fun aTitleWithBackslashesIsStoredAndShownAsWritten() {
        val add = open(1)
        type(add, R.id.titulo_box, "C:\\temp\\new")
        type(add, R.id.text_box, "The folder is gone")
        click(add, R.id.send)
        waitUntil("the hand-back") { add.isFinishing }
        val id = shadowOf(add).resultIntent.getIntExtra("ticket_id", 0)
        Flow.answer { TicketApiLauncher.fetchTicket(id, it, 0, user, config) }
        // The backslashes come back from the server exactly as typed, with none added or removed.
        assertEquals("C:\\temp\\new", user.currentTicket.title)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, Intent(RuntimeEnvironment.getApplication(), TicketActivity::class.java)
            .putExtra("id", id).putExtra("USER", user).putExtra("CONFIG", config)).setup().get()
        // TicketActivity shows the same title, unchanged, in tam_subtitle.
        assertEquals("C:\\temp\\new", ticket.findViewById<TextView>(R.id.tam_subtitle).text.toString())
    }

    @Test
    fun anEmptyTitleIsRefused() {
        val add = open(2)
        type(add, R.id.text_box, "Only a description")
        click(add, R.id.send)
        // These checks run right after the click with no wait, so the refusal happens at once: the
        // title field gets the error, the loading screen stays hidden and the screen stays open.
        assertEquals(add.getString(R.string.error_empty_field), add.findViewById<TextInputLayout>(R.id.titulo_box).error)
        assertEquals(View.GONE, add.findViewById<View>(R.id.loading_screen).visibility)
        assertFalse(add.isFinishing)
    }
}
