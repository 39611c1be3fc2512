package app.cyravia.helper

import app.cyravia.util.GappDataCache
import gal.tic.gapp.elementos.Location
import org.json.JSONArray

/** Rows of search/Location (1 complete name, 2 id, 14 name, 80 entity) into GappDataCache. */
object LocationStore {
    @JvmStatic
    fun save(rows: JSONArray) = GappDataCache.setLocations(ArrayList((0 until rows.length()).map {
        val row = rows.getJSONObject(it)
        Location(row.getInt("2"), row.getString("14"), row.getString("1"), row.optString("80"))
    }))
}
