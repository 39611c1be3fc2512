/*
 * Holds one ticket as the lists and timeline use it, with aliases that expose its fields under the
 * names other screens read. Parcelize generates the parcel code, so a ticket can go into a Bundle
 * or an Intent.
 */
package gal.tic.gapp.elementos

import android.os.Parcelable
import android.text.Spanned
import app.cyravia.helper.HtmlUtils
import kotlinx.parcelize.Parcelize
import org.threeten.bp.LocalDateTime

@Parcelize
class Ticket(var id: Int = 0, var title: String = "", var status: Int = 0, var userInvolved: Boolean = false,
             var content: String = "", var type: Int = 0, var priority: Int = 0, var entityName: String = "",
             var timeToResolve: LocalDateTime? = null, var lastUpdate: LocalDateTime? = null,
             var dateCreated: LocalDateTime = LocalDateTime.MIN, var requesterId: Int = 0, var requesterName: String = "",
             var ownerName: String = "", var editorName: String = "", var category: String = "", var location: String = "",
             var typeName: String = "", var ownerType: Int = 0, var dueTime: String = "", var statusLabel: String = "0",
             var fallbackStatusLabel: String = "") : Parcelable {
    val dueDate get() = timeToResolve
    /**
     * A ticket never updated reports its creation time, which defaults to LocalDateTime.MIN.
     */
    val dateModified get() = lastUpdate ?: dateCreated
    val typeId get() = type
    // The ticket itself as the first row of the processing timeline (Index in TicketActivity).
    val updateDate get() = dateCreated
    /**
     * Parsed again from the HTML content on every read.
     */
    val updateUser: Spanned get() = HtmlUtils.fromHtml(content)
    val updateType get() = requesterId
    val updateDetail get() = requesterName
}
