/*
 * Exchanges an email, token and name pair for a GLPI session token on a background thread, then
 * reports the outcome to an ApiCallback on the main thread. doInBackground POSTs a JSON body to
 * the initOauth endpoint and turns every outcome into a GlpiApiError stored in result. That result
 * holds the session token on a 200 response, the HTTP reason phrase for codes outside 400–499, or
 * the parsed JSON error array for 4xx. onPostExecute forwards success or failure through interfaz
 * with the caller-chosen code, and onCancelled does the same when the task is cancelled.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.util.Log
import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * The constructor values are the request inputs; code is never sent to the server and is only
 * echoed back to interfaz so the caller can tell which request answered.
 */
class OAuthSessionTask(
    val email: String,
    val token: String,
    val firstName: String,
    val realName: String,
    val interfaz: ApiCallback,
    val code: Int,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    companion object {
        /**
         * Error code passed to AppUtils.buildErrorMessage when an exception is caught, and used in
         * the "Critical error 999" fallback on cancellation.
         */
        const val errorCode = "999"
    }

    /**
     * doInBackground writes this on every path, including the catch, before returning it;
     * onCancelled still checks isInitialized because cancellation can arrive before any
     * assignment.
     */
    lateinit var result: GlpiApiError

    override fun onPreExecute() {
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/GOOGLE_TOKEN", "Proceso comenzado.")
        }
    }

    override fun doInBackground(vararg params: Void?): GlpiApiError {

        var connection: HttpURLConnection? = null
        try {

            // The base URL comes from GappConfig.getBaseUrl(), not from configGapp as in
            // TicketHistoryTask.
            val pathWithApi =
                GappConfig.getBaseUrl() + GappConfig.apiPath(configGapp)
            val genUrl = "$pathWithApi/initOauth"

            // Connect with the server.
            val myUrl = URL(genUrl)

            val conn = myUrl.openConnection() as HttpURLConnection
            // Kept in the outer variable before any further call can throw, so the catch block can
            // still disconnect it.
            connection = conn

            conn.setRequestProperty("Content-Type", "application/json")

            conn.requestMethod = "POST"
            conn.doOutput = true

            // Only the full flavor sends an App-Token header; other flavors send the request
            // without one.
            if (BuildConfig.FLAVOR.equals("full", ignoreCase = true)) {
                conn.setRequestProperty(
                    "App-Token", "YOUR_GLPI_APP_TOKEN"
                )
            }

            // The same configGapp.timeout value, in milliseconds, bounds both connecting and each
            // read.
            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout

            // Setup send
            val outputStream = conn.outputStream
            val bw = BufferedWriter(
                OutputStreamWriter(outputStream, StandardCharsets.UTF_8)
            )

            // The body maps firstName to the name key and realName to the lastname key.
            val body = JsonObject()
            body.addProperty("email", email)
            body.addProperty("token", token)
            body.addProperty("name", firstName)
            body.addProperty("lastname", realName)
            bw.write(body.toString())

            // The writer is flushed and closed before the status is read, so the whole body is
            // sent first.
            bw.flush()
            bw.close()
            outputStream.close()

            conn.connect()

            // Reading the status here already waits for the server's response, since
            // getResponseCode blocks until it arrives.
            if (GappSettings.getSoundsEverywhere()) {
                FirebaseCrashlytics.getInstance().log(javaClass.simpleName + " (" + conn.getResponseCode() + ") " + conn.getResponseMessage())
            }

            // This local code is the HTTP status and shadows the constructor's code, which is the
            // value onResponse receives.
            val code = conn.getResponseCode()

            if (code == 200) {
                val inputStream = conn.inputStream
                val streamReader = InputStreamReader(inputStream)
                val node = BufferedReader(streamReader).use { JsonParser.parseReader(it) }

                // A 200 body must be a JSON object with a string session_token; any other shape
                // throws and ends in the catch block, and the token becomes the data that
                // onPostExecute passes on.
                val el = node.asJsonObject.getAsJsonPrimitive("session_token").asString

                result = GlpiApiError(el, "ok")
            } else if (code !in 400..499) {
                result = GlpiApiError.fromMessage(conn.responseMessage)

                if (GappSettings.getDebugging() && GappSettings.getSoundsEverywhere()) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }
            } else {
                // For 4xx the body is read from errorStream and must be a JSON array; a body of
                // any other shape throws, and the catch turns it into a message with code 999.
                val inputStream = conn.errorStream
                val streamReader = InputStreamReader(inputStream, Charsets.UTF_8)
                val el = BufferedReader(streamReader).use { JsonParser.parseReader(it) }.asJsonArray

                if (GappSettings.getDebugging() && GappSettings.getSoundsEverywhere()) {
                    FirebaseCrashlytics.getInstance().log(el.toString())
                }

                result = GlpiApiError.fromJsonArray(el)
            }

            // This disconnects only on the normal path; the catch block disconnects when an
            // exception is thrown.
            conn.disconnect()
        } catch (e: Exception) {
            connection?.disconnect()
            result = GlpiApiError.fromMessage(
                AppUtils.buildErrorMessage(
                    e, errorCode, javaClass.kotlin.simpleName
                )
            )

            if (GappSettings.getSoundsEverywhere()) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        return result
    }

    override fun onPostExecute(result: GlpiApiError) {
        // Success is decided by the returned error's string form being "ok"; the session token is
        // then passed as the data, defaulting to "", alongside an empty GlpiApiError.
        if (result.toString() == "ok") {
            interfaz.onResponse(code, true, GlpiApiError(), result.dataOrDefault(""))
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/GOOGLE_TOKEN", "Proceso finalizado correctamente.")
            }
        } else {
            interfaz.onResponse(code, false, result, null)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/GOOGLE_TOKEN", "Proceso finalizado con errores.")
            }
        }
    }

    override fun onCancelled() {
        // A missing or blank result is replaced by "Critical error 999".
        interfaz.onResponse(
            code,
            false,
            if (::result.isInitialized && result.toString().isNotBlank()) result else GlpiApiError.fromMessage(
                "Critical error $errorCode"
            ),
            null
        )
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/GOOGLE_TOKEN", "Proceso finalizado con errores.")
        }
    }
}
