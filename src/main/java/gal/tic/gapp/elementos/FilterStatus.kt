package gal.tic.gapp.elementos

import app.callback.RuntimeTypeMarker
import org.threeten.bp.LocalDateTime

@RuntimeTypeMarker
class FilterStatus {
    companion object {
        const val FLAG_ON = true
        const val FLAG_OFF = false

        @JvmStatic
        fun assignedFilter():FilterStatus{
            // The kind number is the only difference from requesterFilter; all show flags keep their
            // defaults.
            return FilterStatus(2)
        }
        @JvmStatic
        fun technicianFilter():FilterStatus{
            return FilterStatus(0)
        }

        @JvmStatic
        fun approvalFilter():FilterStatus{
            // Every show flag is off, so only the solved flag is left on.
            val status = FilterStatus(1)
            status.isShowNew = false
            status.isShowAssigned = false
            status.isShowPlanned = false
            status.isShowPending = false
            status.isShowSolved = true
            return status
        }

        @JvmStatic
        fun requesterFilter():FilterStatus{
            return FilterStatus(1)
        }
    }

    val kind: Int
    var startDate: LocalDateTime? = null
    var endDate: LocalDateTime? = null
    var isShowNew: Boolean = true
    var isShowAssigned: Boolean = true
    var isShowPlanned: Boolean = true
    var isShowPending: Boolean = true
    var isShowSolved: Boolean = false
    var isShowClosed: Boolean = false
    var isAscending = true
    var sortOrder = 0
    var isFirstCriterion = true
    var criterionIndex = 0
    var dateFilterMode = 0
    var limit = 0
    var pageSize = 200

    /**
     * This returns the current index and then advances it. Starting at 0, it returns 0 and leaves
     * criterionIndex at 1.
     */
    fun nextCriterionIndex():Int{
        return criterionIndex++
    }


    @JvmOverloads
    constructor(kindOfUser: Int, startDate: LocalDateTime? = null, endDate: LocalDateTime? = null) {
        this.kind = kindOfUser
        this.startDate = startDate
        this.endDate = endDate
    }
}
