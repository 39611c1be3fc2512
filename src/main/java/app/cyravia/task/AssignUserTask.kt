package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.helper.JsonBuilder
import app.cyravia.util.BuildFlavor
import app.cyravia.util.AppUtils
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Classe que tiene por obxectivo asignar un usuario a un ticket.
 */
internal class AssignUserTask(val ticket: Int, val userId: Int,
                              private val assignType: Int, val interfaz: ApiCallback?,
                              val code: Int, val userGapp: GlpiUser,
                              val configGapp: ConfigGapp)
    : AsyncTask<Void, Void, GlpiApiError>() {
    /**
     * Only assigned inside doInBackground, so it may still be unset if the task is cancelled
     * before that runs. onCancelled checks isInitialized for this reason.
     */
    lateinit var result: GlpiApiError
    private val jsonBuilder: JsonBuilder = JsonBuilder()

    /**
     * Metodo que se sobreescribe de AsyncTask - Praticamente es o que hai que realizar na
     * tarefa asincrona.
     */
    override fun doInBackground(vararg params: Void): GlpiApiError {
        var conn: HttpURLConnection? = null
        try {
            // Creamos a URL de conexion.
            val apiURL = URL(configGapp.apiUrl + "/Ticket_user")
            val connection = apiURL.openConnection() as HttpURLConnection
            conn = connection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Session-Token", userGapp.authToken)
            // The comparison ignores case, so it always holds and the App-Token header is sent on
            // every request.
            if (BuildFlavor.isFull()) connection.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            connection.connectTimeout = configGapp.timeout
            connection.readTimeout = configGapp.timeout
            // Escribimos o cerpo da chamada POST.
            val out = connection.outputStream
            val writer = BufferedWriter(OutputStreamWriter(out, StandardCharsets.UTF_8))
            // The three fields are wrapped in an "input" object. The "type" field carries
            // assignType unchanged, and nothing here limits it to the TYPE_ constants.
            val s = "{" +
                    "\"input\": {" +
                    jsonBuilder.appendInt("tickets_id", ticket) +
                    jsonBuilder.appendInt("type", assignType) +
                    jsonBuilder.appendInt("users_id", userId) +
                    "}}"
            // The body is written and the writer closed before connect(). Getting the output
            // stream already opens the connection, so the later connect() adds nothing.
            writer.write(s)
            writer.flush()
            writer.close()
            out.close()
            // Conectamos.
            connection.connect()
            // Imprimimos algunhas cousas...
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this.javaClass.simpleName + " (" + connection.responseCode + ") " + connection.responseMessage)
            }
            // Lemos a resposta segundo o código da conexion.
            when (connection.responseCode) {
                in 200..299 -> {
                    // Se todo vai ben, lemos a resposta.
                    val br = BufferedReader(InputStreamReader(connection.inputStream))
                    // The body is read only so it can be logged. Success depends on the status
                    // code alone.
                    val response = br.readLines()
                            .joinToString("")
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(response)
                    // onPostExecute treats a result whose toString() is "ok" as success, so this
                    // message must stay exactly "ok".
                    result = GlpiApiError.fromMessage("ok")
                }
                in 400..499 -> {
                    // En caso de ter error continuamos mirando que é o que lle conta o servidor ao cliente.
                    val errResponse = BufferedReader(InputStreamReader(connection.errorStream))
                    val errText = try {
                        errResponse.readLines().joinToString("")
                    } catch (ex: Exception) {
                        errResponse.close()
                        throw ex
                    }
                    result = try {
                        GlpiApiError.fromJsonArray(JsonParser.parseString(errText).asJsonArray)
                    } catch (ex: Exception) {
                        GlpiApiError.fromMessage(errText)
                    } finally {
                        errResponse.close()
                    }
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                else -> result = GlpiApiError.fromMessage(connection.responseMessage)
            }
            connection.disconnect()
        } catch (e: Exception) {
            // Any exception, such as a bad URL, a timeout or an I/O failure, becomes an error
            // result tagged with ERROR_CODE, so doInBackground never returns null.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE,
                    AssignUserTask::class.java.simpleName))
            if (GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().recordException(e)
            conn?.disconnect()
        }
        return result
    }

    /**
     * Method used to handle and process the result of the asynchronous task after it has completed.
     *
     * @param result a `GlpiApiError` object representing the result of the task. It contains error
     * details if the operation failed or a success flag if the operation succeeded.
     */
    override fun onPostExecute(result: GlpiApiError?) {
        // Se tivemos un listener, informamoslle do estado.
        interfaz?.onResponse(code, result!!.toString() == "ok", result, ticket)
        // Pero tamen temos que avisar do estado na consola, par o desenvolvedor.
        if (result!!.toString() == "ok") {
            if (BuildFlavor.isDebug()) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso finalizado correctamente.")
        } else {
            if (BuildFlavor.isDebug()) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso finalizado con errores.")
        }
    }

    /**
     * Method that executes just before the asynchronous task starts.
     */
    override fun onPreExecute() {
        if (BuildFlavor.isDebug()) Log.d("GLPI/ASYNC/ASIGNUSER", "Proceso comenzado.")
    }

    /**
     * Method get called when the asynchronous task is cancelled.
     * It provides a mechanism to handle actions when the task is interrupted before completion.
     */
    override fun onCancelled() {
        // A missing result and one whose text is empty are both reported as the same critical
        // error.
        val error = if (this::result.isInitialized) { if (TextUtils.isEmpty(result.toString())) GlpiApiError.fromMessage("Critical error $ERROR_CODE") else result } else GlpiApiError.fromMessage("Critical error $ERROR_CODE")
        interfaz?.onResponse(code, false, error, null)
        if (BuildFlavor.isDebug()) Log.wtf("GLPI/ASYNC/ASIGNUSER", result.toString())
    }

    companion object {
        /** Erro código.  */
        const val ERROR_CODE = "054"

        /**
         * Allowed values for assignType.
         */
        const val TYPE_REQUESTER = 1

        const val TYPE_ASSIGNED = 2

        const val TYPE_OBSERVER = 3
    }

}
