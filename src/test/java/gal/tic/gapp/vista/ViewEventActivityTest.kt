package gal.tic.gapp.vista

import android.content.Intent
import android.widget.TextView
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J25: a followup of ticket 2 opened with the extras TicketProcessingAdapter puts on a row tap. */
@RunWith(RobolectricTestRunner::class)
class ViewEventActivityTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun followupShowsItsContent() {
        val home = Flow.logIn("glpi", "glpi")
        val user = home.getParcelableExtra<GlpiUser>("USER")!!.apply { currentTicket = Ticket(id = 2, status = 2, entityName = "Root") }
        val intent = Intent().putExtra("creator", "glpi").putExtra("creator_id", 2).putExtra("private", false)
            .putExtra("creation_time", "2024-01-01 10:00").putExtra("desc", "<p>Followup text</p>")
            .putExtra("type", 0).putExtra("id", 1).putExtra("source_id", "1")
            .putExtra("USER", user).putExtra("CONFIG", home.getParcelableExtra<ConfigGapp>("CONFIG"))
        val view = Robolectric.buildActivity(ViewEventActivity::class.java, intent).setup().get()
        assertTrue(view.findViewById<TextView>(R.id.contenido_fijo).text.toString().contains("Followup text"))
    }
}
