/*
 * Reads the body of an HttpURLConnection, either the error stream or the normal input stream, as
 * raw text or as a Gson JsonElement. Each function wraps the stream in a reader and closes both
 * after one read, so each body can be consumed only once.
 */
package app.android.ext

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection

fun HttpURLConnection.errorToJson(): JsonElement =
        errorStream.use { input -> BufferedReader(InputStreamReader(input)).use { JsonParser.parseReader(it) } }

fun HttpURLConnection.errorToString(): String =
        errorStream.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }

fun HttpURLConnection.successToJson(): JsonElement =
        inputStream.use { input -> BufferedReader(InputStreamReader(input)).use { JsonParser.parseReader(it) } }

fun HttpURLConnection.successToString(): String =
        inputStream.use { input -> BufferedReader(InputStreamReader(input)).use { it.readText() } }
