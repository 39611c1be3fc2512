/*
 * Fetches a technician's planning tasks for one day from the GLPI plugin REST endpoint and turns
 * the reply into one JsonObject. Callers use the static fetch, which builds a short-lived instance
 * holding date, user and config and runs fetchPlanningTasks once, so no state is kept between
 * calls. Each outcome (success, client error, other status or caught exception) comes back as a
 * JsonObject whose boolean "result" reports success.
 */
package app.cyravia.task

import app.cyravia.helper.DateFormats
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import org.threeten.bp.LocalDate
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Obtiene la lista de tareas de planificación del técnico para una fecha concreta.
 */
class PlanningTaskFetcher private constructor(
    val date: LocalDate,
    val user: GlpiUser,
    val config: ConfigGapp) {

    /**
     * Opens a GET connection with the session token and timeouts, then branches on the status
     * code: 200 to 206 reads the body, 400 to 499 reads the error stream, and any other code keeps
     * only the status message.
     */
    private fun fetchPlanningTasks(): JsonObject {
        return try {
            val url = URL("${config.baseUrl}/plugins/gappextended/apirest.php/planningTask" + "?date=${date.format(DateFormats.dateFormat())}")
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Session-Token", user.getAuthToken())
                setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
                connectTimeout = config.timeout
                readTimeout = config.timeout
                connect()
            }.let { conn ->
                val result = when (conn.responseCode) {
                    in 200..206 -> conn.inputStream.use { stream ->
                        val json = InputStreamReader(stream).use { JsonParser.parseReader(it).asJsonObject }
                        JsonObject().also { r ->
                            r.addProperty("result", true)
                            // listTask and lastTimer are required, and a missing or wrongly typed
                            // field throws into the outer catch.
                            r.add("array", json["listTask"].asJsonArray)
                            r.add("lastTimer", json["lastTimer"].asJsonObject)
                            // tech_location is optional: a missing or non-object value becomes an
                            // empty object.
                            try { r.add("tech_location", json["tech_location"].asJsonObject) }
                            catch (_: Exception) { r.add("tech_location", JsonObject()) }
                        }
                    }
                    in 400..499 -> conn.errorStream.use { stream ->
                        val array = InputStreamReader(stream).use { JsonParser.parseReader(it).asJsonArray }
                        JsonObject().also { r ->
                            r.addProperty("result", false)
                            // The error body must be a JSON array with a string at index 1. For
                            // example, [code, message] gives error = message, and a one-element
                            // array throws into the outer catch.
                            r.addProperty("error", array[1].asString)
                            r.add("array", array)
                        }
                    }
                    else -> JsonObject().also {
                        it.addProperty("result", false)
                        it.addProperty("Error", conn.responseMessage)
                    }
                }
                conn.disconnect()
                result
            }
        } catch (ex: Exception) {
            // Exceptions from connecting, parsing or field access end here with result false and
            // the exception message.
            JsonObject().also {
                it.addProperty("result", false)
                it.addProperty("Error", ex.message)
            }
        }
    }

    companion object {
        /** Obtiene las tareas de planificación para [date]. */
        @JvmStatic
        fun fetch(date: LocalDate, userGapp: GlpiUser, configGapp: ConfigGapp) =
            PlanningTaskFetcher(date, userGapp, configGapp).fetchPlanningTasks()
    }
}
