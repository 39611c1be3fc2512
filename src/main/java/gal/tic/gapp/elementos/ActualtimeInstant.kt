/*
 * Parcelable data class holding seven values, two of which override members of GappTimeUnit.
 * writeToParcel and CREATOR must keep the same field order.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import org.threeten.bp.LocalDateTime

data class ActualtimeInstant(var glpiTaskId: Int,
                             override var ticketId: Int,
                             override var actiontime: Int,
                             var runningTimer: Boolean,
                             var offsetTime: LocalDateTime,
                             var finishTask: Boolean,
                             var finalTimer: Int
): GappTimeUnit(1), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(glpiTaskId)
            writeInt(ticketId)
            writeInt(actiontime)
            // Booleans travel as ints, 1 or 0, and createFromParcel turns any non-zero value back
            // into true.
            writeInt(if (runningTimer) 1 else 0)
            // offsetTime goes through Java serialization and is cast back to LocalDateTime on read.
            writeSerializable(offsetTime)
            writeInt(if (finishTask) 1 else 0)
            writeInt(finalTimer)
        }
    }

    companion object CREATOR : Parcelable.Creator<ActualtimeInstant> {
        override fun createFromParcel(parcel: Parcel): ActualtimeInstant {
            // Values are read by position in the order they were written, so reordering either
            // side shifts every later value into the wrong constructor parameter.
            return ActualtimeInstant(parcel.readInt(), parcel.readInt(), parcel.readInt(),
                parcel.readInt() != 0, parcel.readSerializable() as LocalDateTime, parcel.readInt() != 0,
                parcel.readInt())
        }

        override fun newArray(size: Int): Array<ActualtimeInstant?> {
            return arrayOfNulls(size)
        }
    }

}
