/*
 * Robolectric tests of the event screen that shows a single followup, task or solution of a
 * ticket. Most tests build ViewEventActivity directly from an intent holding the extras a timeline
 * row tap supplies: creator, times, an HTML description, type, ids, and the USER and CONFIG
 * parcelables from a log-in, with the user's currentTicket set to the ticket under test. The
 * solution tests also put a user-group relation into the static GLPIClass.userGroupRelations.
 * tearDown empties that list so it does not carry into the next test. The task test instead
 * reaches the screen through TicketLauncher and a row of the real timeline.
 */
package gal.tic.gapp.vista

import android.content.Intent
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.EditText
import android.widget.TextView
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.elementos.UserGroupRelation
import gal.tic.gapp.controlador.GLPIClass
import android.content.DialogInterface
import android.view.View
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import gal.tic.gapp.utils.TicketLauncher

/** A followup; a task in edit mode; a pending solution approved of ticket 2; the answered survey of ticket 4's approved one, opened with the extras TicketProcessingAdapter puts on a row tap. */
@RunWith(RobolectricTestRunner::class)
class ViewEventActivityTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() {
        // Runs even when a test fails, so the static relation list is always emptied after the
        // server stops.
        server.stop()
        GLPIClass.userGroupRelations = ArrayList()
    }

    /** A followup of ticket 2 by glpi, opened as the timeline opens it. */
    private fun followup(desc: String): ViewEventActivity {
        val home = Flow.logIn("glpi", "glpi")
        // currentTicket is replaced with ticket 2 at status 2, so the screen works on that ticket
        // whatever the log-in returned.
        val user = home.getParcelableExtra<GlpiUser>("USER")!!.apply { currentTicket = Ticket(id = 2, status = 2, entityName = "Root") }
        // Type 0 marks the followup case here; the solution tests pass 1.
        val intent = Intent().putExtra("creator", "glpi").putExtra("creator_id", 2).putExtra("private", false)
            .putExtra("creation_time", "2024-01-01 10:00").putExtra("desc", desc)
            .putExtra("type", 0).putExtra("id", 1).putExtra("source_id", "1")
            .putExtra("USER", user).putExtra("CONFIG", home.getParcelableExtra<ConfigGapp>("CONFIG"))
        return Robolectric.buildActivity(ViewEventActivity::class.java, intent).setup().get()
    }

    @Test
    fun followupShowsItsContent() {
        val view = followup("<p>Followup text</p>")
        assertTrue(view.findViewById<TextView>(R.id.contenido_fijo).text.toString().contains("Followup text"))
    }

    @Test
    fun tappingAnImageWithAShortRelativeSourceOpensTheViewer() {
        val view = followup("<p><img src=\"a.png\"></p>")
        val content = view.findViewById<TextView>(R.id.contenido_fijo)
        (content.text as Spanned).getSpans(0, content.text.length, URLSpan::class.java).single().onClick(content)
        // Flow.started(view) is the intent the screen launched, checked for the viewer class and
        // the URL extra.
        val viewer = Flow.started(view)
        assertEquals(ImageViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals("a.png", viewer.getStringExtra("URL"))
    }

    @Test
    fun taskOfItsTechnicianOffersEditing() {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("tech", "tech")).setup().get()
        TicketLauncher.open(main, 1, main.configGapp, main.userGapp)
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, Flow.started(main)).setup().get()
        // Waits for more than one timeline row; the elvis binds first, so a missing list or
        // adapter counts as zero.
        Flow.waitUntil("the timeline") { ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview)?.adapter?.itemCount ?: 0 > 1 }
        val rows = ticket.findViewById<RecyclerView>(R.id.ticket_processing_recyclerview)
        // The list is laid out so its rows exist as children, and the task row is then found by
        // the text of its description.
        rows.apply { measure(0, 0); layout(0, 0, 480, 4000) }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.ticket_processing_desc)?.text.toString().contains("Check the paper path") }
            .findViewById<View>(R.id.ticket_processing_frame).performClick()
        val task = Robolectric.buildActivity(ViewEventActivity::class.java, Flow.started(ticket)).setup().get()
        // The edit action must be visible for this log-in before editing starts.
        assertTrue(task.findViewById<View>(R.id.edit).visibility == View.VISIBLE)
        // Editing keeps the toolbar, chips and editor shown
        Flow.click(task, R.id.edit)
        assertTrue(listOf(R.id.toolbar, R.id.chip_type, R.id.text_box, R.id.edit).all { task.findViewById<View>(it).isShown })
    }

    @Test
    fun pendingSolutionIsApproved() {
        val home = Flow.logIn("glpi", "glpi")
        // Ticket status 5 together with solution_status 2 is the case where the accept chip must
        // be visible.
        val user = home.getParcelableExtra<GlpiUser>("USER")!!.apply { currentTicket = Ticket(id = 2, status = 5, entityName = "Root") }
        // The relation's glpiId is set to the logged-in user's id.
        GLPIClass.userGroupRelations = arrayListOf(UserGroupRelation(1, 2, "glpi").apply { glpiId = user.userId })
        val intent = Intent().putExtra("creator", "glpi").putExtra("creator_id", 2).putExtra("creation_time", "2024-01-01 10:00")
            .putExtra("desc", "<p>Solution text</p>").putExtra("type", 1).putExtra("id", 1).putExtra("solution_status", 2)
            .putExtra("solutiontypes_id", "0").putExtra("solution_user", "").putExtra("solution_user_id", 0).putExtra("approval_date", "0")
            .putExtra("USER", user).putExtra("CONFIG", home.getParcelableExtra<ConfigGapp>("CONFIG"))
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, intent).setup().get()
        assertTrue(view.findViewById<View>(R.id.chip_accept).visibility == View.VISIBLE)
        Flow.click(view, R.id.chip_accept)
        val approval = ShadowDialog.getLatestDialog() as AlertDialog
        approval.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Either outcome ends the wait: the screen finishing, or a dialog replacing the approval
        // one.
        Flow.waitUntil("the approval reply") { view.isFinishing || ShadowDialog.getLatestDialog() !== approval }
        // Approved: the screen closes, or the satisfaction survey opens (not an error dialog).
        assertTrue(view.isFinishing || ShadowDialog.getLatestDialog().findViewById<View>(R.id.solution_survey_rating) != null)
    }

    @Test
    fun anApprovedSolutionShowsItsAnsweredSurvey() {
        val home = Flow.logIn("glpi", "glpi")
        val user = home.getParcelableExtra<GlpiUser>("USER")!!.apply { currentTicket = Ticket(id = 4, status = 6, entityName = "Root") }
        GLPIClass.userGroupRelations = arrayListOf(UserGroupRelation(1, 2, "glpi").apply { glpiId = user.userId })
        val intent = Intent().putExtra("creator", "tech").putExtra("creator_id", 4).putExtra("creation_time", "2024-01-01 10:00")
            .putExtra("desc", "<p>Solution text</p>").putExtra("type", 1).putExtra("id", 2).putExtra("solution_status", 3)
            .putExtra("solutiontypes_id", "0").putExtra("solution_user", "normal").putExtra("solution_user_id", 5).putExtra("approval_date", "2024-01-02")
            .putExtra("USER", user).putExtra("CONFIG", home.getParcelableExtra<ConfigGapp>("CONFIG"))
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, intent).setup().get()
        val rating = view.findViewById<RatingBar>(R.id.rating)
        Flow.waitUntil("the survey") { rating.visibility == View.VISIBLE }
        // The rating of 4 and the comment are read back from ticket 4's stored survey after the
        // wait.
        assertEquals(4f, rating.rating)
        assertEquals("Quick fix, thanks", view.findViewById<TextView>(R.id.satisfaction_text).text.toString())
    }

    @Test
    fun surveyCommentWithQuotesAndBackslashIsStoredAsTyped() {
        val home = Flow.logIn("normal", "normal")
        val user = home.getParcelableExtra<GlpiUser>("USER")!!.apply { currentTicket = Ticket(id = 7, status = 6, entityName = "Root") }
        val config = home.getParcelableExtra<ConfigGapp>("CONFIG")!!
        GLPIClass.userGroupRelations = arrayListOf(UserGroupRelation(1, 2, "normal").apply { glpiId = user.userId })
        val intent = Intent().putExtra("creator", "tech").putExtra("creator_id", 4).putExtra("creation_time", "2024-01-01 10:00")
            .putExtra("desc", "<p>Solution text</p>").putExtra("type", 1).putExtra("id", 3).putExtra("solution_status", 3)
            .putExtra("solutiontypes_id", "0").putExtra("solution_user", "normal").putExtra("solution_user_id", 5).putExtra("approval_date", "2024-01-02")
            .putExtra("USER", user).putExtra("CONFIG", config)
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, intent).setup().get()
        // The chip only turns visible later, so the test polls for it before clicking.
        Flow.waitUntil("the survey chip") { view.findViewById<View>(R.id.rating_chip)?.visibility == View.VISIBLE }
        Flow.click(view, R.id.rating_chip)
        val survey = ShadowDialog.getLatestDialog() as AlertDialog
        survey.findViewById<RatingBar>(R.id.solution_survey_rating)!!.rating = 5f
        // The typed comment contains two double quotes and a backslash.
        survey.findViewById<EditText>(R.id.solution_survey_text)!!.setText("say \"hi\" \\o/")
        survey.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen finishing is taken as the sign that the reply was accepted.
        Flow.waitUntil("the survey reply") { view.isFinishing }
        // Reads ticket 7's survey back through the app's own API call. The comment must come back
        // with its quotes and backslash unchanged.
        assertEquals("say \"hi\" \\o/", Flow.answer { TicketApiLauncher.fetchTicketSatisfaction(7, it, 0, user, config) })
    }
}
