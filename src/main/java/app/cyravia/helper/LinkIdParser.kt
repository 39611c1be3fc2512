/*
 * Pulls a numeric ID out of a JSON array of rel/href link objects by matching the rel name.
 */
package app.cyravia.helper

import com.google.gson.JsonArray

class LinkIdParser {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun getIdForRel(array: JsonArray, rel: String): Int {
            return findIdByDelimiter(array, delimitador = rel)
        }

        @JvmStatic
        @JvmOverloads
        fun findIdByDelimiter(array: JsonArray, delimitador: String, lastChoice: Boolean = false): Int {
            var rel: String
            var href: String
            var id = 0
            array.forEach {
                rel = it.asJsonObject.get("rel").asJsonPrimitive.asString
                if (rel.equals(delimitador, true)) {
                    href = it.asJsonObject.get("href").asJsonPrimitive.asString
                    id = href.substringAfter("$delimitador/").toInt()
                    if (!lastChoice) {
                        return id

                    }
                }
            }
            return id
        }
    }
}
