package app.cyravia.util

import android.app.Activity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.utils.TicketLauncher

/** Opens a ticket from the plug-in screens, as TicketLauncher.open does. */
object ActualTimeManager {
    val manager get() = this

    fun openDetail(activity: Activity, ticketId: Int, config: ConfigGapp, user: GlpiUser) =
        TicketLauncher.open(activity, ticketId, config, user)
}
