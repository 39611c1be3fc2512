package app.cyravia.util

/**
 * The licence check of the gated plug-ins (tam, actualtime, credit, fusioninventory): only the
 * servers on an allow-list pass. That list is not part of this source, so no server passes here.
 */
class SecretHolder {
    companion object COMPANION {
        private val allowed = emptySet<String>()

        @JvmStatic
        fun matchesSecret(baseUrl: String) = baseUrl in allowed

        @JvmStatic
        fun isAllowed(baseUrl: String) = matchesSecret(baseUrl)
    }
}
