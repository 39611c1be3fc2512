/*
 * Holds the entity, profile, recursion flag, ticket and screen identifiers for a ticket context,
 * and passes them through a Parcel. The secondary constructor takes the first three from a
 * GlpiUser's entity id, active profile id and isRecursive.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable

class TokenState(
    var entityId: Int,
    var profileId: Int,
    var recursivityValue: Boolean,
    var ticketId: Int,
    val ticketScreen: Int
) :
    Parcelable {

    constructor(userGapp: GlpiUser, ticketId: Int, ticketScreen: Int) : this(
        userGapp.entity.id,
        userGapp.activeProfileId,
        userGapp.isRecursive,
        ticketId,
        ticketScreen
    ) {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; the boolean travels as one byte,
     * nonzero meaning true.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readInt()
    ) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(entityId)
        writeInt(profileId)
        writeByte(if (recursivityValue) 1 else 0)
        writeInt(ticketId)
        writeInt(ticketScreen)
        // Ends the with-block on Unit, so writeToParcel returns Unit.
        Unit
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TokenState> {
        override fun createFromParcel(parcel: Parcel) = TokenState(parcel)

        override fun newArray(size: Int): Array<TokenState?> = arrayOfNulls(size)
    }
}
