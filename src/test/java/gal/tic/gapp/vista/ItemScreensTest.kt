/*
 * Checks the ticket's items tab and the asset screen it leads to, with real activities and
 * fragments under Robolectric and the server that Flow.start brings up before each test and
 * tearDown stops after it. Each test goes through itemsTab, which logs in, fetches ticket 2's
 * items and waits for that fetch's callback before it hosts TicketItemsFragment in a bare
 * FragmentActivity. The helper rows forces a measure and layout so the RecyclerView creates row
 * views that the tests can read.
 */
package gal.tic.gapp.vista

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.callback.ApiCallback
import app.cyravia.task.TicketItemsFetchTask
import app.ticket.TicketItemsFragment
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The ticket's items tab and the asset details it opens, against the stand-in server's ticket 2. */
@RunWith(RobolectricTestRunner::class)
class ItemScreensTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    /**
     * measure(0, 0) passes UNSPECIFIED specs, and layout then fixes the list at 480 by 4000
     * pixels; only rows that fit in that height become children, so only those are returned.
     */
    private fun rows(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 480, 4000) }
        .let { (0 until it.childCount).map { i -> it.getChildAt(i) } }

    /** Fetches ticket 2's items and shows them in the tab hosted by a plain activity. */
    private fun itemsTab(): FragmentActivity {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup().get()
        // Clears the items held in GLPIClass before the fetch, so the tab's rows depend on this
        // fetch alone.
        GLPIClass.clearItems()
        // null means no answer yet; otherwise it holds the callback's isSuccess, which waitUntil
        // polls for and the next assertion requires to be true.
        var done: Boolean? = null
        // Ticket 2 is used because its items include a Computer, which both tests look for.
        TicketItemsFetchTask(2, object : ApiCallback {
            override fun onResponse(id: Int, isSuccess: Boolean, glpiApiError: GlpiApiError, extra: Any?) { done = isSuccess }
        }, 0, main.userGapp, main.configGapp).execute()
        waitUntil("the ticket's items") { done != null }
        assertEquals(true, done)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The fragment is given the session and config before it is added, since it is created
        // here and not by the ticket screen.
        val tab = TicketItemsFragment().apply { setUserAndConfig(main.userGapp, main.configGapp) }
        // commitNow attaches the fragment synchronously, so its views exist as soon as itemsTab
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        return host
    }

    @Test
    fun itemsTabListsTheTicketsItems() {
        val host = itemsTab()
        val categories = rows(host.findViewById(R.id.ticket_item_recyclerview)).map { it.findViewById<TextView>(R.id.ticket_item_row_category).text.toString() }
        // The category list is the failure message, so a miss shows what the tab did hold.
        assertTrue(categories.toString(), "Computer" in categories)
    }

    @Test
    fun tappingAnItemShowsTheAssetsFields() {
        val host = itemsTab()
        // first throws if no row reads "Computer", which fails the test before any click.
        val row = rows(host.findViewById(R.id.ticket_item_recyclerview)).first { it.findViewById<TextView>(R.id.ticket_item_row_category).text.toString() == "Computer" }
        row.findViewById<android.view.View>(R.id.item_layout).performClick()
        // The asset screen is built from the intent that the row's click started.
        val screen = Robolectric.buildActivity(ItemActivity::class.java, started(host)).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.item_recyclerview)
        // The adapter appears only once the asset's fields have loaded, so rows read before that
        // would be empty.
        waitUntil("the asset's fields") { list.adapter != null }
        val hints = rows(list).map { it.findViewById<TextInputLayout>(R.id.item_name).hint.toString() }
        assertTrue(hints.toString(), "Name" in hints)
        // The subtitle is the category followed by " #" and the asset's number.
        assertTrue(screen.findViewById<TextView>(R.id.item_subtitle).text.startsWith("Computer #"))
    }
}
