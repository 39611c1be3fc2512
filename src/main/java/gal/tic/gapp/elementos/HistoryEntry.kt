package gal.tic.gapp.elementos

import app.cyravia.helper.FORMATTER
import com.google.gson.JsonArray
import org.threeten.bp.LocalDateTime

/**
 * One change in an item's history. A change made at the same moment by the same user as the one
 * listed before it is hidden: it keeps its description but shows no date of its own.
 */
class HistoryEntry(
    val date: LocalDateTime,
    val description: String,
    val field: String,
    val isHidden: Boolean,
    val user: String
) {
    companion object {
        /** The getHistory rows: date_mod, change, field and user_name of each log line. */
        @JvmStatic
        fun fromJsonArray(array: JsonArray): ArrayList<HistoryEntry> {
            val entries = ArrayList<HistoryEntry>()
            for (element in array) {
                val row = element.asJsonObject
                val date = LocalDateTime.parse(row["date_mod"].asString, FORMATTER)
                val user = row["user_name"]?.asString ?: ""
                val previous = entries.lastOrNull()
                val hidden = previous != null && previous.date == date && previous.user == user
                entries.add(HistoryEntry(date, row["change"].asString, row["field"]?.asString ?: "", hidden, user))
            }
            return entries
        }
    }
}
