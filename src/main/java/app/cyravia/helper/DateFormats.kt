package app.cyravia.helper

import org.threeten.bp.format.DateTimeFormatter

/** The date-time form of the GLPI API, "2024-05-31 13:45:00". */
val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

object DateFormats {
    @JvmStatic
    fun parser(): DateTimeFormatter = FORMATTER
}
