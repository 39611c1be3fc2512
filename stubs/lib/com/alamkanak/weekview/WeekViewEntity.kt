// Part of the Android-Week-View stand-in (see WeekView.kt): what the view shows, held as built.
package com.alamkanak.weekview

import org.threeten.bp.LocalDateTime

sealed class WeekViewEntity {
    class Event<T>(
        val id: Long, val title: CharSequence, val subtitle: CharSequence?, val startTime: LocalDateTime,
        val endTime: LocalDateTime, val isAllDay: Boolean, val style: Style, val data: T
    ) : WeekViewEntity() {
        class Builder<T>(private val data: T) {
            private var id = 0L
            private var title: CharSequence = ""
            private var subtitle: CharSequence? = null
            internal var startTime: LocalDateTime? = null
            internal var endTime: LocalDateTime? = null
            private var allDay = false
            private var style = Style()

            fun setId(id: Long) = apply { this.id = id }
            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setSubtitle(subtitle: CharSequence) = apply { this.subtitle = subtitle }
            fun setAllDay(isAllDay: Boolean) = apply { allDay = isAllDay }
            fun setStyle(style: Style) = apply { this.style = style }
            fun build(): WeekViewEntity = Event(id, title, subtitle, startTime!!, endTime!!, allDay, style, data)
        }
    }

    /**
     * The stub keeps only these four style settings. The library's Style can also set text colour
     * and corner radius, which this stub cannot.
     */
    class Style {
        var backgroundColorResource: Int? = null
            internal set
        var pattern: Pattern? = null
            internal set
        var borderWidth: Int? = null
            internal set
        var borderColor: Int? = null
            internal set

        class Builder {
            private val style = Style()

            fun setBackgroundColorResource(resId: Int) = apply { style.backgroundColorResource = resId }
            fun setPattern(pattern: Pattern) = apply { style.pattern = pattern }
            fun setBorderWidth(width: Int) = apply { style.borderWidth = width }
            fun setBorderColor(color: Int) = apply { style.borderColor = color }
            fun build() = style
        }

        /**
         * The stub has only the lined pattern. The library also offers a dotted pattern.
         */
        sealed class Pattern {
            class Lined(val color: Int, val strokeWidth: Int, val spacing: Int, val direction: Direction = Direction.StartToEnd) :
                Pattern() {
                enum class Direction { StartToEnd, EndToStart }
            }
        }
    }
}
