/*
 * Reports the technician's current position to the GLPI plugin waypoint endpoint for one task, as
 * the start or end of a trip or round. The static send builds a short-lived instance and calls
 * sendWaypoint once. WaypointType supplies both the path action and the numeric trip code, so one
 * enum value sets both. Request setup, status handling and result shape match the planning task
 * fetcher, except that a successful body is passed through whole under "array".
 */
package app.cyravia.task

import android.location.Location
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Envía al endpoint `waypoint` la posición actual del técnico para una
 * tarea concreta, el tipo de viaje y la acción (inicio o fin).
 */
class WaypointSender private constructor(
    val location: Location,
    val glpiTaskId: Int,
    val gappTaskId: Int,
    val type: WaypointType,
    val user: GlpiUser,
    val config: ConfigGapp) {

    private fun sendWaypoint(): JsonObject {
        return try {
            // Everything travels in the query string of a GET. For example, ROUND_RETURN for tasks
            // 5 and 9 gives
            // .../waypoint/endWaypoint?glpi_task_id=5&gapp_task_id=9&type=2&latitude=...&longitude=...
            val url = URL("${config.baseUrl}/plugins/gappextended/apirest.php/waypoint/${type.action}" + "?glpi_task_id=$glpiTaskId&gapp_task_id=$gappTaskId"
                    + "&type=${type.tripCode}&latitude=${location.latitude}&longitude=${location.longitude}")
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
                            // The whole response object is kept, with no required fields, so any
                            // JSON object body counts as success.
                            r.add("array", json)
                        }
                    }
                    in 400..499 -> conn.errorStream.use { stream ->
                        val array = InputStreamReader(stream).use { JsonParser.parseReader(it).asJsonArray }
                        JsonObject().also { r ->
                            r.addProperty("result", false)
                            // The error body must be an array with a string at index 1, or the
                            // outer catch takes over.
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
            // Any exception from connecting, parsing or reading index 1 ends here with result
            // false and the exception message under Error.
            JsonObject().also {
                it.addProperty("result", false)
                it.addProperty("Error", ex.message)
            }
        }
    }

    /**
     * Tipos de viaje y acción de waypoint que se envían al backend.
     */
    enum class WaypointType(val tripCode: Int, val action: String) {
        /**
         * Trips use code 1 and rounds use code 2. GO values call startWaypoint and RETURN values
         * call endWaypoint.
         */
        TRIP_GO(1, "startWaypoint"),
        TRIP_RETURN(1, "endWaypoint"),
        ROUND_GO(2, "startWaypoint"),
        ROUND_RETURN(2, "endWaypoint")
    }

    companion object {
        /** Envía un waypoint para [glpiTaskId]/[gappTaskId] con el [type] indicado. */
        @JvmStatic
        fun send(location: Location, glpiTaskId: Int, gappTaskId: Int, type: WaypointType, userGapp: GlpiUser, configGapp: ConfigGapp) =
            WaypointSender(location, glpiTaskId, gappTaskId, type, userGapp, configGapp).sendWaypoint()
    }
}
