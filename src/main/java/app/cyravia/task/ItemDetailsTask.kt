package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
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

/**
 * Clase que obtén detallado do activo consultado na api.
 */
internal class ItemDetailsTask(val url: String, val interfaz: ApiCallback, val code: Int, val userGapp: GlpiUser, val configGapp: ConfigGapp) : AsyncTask<Void, Void, GlpiApiError>() {
    /**
     * Only assigned in doInBackground. Cancellation can happen before that, which is why
     * onCancelled checks isInitialized.
     */
    lateinit var result: GlpiApiError

    /**
     * Realiza unha operación en segundo plano para obter os detalles do elemento.
     *
     * Este método establece unha conexión coa URL da API, envía as cabeceiras necesarias e pide
     * os detalles do elemento. Procesa a resposta para detectar erros ou ler os datos, e devolve un objeto resultado cos detalles.
     *
     * @param params Parámetros de entrada, sen argumentos específicos.
     * @return un GlpiApiError que contén os detalles do elemento ou información do erro.
     * A result tamén indica se a operación foi exitosa ou non.
     */
    override fun doInBackground(vararg params: Void): GlpiApiError {
        try {
            // Creamos a URL de conexion.
            val apiURL = URL("$url?expand_dropdowns=true")
            val connection = apiURL.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.addRequestProperty("Content-Type", "application/json")
            connection.addRequestProperty("Session-Token", userGapp.authToken)
            if (BuildFlavor.isFull()) connection.addRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            connection.connectTimeout = configGapp.timeout
            connection.readTimeout = configGapp.timeout
            // Conectamos.
            connection.connect()
            // Imprimimos algunhas cousas...
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this.javaClass.kotlin.simpleName + "(" + connection.responseCode + ") " + connection.responseMessage)
            }
            // Lemos a resposta segundo o código da conexion.
            when (connection.responseCode) {
                in 200..299 -> {
                    // Se todo vai ben, lemos a resposta.
                    val streamReader = InputStreamReader(connection.inputStream, Charsets.UTF_8)
                    val obj = JsonParser.parseReader(BufferedReader(streamReader)).asJsonObject
                    // Imprimimos liñas interesantes.
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(obj.toString())
                    // The "links" member is dropped before the item is stored. The remaining JSON
                    // becomes the first value of the result, and "ok" becomes its code.
                    obj.remove("links")
                    val responseAux = obj.toString()
                    result = GlpiApiError(responseAux, "ok")
                }
                in 400..499 -> {
                    // En caso de ter error continuamos mirando que é o que lle conta o servidor ao cliente.
                    val errResponse = BufferedReader(InputStreamReader(connection.errorStream))
                    result = try {
                        val errBody = errResponse.readText()
                        try {
                            GlpiApiError.fromJsonArray(JsonParser.parseString(errBody).asJsonArray)
                        } catch (ex: Exception) {
                            GlpiApiError.fromMessage(errBody.lines()
                                    .joinToString(""))
                        }
                    } finally {
                        errResponse.close()
                    }
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                in 500..599 -> {
                    // Every 5xx response gets this fixed message, and the server body is not read.
                    result = GlpiApiError.fromMessage("Server 500 Error!")
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
                else -> {
                    result = GlpiApiError.fromMessage(connection.responseMessage)
                    if (GappSettings.isActive && GappSettings.isSoundOn) FirebaseCrashlytics.getInstance().log(result.toString())
                }
            }
            connection.disconnect()
        } catch (e: Exception) {
            // The exception's own message is used when there is one. Only a null message falls
            // back to the generic text with ERROR_CODE "058".
            result = if (e.message != null) GlpiApiError.fromMessage(e.message!!) else GlpiApiError.fromMessage("Critical Error -> $ERROR_CODE")
        }
        return result
    }

    /**
     * Método que trata el resultado de la llamada a la función doInBackground.
     */
    override fun onPostExecute(result: GlpiApiError) {
        // Success is decided only by result.code being exactly "ok", which is set only in the 2xx
        // branch.
        when (result.code) {
            "ok" -> interfaz.onResponse(code, true, result, null)
            else -> interfaz.onResponse(code, false, result, null)
        }
    }

    /**
     * Method that executes just before asynchronous task of getting item details starts.
     */
    override fun onPreExecute() {
    }

    override fun onCancelled() {
        // Cancellation may arrive before result is assigned. An empty result is reported the same
        // way as a missing one.
        val error = if (this::result.isInitialized) { if (TextUtils.isEmpty(result.toString())) GlpiApiError.fromMessage("Critical error $ERROR_CODE") else result } else GlpiApiError.fromMessage("Critical error $ERROR_CODE")
        if (BuildFlavor.isDebug()) Log.wtf("GLPI/ASYNC/ITEM_DETAILS", error.toString())
        // No ticket applies here, so the last argument is always null, both here and in
        // onPostExecute.
        interfaz.onResponse(code, false, error, null)
    }

    companion object {
        /** Error código.  */
        const val ERROR_CODE = "058"
    }
}
