/*
 * Sends one task's details to the saveInfotask endpoint as a single blocking POST and reports the
 * outcome as a JsonObject instead of throwing. Factory.create is the only way in: it builds a
 * throwaway instance holding every argument and calls sendRequest on the calling thread right
 * away. sendRequest nests the fields under "input", writes them as UTF-8 JSON and maps the status
 * code to a result whose boolean "result" key is set on every path.
 */
package app.cyravia.task

import app.android.ext.errorToJson
import app.android.ext.successToJson
import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class InfoTaskSaver private constructor(
    private val taskId: Int, private val malfunctionSource: Int,
    private val description: String, private val techComments: String,
    private val clientcomments: String, private val isDone: Boolean,
    private val newTask: Boolean, private val techSatisfaction: Int,
    private val generalSatisfaction: Int, private val userGapp: GlpiUser, private val configGapp: ConfigGapp) {
        companion object Factory{
            @JvmStatic
            fun create(taskId: Int, malfunctionSource: Int, description: String, techComments: String, clientcomments: String, isDone: Boolean, newTask: Boolean, techSatisfaction: Int,
                       generalSatisfaction: Int, userGapp: GlpiUser, configGapp: ConfigGapp): JsonObject {
                // Network, HTTP and parsing failures all come back as a result with "result"
                // false, never as an exception.
                return InfoTaskSaver(taskId, malfunctionSource, description, techComments, clientcomments, isDone, newTask, techSatisfaction, generalSatisfaction, userGapp, configGapp).sendRequest()
            }
        }
        private fun sendRequest(): JsonObject {
            var result = JsonObject()
            try {
                val connection = URL(configGapp.baseUrl + "/plugins/gappextended/apirest.php/rcsangola/saveInfotask").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Session-Token", userGapp.authToken)
                connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN")
                // HttpURLConnection reads both timeouts in milliseconds, so one configured value
                // bounds connecting and each read.
                connection.connectTimeout = configGapp.timeout
                connection.readTimeout = configGapp.timeout
                val response = JsonObject()
                val writer = JsonObject()
                writer.addProperty("task_id", taskId)
                writer.addProperty("malfunctions_id", malfunctionSource)
                // Double quotes in the free texts are escaped by the JSON serialisation
                writer.addProperty("description", description)
                writer.addProperty("tech_comment", techComments)
                writer.addProperty("client_comment", clientcomments)
                writer.addProperty("is_done", isDone)
                writer.addProperty("new_task", newTask)
                writer.addProperty("tech_satisfaction", techSatisfaction)
                writer.addProperty("general_satisfaction", generalSatisfaction)
                // The body has the form
                // {"input":{"task_id":7,"malfunctions_id":3,...,"is_done":true,...}}.
                response.add("input", writer)
                val data = response.toString()
                // The body must be fully written before responseCode is read, because reading the
                // code is what sends the request.
                connection.outputStream.use { os -> BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8)).use { it.write(data); it.flush() } }
                connection.connect()
                val responseCode = connection.responseCode
                // Only 200 to 206 count as success. For example, 204 takes the success branch,
                // while 302 or 500 falls through to the responseMessage branch.
                if (responseCode !in 200..206) {
                    if (responseCode in 400..499) {
                        // A 4xx body must be a JSON array whose second element is the message. A
                        // non-array body, or one with fewer than two elements, throws and is
                        // reported through the catch block.
                        val array = connection.errorToJson().asJsonArray
                        result.addProperty("result", false)
                        result.addProperty("error", array.get(1).asString)
                        result.add("array",array)
                    }
                    else {
                        result.addProperty("result", false)
                        // This branch and the catch block use the key "Error", while the 4xx
                        // branch uses "error", so callers reading the message must check both.
                        result.addProperty("Error", connection.responseMessage)
                    }
                }
                else {
                    result.addProperty("result", true)
                    // The success body must be a JSON object. Any other shape throws, and the
                    // catch block then replaces the whole result.
                    result.add("array", connection.successToJson().asJsonObject)
                }
                connection.disconnect()
            } catch (ecm: Exception) {
                // Failures are reported in a fresh object, without any partial response data
                result = JsonObject()
                result.addProperty("result", false)
                result.addProperty("Error", ecm.message)
            }
            return result
        }
}
