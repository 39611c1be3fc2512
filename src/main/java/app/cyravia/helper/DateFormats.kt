package app.cyravia.helper

import com.google.gson.JsonObject
import gal.tic.gapp.controlador.GLPIClass
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/** The date-time form of the GLPI API, "2024-05-31 13:45:00". */
val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

object DateFormats {
    /** A date as the user reads it, in the device's language. */
    @JvmStatic
    fun display(): DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    @JvmStatic
    fun dateTimeFormatter(): DateTimeFormatter = FORMATTER

    /** The date form of the API, "2024-05-31". */
    @JvmStatic
    fun dateFormat(): DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * Replaces GLPIClass.tickets with the rows of a ticket search ("data", keyed by search option
     * uid as TicketSearchUrlBuilder asks for them).
     */
    @JvmStatic
    fun processTickets(answer: JsonObject) {
        GLPIClass.clearTickets()
        answer.getAsJsonArray("data")?.forEach { GLPIClass.tickets.add(TicketHelper.fromSearchRow(it.asJsonObject)) }
    }
}
