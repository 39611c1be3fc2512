/*
 * Holds one calendar entry, with its ticket, task, location, entity and time range plus mutable
 * status fields, and lets Android pass it between components as a Parcelable. writeToParcel
 * flattens the fields in a fixed order and CREATOR.createFromParcel reads them back in that same
 * order, so the two must change together. The fifteen constructor values are read first, and the
 * six mutable fields are assigned afterward. Each optional nested object travels behind an int
 * flag that tells the reader whether to expect it.
 */
package app.calendar

import android.os.Parcel
import android.os.Parcelable
import android.text.Spanned
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.WaypointInstant
import org.threeten.bp.LocalDateTime

/**
 * As a data class, equals, hashCode and copy cover every constructor parameter, including the var
 * status fields, so changing selectedStatus or waypoint while the event sits in a hash-based set
 * or map changes its hash.
 */
data class CalendarEvent(val id: Long,
                          val ticketId: Int,
                          val taskId: Int,
                          val title: String,
                          val content: Spanned,
                          val startTime: LocalDateTime,
                          val endTime: LocalDateTime,
                          val interventionType: Int,
                          val location: String,
                          val locationId: Int,
                          val entity: String,
                          val entityId: Int,
                          val isAllDay: Boolean,
                          val isCancelled: Boolean,
                          val entityCompleteName: String,
                          // Estado seleccionado del evento
                          var selectedStatus: Int = 0,
                          // Id del grupo del evento
                          var groupId: Int = 0,
                          // True si está firmado
                          var signed: Boolean = false,
                          // True si está autorizado el waypoint
                          var waypointAllowed: Boolean = true,
                          // Waypoint instant del evento
                          var waypoint: WaypointInstant? = null,
                          // Actualtime instant del evento
                          var actualtime: ActualtimeInstant? = null) : Parcelable {

    /**
     * Returns 0 to report that the flattened form carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each write has a matching read at the same position in createFromParcel; adding, removing or
     * reordering one shifts every later value and makes the reader misread or fail.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(ticketId)
        parcel.writeInt(taskId)
        parcel.writeString(title)
        // The Spanned content goes through writeValue, which tags it with its type so readValue
        // can rebuild it; the reader then casts the result back to Spanned.
        parcel.writeValue(content)
        // Both LocalDateTime values are written as Serializable and cast back on read.
        parcel.writeSerializable(startTime)
        parcel.writeSerializable(endTime)
        parcel.writeInt(interventionType)
        parcel.writeString(location)
        parcel.writeInt(locationId)
        parcel.writeString(entity)
        parcel.writeInt(entityId)
        // Booleans are stored as ints, 1 for true and 0 for false, and the reader treats any
        // non-zero value as true.
        parcel.writeInt((if (isAllDay) 1 else 0))
        parcel.writeInt(if (isCancelled) 1 else 0)
        parcel.writeString(entityCompleteName)
        parcel.writeInt(selectedStatus)
        parcel.writeInt(groupId)
        parcel.writeInt(if (signed) 1 else 0)
        parcel.writeInt(if (waypointAllowed) 1 else 0)
        // A nullable nested object is preceded by a flag: 1 followed by the object's own fields,
        // or 0 alone. With no waypoint but an actualtime set, the tail is 0, 1, then the
        // actualtime fields.
        if (waypoint != null) {
            parcel.writeInt(1)
            waypoint?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (actualtime != null) {
            parcel.writeInt(1)
            actualtime?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarEvent> = object : Parcelable.Creator<CalendarEvent> {
            override fun createFromParcel(parcel: Parcel): CalendarEvent {
                val id: Long = parcel.readLong()
                val ticketId: Int = parcel.readInt()
                val taskId: Int = parcel.readInt()
                val title: String = parcel.readString()
                val content: Spanned = parcel.readValue(Spanned::class.java.classLoader) as Spanned
                val startTime: LocalDateTime = parcel.readSerializable() as LocalDateTime
                val endTime: LocalDateTime = parcel.readSerializable() as LocalDateTime
                val interventionType: Int = parcel.readInt()
                val location: String = parcel.readString()
                val locationId: Int = parcel.readInt()
                val entity: String = parcel.readString()
                val entityId: Int = parcel.readInt()
                val allDay: Boolean = parcel.readInt() != 0
                val cancelled: Boolean = parcel.readInt() != 0
                val entityCompleteName: String = parcel.readString()

                // Only the fifteen constructor values are passed here, so the six mutable fields
                // hold their defaults until the assignments below overwrite them.
                val result = CalendarEvent(id, ticketId, taskId, title, content, startTime, endTime,
                        interventionType, location, locationId, entity, entityId,
                        allDay, cancelled, entityCompleteName)

                result.selectedStatus = parcel.readInt()
                result.groupId = parcel.readInt()
                result.signed = (parcel.readInt() != 0)
                result.waypointAllowed = (parcel.readInt() != 0)

                // When the flag is 0, waypoint keeps its default null; actualtime below is handled
                // the same way.
                val hasWaypoint: Boolean = parcel.readInt() != 0
                if (hasWaypoint) {
                    result.waypoint = WaypointInstant.CREATOR.createFromParcel(parcel)
                }

                val hasActualtime: Boolean = parcel.readInt() != 0
                if (hasActualtime) {
                    result.actualtime = ActualtimeInstant.CREATOR.createFromParcel(parcel)
                }

                return result
            }

            // Supplies an all-null array of the requested size for parcelled arrays of events.
            override fun newArray(size: Int): Array<CalendarEvent?> {
                return arrayOfNulls(size)
            }
        }
    }

}
