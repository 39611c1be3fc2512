/*
 * Holds an entry with id, ticket, date, credits and user, ordered only by date for chronological
 * sorting.
 */
package app.model

import org.threeten.bp.LocalDateTime

open class DatedEntry(val id: Int, val ticketId: Int, val date: LocalDateTime, val credits: Int, val userId: Int) : Comparable<DatedEntry> {
    override fun compareTo(other: DatedEntry): Int {
        return date.compareTo(other.date)
    }
}
