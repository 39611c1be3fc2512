/*
 * Does the same "/usersPhotos" fetch as UserPhotosLoader, but as an AsyncTask that reports back
 * through ApiCallback. doInBackground makes the blocking request on a worker thread, fills
 * GLPIClass.typeNames and statusNames on success, and always yields a GlpiApiError whose text is
 * "ok" when it succeeds. onPostExecute then clears GLPIClass.userIds on the main thread and calls
 * interfaz.onResponse with the caller's code. After a cancel, AsyncTask runs onCancelled instead,
 * which reports a failure, so each run ends in one onResponse call.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * userImage holds the ids to request; code is passed back unchanged in every onResponse call so
 * the caller can tell requests apart.
 */
class UserPhotosTask(
    val userImage: ArrayList<Int>,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp)

    : AsyncTask<Void, Void, GlpiApiError>() {

    /**
     * Set on every path of doInBackground except the empty-list return, which returns a fresh
     * value without storing it. onCancelled therefore has to check isInitialized before reading
     * it.
     */
    lateinit var result: GlpiApiError

    companion object {
        const val ERROR_CODE = "049"
    }

    override fun onPreExecute() {
        if (BuildFlavor.isDebug()) Log.d("GLPI/ASYNC/USERSPHOTOS", "Proceso comenzado.")
    }

    override fun doInBackground(vararg params: Void): GlpiApiError {
        var connection: HttpURLConnection? = null
        try {
            // Salgo si no hay ids.
            if (userImage.isEmpty()) return GlpiApiError.fromMessage("ok")

            // Genero la lista de ids.
            val sb = StringBuilder()
            // Example: ids [3, 7] become "ids[]=3&ids[]=7".
            for (i in userImage.indices) {
                if (i > 0) sb.append("&")
                sb.append("ids[]=").append(userImage[i].toString())
            }

            Log.d("GLPI/FOTOS", "" + configGapp.baseUrl + GappConfig.apiPath(configGapp) + "/usersPhotos?" + sb)
            connection = URL("" + configGapp.baseUrl + GappConfig.apiPath(configGapp) + "/usersPhotos?" + sb).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Session-Token", userGapp.authToken) // Añado sesión.

            // Añado la app token si hiciera falta.
            if (BuildFlavor.isFull())
                connection.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER")

            // Establezco los tiempos.
            connection.connectTimeout = configGapp.timeout
            connection.readTimeout = configGapp.timeout
            connection.connect()

            // Loggeo (solo si se desea).
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(javaClass.simpleName + " (" + connection.responseCode + ") " + connection.responseMessage)
            }

            // Obtengo el resultado.
            val responseCode = connection.responseCode
            if (HttpURLConnection.HTTP_OK <= responseCode && 299 >= responseCode) {
                // Proceso el resultado.
                val inputArray = connection.inputStream.use { JsonParser.parseReader(InputStreamReader(it)).asJsonArray }
                for (obj in inputArray!!) {
                    GLPIClass.typeNames.put(obj.asJsonObject.getAsJsonPrimitive("id").asInt,
                            obj.asJsonObject.getAsJsonPrimitive("url").asString)
                    GLPIClass.statusNames.put(obj.asJsonObject.getAsJsonPrimitive("id").asInt,
                            obj.asJsonObject.getAsJsonPrimitive("firstname").asString + " " + obj.asJsonObject.getAsJsonPrimitive("realname").asString)
                }
                result = GlpiApiError.fromMessage("ok")
            } else if (HttpURLConnection.HTTP_BAD_REQUEST <= connection.responseCode && HttpURLConnection.HTTP_INTERNAL_ERROR > connection.responseCode) {
                val reader = BufferedReader(InputStreamReader(connection.errorStream))
                // Convierte el flujo de datos en una cadena con todas las líneas concatenadas.
                val buffer = StringBuilder()
                try {
                    // Lines are joined with no separator.
                    for (line in reader.readLines()) buffer.append(line)
                    // The error body is expected to be a JSON array. Plain text such as "Bad
                    // request" fails to parse and becomes the message as is.
                    val inputArray = JsonParser.parseString(buffer.toString()).asJsonArray
                    result = GlpiApiError.fromJsonArray(inputArray)
                } catch (e: Exception) {
                    result = GlpiApiError.fromMessage(buffer.toString())
                } finally {
                    reader.close()
                }
                if (GappSettings.isDebugMode && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(result.toString())
                }
            } else {
                result = GlpiApiError.fromMessage(connection.responseMessage)
            }
        } catch (e: Exception) {
            // Any exception, such as a timeout, a bad URL or a malformed success body, becomes a
            // message built from ERROR_CODE and the class name. It is sent to Crashlytics only
            // when isSoundOn is set.
            val errorMessage = AppUtils.buildErrorMessage(e, ERROR_CODE, javaClass.simpleName)
            result = GlpiApiError.fromMessage(errorMessage)
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            connection?.disconnect()
        }
        return result
    }

    override fun onPostExecute(result: GlpiApiError) {
        // userIds is cleared before the callback on both outcomes, so the callback always sees an
        // empty list.
        GLPIClass.userIds.clear()

        // Comprueobo el resultado y actualizo la info.
        if (result.toString().equals("ok", ignoreCase = true)) {
            interfaz.onResponse(code, true, GlpiApiError(), null)
            if (BuildFlavor.isDebug()) Log.d("GLPI/ASYNC/USERSPHOTOS", "Proceso finalizado correctamente.")
        } else {
            interfaz.onResponse(code, false, result, null)
            if (BuildFlavor.isDebug()) Log.e("GLPI/ASYNC/USERSPHOTOS", "Proceso finalizado con errores.")
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel. GLPIClass.userIds is not
     * cleared on this path.
     */
    override fun onCancelled() {
        // A missing or empty error text is replaced by a generic message so the callback never
        // reports a blank failure.
        val error = if (!::result.isInitialized || TextUtils.isEmpty(result.toString()))
            GlpiApiError.fromMessage("Critical error $ERROR_CODE")
        else
            result

        if (BuildFlavor.isDebug()) Log.wtf("GLPI/ASYNC/USERSPHOTOS", error.toString())
        interfaz.onResponse(code, false, error, null)
    }
}
