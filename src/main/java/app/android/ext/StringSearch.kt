/*
 * Returns the start index of each non-overlapping match. substr is used as a regex, not a literal,
 * and a null receiver gives an empty list.
 */
package app.android.ext

fun String?.indicesOf(substr: String, ignoreCase: Boolean = true): List<Int> =
        this?.let {
            (if (ignoreCase) Regex(substr, RegexOption.IGNORE_CASE) else Regex(substr))
                .findAll(it)
                .map { match -> match.range.first }
                .toList()
        } ?: emptyList()
