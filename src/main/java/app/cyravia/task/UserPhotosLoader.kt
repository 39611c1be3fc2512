/*
 * Fetches photo URLs and full names for a list of user ids from the "/usersPhotos" endpoint with
 * one blocking GET, and writes them straight into the shared maps on GLPIClass. The request
 * carries the user's session token, an app token only in the full flavor, and the config timeout
 * for both connect and read. Nothing is returned. An empty id list, a non-2xx status or any
 * exception leaves the maps untouched or only partly filled, so callers learn the outcome only by
 * reading those maps.
 */
package app.cyravia.task

import app.config2.GappConfig
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class UserPhotosLoader {

    companion object {
        const val ERROR_CODE = "049"

        /**
         * Obtiene de la API las imagenes y nombres de los usuarios rellenando las variables globales.
         */
        @JvmStatic
        fun fetchUserPhotos(userIds: ArrayList<Int>, user: GlpiUser, config: ConfigGapp): Unit {
            var connection: HttpURLConnection? = null
            try {
                // Salgo si no hay ids.
                if (userIds.isEmpty()) return

                // Genero la lista de ids.
                var sb = StringBuilder()
                // Builds a repeated array-style query: ids [3, 7] become "ids[]=3&ids[]=7". Ids
                // are plain integers, so no URL encoding is applied.
                for (i in userIds.indices) {
                    if (i > 0) sb.append("&")
                    sb.append("ids[]=").append(userIds[i].toString())
                }

                connection = URL("" + config.baseUrl + GappConfig.apiPath(config) + "/usersPhotos?" + sb).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Session-Token", user.authToken) // Añado sesión.

                // Añado la app token si hiciera falta.
                if (BuildFlavor.isFull())
                    connection.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER")

                // Establezco los tiempos.
                connection.connectTimeout = config.timeout
                connection.readTimeout = config.timeout
                connection.connect()

                // Loggeo (solo si se desea).
                if (GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(javaClass.simpleName + " (" + connection.responseCode + ") " + connection.responseMessage)
                }

                // Obtengo el resultado.
                val responseCode = connection.responseCode
                // Any 2xx status counts as success; every other status is dropped silently and no
                // error body is read.
                if (HttpURLConnection.HTTP_OK <= responseCode && 299 >= responseCode) {
                    val inputJson = InputStreamReader(connection.inputStream)

                    // Proceso el resultado.
                    val inputArray = JsonParser.parseReader(inputJson).asJsonArray
                    // Each element must be an object with "id", "url", "firstname" and "realname".
                    // A missing field throws, the catch swallows it, and the loop stops with
                    // earlier ids already stored. The name is firstname and realname joined by one
                    // space. A repeated id overwrites its earlier entries.
                    for (obj in inputArray!!) {
                        GLPIClass.typeNames.put(obj.asJsonObject.getAsJsonPrimitive("id").asInt,
                                obj.asJsonObject.getAsJsonPrimitive("url").asString)
                        GLPIClass.statusNames.put(obj.asJsonObject.getAsJsonPrimitive("id").asInt,
                                obj.asJsonObject.getAsJsonPrimitive("firstname").asString + " " + obj.asJsonObject.getAsJsonPrimitive("realname").asString)
                    }
                    inputJson.close()
                }
            } catch (e: Exception) {
                // Los errores se ignoran.
            } finally {
                // Runs on every exit, including the early return for an empty list, where
                // connection is still null.
                connection?.disconnect()
            }
        }
    }
}
