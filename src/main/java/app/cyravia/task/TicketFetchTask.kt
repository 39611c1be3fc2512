/*
 * Fetches one GLPI ticket by id on a background thread, with dropdowns expanded and documents
 * included, and reports the outcome to an ApiCallback. doInBackground sends an authenticated GET
 * request. It passes a 2xx JSON body to TicketHelper.parse and keeps the returned value in
 * resultValue; any other status, together with its error body, becomes a GlpiApiError.
 * onPostExecute then reports success or failure through the callback, and onCancelled reports a
 * fixed error with errorCode.
 */
package app.cyravia.task

import android.os.AsyncTask
import app.callback.ApiCallback
import app.cyravia.helper.TicketHelper
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class TicketFetchTask(
        val id: Int,
        val interfaz: ApiCallback,
        val code: Int,
        val userGapp: GlpiUser,
        val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    /**
     * Starts as an empty error so doInBackground has a value to return on any path. The 2xx branch
     * sets it to fromMessage("ok"), and onPostExecute checks for that.
     */
    var result: GlpiApiError = GlpiApiError()
    /**
     * Stays -1 until TicketHelper.parse returns a value on a 2xx response. It becomes the callback
     * payload on success.
     */
    var resultValue: Int = -1
    override fun onCancelled() {
        val errorMessage = GlpiApiError.fromMessage("Critical Error -> $errorCode")
        // Cancellation reports failure with a null payload and never reads result.
        interfaz.onResponse(code, false, errorMessage, null)
    }

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: Void?): GlpiApiError {
        // Declared outside try so the finally block can disconnect even when an exception is
        // thrown after the connection is opened.
        var conn: HttpURLConnection? = null
        try {
            // apiUrl is the base for the REST resource, unlike the plugin path that ActualtimeTask
            // builds from baseUrl.
            val apiUrl = configGapp.apiUrl + "/Ticket/" + id + "?expand_dropdowns=true&with_documents=true"
            val url = URL(apiUrl)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.addRequestProperty("Content-Type", "application/json")
            conn.addRequestProperty("Session-Token", userGapp.authToken)
            if (BuildFlavor.isFull()) {
                conn.addRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            }
            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout
            conn.connect() //synchronous
            if (GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log("${this::class.simpleName}(${conn.responseCode}) ${conn.responseMessage}")
            val httpResult = conn.responseCode
            when (httpResult) {
                in 200..299 -> {
                    val jsonBody = conn.inputStream.bufferedReader().use { JsonParser.parseReader(it) }.asJsonObject
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(jsonBody.toString())
                    // TicketHelper.parse receives the body, the id and both configuration objects.
                    // An exception thrown by it falls into the outer catch and replaces result.
                    resultValue = TicketHelper.parse(jsonBody, id, userGapp, configGapp)
                    result = GlpiApiError.fromMessage("ok")
                }
                in 400..499 -> {
                    val reader = BufferedReader(InputStreamReader(conn.errorStream))
                    // GLPI errors are expected as a JSON array. If parsing fails, the body text
                    // becomes the message.
                    val lines = reader.readLines()
                    result = try {
                        val jsonBody = JsonParser.parseString(lines.joinToString("\n"))
                        GlpiApiError.fromJsonArray(jsonBody.asJsonArray)
                    } catch (e: Exception) {
                        // This fallback joins the lines with no separator, unlike the newline join
                        // used for parsing.
                        val sb = StringBuilder()
                        for (line in lines) {
                            sb.append(line)
                        }
                        GlpiApiError.fromMessage(sb.toString())
                    } finally {
                        reader.close()
                    }
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                in 500..599 -> {
                    // Every 5xx status maps to one fixed message, and the error body is not read.
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                else -> {
                    // Statuses outside 2xx, 4xx and 5xx, such as 3xx, use the HTTP reason phrase
                    // as the message.
                    result = GlpiApiError.fromMessage(conn.responseMessage)
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            // Uses the exception's message when there is one, otherwise the generic text with
            // errorCode. Unlike ActualtimeTask, nothing is recorded to Crashlytics here.
            result = e.message?.let { GlpiApiError.fromMessage(it) } ?: GlpiApiError.fromMessage("Critical Error -> $errorCode")

        } finally {
            // Runs on both paths, so the connection is also disconnected when an exception skips
            // the call inside try.
            conn?.disconnect()
        }
        return result


    }

    override fun onPostExecute(result: GlpiApiError?) {
         // Success means result.code equals "ok"; the callback then gets the ticket id as the
         // message and resultValue as the payload. On failure it gets the error with id as the
         // payload, and a null result yields the errorCode message with a null payload.
         result?.let { if (result.code == "ok") interfaz.onResponse(code, true, GlpiApiError.fromMessage(id.toString()), resultValue) else interfaz.onResponse(code, false, result, id) }?: interfaz.onResponse(code, false, GlpiApiError.fromMessage("Critical Error -> $errorCode"), null)

    }

    companion object {
        /**
         * Put into the fallback messages of onCancelled, the outer catch and onPostExecute.
         */
        const val errorCode: String = "015"
    }
}
