package gal.tic.gapp.elementos

import org.threeten.bp.LocalDateTime

/** The TAM plugin's state of the user's working day; details are its work periods. */
class TamInstant(
    val active: Boolean,
    val workingDay: Boolean,
    val activeTime: Long,
    val totalWorkTime: Long,
    val details: ArrayList<Detail>
) {
    /** One work period; the end fields stay null while it is open. */
    class Detail(
        val id: Int,
        val pluginTamDaysId: Int,
        val dateStart: LocalDateTime,
        val ipStart: String,
        val originStart: Int,
        val dateEnd: LocalDateTime? = null,
        val ipEnd: String? = null,
        val originEnd: Int? = null
    )

    /** One timeline row: a period's start and, once closed, its end (origin 3: the phone). */
    class Entry(val workInstant: LocalDateTime, val workSource: Int, val nonWorkInstant: LocalDateTime?, val nonWorkSource: Int?)

    fun isWorkingDay() = workingDay
    fun isRunning() = active
    fun getDaySeconds() = activeTime
    fun getWorkedSeconds() = totalWorkTime
    fun getEntries() = ArrayList(details.map { Entry(it.dateStart, it.originStart, it.dateEnd, it.originEnd) })
}
