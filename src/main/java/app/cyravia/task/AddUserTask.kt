package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.helper.JsonBuilder
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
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
 * La clase [AddUserTask] es una tarea asíncrona para añadir un nuevo usuario al sistema Glpi
 *
 * OBSERVACIONES:
 *
 * - [errorCode] Un código interno para saber qué clase de tarea se ha ejecutado con error
 */
class AddUserTask(
    val token: String,
    val email: String,
    val name: String,
    val lastName: String,
    val interfaz: ApiCallback?,
    val code: Int,
    val configGapp: ConfigGapp) : AsyncTask<Void?, Void?, GlpiApiError>() {

    /** Un formador JSON para mantener el código lo más legible posible.  */
    val jsonBuilder: JsonBuilder = JsonBuilder()

    /** El elemento a devolver con todos los detalles del resultado de la tarea.  */
    lateinit var result: GlpiApiError

    /**
     * Debug logging runs only when the build type is exactly "debug"; the comparison is
     * case-sensitive.
     */
    public override fun onPreExecute() {
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/ADDUSER", "Proceso comenzado.")
    }

    public override fun doInBackground(vararg params: Void?): GlpiApiError {
        var conn: HttpURLConnection? = null
        try {
            // El host y el puerto para la comunicación
            val url = URL(configGapp.apiUrl + "/User")

            // Establece y abre la conexión
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Session-Token", token)
                // The App-Token header is sent only in the "full" flavor; other flavors
                // authenticate with the session token alone.
                if (BuildConfig.FLAVOR.equals("full", ignoreCase = true)) {
                    setRequestProperty("App-Token", "YOUR_APP_TOKEN")
                }
                // The same limit applies to connecting and to each read, so one call can take
                // longer than a single timeout in total.
                connectTimeout = configGapp.timeout
                readTimeout = configGapp.timeout
            }
            conn = connection

            // Escribe el cuerpo de la llamada
            val outputStream = connection.outputStream
            val os = BufferedWriter(OutputStreamWriter(outputStream, StandardCharsets.UTF_8))
            val body = StringBuilder()
            // The body has the shape {"input": {...}}; every field appended below goes inside the
            // inner object.
            body.append("{\"input\": {") // Comienza el JSON container
            // Values are escaped before appendUnescaped, so quotes or backslashes in user input
            // stay inside their JSON string.
            body.append(jsonBuilder.appendUnescaped("firstname", escapeJson(name))) // El nombre
            body.append(jsonBuilder.appendUnescaped("realname", escapeJson(lastName))) // Los apellidos
            // The email is used both as the login name and, below, as the user's email entry.
            body.append(jsonBuilder.appendUnescaped("name", escapeJson(email)))
            body.append(jsonBuilder.appendInt("_entities_id", 153))
            body.append(jsonBuilder.appendInt("_is_recursive", 0))
            body.append(jsonBuilder.appendInt("usercategories_id", 5))
            body.append(jsonBuilder.appendDropdownValue("_useremails", escapeJson(email)))
            body.append(jsonBuilder.appendInt("_default_email", 0))
            body.append("}}") // Y cierra JSON container
            try {
                os.write(body.toString())
                os.flush()
            } finally {
                os.close() // Cierra el flujo BufferedWriter
                outputStream.close() // Cierra el flujo OutputStream original
            }
            // Opening the output stream already connected and sent the request; connect() on an
            // open connection is ignored.
            connection.connect() // Ahora la llamada

            // Recoge la respuesta de la llamada...
            if (GappSettings.SOUND_MODE) {
                // Reading responseCode waits for the server's answer; the later checks reuse that
                // same value.
                FirebaseCrashlytics.getInstance().log("${javaClass.simpleName} (${connection.responseCode}) ${connection.responseMessage}")
            }
            // Only a 2xx response sets the message "ok", which onPostExecute treats as success.
            // 4xx bodies are parsed as a JSON array of errors, and other codes keep only the
            // status message.
            if (connection.responseCode in 200..299) {
                this.result = GlpiApiError.fromMessage("ok")
            } else if (connection.responseCode in 400..499) {
                // En caso de necesitar detalles sobre el error...
                BufferedReader(InputStreamReader(connection.errorStream)).use { reader ->
                    val text = reader.readText()
                    try {
                        this.result = GlpiApiError.fromJsonArray(JsonParser.parseString(text).asJsonArray)
                    } catch (e: Exception) {
                        val resultBuilder = StringBuilder()
                        val lines = text.lines()
                        for (value in lines) {
                            resultBuilder.append(value)
                        }
                        this.result = GlpiApiError.fromMessage(resultBuilder.toString())
                    }
                }
                if (GappSettings.DEBUG_MODE && GappSettings.SOUND_MODE) {
                    FirebaseCrashlytics.getInstance().log(this.result.toString())
                }
            } else {
                this.result = GlpiApiError.fromMessage(connection.responseMessage)
            }
        } catch (e: Exception) {
            // Any exception, including a missing error stream, ends here with an error result, so
            // result is always set on return.
            this.result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, errorCode, AddUserTask::class.java.simpleName))
            if (GappSettings.SOUND_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            // Y termina (desconecta)
            conn?.disconnect()
        }
        return this.result
    }

    /**
     * JsonPrimitive serialises the text as a quoted JSON string; cutting the first and last
     * character drops the quotes but keeps the escapes. Example: a"b becomes "a\"b" and then a\"b;
     * an empty value gives an empty result.
     */
    private fun escapeJson(value: String): String {
        val quoted = JsonPrimitive(value).toString()
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * The comparison ignores case, so any result whose text is "ok" counts as success.
     */
    public override fun onPostExecute(result: GlpiApiError) {
        // Revisa y devuelve la respuesta
        if (result.toString().equals("ok", ignoreCase = true)) {
            // Todo fue correctamente
            interfaz?.onResponse(code, true, GlpiApiError(), null)
            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/ADDUSER", "Proceso finalizado correctamente.")
        } else {
            // Algo debe ir mal...
            interfaz?.onResponse(code, false, result, null)
            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/ADDUSER", "Proceso finalizado con errores.")
        }
    }

    /**
     * Cancellation can happen before doInBackground assigns result. In that case, or when its text
     * is empty, "Critical error 050" is reported instead.
     */
    public override fun onCancelled() {
        // Devuelve las notificaciones de error sin haber completado la acción
        val fixedResult = (if (::result.isInitialized) this.result else null)
            ?.takeIf { !TextUtils.isEmpty("$it") } ?: GlpiApiError.fromMessage("Critical error $errorCode")
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.wtf("GLPI/ASYNC/ADDUSER", "$fixedResult")
        interfaz?.onResponse(code, false, fixedResult, null)
    }

    companion object {
        /** Un código interno para saber qué clase de tarea se ha ejecutado con error.  */
        const val errorCode = "050"
    }

}
