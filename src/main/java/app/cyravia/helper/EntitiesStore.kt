/*
 * Maps each row's id and name to an Entity, in array order, and passes the list to
 * GappDataCache.setEntities.
 */
package app.cyravia.helper

import app.cyravia.util.GappDataCache
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.Entity

/** The user's entities (getMyEntities) into GappDataCache. */
object EntitiesStore {
    @JvmStatic
    fun save(entities: JsonArray) = GappDataCache.setEntities(ArrayList(entities.map {
        Entity(it.asJsonObject["id"].asInt, it.asJsonObject["name"].asString)
    }))
}
