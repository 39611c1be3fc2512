/*
 * Loads one GLPI user's public profile by userId on a background thread and reports it to an
 * ApiCallback. doInBackground sends a GET to configGapp.apiUrl plus /User/{userId} with the
 * session token. On a 2xx reply it fills the shared userInfo field from the JSON and sets result
 * to the message "ok", while other statuses and exceptions set result to an error. onPostExecute
 * on the main thread reads both fields and sends userInfo only when result.toString() equals "ok".
 * The code given to the constructor is echoed on every callback.
 */
package app.cyravia.task

import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import app.callback.ApiCallback
import app.cyravia.helper.DateFormats
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import app.cyravia.util.AppUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonParser
import gal.tic.gapp.BuildConfig
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.UserInfo
import org.threeten.bp.LocalDateTime
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Obtiene los datos público del usuario de la API GLPI.
 */
class FetchUserTask(
    val userId: Int,
    val interfaz: ApiCallback,
    val code: Int,
    val userGapp: GlpiUser,
    val configGapp: ConfigGapp
) : AsyncTask<Void, Void, GlpiApiError>() {
    /**
     * Set only on the 2xx path, just before result becomes "ok". onPostExecute reads it only in
     * that case.
     */
    lateinit var userInfo: UserInfo
    lateinit var result: GlpiApiError
    override fun onPreExecute() {}
    override fun doInBackground(vararg params: Void): GlpiApiError {
        var urlConnection: HttpURLConnection? = null
        try {
            val url =
                URL(configGapp.apiUrl + "/User/" + userId + "?expand_dropdowns=true")

            urlConnection = (url.openConnection() as HttpURLConnection)
            urlConnection.requestMethod = "GET"
            urlConnection.addRequestProperty("Content-Type", "application/json")
            urlConnection.addRequestProperty("Session-Token", userGapp.authToken)

            if (BuildFlavor.isFull()) {
                urlConnection.addRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN")
            }

            urlConnection.connectTimeout = configGapp.timeout
            urlConnection.readTimeout = configGapp.timeout
            urlConnection.connect()

            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().log(this::class.simpleName + "(" + urlConnection.responseCode + ") " + urlConnection.responseMessage)
            }

            val responseCode = urlConnection.responseCode

            if (responseCode in 200..299) {
                // use closes the reader after parsing, even when parsing throws.
                val parser = urlConnection.inputStream.bufferedReader().use { JsonParser.parseReader(it) }
                val node = parser.asJsonObject
                if (GappSettings.isActive && GappSettings.isSoundOn) {
                    FirebaseCrashlytics.getInstance().log(node.toString())
                }

                // Optional fields fall back to an empty string: get returns null for a missing key
                // and asString throws on null or JsonNull, and the catch absorbs both.
                val name: String = try {
                    node.get("name").asString
                } catch (e: Exception) {
                    ""
                }

                // If either part is missing, the whole name becomes empty rather than partial;
                // firstname "X" with no realname gives "".
                val userFullName: String = try {
                    node.get("firstname").asString + " " + node.get("realname").asString
                } catch (e: Exception) {
                    ""
                }

                // id has no fallback, so a missing or non-numeric id throws into the outer catch.
                // userInfo then stays unset and result holds an error.
                val id = node.get("id").asInt
                val phone: String = try {
                    node.get("phone").asString
                } catch (e: Exception) {
                    ""
                }

                val phone2: String = try {
                    node.get("phone2").asString
                } catch (e: Exception) {
                    ""
                }

                val mobile: String = try {
                    node.get("mobile").asString
                } catch (e: Exception) {
                    ""
                }

                val pictureUrl: String = try {
                    node.get("picture").asString
                } catch (e: Exception) {
                    ""
                }

                // A missing or unparseable last_login becomes LocalDateTime.MIN, which callers can
                // compare against.
                val lastLogin: LocalDateTime = try {
                    LocalDateTime.parse(node.get("last_login").asString, DateFormats.dateTimeFormatter())
                } catch (e: Exception) {
                    LocalDateTime.MIN
                }

                userInfo = UserInfo(name, userFullName, id, phone, phone2, mobile, pictureUrl, lastLogin)

                // Success is signalled through the message "ok", because onPostExecute compares
                // result.toString() with "ok".
                result = GlpiApiError.fromMessage("ok")

            } else if (responseCode in 400..499) {
                val errorReader = BufferedReader(InputStreamReader(urlConnection.errorStream))
                val errorBody = errorReader.use { it.readText() }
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
            // The message is built from the exception, this task's ID and its class name, and the
            // exception is also recorded to Crashlytics when isSoundOn is set.
            result = GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, ID, FetchUserTask::class.java.simpleName))
            if (GappSettings.isSoundOn) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } finally {
            urlConnection?.disconnect()
        }

        return result
    }

    /**
     * On success the callback gets a fresh GlpiApiError and userInfo; on failure it gets result
     * and true as the fourth argument.
     */
    override fun onPostExecute(result: GlpiApiError) {
        when (result.toString()) {
            "ok" -> {
                interfaz.onResponse(code, true, GlpiApiError(), userInfo)
            }

            else -> {
                interfaz.onResponse(code, false, result, true)
            }
        }
    }

    /**
     * Cancellation always reports failure. If result was never set or its text is empty, a fixed
     * message carrying ID 052 is sent instead.
     */
    override fun onCancelled() {
        val finalResult = if (!this::result.isInitialized || TextUtils.isEmpty(result.toString())) {
            GlpiApiError.fromMessage("Critical error 052")
        } else {
            result
        }
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            Log.wtf("GLPI/ASYNC/LOADFOLLOW", finalResult.toString())
        }
        interfaz.onResponse(code, false, finalResult, true)
    }

    companion object {
        /**
         * Passed to AppUtils.buildErrorMessage, and it matches the number in onCancelled's
         * fallback text.
         */
        const val ID = "052"
    }
}
