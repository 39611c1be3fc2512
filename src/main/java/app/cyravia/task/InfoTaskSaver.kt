package app.cyravia.task

import app.android.ext.errorToJson
import app.android.ext.successToJson
import c.c.e.n
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Built only through create, which sends the request at once, so each instance makes exactly one
 * call.
 */
class InfoTaskSaver private constructor(
    private val taskId: Int, private val malfunctionSource: Int,
    private val description: String, private val techComments: String,
    private val clientcomments: String, private val isDone: Boolean,
    private val newTask: Boolean, private val techSatisfaction: Int,
    private val generalSatisfaction: Int, private val userGapp: GlpiUser, private val configGapp: ConfigGapp) {
        companion object Factory{
            @JvmStatic
            fun create(taskId: Int, malfunctionSource: Int, description: String, techComments: String, clientcomments: String, isDone: Boolean, newTask: Boolean, techSatisfaction: Int,
                       generalSatisfaction: Int, userGapp: GlpiUser, configGapp: ConfigGapp): n {
                return InfoTaskSaver(taskId, malfunctionSource, description, techComments, clientcomments, isDone, newTask, techSatisfaction, generalSatisfaction, userGapp, configGapp).sendRequest()
            }
        }
        /**
         * Never throws: the returned object always holds a boolean "result". A 4xx adds "error"
         * and the parsed "array", while other failures and exceptions add "Error" with capital E.
         * Callers must check both keys.
         */
        private fun sendRequest(): n {
            var result = n()
            try {
                val connection = URL(configGapp.baseUrl + "/plugins/gappextended/apirest.php/rcsangola/saveInfotask").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Session-Token", userGapp.tokenSesion)
                connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN")
                // The same millisecond limit is used for connecting and reading; zero means no
                // limit.
                connection.connectTimeout = configGapp.limitecm
                connection.readTimeout = configGapp.limitecm
                val response = n()
                val writer = n()
                writer.J("task_id", taskId)
                writer.J("malfunctions_id", malfunctionSource)
                // Double quotes in the free texts are sent escaped
                writer.K("description", description.replace("\"", "\\\""))
                writer.K("tech_comment", techComments.replace("\"", "\\\""))
                writer.K("client_comment", clientcomments.replace("\"", "\\\""))
                writer.H("is_done", isDone)
                writer.H("new_task", newTask)
                writer.J("tech_satisfaction", techSatisfaction)
                writer.J("general_satisfaction", generalSatisfaction)
                // Body shape:
                // {"input":{"task_id":7,"malfunctions_id":3,"description":…,"is_done":true,"new_task":false,"tech_satisfaction":4,"general_satisfaction":5}}.
                response.G("input", writer)
                val data = response.toString()
                // The body is written before the response code is read; getting the stream already
                // connects, so connect() then does nothing.
                connection.outputStream.use { os -> BufferedWriter(OutputStreamWriter(os, StandardCharsets.UTF_8)).use { it.write(data); it.flush() } }
                connection.connect()
                val responseCode = connection.responseCode
                // Only codes from 200 through 206 count as success.
                if (responseCode !in 200..206) {
                    if (responseCode in 400..499) {
                        val array = connection.errorToJson().p()
                        result.H("result", false)
                        result.K("error", array.P(1).z())
                        result.G("array",array)
                    }
                    else {
                        result.H("result", false)
                        result.K("Error", connection.responseMessage)
                    }
                }
                else {
                    result.H("result", true)
                    result.G("array", connection.successToJson().s())
                }
                connection.disconnect()
            } catch (ecm: Exception) {
                // Failures are reported in a fresh object, without any partial response data
                result = n()
                result.H("result", false)
                result.K("Error", ecm.message)
            }
            return result
        }
}
