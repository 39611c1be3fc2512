/*
 * Drives AddEventActivity against the StubServer that Flow starts, opening it with the extras the
 * ticket screen passes. Before each test, the user is logged in and the config and ticket 1 are
 * fetched, which fills user.currentTicket. Each test then types, taps send, waits for the screen
 * to finish and fetches back from the server to see what was stored.
 */
package gal.tic.gapp.vista

import android.content.Intent
import app.cyravia.util.GappDataCache
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.FollowUp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Task
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A followup and a task from the ticket screen's buttons, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AddEventActivityTest {
    private val config = ConfigGapp()
    private val user = GlpiUser()

    @Before
    fun start() {
        Flow.start()
        Flow.session("tech", "tech", config, user)
        Flow.answer { TicketApiLauncher.fetchGlpiConfig(it, 0, user, config) }
        Flow.answer { TicketApiLauncher.fetchTicket(1, it, 0, user, config) }
    }

    @After
    fun stop() = Flow.server.stop()

    /** The extras TicketActivity puts on its followup (1) and task (3) buttons' intents. */
    private fun open(type: Int) = Robolectric.buildActivity(AddEventActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AddEventActivity::class.java).putExtra("event_type", type)
            .putExtra("status_ticket", user.currentTicket.status).putExtra("ticket", user.currentTicket.id)
            .putExtra("USER", user).putExtra("CONFIG", config)).setup().get()

    @Test
    fun sendsAFollowupAndHandsBackOne() {
        val add = open(1)
        type(add, R.id.text_box, "Printer cleaned")
        click(add, R.id.send)
        waitUntil("the hand-back") { add.isFinishing }
        // The result code handed back is 1, not RESULT_OK.
        assertEquals(1, shadowOf(add).resultCode)
        Flow.answer { TicketApiLauncher.fetchFollowups(1, it, 0, user, config) }
        // fetchFollowups fills GappDataCache's events, and the new followup is matched there by
        // its trimmed description.
        assertTrue(GappDataCache.getEvents().any { it is FollowUp && it.description.toString().trim() == "Printer cleaned" })
    }

    @Test
    fun aTaskIsSentInTheStateItsChipWasTurnedTo() {
        val add = open(3)
        type(add, R.id.text_box, "Roller replaced")
        // One tap on the type chip moves the task to type 2, the value checked after the fetch.
        click(add, R.id.chip_type)
        click(add, R.id.send)
        waitUntil("the hand-back") { add.isFinishing }
        Flow.answer { TicketApiLauncher.fetchTicketTasks(1, it, 0, user, config) }
        assertEquals(2, GappDataCache.getEvents().filterIsInstance<Task>().single { it.description.toString().trim() == "Roller replaced" }.taskType)
    }

    @Test
    fun theStatusChipGoesRoundBackToASolvedTicketsOwnStatus() {
        // Fetching ticket 2 replaces currentTicket, so open(1) carries ticket 2's id and its
        // solved status 5 as extras.
        Flow.answer { TicketApiLauncher.fetchTicket(2, it, 0, user, config) }
        val add = open(1)
        type(add, R.id.text_box, "Checked with the user")
        // 5 -> 2 -> 3 -> 4 -> 5
        repeat(4) { click(add, R.id.chip_status) }
        click(add, R.id.send)
        waitUntil("the hand-back") { add.isFinishing }
        Flow.answer { TicketApiLauncher.fetchTicket(2, it, 0, user, config) }
        // Four taps bring the chip back to 5, so the ticket's status on the server stays
        // unchanged.
        assertEquals(5, user.currentTicket.status)
    }
}
