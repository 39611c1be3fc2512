package app.cyravia.util

/** Push texts carry emoji as \uXXXX escapes (surrogate pairs); this turns them back into characters. */
object EmojiParser {
    @JvmStatic
    fun expandEmoji(text: String) = Regex("\\\\u([0-9a-fA-F]{4})").replace(text) { it.groupValues[1].toInt(16).toChar().toString() }
}
