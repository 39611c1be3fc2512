/*
 * Drives the AddWizard ticket flow against the StubServer. pick chooses a category on the first
 * page and waits for the pager to move on, after which a test fills in title and content and taps
 * next. Results are checked by fetching the created ticket, by the toast shown on refusal, or by
 * the login screen started when the token is rejected.
 */
package gal.tic.gapp.vista

import android.content.Intent
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The older ticket wizard, started with the extras the home hands AddTicketActivity. */
@RunWith(RobolectricTestRunner::class)
class AddWizardTest {
    private val config = ConfigGapp()
    private val user = GlpiUser()

    @Before
    fun start() {
        Flow.start()
        Flow.session("normal", "normal", config, user)
    }

    @After
    fun stop() = Flow.server.stop()

    /**
     * Returning the controller lets a test recreate the wizard before using it.
     */
    private fun controller() = Robolectric.buildActivity(AddWizard::class.java,
        Intent(RuntimeEnvironment.getApplication(), AddWizard::class.java).putExtra("type", 1)
            .putExtra("entity", "Root entity > Helpdesk North").putExtra("CONFIG", config).putExtra("USER", user)).setup()

    private fun open() = controller().get()

    /** Taps the category row on the first page; the wizard moves on to the title and content page. */
    private fun pick(wizard: AddWizard, category: String) {
        waitUntil("the categories") { wizard.findViewById<ListView>(R.id.fragment_list_category).count > 0 }
        val list = wizard.findViewById<ListView>(R.id.fragment_list_category)
        // The position is found by matching each item's toString against the category name, and
        // performItemClick with a null view fires the list's item listener at that position.
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it).toString() == category }, 0)
        waitUntil("the details page") { wizard.findViewById<ViewPager>(R.id.view_pager).currentItem == 1 }
    }

    @Test
    fun sendsTheTicketWithCategoryTitleAndContent() {
        val wizard = open()
        pick(wizard, "Hardware > Printer")
        type(wizard, R.id.titulo_box, "Printer jam")
        type(wizard, R.id.text_box, "Paper stuck in tray 2")
        click(wizard, R.id.wizard_next_button)
        // The wizard finishing marks the ticket as sent.
        waitUntil("the ticket") { wizard.isFinishing }
        // The seed holds tickets 1 to 8.
        Flow.answer { TicketApiLauncher.fetchTicket(9, it, 0, user, config) }
        val ticket = user.currentTicket
        // The ticket carries the picked category's full name and type 1 from the starting intent.
        assertEquals(listOf("Printer jam", "Hardware > Printer", 1), listOf(ticket.title, ticket.category, ticket.type))
        assertTrue(ticket.content, ticket.content.contains("Paper stuck in tray 2"))
    }

    @Test
    fun aRecreatedWizardStillMovesOnFromTheCategory() {
        // as on rotation: the system rebuilds the pages with their no-argument constructors
        val wizard = controller().recreate().get()
        // Picking on the rebuilt pages must still move the pager on and store the choice where
        // getCategoryFragment finds it.
        pick(wizard, "Hardware > Printer")
        assertEquals("Hardware > Printer", AddWizard.getCategoryFragment(wizard).category.toString())
    }

    @Test
    fun aTicketWithNeitherTitleNorContentIsRefused() {
        val wizard = open()
        pick(wizard, "Software")
        // Clearing the title while leaving the content untouched sends neither field, so the
        // wizard refuses with a toast and stays open.
        type(wizard, R.id.titulo_box, "")
        click(wizard, R.id.wizard_next_button)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Mandatory fields"))
        assertFalse(wizard.isFinishing)
    }

    @Test
    fun anExpiredSessionGoesBackToLogin() {
        // The token is replaced before the screen opens, so the wizard's own calls run with a
        // token the server does not accept.
        user.authToken = "expired"
        val wizard = open()
        val login = Flow.started(wizard)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login intent carries a token_state extra, and the wizard finishes itself.
        assertTrue(login.hasExtra("token_state"))
        assertTrue(wizard.isFinishing)
    }
}
