/*
 * Models a relation between two tickets, parsed from JSON. Each side takes its numeric id from the
 * links array and its text from the matching tickets_id field. Callers pass one ticket's id to
 * test whether it is the first side or to fetch the opposite side.
 */
package app.model

import com.google.gson.JsonObject
import kotlin.jvm.JvmStatic

class TicketRelation private constructor(val internalId: Int, val relation: RelationType, private val firstTicket: Pair<Int, String>,
    val secondTicket: Pair<Int, String>) {

    enum class RelationType(val code: Int) {
        LINKED_TO(1), DUPLICATED(2), RELATIONSHIP(3)
    }

    fun matchesFirstTicket(id: Int): Boolean {
        return firstTicket.first == id
    }

    /**
     * Any id other than the first ticket's returns the first ticket, even an id that matches
     * neither side.
     */
    fun getOtherTicket(id: Int): Pair<Int, String> {
        return if (firstTicket.first == id) secondTicket else firstTicket
    }

    companion object {

        @JvmStatic
        fun fromJson(obj: JsonObject): TicketRelation {
            val id = obj["id"].asInt
            val links = obj["links"].asJsonArray

            // The id is the text after the last slash of the href, so an href ending in /42 gives
            // 42. links needs at least two entries, and parseInt throws if that tail is not an
            // integer.
            val firstHref = links[0].asJsonObject["href"].asString
            val firstTicket = Pair(
                Integer.parseInt(firstHref.substring(firstHref.lastIndexOf("/") + 1)),
                obj["tickets_id_1"].asString
            )

            val secondHref = links[1].asJsonObject["href"].asString
            val secondTicket = Pair(
                Integer.parseInt(secondHref.substring(secondHref.lastIndexOf("/") + 1)),
                obj["tickets_id_2"].asString
            )

            val link = obj["link"].asInt
            val relation: RelationType =
                when (link) {
                    1 -> RelationType.LINKED_TO
                    2 -> RelationType.DUPLICATED
                    else -> RelationType.RELATIONSHIP
                }

            return TicketRelation(id, relation, firstTicket, secondTicket)
        }
    }
}
