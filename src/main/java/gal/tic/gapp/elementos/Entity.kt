/*
 * Holds an id, a name and a recursive flag, and can be passed in Android parcels. Equality and
 * hashing use the id alone, while sorting and toString use the name.
 */
package gal.tic.gapp.elementos

import android.os.Parcelable
import app.callback.RuntimeTypeMarker
import kotlinx.parcelize.Parcelize

@RuntimeTypeMarker
@Parcelize
data class Entity @JvmOverloads constructor(
    val id:Int,
    var name:String,
    var recursive:Boolean = true
) : Comparable<Entity>, Parcelable {

    override fun compareTo(other: Entity): Int {
        // The comparison ignores case, so "alpha" sorts before "Beta".
        return name.compareTo(other.name, ignoreCase = true)
    }

    override fun equals(other: Any?): Boolean {
        return other is Entity && this.id == other.id
    }

    // must agree with equals, which only looks at the id
    override fun hashCode(): Int {
        return id
    }

    override fun toString(): String {
        return name
    }
}
