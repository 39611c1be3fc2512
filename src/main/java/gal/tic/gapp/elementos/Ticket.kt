package gal.tic.gapp.elementos

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.threeten.bp.LocalDateTime

@Parcelize
class Ticket(var id: Int = 0, var title: String = "", var status: Int = 0, var userInvolved: Boolean = false,
             var content: String = "", var type: Int = 0, var priority: Int = 0, var entityName: String = "",
             var timeToResolve: LocalDateTime? = null, var lastUpdate: LocalDateTime? = null) : Parcelable
