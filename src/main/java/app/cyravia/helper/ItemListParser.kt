/*
 * Turns a JSON array of records into Item objects appended to the shared GLPIClass.items list. For
 * each record, the link whose "rel" equals the record's "itemtype" supplies the href and the
 * numeric ID.
 */
package app.cyravia.helper

import com.google.gson.JsonArray
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Item

class ItemListParser {
    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun parseItems(array: JsonArray) {
            array.forEach {
                val key: String = it.asJsonObject.get("itemtype").asString
                var itemHref: String? = null
                // If several links match, the last one wins. With no match the ID stays 0 and the
                // href becomes "". A non-numeric last path segment throws NumberFormatException.
                val itemId = it.asJsonObject.get("links").asJsonArray.let {
                    var itemId = 0
                    it.forEach {jsonObj ->
                        if (jsonObj.asJsonObject.get("rel").asString == key) {
                            val href = jsonObj.asJsonObject.get("href").asString
                            itemHref = href
                            itemId = href.substringAfterLast("/").toInt()
                        }
                    }
                    itemId
                }
                GLPIClass.items.add(
                    Item(
                        itemId, it.asJsonObject.get("items_id").asString,
                        key,
                        itemHref ?: ""
                    )
                )
            }
        }
    }
}
