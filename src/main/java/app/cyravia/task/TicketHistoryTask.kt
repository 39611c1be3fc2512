/*
 * Fetches the change history of one GLPI ticket on a background thread and hands the parsed
 * HistoryEntry list to an ApiCallback. doInBackground sends a GET to getHistory with the user's
 * session token, fills historyList on a 200 response and records an outcome in result on every
 * path. For 4xx, the body is parsed as a JSON error array or kept as text; other codes keep only
 * the reason phrase. onPostExecute reads historyList only when result reads "ok", and onCancelled
 * reports an error instead.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.util.Log
import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.HistoryEntry
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * ticketId goes into the query string; code is never sent and is only echoed back to the callback.
 */
class TicketHistoryTask(
    val ticketId: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void?, Void?, GlpiApiError>() {
    companion object {
        /**
         * Used as the code in AppUtils.buildErrorMessage and in the cancellation fallback
         * "Critical error 053".
         */
        const val errorCode = "053"
    }

    lateinit var result: GlpiApiError
    /**
     * Assigned only on a 200 response; reading it in any other case would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var historyList: ArrayList<HistoryEntry>

    override fun onPreExecute() {
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/HISTORY", "Proceso comenzado.")
        }
    }

    override fun doInBackground(vararg params: Void?): GlpiApiError {
        var conn: HttpURLConnection? = null
        try {
            // The base URL comes from configGapp here; with ticket id 42 the URL ends in
            // /getHistory?itemtype=Ticket&id=42.
            val myUrl = URL(
                configGapp.baseUrl + GappConfig.apiPath(configGapp) +
                    "/getHistory?itemtype=Ticket&id=" + ticketId
            )

            conn = myUrl.openConnection() as HttpURLConnection

            conn.setRequestProperty("Content-Type", "application/json")
            // Every request carries the session token held by userGapp in the Session-Token
            // header.
            conn.setRequestProperty("Session-Token", userGapp.getAuthToken())

            conn.requestMethod = "GET"

            if (BuildConfig.FLAVOR.equals("full", ignoreCase = true)) {
                conn.setRequestProperty(
                    "App-Token", "YOUR_GLPI_APP_TOKEN"
                )
            }

            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout

            conn.connect()

            if (GappSettings.getSoundsEverywhere()) {
                FirebaseCrashlytics.getInstance().log(javaClass.simpleName + " (" + conn.getResponseCode() + ") " + conn.getResponseMessage())
            }

            // This is the local HTTP status, shadowing the constructor's code that the callback
            // receives.
            val code = conn.getResponseCode()

            if (code == 200) {
                // On 200 the body must be a JSON array; any other shape throws, and the catch
                // reports it with error code 053.
                val node = conn.inputStream.use { JsonParser.parseReader(InputStreamReader(it)) }
                val jsonResponse = node.asJsonArray

                if (GappSettings.getDebugging() && GappSettings.getSoundsEverywhere()) {
                    FirebaseCrashlytics.getInstance().log(jsonResponse.toString())
                }

                historyList = HistoryEntry.fromJsonArray(jsonResponse)

                // The "ok" marker is what onPostExecute checks before it reads historyList.
                result = GlpiApiError.fromMessage("ok")
            } else if (code in 400..499) {
                val inputStream = conn.errorStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                // The lines are read once and kept, so the fallback below can still build text
                // after the JSON parse fails.
                val lines = reader.readLines()
                try {
                    val el = JsonParser.parseString(lines.joinToString("\n")).asJsonArray
                    result = GlpiApiError.fromJsonArray(el)
                } catch (e: Exception) {
                    // The error body is not a JSON array: keep it as plain text
                    val builder = StringBuilder()
                    for (line in lines) {
                        // Here the lines are joined with no separator, unlike the newline-joined
                        // string given to the parser.
                        builder.append(line)
                    }
                    result = GlpiApiError.fromMessage(builder.toString())
                } finally {
                    // Closing the reader also closes the error stream, whether or not parsing
                    // succeeded.
                    reader.close()
                }

                if (GappSettings.getDebugging() && GappSettings.getSoundsEverywhere()) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }
            } else {
                // Any status that is neither 200 nor 4xx, such as 500, keeps only the HTTP reason
                // phrase.
                result = GlpiApiError.fromMessage(conn.responseMessage)
            }
        } catch (e: Exception) {
            result = GlpiApiError.fromMessage(
                AppUtils.buildErrorMessage(
                    e, errorCode, TicketHistoryTask::class.java.simpleName
                )
            )

            if (GappSettings.getSoundsEverywhere()) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            // Disconnecting in finally covers success, error statuses and exceptions alike; conn
            // is still null only if building the URL or opening the connection failed.
            conn?.disconnect()
        }

        return result
    }

    override fun onPostExecute(result: GlpiApiError) {
        if (result.toString() == ("ok")) {
            interfaz.onResponse(code, true, GlpiApiError(), historyList)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/HISTORY", "Proceso finalizado correctamente.")
            }
        } else {
            interfaz.onResponse(code, false, result, null)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/HISTORY", "Proceso finalizado con errores.")
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation; result may never have been
     * assigned, so a missing or blank one is replaced by "Critical error 053".
     */
    override fun onCancelled() {
        interfaz.onResponse(
            code,
            false,
            if (::result.isInitialized && result.toString().isNotBlank()) result else GlpiApiError.fromMessage(
                "Critical error $errorCode"
            ),
            null
        )
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/HISTORY", "Proceso finalizado con errores.")
        }
    }
}
