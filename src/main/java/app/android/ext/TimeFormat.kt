/*
 * Turns a duration in seconds or milliseconds into zero-padded hours and minutes, with seconds as
 * an option.
 */
package app.android.ext

fun Int.formatSeconds(withSeconds: Boolean) = formatDuration(this * 1_000L, withSeconds)

fun Long.formatMillis(withSeconds: Boolean) = formatDuration(this, withSeconds)

/**
 * For example, 3,661,000 ms splits into 1 h 1 m 1 s, giving "01h : 01m : 01s" with seconds and
 * "01h : 02m" without. Leftover milliseconds are dropped.
 */
private fun formatDuration(startingTime: Long, withSeconds: Boolean): String {
    val hours = startingTime / (3_600_000L)
    val minutes = (startingTime - 3_600_000L * hours) / (60_000L)
    var seconds = (startingTime - 3_600_000L * hours - 60_000L * minutes) / 1_000L

    var formattedMinutes = 0L
    var formattedHours = 0L
    if (withSeconds) {
        formattedHours = hours
        formattedMinutes = minutes
    } else {
        // Without seconds the minutes are rounded up, carrying into the hours
        formattedMinutes = if (seconds > 0) minutes + 1 else minutes
        formattedHours = hours
        // For example, 59 m 30 s rounds up to 60 minutes, which becomes 00 and adds one hour.
        if (formattedMinutes == 60L) {
            formattedMinutes = 0L
            formattedHours++
        }
    }
    // Padding adds a zero only below 10, so 100 or more hours print in full.
    val s = if (formattedHours < 10) "0$formattedHours" else formattedHours
    val m = if (formattedMinutes < 10) "0$formattedMinutes" else formattedMinutes
    val ss = if (seconds < 10) "0$seconds" else seconds
    return "${if (withSeconds) "${s}h : ${m}m : ${ss}s" else "${s}h : ${m}m"}"
}
