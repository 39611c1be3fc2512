package gal.tic.gapp.elementos

import app.callback.RuntimeTypeMarker
import org.threeten.bp.LocalDateTime

@RuntimeTypeMarker
class FilterStatus {
    companion object {
        const val FLAG_ON = true
        const val FLAG_OFF = false

        @JvmStatic
        fun allFilter():FilterStatus{
            // The kind number is the only difference from defaultFilter; all show flags keep their
            // defaults.
            return FilterStatus(2)
        }
        @JvmStatic
        fun noneFilter():FilterStatus{
            return FilterStatus(0)
        }

        @JvmStatic
        fun highlightedFilter():FilterStatus{
            // Every show flag is off, so only the highlighted flag is left on.
            val status = FilterStatus(1)
            status.isShowActive = false
            status.isShowInactive = false
            status.isShowExpired = false
            status.isShowUsed = false
            status.isHighlighted = true
            return status
        }

        @JvmStatic
        fun defaultFilter():FilterStatus{
            return FilterStatus(1)
        }
    }

    val kind: Int
    var startDate: LocalDateTime? = null
    var endDate: LocalDateTime? = null
    var isShowActive: Boolean = true
    var isShowInactive: Boolean = true
    var isShowExpired: Boolean = true
    var isShowUsed: Boolean = true
    var isHighlighted: Boolean = false
    var isPaused: Boolean = false
    var isAscending = true
    var sortOrder = 0
    var isEnabled = true
    var pageIndex = 0
    var offset = 0
    var limit = 0
    var pageSize = 200

    /**
     * This returns the current index and then advances it. Starting at 0, it returns 0 and leaves
     * pageIndex at 1.
     */
    fun nextPageIndex():Int{
        val tmp = pageIndex
        ++pageIndex
        return tmp
    }


    @JvmOverloads
    constructor(kindOfUser: Int, startDate: LocalDateTime? = null, endDate: LocalDateTime? = null) {
        this.kind = kindOfUser
        this.startDate = startDate
        this.endDate = endDate
    }
}
