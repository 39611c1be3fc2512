package app.cyravia.helper

import app.cyravia.util.GappDataCache
import gal.tic.gapp.elementos.Location
import org.json.JSONArray

/** Rows of search/Location keyed by uid (complete name, id, name, entity) into GappDataCache. */
object LocationStore {
    @JvmStatic
    fun save(rows: JSONArray) = GappDataCache.setLocations(ArrayList((0 until rows.length()).map {
        val row = rows.getJSONObject(it)
        Location(row.getInt("Location.id"), row.getString("Location.name"), row.getString("Location.completename"),
            row.optString("Location.Entity.completename"))
    }))
}
