/*
 * Fetches the FusionInventory agent configuration from the GLPI API on a background thread and
 * reports the outcome to an ApiCallback on the main thread. doInBackground builds a GET request
 * from configGapp's base URL, API path and timeout and from userGapp's session token. It then
 * turns the HTTP status into a GlpiApiError kept in result: a 2xx JSON object is encoded by
 * ConfigEncoder and given status "ok", while other codes and exceptions become error messages.
 * onPostExecute reports success only for status "ok", and onCancelled always reports failure. The
 * constructor's code is passed back on every callback so the caller can tell requests apart.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.helper.ConfigEncoder
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Obtiene la configuración del agente FusionInventory de la API GLPI.
 */
class FetchFusionConfigTask(
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {
    /**
     * Assigned only inside doInBackground, so onCancelled checks isInitialized because
     * cancellation may happen before any branch sets it.
     */
    lateinit var result: GlpiApiError
    override fun onPreExecute() {}

    /**
     * Every path sets result before the return: each status branch assigns it, and the catch
     * covers any exception thrown in the try, including JSON parsing and encoding.
     */
    override fun doInBackground(vararg params: Void): GlpiApiError {
        var connection: HttpURLConnection? = null
        try {
            val url =
                URL(configGapp.baseUrl + GappConfig.apiPath(configGapp) + "/fusioninventory/glpiAgentConfig")
            // Kept in connection as well so the finally block can still disconnect when an
            // exception skips the disconnect at the end of the try.
            val urlConnection = (url.openConnection() as HttpURLConnection)
            connection = urlConnection
            urlConnection.requestMethod = "GET"
            urlConnection.addRequestProperty("Content-Type", "application/json")
            urlConnection.addRequestProperty("Session-Token", userGapp.authToken)

            // The App-Token header is sent only in the full flavor; other flavors authenticate
            // with the session token alone.
            if (BuildFlavor.isFull()) {
                urlConnection.addRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            }

            urlConnection.connectTimeout = configGapp.timeout
            urlConnection.readTimeout = configGapp.timeout
            urlConnection.connect()

            // Reading responseCode here already waits for the server reply; HttpURLConnection
            // caches it, so the read just below returns the same value.
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this::class.simpleName + "(" + urlConnection.responseCode + ") " + urlConnection.responseMessage)
            }

            val responseCode = urlConnection.responseCode

            // 2xx is success, 4xx parses the error body, 5xx gets a fixed message, and any other
            // code, such as an unfollowed 3xx, uses the reason phrase.
            if (responseCode in 200..299) {
                // La respuesta es correcta.
                val parser = JsonParser.parseReader(urlConnection.inputStream.bufferedReader())
                val node = parser.asJsonObject
                if (GappSettings.isActive && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(node.toString())
                }
                // Empaquetar el objeto e informar que la tarea finalizó bien.

                val configBase64 = ConfigEncoder.encode(node)

                // The encoded configuration goes in as the first argument and "ok" as the status,
                // which is the value onPostExecute checks.
                result = GlpiApiError(configBase64,"ok")

            } else if (responseCode in 400..499) {
                val errorReader = BufferedReader(InputStreamReader(urlConnection.errorStream))
                val errorBody = errorReader.readText()
                // The 4xx body is tried first as a GLPI JSON error array; if that fails, its lines
                // are joined with no separator, so "a\nb" becomes the message "ab".
                result = try {
                    GlpiApiError.fromJsonArray(JsonParser.parseString(errorBody).asJsonArray)
                } catch (e: Exception) {
                    val lines = StringBuilder()
                    for (line in errorBody.lines()) {
                        lines.append(line)
                    }
                    GlpiApiError.fromMessage(lines.toString())
                } finally {
                    errorReader.close()
                }
                if (GappSettings.isActive && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }

            } else if (responseCode in 500..599) {
                result = GlpiApiError.fromMessage("Server 500 Error!")
                if (GappSettings.isActive && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }

            } else {
                result = GlpiApiError.fromMessage(urlConnection.responseMessage)
                if (GappSettings.isActive && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }
            }

            urlConnection.disconnect()

        } catch (e: Exception) {
            // An exception without a message falls back to fixed text that carries this task's ID.
            result = if (e.message != null) {
                GlpiApiError.fromMessage(e.message!!)
            } else {
                GlpiApiError.fromMessage("Critical Error -> 059")
            }
        } finally {
            connection?.disconnect()
        }

        return result
    }

    /**
     * Switches on status rather than toString; any status other than "ok" counts as failure, and
     * the fourth argument is always null here.
     */
    override fun onPostExecute(result: GlpiApiError) {
        when (result.status) {
            "ok" -> {
                interfaz.onResponse(code, true, result, null)
            }

            else -> {
                interfaz.onResponse(code, false, result, null)
            }
        }
    }

    override fun onCancelled() {
        // A missing or empty message falls back to the fixed code 059.
        val finalResult = if (!this::result.isInitialized || TextUtils.isEmpty(result.toString())) {
            GlpiApiError.fromMessage("Critical error 059")
        } else {
            result
        }
        // The wtf log is written only in the debug build type; the callback below runs in every
        // build.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            Log.wtf("GLPI/ASYNC/FUSION_INFO", finalResult.toString())
        }
        interfaz.onResponse(code, false, finalResult, null)
    }

    companion object {
        const val ID = "059"
    }
}
