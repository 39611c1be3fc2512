package app.cyravia.helper

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Ticket
import org.threeten.bp.LocalDateTime

/** Ticket JSON of the API into Ticket. */
object TicketHelper {
    private fun JsonElement?.text() = if (this == null || isJsonNull) "" else asString
    private fun JsonElement?.date() = text().let { if (it.isEmpty()) null else LocalDateTime.parse(it, FORMATTER) }

    /**
     * One ticket as Ticket/{id}?expand_dropdowns=true gives it: it becomes the user's current
     * ticket, and its status is returned.
     */
    @JvmStatic
    fun parse(json: JsonObject, id: Int, user: GlpiUser, config: ConfigGapp): Int {
        user.currentTicket = Ticket(id, json["name"].text(), json["status"].asInt, false, json["content"].text(),
            json["type"].asInt, json["priority"].asInt, json["entities_id"].text(),
            json["time_to_resolve"].date(), json["date_mod"].date(), json["date"].date() ?: LocalDateTime.MIN,
            0, json["users_id_recipient"].text(), json["users_id_lastupdater"].text(), json["users_id_lastupdater"].text(),
            json["itilcategories_id"].text(), json["locations_id"].text())
        return user.currentTicket.status
    }

    /** One row of a ticket search, keyed by search option uid (uid_cols). */
    @JvmStatic
    fun fromSearchRow(row: JsonObject) = Ticket(row["Ticket.id"].asInt, row["Ticket.name"].text(), row["Ticket.status"].asInt, false,
        row["Ticket.content"].text(), row["Ticket.type"]?.asInt ?: 0, row["Ticket.priority"]?.asInt ?: 0,
        row["Ticket.Entity.completename"].text(), row["Ticket.time_to_resolve"].date(), row["Ticket.date_mod"].date())
}
