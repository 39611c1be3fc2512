package gal.tic.gapp.elementos

import com.google.gson.JsonArray

/**
 * What a server call gives back. The first slot holds the payload or the error code (a session
 * token, a new id, "ERROR_SESSION_TOKEN_INVALID"), the second the message or status ("ok" on
 * success), which toString shows.
 */
class GlpiApiError @JvmOverloads constructor(private val first: String? = null, private val second: String? = "") {

    fun getMessage(def: String): String = first ?: def
    fun getErrorCode(def: String): String = first ?: def
    fun getCode(def: String): String = first ?: def
    fun getPayload(def: String): String = first ?: def
    fun dataOrDefault(def: String): String = first ?: def
    fun getErrorHeader(def: String): String = first ?: def
    fun getErrorMessage(): String = toString()
    fun contains(text: String) = toString().contains(text)

    val message: String get() = toString()
    val code: String get() = toString()
    val status: String get() = toString()

    override fun toString(): String = second ?: ""

    companion object {
        @JvmStatic
        fun fromMessage(message: String?) = GlpiApiError(null, message)

        /** A GLPI error answer, ["ERROR_CODE", "message"]. */
        @JvmStatic
        fun fromJsonArray(array: JsonArray) = GlpiApiError(
            array.get(0).asString, if (array.size() > 1) array.get(1).asString else ""
        )

        @JvmStatic
        fun fromJson(array: JsonArray) = fromJsonArray(array)

        @JvmStatic
        fun fromErrors(array: JsonArray) = fromJsonArray(array)

        @JvmStatic
        fun build(array: JsonArray) = fromJsonArray(array)

        @JvmStatic
        fun build(message: String?) = fromMessage(message)

        @JvmStatic
        fun parse(array: JsonArray) = fromJsonArray(array)
    }
}
