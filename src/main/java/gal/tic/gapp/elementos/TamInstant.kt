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
}
