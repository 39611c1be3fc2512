/*
 * Records a timed task event on a ticket and passes it through a Parcel. The event holds whether
 * the timer is running, an offset time, the waypoint kind, whether the task finishes and a final
 * timer value. It extends GappTimeUnit with argument 2 and overrides its ticketId and actiontime.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

data class WaypointInstant(
    var glpiTaskId: Int,
    var gappTaskId: Int = glpiTaskId,
    override var ticketId: Int,
    override var actiontime: Int,
    var runningTimer: Boolean,
    var offsetTime: LocalDateTime,
    var waypointType: WaypointType,
    var finishTask: Boolean,
    var finalTimer: Int
) : GappTimeUnit(2), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(glpiTaskId)
        writeInt(gappTaskId)
        writeInt(ticketId)
        writeInt(actiontime)
        writeInt(if (runningTimer) 1 else 0)
        // offsetTime is written as a Serializable and waypointType by its enum name; the creator
        // casts one back and passes the other to valueOf, which throws on a name the enum lacks.
        writeSerializable(offsetTime)
        writeString(waypointType.name)
        writeInt(if (finishTask) 1 else 0)
        writeInt(finalTimer)
        Unit
    }

    enum class WaypointType(val code: Int) {
        WAYPOINT_GO(1), WAYPOINT_ROUND(2)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WaypointInstant> = WaypointInstantCreator()
    }

    class WaypointInstantCreator : Parcelable.Creator<WaypointInstant> {
        /**
         * Arguments are positional, so the nine reads must line up with the nine writes;
         * gappTaskId is read explicitly, so its default never applies here.
         */
        override fun createFromParcel(source: Parcel) = WaypointInstant(
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readInt() != 0,
            source.readSerializable() as LocalDateTime,
            WaypointType.valueOf(source.readString()),
            source.readInt() != 0,
            source.readInt()
        )

        override fun newArray(size: Int): Array<WaypointInstant?> = arrayOfNulls(size)
    }
}
