package app.cyravia.task

import app.android.ext.errorToJson
import app.android.ext.successToJson
import app.model.RcsPart
import c.c.e.i_2
import c.c.e.n
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Built only through create, which sends the request at once, so an instance is never kept or
 * reused.
 */
class PartSaver private constructor(
    val taskId: Int,
    val parts: List<RcsPart>,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) {
    companion object Factory {
        @JvmStatic
        fun create(taskId: Int, parts: List<RcsPart>, userGapp: GlpiUser, configGapp: ConfigGapp): n {
            return PartSaver(taskId, parts, userGapp, configGapp).sendRequest()
        }
    }

    /**
     * Never throws: every outcome comes back with a boolean "result"; a 4xx sets "error" and
     * "array", while other failures and exceptions set "Error".
     */
    private fun sendRequest(): n {
        var result = n()
        try {
            val connection = URL(configGapp.baseUrl + "/plugins/gappextended/apirest.php/rcsangola/savePart")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Session-Token", userGapp.tokenSesion)
            connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN")
            // The same limit applies to connecting and to reading, in milliseconds; zero waits
            // indefinitely.
            connection.connectTimeout = configGapp.limitecm
            connection.readTimeout = configGapp.limitecm
            val elements = i_2()
            // An empty list still sends an empty "part" array.
            for (parte in parts) {
                val writer = n()
                val partNumber = parte.partNumber
                val description = parte.description
                writer.K("part_number", partNumber)
                writer.K("description", description)
                writer.J("quantity", parte.quantity)
                writer.J("status", parte.tipo.code)
                elements.G(writer)
            }
            val response = n()
            val task = n()
            task.J("task_id", taskId)
            task.G("part", elements)
            // Body shape:
            // {"input":{"task_id":7,"part":[{"part_number":…,"description":…,"quantity":2,"status":…}]}}.
            response.G("input", task)
            val datar = response.toString()
            // Getting the output stream opens the connection and makes the body go out before the
            // response code is read, so the later connect() has nothing left to do.
            connection.outputStream.use { os -> BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8)).use { it.write(datar); it.flush() } }
            connection.connect()
            val responseCode = connection.responseCode
            // Any code from 200 through 207 counts as success.
            if (responseCode !in 200..207) {
                if (responseCode in 400..499) {
                    val array = connection.errorToJson().p()
                    result.H("result", false)
                    // The message is taken from index 1 of the error array.
                    result.K("error", array.P(1).z())
                    result.G("array",array)
                }
                else{
                    result.H("result", false)
                    result.K("Error", connection.responseMessage)
                }
            } else {
                result.H("result", true)
                result.G("array", connection.successToJson().p())
            }
            connection.disconnect()
        }
        catch (eccm: Exception){
            // Failures are reported in a fresh object, without any partial response data
            result = n()
            result.H("result", false)
            result.K("Error", eccm.message)
        }
        return result
    }
}
