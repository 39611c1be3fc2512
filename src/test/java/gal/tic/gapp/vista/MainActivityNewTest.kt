/*
 * Drives the home screen after a real login against the server from Flow: the drawer sections, the
 * filter panel, the header's profile and entity selectors, opening tickets, the rating prompt,
 * logout and an expired session. home builds the screen from Flow.logIn's intent and waits until
 * the openfilter view is enabled, which these tests treat as the sign that the ticket list has
 * loaded; every action that reloads the list is followed by the same wait. laidOut gives the list
 * a fixed size so its rows are bound, and pick walks a SearchableDialog by row names. The users
 * normal, tech, glpi and field see different tickets, profiles and entities.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.actualtime.SearchableDialog
import app.cyravia.util.GappSettings
import app.cyravia.util.TicketApiLauncher
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TokenState
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityNewTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    private fun home(user: String, password: String): MainActivityNew {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn(user, password)).setup().get()
        waitForList(main)
        return main
    }

    /**
     * openfilter is enabled only once a list load has finished, so it doubles as the load-done
     * signal.
     */
    private fun waitForList(main: MainActivityNew) =
        waitUntil("the ticket list") { main.findViewById<View>(R.id.openfilter).isEnabled }

    private fun laidOut(view: RecyclerView) = view.apply {
        // Exact specs give the list a fixed 480 by 4000 area; only the rows that fit become
        // children.
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 4000)
    }

    private fun list(main: MainActivityNew) = laidOut(main.findViewById(R.id.vista_reciclada))

    /**
     * Yields the shown ids in list order, for example ["#1", "#6"]; list(main) re-measures on each
     * call.
     */
    private fun ids(main: MainActivityNew) = (0 until list(main).childCount).map {
        list(main).getChildAt(it).findViewById<TextView>(R.id.ticketid).text.toString()
    }

    /** A tap on a drawer item: the drawer marks it checked and tells the screen. */
    private fun select(main: MainActivityNew, item: Int) {
        // setCheckedItem does the highlighting that a real tap would, since
        // performIdentifierAction only runs the item's action.
        main.findViewById<NavigationView>(R.id.nav_view).apply { setCheckedItem(item) }.menu.performIdentifierAction(item, 0)
        waitForList(main)
    }

    /** Opens a header selector and picks the last row of path (by its view last) in its searchable dialog, going down the others. */
    private fun pick(main: MainActivityNew, selector: Int, tag: String, vararg path: String, last: Int = R.id.layout) {
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(selector).performClick()
        // The dialog is a fragment that gets its view asynchronously, so the tag lookup is polled
        // until the view exists.
        waitUntil("the $tag dialog") { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val rows = (main.supportFragmentManager.findFragmentByTag(tag) as SearchableDialog).requireView().findViewById<RecyclerView>(R.id.recycler)
        for ((i, name) in path.withIndex()) {
            // Matches a row by its shown name; first throws if the row is not laid out.
            val row = laidOut(rows).children.first { it.findViewById<TextView>(R.id.row_name)?.text == name }
            // Earlier entries are opened with plus_button to go down a level, and the last gets
            // the view named by last. For example ("Helpdesk North", "North Lab") expands Helpdesk
            // North, then selects North Lab through R.id.layout.
            row.findViewById<View>(if (i == path.lastIndex) last else R.id.plus_button).performClick()
        }
    }

    @Test
    fun aSelectorOpenWhenTheScreenIsRecreatedCloses() {
        // The controller is kept, not just the activity, so the test can recreate the screen.
        val home = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup()
        waitForList(home.get())
        home.get().findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.entity_selector).performClick()
        waitUntil("the Entities dialog") { home.get().supportFragmentManager.findFragmentByTag("Entities")?.view != null }
        // recreate builds a new activity instance, which is why home.get() is called again
        // afterwards.
        home.recreate()
        waitForList(home.get())
        // The open Entities dialog is not restored with the new instance.
        assertNull(home.get().supportFragmentManager.findFragmentByTag("Entities"))
    }

    /**
     * Reads userGapp on every call, so the waits below see the session as it changes.
     */
    private fun userOf(main: MainActivityNew): GlpiUser = main.userGapp

    @Test
    fun ticketListsBySectionWithTheApprovalCount() {
        val main = home("normal", "normal")
        assertEquals(main.getString(R.string.drawer_tab_no1), main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.ticket_toolbar).title)
        assertEquals(listOf("#1", "#6"), ids(main))
        // The counter shows one pending approval, the ticket #2 that the approval section lists
        // next.
        waitUntil("the approval count") { main.findViewById<TextView>(R.id.counter).text == "1" }
        select(main, R.id.drawer_approval_pending)
        assertEquals(listOf("#2"), ids(main))
        select(main, R.id.drawer_assigned_tickets)
        // An empty section shows no_ticket_text instead of rows.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_ticket_text).visibility)
    }

    @Test
    fun filterAndSort() {
        val main = home("normal", "normal")
        val filter = main.findViewById<NavigationView>(R.id.filter_nav_view).getHeaderView(0)
        // Unchecking this status box drops #6 from normal's list and leaves #1.
        filter.findViewById<MaterialCheckBox>(R.id.status_cb3).isChecked = false
        filter.findViewById<View>(R.id.filter_apply).performClick()
        waitForList(main)
        assertEquals(listOf("#1"), ids(main))
        // Reset restores both tickets; toggling sort_order then reverses the order to #6, #1.
        filter.findViewById<View>(R.id.filter_reset).performClick()
        waitForList(main)
        filter.findViewById<View>(R.id.sort_order).performClick()
        filter.findViewById<View>(R.id.filter_apply).performClick()
        waitForList(main)
        assertEquals(listOf("#6", "#1"), ids(main))
    }

    @Test
    fun onlyARowWithATimeToResolveShowsItsBadge() {
        val main = home("normal", "normal")
        // Finds a row by its id and reads its ttr_layout visibility; #1 has a time to resolve and
        // #6 does not.
        fun badge(id: String) = list(main).children.first { it.findViewById<TextView>(R.id.ticketid).text == id }.findViewById<View>(R.id.ttr_layout).visibility
        assertEquals(View.VISIBLE, badge("#1"))
        assertEquals(View.GONE, badge("#6"))
    }

    @Test
    fun aTappedRowOpensItsTicket() {
        val main = home("normal", "normal")
        // The first row is #1, so the ticket screen gets id 1.
        list(main).getChildAt(0).performClick()
        val ticket = started(main)
        assertEquals(TicketActivity::class.java.name, ticket.component!!.className)
        assertEquals(1, ticket.getIntExtra("id", 0))
    }

    @Test
    fun openATicketByNumber() {
        val main = home("normal", "normal")
        click(main, R.id.gototicket)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<TextInputLayout>(R.id.numeric_textinput)!!
        // Confirming with nothing typed sets the empty-field error instead of opening a ticket.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(main.getString(R.string.error_empty_field), field.error)
        field.editText!!.setText("6")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val ticket = started(main)
        assertEquals(TicketActivity::class.java.name, ticket.component!!.className)
        assertEquals(6, ticket.getIntExtra("id", 0))
    }

    @Test
    fun aTicketNumberWithAKeypadSymbolIsRefused() {
        val main = home("normal", "normal")
        click(main, R.id.gototicket)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val field = dialog.findViewById<TextInputLayout>(R.id.numeric_textinput)!!
        field.editText!!.setText("6#")
        // "6#" is refused with the same empty-field error, so it is not read as the number 6.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper for two seconds runs any delayed work, so a still-open dialog means a
        // refusal and not slow handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(main.getString(R.string.error_empty_field), field.error)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun changeTheProfile() {
        val main = home("tech", "tech")
        assertEquals(main.getString(R.string.drawer_tab_no4), main.findViewById<androidx.appcompat.widget.Toolbar>(R.id.ticket_toolbar).title)
        pick(main, R.id.profile_selector, "Profiles", "Self-Service")
        // Waits for both the new profile on the user and the reloaded list.
        waitUntil("the self-service profile") { userOf(main).isHelpdesk && main.findViewById<View>(R.id.openfilter).isEnabled }
        // Self-Service is profile 1 for tech.
        assertEquals(1, userOf(main).activeProfileId)
        // The technician's section is hidden once the user is on a helpdesk profile.
        assertFalse(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_tech_tickets).isVisible)
    }

    @Test
    fun changeTheEntityAndItsRecursion() {
        val main = home("tech", "tech")
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val switch = header.findViewById<SwitchMaterial>(R.id.entity_switch)
        // tech starts with recursion on, so this click turns it off.
        switch.performClick()
        waitUntil("the recursion change") { !userOf(main).isRecursive && main.findViewById<View>(R.id.openfilter).isEnabled }
        assertEquals(View.GONE, header.findViewById<View>(R.id.recursive_logo).visibility)
        // last = R.id.recursive selects Helpdesk North with recursion on, and the switch follows.
        pick(main, R.id.entity_selector, "Entities", "Helpdesk North", last = R.id.recursive)
        waitUntil("the recursive entity") { userOf(main).isRecursive && main.findViewById<View>(R.id.openfilter).isEnabled }
        assertTrue(switch.isChecked)
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.recursive_logo).visibility)
        // Choosing North Lab through its row body, not its recursive control, also turns recursion
        // off.
        pick(main, R.id.entity_selector, "Entities", "Helpdesk North", "North Lab")
        // North Lab is entity 3, and it has no tickets for tech.
        waitUntil("the entity change") { userOf(main).entity.id == 3 && main.findViewById<View>(R.id.openfilter).isEnabled }
        assertEquals("North Lab", header.findViewById<TextView>(R.id.entity_selector_text).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.no_ticket_text).visibility)
        assertFalse(switch.isChecked || userOf(main).isRecursive)
    }

    @Test
    fun aRefusedEntityChangePutsTheLabelBack() {
        val main = home("glpi", "glpi")
        // The session moves to a profile without Helpdesk North behind the screen's back.
        val call = URL(server.baseUrl() + "apirest.php/changeActiveProfile").openConnection() as HttpURLConnection
        call.requestMethod = "POST"
        call.doOutput = true
        call.setRequestProperty("Session-Token", userOf(main).authToken)
        call.outputStream.write("{\"profiles_id\":1}".toByteArray())
        // 200 confirms the server took the change before the screen tries the entity.
        assertEquals(200, call.responseCode)
        val label = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.entity_selector_text)
        val before = label.text.toString()
        // Helpdesk North sits under Root entity for glpi, so the path goes through it.
        pick(main, R.id.entity_selector, "Entities", "Root entity", "Helpdesk North")
        waitUntil("the refusal") { ShadowDialog.getLatestDialog() is AlertDialog }
        // The server's refusal text is shown as is, and the header label goes back to what it was
        // before the pick.
        assertEquals("Item not found [4]", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(before, label.text.toString())
    }

    @Test
    fun theFabMenuOpensANewIncident() {
        val main = home("field", "field")
        click(main, R.id.processing_fab)
        // The FAB menu must be opened before its incident entry can be clicked.
        click(main, R.id.fab_incident)
        val add = started(main)
        assertEquals(AddTicketActivity::class.java.name, add.component!!.className)
        // The incident entry passes type 1 to the new-ticket screen.
        assertEquals(1, add.getIntExtra("type", 0))
        // field has a single entity: the selector is hidden and the new ticket still names it
        assertEquals("Root entity > Helpdesk South", add.getStringExtra("entity"))
    }

    @Test
    fun theRatingPromptEndsOnceAnswered() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("perfil", 0)
        // commit writes synchronously, so the flag is stored before the home screen reads it.
        prefs.edit().putBoolean("rating_ask", true).commit()
        // The prompt only appears with production enabled; the finally block turns it off again
        // because the setting is held by the class and would carry into later tests.
        GappSettings.setProductionEnabled(true)
        try {
            home("normal", "normal")
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            waitUntil("the ask to end") { !prefs.getBoolean("rating_ask", true) }
        } finally {
            GappSettings.setProductionEnabled(false)
        }
    }

    @Test
    fun logOut() {
        val main = home("normal", "normal")
        // Logout is run from the drawer the same way a tap on its item would.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_logout, 0)
        val login = started(main)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("logout", false))
        // The default is true, so only a stored false passes.
        assertFalse(main.getSharedPreferences("perfil", 0).getBoolean("logged", true))
        // The home finishes itself so the login screen does not sit on top of it.
        assertTrue(main.isFinishing)
    }

    @Test
    fun anExpiredSessionLogsInAgainWhereTheUserWas() {
        val main = home("tech", "tech")
        pick(main, R.id.entity_selector, "Entities", "Helpdesk North", "North Lab")
        waitUntil("the entity change") { userOf(main).entity.id == 3 && main.findViewById<View>(R.id.openfilter).isEnabled }
        // The session is ended on the server while the screen still holds its token; the pause
        // gives that half a second before the next request.
        TicketApiLauncher.killSession(userOf(main), main.configGapp)
        Thread.sleep(500)
        // Reloading a section with the dead token sends the user to the login screen.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_my_tickets, 0)
        val login = started(main)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The login intent carries the entity the user was in, here North Lab with id 3.
        assertEquals(3, login.getParcelableExtra<TokenState>("token_state")!!.entityId)
        // Starting the login from that intent logs in again without the form and hands the home
        // entity 3 and a fresh entity list.
        val again = started(Robolectric.buildActivity(LoginActivity::class.java, login).setup().get())
        assertEquals(3, again.getParcelableExtra<GlpiUser>("USER")!!.entity.id)
        assertNotNull(again.getStringExtra("ENTITYLIST"))
    }
}
