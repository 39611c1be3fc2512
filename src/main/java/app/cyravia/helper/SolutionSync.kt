/*
 * Converts a JSON array of solution records into Solution objects and stores them in the shared
 * GappDataCache event list, replacing equal entries. Along the way it queues linked user ids that
 * GLPIClass.typeNames does not know into GLPIClass.userIds.
 */
package app.cyravia.helper

import app.cyravia.util.GappDataCache
import com.google.gson.JsonArray
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Solution
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

class SolutionSync {
    companion object {
        private val FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        @Throws(Exception::class)
        fun loadSolutions(array: JsonArray) {
            for (element in array) {
                // Reset for each record; both ids stay 0 when the record has fewer than two User
                // links.
                var counter = 0
                var idUser = 0
                var idTecnician = 0
                // The first two User links are the author and the technician
                for (link in element.asJsonObject.getAsJsonArray("links")) {
                    if (link.asJsonObject.getAsJsonPrimitive("rel").asString.equals("User", true) && counter < 2) {
                        if (counter == 0)
                            // The id is the text after /User/ in href, so .../User/42 gives 42;
                            // without that marker the whole href reaches toInt, which throws.
                            idUser = link.asJsonObject.getAsJsonPrimitive("href").asString.substringAfter("/User/").toInt()
                        if (counter == 1)
                            idTecnician = link.asJsonObject.getAsJsonPrimitive("href").asString.substringAfter("/User/").toInt()
                        counter++
                        val idLinked = if (counter == 1) idUser else idTecnician
                        if (GLPIClass.typeNames[idLinked] == null) {
                            if (!GLPIClass.userIds.contains(idLinked))
                                GLPIClass.userIds.add(idLinked)
                        }
                    }
                }
                // A missing, null or unparsable approval field becomes null rather than failing
                // the record.
                var updateAt = try {
                    LocalDateTime.parse(element.asJsonObject.getAsJsonPrimitive("date_approval").asString, FORMATTER)
                } catch (_: Exception) {
                    null
                }
                var updateBy: String? = try {
                    element.asJsonObject.getAsJsonPrimitive("users_id_approval").asString
                } catch (_: Exception) {
                    null
                }
                // The remaining fields are required; a missing or malformed one throws out of
                // loadSolutions, leaving earlier records already cached.
                val date = LocalDateTime.parse(element.asJsonObject.getAsJsonPrimitive("date_creation").asString, FORMATTER)
                val userString = element.asJsonObject.getAsJsonPrimitive("users_id").asString
                val content = HtmlUtils.fromHtml(element.asJsonObject.getAsJsonPrimitive("content").asString)
                val status = element.asJsonObject.getAsJsonPrimitive("status").asInt
                val id = element.asJsonObject.getAsJsonPrimitive("id").asInt
                val type = element.asJsonObject.getAsJsonPrimitive("solutiontypes_id").asString
                val solution = Solution(date, userString, content, status, id, updateAt, updateBy, idTecnician, type, idUser)
                // Removing an equal entry first, as Solution's equals decides, lets the new object
                // replace the cached one instead of sitting beside it.
                if (GappDataCache.getEvents().contains(solution))
                    GappDataCache.getEvents().remove(solution)
                GappDataCache.getEvents().add(solution)
            }
        }
    }
}
