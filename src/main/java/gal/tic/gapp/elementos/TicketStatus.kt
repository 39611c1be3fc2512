/*
 * Describes a ticket status as a display name, a numeric code, a drawable icon and a selection
 * flag, and carries it across Android Parcels. The constructor is private, so code outside the
 * class gets instances through the companion's factory methods, each of which pairs one of six
 * fixed codes with its matching icon. writeToParcel and TicketStatusCreator must keep the same
 * field order, because a Parcel stores values without names.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import gal.tic.gapp.full.WhiteLabel.R

class TicketStatus private constructor(
    val name: String,
    val value: Int,
    val icon: Int,
    val selected: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeInt(value)
        dest.writeInt(icon)
        // The selected flag is stored as an int, 1 for true and 0 otherwise; createFromParcel
        // turns any nonzero value back into true.
        dest.writeInt(if (selected) 1 else 0)
    }

    override fun toString(): String = name

    class TicketStatusCreator : Parcelable.Creator<TicketStatus> {
        /**
         * Reads in exactly the order writeToParcel wrote: name, value, icon, selected; reordering
         * either side shifts every later field.
         */
        override fun createFromParcel(source: Parcel) = TicketStatus(
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readInt() != 0
        )

        override fun newArray(size: Int): Array<TicketStatus?> = arrayOfNulls(size)
    }

    companion object TicketStatusCompanion {
        private const val NEW = 1
        private const val ASSIGNED = 2
        private const val PLANNED = 3
        private const val PENDING = 4
        private const val SOLVED = 5
        private const val CLOSED = 6

        @JvmStatic
        fun createNew(name: String, active: Boolean) =
            TicketStatus(name, NEW, R.drawable.icon_status_new, active)

        @JvmStatic
        fun createAssigned(name: String, active: Boolean) =
            TicketStatus(name, ASSIGNED, R.drawable.icon_status_assig, active)

        @JvmStatic
        fun createPlanned(name: String, active: Boolean) =
            TicketStatus(name, PLANNED, R.drawable.icon_status_planned, active)

        @JvmStatic
        fun createPending(name: String, active: Boolean) =
            TicketStatus(name, PENDING, R.drawable.icon_status_pending, active)

        @JvmStatic
        fun createSolved(name: String, active: Boolean) =
            TicketStatus(name, SOLVED, R.drawable.icon_status_solved, active)

        @JvmStatic
        fun createClosed(name: String, active: Boolean) =
            TicketStatus(name, CLOSED, R.drawable.icon_status_closed, active)

        @Suppress("unused")
        @JvmField
        val CREATOR: Parcelable.Creator<TicketStatus> = TicketStatusCreator()
    }
}
