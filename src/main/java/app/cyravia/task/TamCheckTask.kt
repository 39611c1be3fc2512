/*
 * Calls the gappextended TAM endpoints on a background thread to start or end the user's working
 * period at a location, or to query its current state. doInBackground picks the URL and HTTP
 * method from petitionType and sends the user's session token. It turns the status into a
 * GlpiApiError and, on success, parses the JSON object reply into tamInstant through TamParser. On
 * the UI thread, onPostExecute passes tamInstant to interfaz on success and petitionType on
 * failure, and onCancelled reports an error under the same code.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.helper.TamParser
import app.cyravia.util.AppUtils
import app.cyravia.util.GappSettings
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TamInstant
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Tarea para consultar, iniciar o finalizar la jornada (TAM) del usuario.
 *
 * @param userGapp El usuario registrado en la aplicación.
 * @param interfaz El llamante a la función de respuesta de la llamada.
 * @param code El identificador del callback temporal.
 */
class TamCheckTask(
    var coord: LatLng?,
    val petitionType: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    companion object {
        const val ERROR_CODE = "047"
    }

    /**
     * Every path of doInBackground assigns this. tamInstant is set only on a 2xx reply that
     * TamParser accepts, and it is read only when result is ok.
     */
    lateinit var result: GlpiApiError
    lateinit var tamInstant: TamInstant

    @Override
    override fun doInBackground(vararg params: Void?): GlpiApiError {
        // Declared outside try so the finally block can reach it on every path; it stays null if
        // openConnection throws.
        var conn: HttpURLConnection? = null
        try {
            // 1: iniciar, 2: finalizar, otro valor: consultar el estado
            val url = when {
                // When coord is null, the string templates write the text null into latitude and
                // longitude.
                petitionType == 2 ->
                    URL("${this.configGapp.baseUrl}/plugins/gappextended/apirest.php/tam/endTam?latitude=${this.coord?.latitude}&longitude=${this.coord?.longitude}")
                petitionType == 1 ->
                    URL("${this.configGapp.baseUrl}/plugins/gappextended/apirest.php/tam/initTam?latitude=${this.coord?.latitude}&longitude=${this.coord?.longitude}")
                else ->
                    URL("${this.configGapp.baseUrl}/plugins/gappextended/apirest.php/tam/checkWorking")
            }
            conn = url.openConnection() as HttpURLConnection
            // The method depends only on petitionType, not on the URL branch. Zero or a negative
            // value sends GET to checkWorking, 1 and 2 send POST, and a value such as 3 sends POST
            // to checkWorking.
            conn.requestMethod = if(petitionType < 1) "GET" else "POST"
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", this.userGapp.getAuthToken());
            // The App-Token header is added only when the build flavor equals full, ignoring case.
            if(BuildConfig.FLAVOR.equals("full", true)) {
                conn.setRequestProperty("App-Token", "YOUR_APP_TOKEN")
            }

            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout

            conn.connect()
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this.javaClass.simpleName + " (" + conn.responseCode + ")" + " " + conn.responseMessage)
            }
            when {
                // Codes 200 to 299 succeed. Codes 400 to 499 read the error body, and any other
                // code, such as 503, keeps only the status message.
                HttpURLConnection.HTTP_OK > conn.responseCode || 299 < conn.responseCode -> {
                    if (HttpURLConnection.HTTP_BAD_REQUEST <= conn.responseCode && HttpURLConnection.HTTP_INTERNAL_ERROR > conn.responseCode) {
                        val err = conn.errorStream
                        val br = BufferedReader(InputStreamReader(err))

                        // A 4xx body is read as a JSON object with a "message" field. If it is
                        // not, the body text becomes the error.
                        val lines = br.readLines()
                        result = try{
                            // The lines are rejoined with newlines for parsing. A body like
                            // {"message":"Busy"} gives an error titled Error with that message,
                            // while a non-object body or a missing message field throws into the
                            // fallback.
                            val respu = JsonParser.parseString(lines.joinToString("\n")).asJsonObject
                            GlpiApiError("Error", respu.get("message").asString)
                        } catch (e: Exception) {
                            // The fallback joins the same lines with no separator.
                            val sb = StringBuilder()
                            for(line in lines) {
                                sb.append(line)
                            }
                            GlpiApiError.build(sb.toString())
                        } finally {
                            br.close()
                        }
                        if (GappSettings.isActive && GappSettings.isSoundOn) {
                            FirebaseCrashlytics.getInstance().log(result.toString())
                        }
                    } else {
                        result = GlpiApiError.build(conn.responseMessage)
                    }
                }
                else -> {
                    val input = conn.inputStream
                    // use closes the stream even if parsing fails. A body that is not a JSON
                    // object throws to the outer catch.
                    val json = input.use { JsonParser.parseReader(InputStreamReader(it)) }.asJsonObject
                    if (GappSettings.isActive && GappSettings.isSoundOn) {
                        FirebaseCrashlytics.getInstance().log(json.toString())
                    }
                    if (BuildConfig.BUILD_TYPE == "debug") {
                        Log.d("GLPI/TAM-CHECK", " -> $json")
                    }
                    // tamInstant is filled before result becomes ok, so an exception from the
                    // parser leaves the outer catch's error as the result.
                    tamInstant = TamParser.parseTamInstant(json, configGapp)
                    result = GlpiApiError.build("ok")

                }
            }
        } catch (e: Exception) {
            result = GlpiApiError.build(AppUtils.buildErrorMessage(e, ERROR_CODE, this.javaClass.simpleName))
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            // Releases the connection after success, an error status or an exception.
            conn?.disconnect()
        }
        return result
    }

    @Override
    override fun onPostExecute(result: GlpiApiError) {
        if (result.toString().equals("ok", true)) {
            // On success the callback payload is the parsed TamInstant, and on failure it is
            // petitionType, so the caller can tell which request failed.
            interfaz.onResponse(code, true, result, tamInstant)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/TAM-CHECK", "Proceso finalizado correctamente.")
            }
        } else {
            interfaz.onResponse(code, false, result, petitionType)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/TAM-CHECK", "Proceso finalizado con errores.")
            }
        }
    }

    @Override
    override fun onCancelled() {
        // If result was never assigned or its text is empty, a generic error takes its place so
        // the callback still gets an error object.
        val tempResult = if (!::result.isInitialized || TextUtils.isEmpty(result.toString())) {
            GlpiApiError.build("Critical error $ERROR_CODE")
        } else {
            result
        }
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.wtf("GLPI/ASYNC/ADDUSER", tempResult.toString())
        }
        interfaz.onResponse(code, false, tempResult, null)
    }

    @Override
    override fun onPreExecute() {
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/TAM-CHECK", "Proceso comenzado.")
        }
    }
}
