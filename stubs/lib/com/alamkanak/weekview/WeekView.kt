// Stand-in for the week calendar view of the Android-Week-View library (its threetenabp module is
// in threetenabp/), which no registry here serves. It has only the members the app calls and does
// the plain work: it tells its adapter which dates are shown and which to fetch, holds the entities
// the adapter hands it and reports a click on one. No rendering engine: it draws nothing.
package com.alamkanak.weekview

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import org.threeten.bp.LocalDate

class WeekView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var minHour = 0
    var maxHour = 24
    var numberOfVisibleDays = 3

    /** The first date shown: today until the view is scrolled. */
    var firstVisibleDate: LocalDate = LocalDate.now()
        private set
    val lastVisibleDate: LocalDate get() = firstVisibleDate.plusDays(numberOfVisibleDays - 1L)

    /** The entities the adapter last handed over, in its order. */
    var entities: List<WeekViewEntity> = emptyList()
        internal set

    var adapter: Adapter<*>? = null
        set(value) {
            field = value
            entities = emptyList()
            value?.attach(this)
        }

    /** Shows date first; the adapter hears of it only when the visible range changes. */
    fun scrollToDate(date: LocalDate) {
        if (date == firstVisibleDate) return
        firstVisibleDate = date
        adapter?.onRangeChanged(firstVisibleDate, lastVisibleDate)
    }

    /** Stands in for a tap on the entity at position: its event's data goes to onEventClick. */
    fun performEntityClick(position: Int) = adapter?.click(entities[position])

    abstract class Adapter<T> {
        internal var weekView: WeekView? = null

        abstract fun onCreateEntity(item: T): WeekViewEntity

        open fun onEventClick(data: T) {}

        open fun onRangeChanged(firstVisibleDate: LocalDate, lastVisibleDate: LocalDate) {}

        /** Any thread may submit; the entities reach the view on the main thread. */
        fun submitList(elements: List<T>) {
            val shown = elements.map { onCreateEntity(it) }
            Handler(Looper.getMainLooper()).post { weekView?.entities = shown }
        }

        internal open fun attach(view: WeekView) {
            weekView = view
            onRangeChanged(view.firstVisibleDate, view.lastVisibleDate)
        }

        @Suppress("UNCHECKED_CAST")
        internal fun click(entity: WeekViewEntity) = onEventClick((entity as WeekViewEntity.Event<T>).data)
    }

    /** Asks for the events of the months around the first visible date when attached and on refresh. */
    abstract class PagingAdapter<T> : Adapter<T>() {
        open fun onLoadMore(startDate: LocalDate, endDate: LocalDate) {}

        fun refresh() {
            weekView?.let { it.entities = emptyList(); loadMore(it) }
        }

        override fun attach(view: WeekView) {
            super.attach(view)
            loadMore(view)
        }

        private fun loadMore(view: WeekView) {
            val start = view.firstVisibleDate.withDayOfMonth(1).minusMonths(1)
            onLoadMore(start, start.plusMonths(3).minusDays(1))
        }
    }
}
