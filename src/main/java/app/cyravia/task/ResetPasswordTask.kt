/*
 * Sends a PUT with a JSON body to the configured API's /lostPassword endpoint on a background
 * thread. With the email alone it asks for a reset, and with a token and password as well it
 * completes the reset. doInBackground builds the body, turns the HTTP status into a GlpiApiError
 * and, on success, keeps the first element of the JSON array reply in response. onPostExecute and
 * onCancelled then run on the UI thread and report to interfaz under code, reading the result and
 * response that doInBackground left.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.helper.JsonBuilder
import app.cyravia.util.AppUtils
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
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
 * Tarea para solicitar o completar el restablecimiento de la contraseña del usuario.
 *
 * @param token El token de restablecimiento de la contraseña.
 * @param interfaz El llamante a la función de respuesta de la llamada.
 * @param code El identificador del callback temporal.
 */
class ResetPasswordTask(
    val email: String,
    val token: String?,
    val password: CharSequence?,
    val interfaz: ApiCallback?,
    val code: Int,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {

    companion object {
        const val ERROR_CODE = "051"
    }

    /**
     * Every path of doInBackground assigns this, including its catch. onCancelled still checks
     * isInitialized because cancellation can arrive before any assignment.
     */
    lateinit var result: GlpiApiError
    /**
     * Holds the payload handed to the callback on success and stays empty on every error path.
     */
    var response: String = "";
    val json = JsonBuilder()

    @Override
    override fun doInBackground(vararg params: Void?): GlpiApiError {
        try {
            // From here on, any exception, such as a malformed URL, a timeout or an unexpected
            // reply, falls to the outer catch and becomes an error result.
            val email_url = configGapp.apiUrl + "/lostPassword"
            val url = URL(email_url)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")

            conn.connectTimeout = configGapp.timeout
            conn.readTimeout = configGapp.timeout

            val osw = conn.outputStream
            val writer = BufferedWriter(OutputStreamWriter(osw, StandardCharsets.UTF_8))

            var inputStr = ""
            // Con token y contraseña se completa el cambio; solo con el correo se solicita
            if (token != null && password != null) {
                // Each value passes through escapeJson before it is appended, so quotes or
                // backslashes in the email, token or password are escaped inside the JSON string
                // values.
                inputStr += "{" +
                        json.appendUnescaped("email", escapeJson(email)) +
                        json.appendUnescaped("password_forget_token", escapeJson(token)) +
                        json.appendUnescaped("password", escapeJson(password.toString())) +
                        "}"
            } else {
                inputStr += "{" +
                        json.appendUnescaped("email", escapeJson(email)) +
                        "}"
            }

            // The body must be fully written and the stream closed before connect and responseCode
            // are used, because reading the response completes the request.
            writer.write(inputStr)
            writer.flush()
            writer.close()
            osw.close()

            conn.connect()
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this.javaClass.simpleName + " (" + conn.responseCode + ")" + " " + conn.responseMessage)
            }

            when {
                // Only 200 to 299 count as success. In the failure branch, 400 to 499 read the
                // error body, while any other code, such as 302 or 503, keeps only the status
                // message.
                HttpURLConnection.HTTP_OK > conn.responseCode || 299 < conn.responseCode -> {
                    if (HttpURLConnection.HTTP_BAD_REQUEST <= conn.responseCode && HttpURLConnection.HTTP_INTERNAL_ERROR > conn.responseCode) {
                        val br = BufferedReader(InputStreamReader(conn.errorStream))
                        val sb = StringBuilder()
                        try {
                            for(line in br.readLines()) {
                                sb.append(line)
                            }
                            // The 4xx body is first read as a JSON array. If that fails, its text
                            // is joined into the error.
                            result =
                                GlpiApiError.build(JsonParser.parseString(sb.toString()).asJsonArray)
                        } catch(e : Exception) {
                            result = GlpiApiError.build(sb.toString())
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
                    val br = BufferedReader(InputStreamReader(conn.inputStream))
                    val sb = StringBuilder()
                    for (line in br.readLines()) {
                        sb.append(line)
                    }
                    if (GappSettings.isActive && GappSettings.isSoundOn) {
                        FirebaseCrashlytics.getInstance().log(sb.toString())
                    }
                    // The reply must be a JSON array whose first element is a primitive, so
                    // ["sent"] stores sent. An object or an empty array throws, and the outer
                    // catch turns that into an error.
                    response = JsonParser.parseString(sb.toString()).asJsonArray[0].asJsonPrimitive.asString
                    result = GlpiApiError.build("ok")
                }
            }

            conn.disconnect()
        } catch (e: Exception) {
            // AppUtils.buildErrorMessage receives the exception, a code and this class's name and
            // forms the error text that reaches the caller.
            result = GlpiApiError.build(AppUtils.buildErrorMessage(e, "051", this.javaClass.simpleName))
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return result
    }

    @Override
    override fun onPostExecute(result: GlpiApiError) {
        // Success means the result's text equals "ok", ignoring case, which is the word built on a
        // 2xx reply. In that case the callback gets a new GlpiApiError and the stored response.
        if (result.toString().equals("ok", true)) {
            interfaz?.onResponse(code, true, GlpiApiError(), response)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/RESTPASS", "Proceso finalizado correctamente.")
            }
        } else {
            interfaz?.onResponse(code, false, result, null)
            if (BuildConfig.BUILD_TYPE == "debug") {
                Log.d("GLPI/ASYNC/RESTPASS", "Proceso finalizado con errores.")
            }
        }
    }

    @Override
    override fun onCancelled() {
        // If doInBackground never assigned result, or left its text empty, a generic error takes
        // its place so the callback always gets an error object.
        val tempResult = if (!::result.isInitialized || TextUtils.isEmpty(result.toString())) {
            GlpiApiError.build("Critical error 051")
        } else {
            result
        }
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.wtf("GLPI/ASYNC/ADDUSER", tempResult.toString())
        }
        interfaz?.onResponse(code, false, tempResult, null)
    }

    /**
     * Serializes value as a JSON string literal and strips the surrounding quotes, leaving only
     * the escaped content. For example, a"b is quoted as "a\"b" and returned as a\"b.
     */
    private fun escapeJson(value: String): String {
        val quoted = JsonPrimitive(value).toString()
        return quoted.substring(1, quoted.length - 1)
    }

    @Override
    override fun onPreExecute() {
        if (BuildConfig.BUILD_TYPE == "debug") {
            Log.d("GLPI/ASYNC/RESTPASS", "Proceso comenzado.")
        }
    }
}
