/*
 * Holds shared display strings and HTML anchor pieces; wrapInPermissionLink puts text inside a
 * complete anchor.
 */
package app.cyravia.util

class Strings {
    companion object Links {
        const val anonymousUser = "Anonymous User"

        const val licenseLinkOpen = "<a href=\"https://vendor.example/en/gapp-legal-license/\">"
        const val linkClose = "</a>"

        fun wrapInPermissionLink(string: String): String {
            // The closing tag comes from linkClose.
            return "<a href=\"https://vendor.example/en/you-dont-have-permission-to-perform-this-action-gapp\">${string}$linkClose"
        }
    }
}
