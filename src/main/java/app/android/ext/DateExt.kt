package app.android.ext

import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

/**
 * Compares against a fresh LocalDate.now() on every call.
 */
fun LocalDate.isToday(): Boolean = this.isEqual(LocalDate.now())

/**
 * Converts via toLocalDate() so it shares the LocalDate check.
 */
fun LocalDateTime.isToday(): Boolean = this.toLocalDate().isEqual(LocalDate.now())
