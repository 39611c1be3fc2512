package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import j.c.a.g_2

@d.a.a.i.c_2
@g.a.b.c_2
data class ActualtimeInstant(var glpiTaskId: Int,
                             var ticketId: Int,
                             var actiontime: Int,
                             var runningTimer: Boolean,
                             var offsetTime: g_2,
                             var finishTask: Boolean,
                             var finalTimer: Int
): GappTimeUnit(1), Parcelable {

    /**
     * This write order is the parcel format. createFromParcel reads the same seven fields in this
     * order, so reordering or inserting a field here breaks it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(glpiTaskId)
            writeInt(ticketId)
            writeInt(actiontime)
            writeInt(if (runningTimer) 1 else 0)
            // offsetTime goes through Java serialization and is cast back to g_2 on read.
            writeSerializable(offsetTime)
            writeInt(if (finishTask) 1 else 0)
            writeInt(finalTimer)
        }
    }

    companion object CREATOR : Parcelable.Creator<ActualtimeInstant> {
        override fun createFromParcel(parcel: Parcel): ActualtimeInstant {
            // Booleans travel as ints, and any non-zero value reads back as true.
            return ActualtimeInstant(parcel.readInt(), parcel.readInt(), parcel.readInt(),
                parcel.readInt() != 0, parcel.readSerializable() as g_2, parcel.readInt() != 0,
                parcel.readInt())
        }

        override fun newArray(size: Int): Array<ActualtimeInstant?> {
            return arrayOfNulls(size)
        }
    }

}
