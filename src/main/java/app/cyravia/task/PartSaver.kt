/*
 * Uploads the list of parts for one task to the savePart endpoint in one blocking POST and returns
 * the outcome as a JsonObject. Factory.create builds a single-use instance and runs sendRequest on
 * the calling thread. sendRequest turns each RcsPart into a JSON object, wraps the list with the
 * task id under "input" and maps the response to a result keyed by "result".
 */
package app.cyravia.task

import app.android.ext.errorToJson
import app.android.ext.successToJson
import app.model.RcsPart
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class PartSaver private constructor(
    val taskId: Int,
    val parts: List<RcsPart>,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) {
    companion object Factory {
        @JvmStatic
        fun create(taskId: Int, parts: List<RcsPart>, userGapp: GlpiUser, configGapp: ConfigGapp): JsonObject {
            return PartSaver(taskId, parts, userGapp, configGapp).sendRequest()
        }
    }

    private fun sendRequest(): JsonObject {
        var result = JsonObject()
        try {
            val connection = URL(configGapp.baseUrl + "/plugins/gappextended/apirest.php/rcsangola/savePart")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Session-Token", userGapp.authToken)
            connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN")
            connection.connectTimeout = configGapp.timeout
            connection.readTimeout = configGapp.timeout
            val elements = JsonArray()
            // Each part becomes one object in list order. An empty list still sends the request,
            // with an empty "part" array.
            for (parte in parts) {
                val writer = JsonObject()
                val partNumber = parte.partNumber
                val description = parte.description
                writer.addProperty("part_number", partNumber)
                writer.addProperty("description", description)
                writer.addProperty("quantity", parte.quantity)
                // The status sent is the code of the part's type.
                writer.addProperty("status", parte.type.code)
                elements.add(writer)
            }
            val response = JsonObject()
            val task = JsonObject()
            task.addProperty("task_id", taskId)
            task.add("part", elements)
            // The body has the form
            // {"input":{"task_id":7,"part":[{"part_number":...,"quantity":2,...}]}}.
            response.add("input", task)
            val datar = response.toString()
            connection.outputStream.use { os -> BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8)).use { it.write(datar); it.flush() } }
            connection.connect()
            val responseCode = connection.responseCode
            // Success here covers 200 to 207, so a 207 reply is also read as a JSON array.
            if (responseCode !in 200..207) {
                if (responseCode in 400..499) {
                    // The second element of the 4xx array becomes "error". A shorter or non-array
                    // body throws and ends up in the catch block.
                    val array = connection.errorToJson().asJsonArray
                    result.addProperty("result", false)
                    result.addProperty("error", array.get(1).asString)
                    result.add("array",array)
                }
                else{
                    result.addProperty("result", false)
                    result.addProperty("Error", connection.responseMessage)
                }
            } else {
                result.addProperty("result", true)
                // Unlike InfoTaskSaver, a successful reply must be a JSON array. An object body
                // throws and becomes a failure result.
                result.add("array", connection.successToJson().asJsonArray)
            }
            connection.disconnect()
        }
        catch (eccm: Exception){
            // Failures are reported in a fresh object, without any partial response data
            result = JsonObject()
            result.addProperty("result", false)
            result.addProperty("Error", eccm.message)
        }
        return result
    }
}
