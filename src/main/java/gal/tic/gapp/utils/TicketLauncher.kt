/*
 * Opens a ticket screen only once the ticket is loaded. GLPIClass is reset, TicketApiLauncher
 * fetches the ticket, and only a good answer starts TicketActivity for a result. A failed answer
 * shows its error on the calling activity and starts nothing.
 */
package gal.tic.gapp.utils

import android.app.Activity
import android.content.Intent
import app.cyravia.util.AppUtils
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.vista.TicketActivity

/** Opens one ticket on its processing tab. */
object TicketLauncher {
    @JvmStatic
    fun open(activity: Activity, ticketId: Int, config: ConfigGapp, user: GlpiUser) {
        GLPIClass.reset()
        // TicketActivity shows the user's current ticket from its USER extra: load it first.
        TicketApiLauncher.fetchTicket(ticketId, { _, ok, error, _ ->
            if (!ok) return@fetchTicket AppUtils.showError(activity, error.toString())
            // The extras carry the id, the starting_point value 3, and the same config and user
            // objects that fetchTicket was given.
            val intent = Intent(activity, TicketActivity::class.java)
            intent.putExtra("id", ticketId)
            intent.putExtra("starting_point", 3)
            intent.putExtra("CONFIG", config)
            intent.putExtra("USER", user)
            activity.startActivityForResult(intent, 10)
        }, 0, user, config)
    }
}
