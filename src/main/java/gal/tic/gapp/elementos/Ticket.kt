package gal.tic.gapp.elementos

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Ticket(var id: Int = 0, var title: String = "", var status: Int = 0, var userInvolved: Boolean = false) : Parcelable
