/*
 * Calls the actualtime endpoint of the gappextended REST API on a background thread to start, stop
 * or pause a task timer, or to read timer status or stats, and picks the endpoint from command.
 * doInBackground sends an authenticated GET request, then fills the shared actualtime instance and
 * sets success and result according to the HTTP status and the JSON body. onPostExecute, or
 * onCancelled when the task is cancelled, hands code, the success flag, the error object and
 * actualtime to the ApiCallback. Network and parse failures are caught and turned into an error
 * message that carries errorCode.
 */
package app.cyravia.task

import android.location.Location
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.util.BuildFlavor
import app.cyravia.util.AppUtils
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import org.threeten.bp.LocalDateTime
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class ActualtimeTask @JvmOverloads constructor(
        private val command:Int,
        val taskId: Int = 0,
        val interfaz: ApiCallback,
        val code: Int,
        val userGapp: GlpiUser,
        val configGapp: ConfigGapp,
        val location: Location? = null
) : AsyncTask<Void, Void, GlpiApiError>() {

    /**
     * Starts with taskId and zeroed, not-running values, and doInBackground changes it in place.
     * The same instance goes to the callback on success, on failure and on cancel, so any field a
     * given response does not set keeps these defaults.
     */
    var actualtime = ActualtimeInstant(taskId,0,0,false, LocalDateTime.now(),false, 0)
    var success = false
    /**
     * Every path through doInBackground assigns this, including the outer catch. onCancelled can
     * still run before that happens, which is why it checks isInitialized.
     */
    lateinit var result: GlpiApiError

    override fun onCancelled() {
        // Falls back to a generic message with errorCode when result was never assigned or its
        // text is empty.
        val error = if(!this::result.isInitialized || TextUtils.isEmpty(result.toString())) GlpiApiError.fromMessage( "Critical error $errorCode") else result
        if (BuildFlavor.isDebug()) Log.wtf("GLPI/ASYNC/ACTUALTIME", error.toString())
        interfaz.onResponse(code, false, error, actualtime)
    }

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg params: Void?): GlpiApiError {
        try {
            val urlBase = configGapp.baseUrl +"/plugins/gappextended/apirest.php/actualtime"
            // command selects the endpoint: 0 starts, 1 stops, 2 pauses, 4 reads the status of any
            // running timer, 5 reads the status for taskId, and any other value, such as 3, reads
            // stats for taskId. A null location sends latitude and longitude as 0.
            val address = urlBase + when (command){
                0-> "/startTimer/$taskId?latitude=${location?.latitude ?: 0}&longitude=${location?.longitude ?: 0}"
                1-> "/stopTimer/$taskId?latitude=${location?.latitude ?: 0}&longitude=${location?.longitude ?: 0}"
                2-> "/pauseTimer/$taskId?latitude=${location?.latitude ?: 0}&longitude=${location?.longitude ?: 0}"
                4-> "/timerStatus/"
                5-> "/timerStatus/?task_id=$taskId"
                else-> "/statsTimer/$taskId"
            }
            val conn = URL(address).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.addRequestProperty("Content-Type", "application/json")
            conn.addRequestProperty("Session-Token", userGapp.authToken)
            // Every request carries the user's session token, and the App-Token header is added
            // only for the full build flavor.
            if (BuildFlavor.isFull()) {
                conn.addRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            }
            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout
            conn.connect() //synchronous
            // Crashlytics breadcrumbs in this task are written only when GappSettings.isSoundOn is
            // true. Logging the body also needs isActive.
            if (GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log("${this::class.simpleName}(${conn.responseCode}) ${conn.responseMessage}")
            val httpResult = conn.responseCode
            // when takes the first branch that matches. So 409 is handled by its own branch as
            // plain text and never reaches the JSON parsing of the 400..499 branch.
            when (httpResult) {
                in 200..299 -> {
                    // use closes the reader after parsing. A body that is not a JSON object throws
                    // here and lands in the outer catch.
                    val jsonBody = conn.inputStream.bufferedReader().use { JsonParser.parseReader(it) }.asJsonObject
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(jsonBody.toString())
                    //update actual timer mode
                    success = true
                    // Command 4 describes whatever timer is running. free set to true means none
                    // is running; otherwise the ticket, task and elapsed time come from the body.
                    if (command ==4) {
                        if (jsonBody.get("free").asBoolean) {
                            actualtime.runningTimer = false
                            result = GlpiApiError()

                        } else {
                            actualtime.runningTimer = true
                            actualtime.ticketId = jsonBody.get("ticket_id").asInt
                            actualtime.glpiTaskId = jsonBody.get("task_id").asInt
                            actualtime.actiontime = jsonBody.get("time").asInt
                            result = GlpiApiError()
                        }
                    } else {
                        // Start marks the timer as running, and stop, pause and stats mark it as
                        // stopped. Command 5 derives it from free, so free=false gives
                        // runningTimer=true.
                        actualtime.runningTimer = when (command) {
                            0->true
                            5->jsonBody.get("free").asBoolean.not()
                            else->false
                        }
                        actualtime.actiontime = jsonBody.get("time").asInt
                        actualtime.glpiTaskId = taskId
                        // The ticket id comes from the user's current ticket, not from the
                        // response, and is 0 when there is no current ticket.
                        actualtime.ticketId = userGapp.currentTicket?.id ?: 0
                        // Gson's get returns null for a missing member, so finalTimer keeps its
                        // earlier value when task_time is absent.
                        jsonBody.get("task_time")?.let{actualtime.finalTimer = it.asInt}
                        // Only start, stop and pause (0..2) pass on the server's message field;
                        // command 5 and stats return an empty GlpiApiError. For example, command 1
                        // with a message in the body gives fromMessage of that text.
                        result = if (command >= 0 && 2 >= command) GlpiApiError.fromMessage(jsonBody.getAsJsonPrimitive("message").asString) else GlpiApiError()
                    }
                }
                409 -> {
                    success = false
                    val inputStream = conn.errorStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val sb = StringBuilder()
                    // Lines are joined with no separator, so a two-line body "a" and "b" becomes
                    // "ab".
                    for (line in reader.readLines()) {
                        sb.append(line)
                    }
                    result = GlpiApiError.fromMessage(sb.toString())
                    reader.close()
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                in 400..499 -> {
                    success = false
                    val inputStream = conn.errorStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val sb = StringBuilder()
                    // A 4xx body is parsed as a JSON array of GLPI errors. If reading or parsing
                    // fails, the raw joined text becomes the message.
                    result = try {
                        for (line in reader.readLines()) {
                            sb.append(line)
                        }
                        val jsonBody = JsonParser.parseString(sb.toString())
                        GlpiApiError.fromJsonArray(jsonBody.asJsonArray)
                    } catch (e: Exception) {
                        GlpiApiError.fromMessage(sb.toString())
                    } finally {
                        reader.close()
                    }
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                in 500..599 -> {
                    success = false
                    // Every 5xx status gets the same fixed message, and the error body is not
                    // read.
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                else -> {
                    success = false
                    result = GlpiApiError.fromMessage(conn.responseMessage)
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
            }
            conn.disconnect()
        } catch (e: Exception) {
            success = false
            // Any exception from building the URL, connecting, reading or accessing JSON fields
            // ends here. This also resets success, which the 2xx branch may already have set to
            // true. AppUtils.buildErrorMessage builds the text from the exception, errorCode and
            // the class name.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, errorCode, ActualtimeTask::class.java.simpleName))
            if (GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().recordException(e)

        }
        return result
    }

    override fun onPostExecute(result: GlpiApiError) {
        // Both branches pass the same actualtime object; only the success flag differs.
        if (success) interfaz.onResponse(code, true, result, actualtime) else if (!success) interfaz.onResponse(code, false, result, actualtime)
    }

    companion object {
        /**
         * Put into the fallback messages of onCancelled and the outer catch.
         */
        const val errorCode: String = "056"
    }
}
