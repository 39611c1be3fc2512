/*
 * Turns a JSON response into Credit objects and reduces a list of them to a CreditMoment of
 * totals. parseCredits reads the top-level Client name, then builds one Credit from each entry of
 * the credits array and attaches that entry's Tickets as DatedEntry records. While doing so it
 * records the latest ticket date, but only on credits that are exhausted. summarize then adds up
 * quantity and consumed over the credits that are active and not exhausted. Credits compare by
 * begin date, so sorting a list puts the earliest-starting credit first.
 */
package gal.tic.gapp.elementos

import app.callback.RuntimeTypeMarker
import app.cyravia.helper.FORMATTER
import app.model.DatedEntry
import com.google.gson.JsonObject
import org.threeten.bp.LocalDateTime

@RuntimeTypeMarker
class Credit : Comparable<Credit> {
    companion object Factory {
        /**
         * Method to parse the credits from a JSON response
         * @param json The JSON response
         * @return A list of credits, empty if the response can't be parsed
         */
        fun parseCredits(json: JsonObject): ArrayList<Credit> {

            val credits = arrayListOf<Credit>()
            try {
                // The client name is read once and shared by every credit built from this
                // response.
                val clientName = json.getAsJsonPrimitive("Client").asString

                val creditInfo = json.getAsJsonArray("credits")
                creditInfo.forEach { credit ->
                    val creditName = credit.asJsonObject.getAsJsonPrimitive("credit").asString
                    val id = credit.asJsonObject.getAsJsonPrimitive("id").asInt
                    val quantity = credit.asJsonObject.getAsJsonPrimitive("quantity").asInt
                    val type = credit.asJsonObject.getAsJsonPrimitive("type").asString
                    // Only the exact value 1 counts as active, so 0 or 2 both give false.
                    val active = credit.asJsonObject.getAsJsonPrimitive("is_active").asInt == 1
                    // total_consumed falls back to 0 when it can't be read
                    val consumed = try {
                        credit.asJsonObject.getAsJsonPrimitive("total_consumed").asInt
                    } catch (e: Exception) {
                        0
                    }
                    // Both dates must match FORMATTER, and a parse failure here drops into the
                    // outer catch.
                    val begin = LocalDateTime.parse(credit.asJsonObject.getAsJsonPrimitive("begin_date").asString, FORMATTER)
                    val end = LocalDateTime.parse(credit.asJsonObject.getAsJsonPrimitive("end_date").asString, FORMATTER)


                    var responseTmp = Credit(clientName, creditName, id, quantity, type, active, consumed, begin, end)

                    // Tickets is optional, and without it the credit keeps an empty ticket list.
                    if (credit.asJsonObject.has("Tickets")) {
                        credit.asJsonObject.getAsJsonArray("Tickets").forEach { ticket ->

                            val ticketDate = LocalDateTime.parse(ticket.asJsonObject.getAsJsonPrimitive("date_creation").asString, FORMATTER)
                            // an exhausted credit keeps the date of its latest ticket
                            if (responseTmp.isExhausted && responseTmp.lastTicketDate.isBefore(ticketDate)) {
                                responseTmp.lastTicketDate = ticketDate
                            }
                            responseTmp.tickets.add(
                                DatedEntry(
                                    ticket.asJsonObject.getAsJsonPrimitive("id").asInt,
                                    ticket.asJsonObject.getAsJsonPrimitive("tickets_id").asInt,
                                    ticketDate,
                                    ticket.asJsonObject.getAsJsonPrimitive("consumed").asInt,
                                    ticket.asJsonObject.getAsJsonPrimitive("users_id").asInt
                                )
                            )
                        }
                    }

                    credits.add(responseTmp)
                }

            } catch (e: Exception) {
                // Any single bad field or date discards the whole response, not just the faulty
                // credit.
                return arrayListOf()
            }

            return credits
        }

        /**
         * Example: an active credit with quantity 10 and consumed 4 counts, while one with
         * quantity 5 and consumed 5 is exhausted and skipped, giving total 10 and used 4. An empty
         * list gives a blank name and zeros.
         */
        fun summarize(array:ArrayList<Credit>): CreditMoment {

            var total = 0
            var used = 0

            var clientName = ""
            array.forEach {
                // The first credit with a non-blank client name supplies the name, and later names
                // are ignored.
                if(clientName.isBlank()){
                    clientName  = it.clientName
                }

                if (!it.isExhausted && it.active) {
                    total += it.quantity
                    used += it.consumed
                }
            }

            return CreditMoment(clientName,total, used)
        }

    }

    val clientName: String
    val internalName: String
    val id: Int
    val quantity: Int
    val type: String
    val active: Boolean
    val consumed: Int
    val beginDate: LocalDateTime
    val expirationDate: LocalDateTime
    val tickets: ArrayList<DatedEntry> = arrayListOf()

    /**
     * MIN is a starting value that any real ticket date comes after. It stays MIN when the credit
     * is not exhausted or has no tickets.
     */
    var lastTicketDate: LocalDateTime = LocalDateTime.MIN

    constructor(clientName:String,internalName: String, id: Int, quantity: Int, type: String, active: Boolean, consumed: Int, beginDate: LocalDateTime, expirationDate: LocalDateTime) {
        this.clientName = clientName
        this.internalName = internalName
        this.id = id
        this.quantity = quantity
        this.type = type
        this.active = active
        this.consumed = consumed
        this.beginDate = beginDate
        this.expirationDate = expirationDate
    }

    override fun compareTo(other: Credit): Int {
        // Credits with equal begin dates compare as 0.
        return beginDate.compareTo(other.beginDate)
    }

    /**
     * A credit is exhausted when nothing is left, so quantity 10 with consumed 12 gives -2 and
     * counts as exhausted.
     */
    val isExhausted: Boolean
        get() = this.quantity - this.consumed <= 0

}
