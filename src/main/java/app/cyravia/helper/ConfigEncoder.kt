/*
 * Builds a small settings JSON from the fields "url", "tag" and "frequency" of the input and
 * returns it as Base64 text; missing fields make the Gson getters throw.
 */
package app.cyravia.helper

import android.util.Base64
import com.google.gson.JsonObject

class ConfigEncoder {
    companion object {
        @JvmStatic
        fun encode(json: JsonObject): String {
            var automaticInventory = 0
            val autoInv: Int = json.get("frequency").asInt
            val config = JsonObject().apply {
                addProperty("URL", json.get("url").asString)
                // Single quotes are removed from the tag; all other characters pass through
                // unchanged.
                addProperty("TAG", json.get("tag").asString.replace("'", ""))
                addProperty("LOGIN", "")
                addProperty("PASSWORD", "")
                // Any positive frequency switches automatic inventory on, and zero or a negative
                // value leaves it at 0.
                if (autoInv > 0) automaticInventory = 1
                addProperty("ANDROID_AUTOMATIC_INVENTORY", automaticInventory)
                // Values other than 1 and 3 all map to "Weekly", including 0. For example, a
                // frequency of 2 gives automatic inventory 1 with "Weekly".
                val inventoryFrequency: String = when (autoInv) {
                    1 -> "Daily"
                    3 -> "Monthly"
                    else -> "Weekly"
                }
                addProperty("ANDROID_FREQUENCY", inventoryFrequency)
            }
            val bytes = config.toString().toByteArray(Charsets.UTF_8)
            // Base64.DEFAULT wraps the output with line breaks.
            return Base64.encodeToString(bytes, Base64.DEFAULT)
        }
    }
}
