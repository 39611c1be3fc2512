/*
 * Gathers string constants used as lookup keys in one object, so each key is defined in a single
 * place. The values are compile-time constants, and several differ from their names in spelling or
 * case.
 */
package app.model

object LookupKeys {
    const val PROFILE_LIST = "PROFILELIST"
    const val CONFIG = "CONFIG"
    /**
     * USER and USER_NAME differ only in letter case ("USER" against "user"), so they are two
     * distinct keys wherever lookup is case-sensitive.
     */
    const val USER = "USER"
    const val TICKET = "TICKET"
    const val TASK_EVENT = "TASK_EVENT"
    const val SCREEN = "SCREEN"
    const val REDIRECT_TYPE = "REDIRECT_TYPE"
    const val REDIRECT_TASK = "REDIRECT_TASK"
    const val TICKET_ID = "ticket_id"
    const val PROFILE = "perfil"
    const val LIMIT_CONFIGURATION = "limit_configuration"

    const val LOGGED = "logged"
    const val LOGOUT = "logout"
    const val USER_NAME = "user"
    const val PASS = "pass"
    const val GOOGLE_SIGN_IN = "googleSignIn"
    const val TOKEN = "token"
    const val FCM = "FCM"
    const val TERMS_ACCEPTED_V1 = "terms_accepted_v1"
    const val TERMS_ACCEPTED_V2 = "terms_accepted_v2"

    /**
     * The keys from here on are all lowercase, unlike the uppercase group at the top apart from
     * FCM, which is itself uppercase.
     */
    const val SERVER_ADDRESS = "server_address"
    const val PROTOCOL = "protocol"
    const val IMAGE_PREVIEW = "image_preview"
    const val TIMEOUT_VALUE = "timeout_value"
    const val DONT_ASK = "dontask"
    const val ASK_IN = "askin"
    const val RATING_ASK = "rating_ask"
    const val RATING_DUE_DAY = "rating_due_day"
    const val ACTUALTIME_DATE = "actualtime_date"
    const val ACTUALTIME_TIMER = "actualtime_timer"
    const val ACTUALTIME_REDIRECT = "actualtime_redirect"
    const val ACTUALTIME_TASK = "actualtime_task"
    const val ACTUALTIME_TICKET = "actualtime_ticket"
    const val FUSION_QR_CODE = "fusion_qr_code"

    const val ENTITY_LIST = "ENTITYLIST"
}
