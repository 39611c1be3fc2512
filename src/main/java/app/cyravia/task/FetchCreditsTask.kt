package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Credit
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * La clase [FetchCreditsTask] es una tarea asíncrona para descargar los créditos horarios disponibles del usuario.
 *
 * OBSERVACIONES:
 *
 * - [errorCode] Un código interno para saber qué clase de tarea se ha ejecutado con error
 */
class FetchCreditsTask(val interfaz: ApiCallback?, val code: Int, val userGapp: GlpiUser, val configGapp: ConfigGapp) : AsyncTask<Void?, Void?, GlpiApiError>() {

    /** El listado de los créditos horarios a devolver.  */
    lateinit var creditList: ArrayList<Credit>

    /** El elemento a devolver con todos los detalles del resultado de la tarea.  */
    lateinit var result: GlpiApiError

    public override fun onPreExecute() {
        // Debug logging runs only when the build type is exactly "debug"; the comparison is
        // case-sensitive.
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/CREDIT", "Proceso comenzado.")
    }

    public override fun doInBackground(vararg params: Void?): GlpiApiError {
        var connection: HttpURLConnection? = null
        try {
            // El url para la extracción del listado de créditos
            connection = (URL(configGapp.baseUrl + "/plugins/gappextended/apirest.php/credit/creditList").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Session-Token", userGapp.authToken)
                // The App-Token header is added only in the "full" flavor.
                if (BuildConfig.FLAVOR.equals("full", ignoreCase = true)) {
                    setRequestProperty("App-Token", "YOUR_APP_TOKEN")
                }
                connectTimeout = configGapp.timeout
                readTimeout = configGapp.timeout
            }
            // No body is written for this GET, so the request is first sent here.
            connection.connect() // Ahora la llamada

            // Recoge la respuesta de la llamada...
            if (GappSettings.SOUND_MODE) {
                FirebaseCrashlytics.getInstance().log("${javaClass.simpleName} (${connection.responseCode}) ${connection.responseMessage}")
            }
            if (connection.responseCode in 200..299) {
                // A 2xx body must be a JSON object; an array or invalid JSON throws and ends in
                // the outer catch.
                val jsonResponse = JsonParser.parseReader(InputStreamReader(connection.inputStream)).asJsonObject
                if (GappSettings.DEBUG_MODE && GappSettings.SOUND_MODE) {
                    FirebaseCrashlytics.getInstance().log(jsonResponse.toString())
                }
                // creditList is assigned before result becomes "ok". If parseCredits throws,
                // result gets an error instead, so the success branch never reads an unset list.
                this.creditList = Credit.parseCredits(jsonResponse)
                this.result = GlpiApiError.fromMessage("ok")
            } else if (connection.responseCode in 400..499) {
                // En caso de necesitar detalles sobre el error...
                BufferedReader(InputStreamReader(connection.errorStream)).use { reader ->
                    val body = reader.readText()
                    try {
                        // Error bodies are expected as a JSON array of errors; otherwise the
                        // body lines are kept as plain text.
                        this.result = GlpiApiError.fromJsonArray(JsonParser.parseString(body).asJsonArray)
                    } catch (e: Exception) {
                        val resultBuilder = StringBuilder()
                        val lines = body.lines()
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

            // Y termina (desconecta)
            connection.disconnect()
        } catch (e: Exception) {
            // Every exception ends with an error result carrying errorCode, so result is always
            // set on return.
            this.result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, errorCode, FetchCreditsTask::class.java.simpleName))
            if (GappSettings.SOUND_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            connection?.disconnect()
        }
        return this.result
    }

    /**
     * The credit list is delivered only on success; failures pass null.
     */
    public override fun onPostExecute(result: GlpiApiError) {
        // Revisa y devuelve la respuesta
        if (result.toString().equals("ok", ignoreCase = true)) {
            // Todo fue correctamente
            interfaz?.onResponse(code, true, GlpiApiError(), this.creditList)
            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/CREDIT", "Proceso finalizado correctamente.")
        } else {
            // Algo debe ir mal...
            interfaz?.onResponse(code, false, result, null)
            if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.d("GLPI/ASYNC/CREDIT", "Proceso finalizado con errores.")
        }
    }

    /**
     * If cancelled before result is set, or its text is empty, "Critical error 046" is reported.
     */
    public override fun onCancelled() {
        // Devuelve las notificaciones de error sin haber completado la acción
        val fixedResult = (if (::result.isInitialized) this.result else null)
            ?.takeIf { !TextUtils.isEmpty("$it") } ?: GlpiApiError.fromMessage("Critical error $errorCode")
        if (BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = false)) Log.wtf("GLPI/ASYNC/CREDIT", "$fixedResult")
        interfaz?.onResponse(code, false, fixedResult, null)
    }

    companion object {
        /** Un código interno para saber qué clase de tarea se ha ejecutado con error.  */
        const val errorCode = "046"
    }

}
