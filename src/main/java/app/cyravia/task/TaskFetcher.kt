package app.cyravia.task

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Obtiene una tarea de campo: los datos del ticket y del activo, su "waypoint" (último viaje y
 * tiempo de la tarea) y su "tech_task" (el cierre enviado; falta si aún no hay).
 */
class TaskFetcher private constructor(
    val taskId: Int,
    val user: GlpiUser,
    val config: ConfigGapp) {

    /**
     * Never throws; "result" tells success, the task is under "array", 4xx messages go under
     * "error" and other failures under "Error".
     */
    private fun fetchTask(): JsonObject {
        return try {
            val url = URL("${config.baseUrl}/plugins/gappextended/apirest.php/rcsangola/task/$taskId")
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
                        JsonObject().also { r ->
                            r.addProperty("result", true)
                            r.add("array", InputStreamReader(stream).use { JsonParser.parseReader(it).asJsonObject })
                        }
                    }
                    in 400..499 -> conn.errorStream.use { stream ->
                        val array = InputStreamReader(stream).use { JsonParser.parseReader(it).asJsonArray }
                        JsonObject().also { r ->
                            r.addProperty("result", false)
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
            JsonObject().also {
                it.addProperty("result", false)
                it.addProperty("Error", ex.message)
            }
        }
    }

    companion object {
        /** Obtiene la tarea [taskId]. */
        @JvmStatic
        fun fetch(taskId: Int, userGapp: GlpiUser, configGapp: ConfigGapp) =
            TaskFetcher(taskId, userGapp, configGapp).fetchTask()
    }
}
