package app.calendar

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.android.ext.isToday
import app.cyravia.helper.TaskUiHelper
import app.cyravia.task.PlanningTaskFetcher
import app.cyravia.util.CustomDialog
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.threetenabp.scrollToDateTime
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.MainActivityNew
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime

class CalendarActivityPresenter(private val activity: MainActivityNew) {
    private val weekView by lazy {
        activity.findViewById<WeekView>(R.id.calendar_view)
    }
    private val loadedDates by lazy {
        ArrayList<LocalDate>()
    }
    private val events by lazy {
        ArrayList<CalendarEvent>()
    }
    private lateinit var calendarAdapter: CalendarWeekAdapter

    /**
     * Creates the progress dialog once and then reuses it. Turning loading off only hides it, so
     * the same instance is shown again next time.
     */
    private fun toggleLoading(on: Boolean) {
        if (on) {
            if (activity.progressDialog == null) activity.progressDialog =
                CustomDialog.createLoadingDialog(activity)
            activity.progressDialog?.show()
            // Estado de carga: de 2 pasa a 1; se aínda non hai estado, queda en 0
            if (activity.viewModel.loadingStatus.value != null) {
                if (activity.viewModel.loadingStatus.value == 2) activity.viewModel.loadingStatus.value =
                    1
            } else activity.viewModel.loadingStatus.value = 0
        } else activity.progressDialog?.hide()
    }

    fun clearEvents() {
        events.clear()
        loadedDates.clear()
    }

    /**
     * Pide os eventos a partir de [startDate] se esa data aínda non se cargou e
     * actualiza o adaptador do calendario coa resposta.
     *
     * @param startDate Data desde a que cargar o calendario.
     * @param endDate   Data final do intervalo visible.
     */
    fun loadMoreDates(startDate: LocalDate, endDate: LocalDate) {
        if (startDate.isEqual(LocalDate.now()))// Posicionar na data e hora actual
            weekView.scrollToDateTime(LocalDateTime.now())
        // An already loaded date sends no request. It only flips the status: coming back to today
        // turns 1 into 2, and any other date turns 2 into 1.
        if (loadedDates.contains(startDate)) {
            if (startDate.isToday()) {
                if (activity.viewModel.loadingStatus.value == 1) activity.viewModel.loadingStatus.value =
                    2
            } else if (activity.viewModel.loadingStatus.value == 2) activity.viewModel.loadingStatus.value =
                1
            return
        }
        toggleLoading(true)
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val response = PlanningTaskFetcher.fetch(
                startDate, activity.userGapp, activity.configGapp
            )
            // A true "result" means success. Otherwise the errors from "array" go to the activity
            // with code 999.
            if (response.get("result").asBoolean) {
                val glpiEvents: java.util.ArrayList<CalendarEvent> = arrayListOf()
                withContext(Dispatchers.Default) {
                    TaskUiHelper.parseCalendarEvents(activity, glpiEvents, response)
                }
                // The list keeps the events of every date loaded, so a date already loaded stays shown.
                withContext(Dispatchers.Main) {
                    events.addAll(glpiEvents)
                    calendarAdapter.submitList(events)
                }
            } else response.get("array")?.let {
                activity.onResponse(
                    999, false, GlpiApiError.parse(it.asJsonArray), null
                )
            }
            // The coroutine runs on IO, so the dialog is hidden on Main. This happens on both the
            // success and the error path.
            withContext(Dispatchers.Main) {
                toggleLoading(false)
            }
        }
        // This runs right after the launch, before the response arrives. A second call for the
        // same date returns early while the first is still loading. A failed date is never retried
        // until the dates are cleared.
        loadedDates.add(startDate)
    }

    /** Función que podemos pasar como referencia para lanzar o proceso de carga inicial de datos.
     * Só carga se hoxe está dentro do intervalo visible.
     */
    fun loadMoreDatesInit(startDate: LocalDate, endDate: LocalDate) {
        // Both ends are excluded. With Mon–Sun visible and today being Mon or Sun, nothing loads.
        if (!startDate.isEqual(endDate) && LocalDate.now().isAfter(startDate) && LocalDate.now()
                .isBefore(endDate)
        ) {
            toggleLoading(true)
            loadMoreDates(LocalDate.now(), LocalDate.now())
        }
    }

    /**
     * Esquece as datas xa cargadas e os seus eventos e refresca o adaptador do calendario.
     */
    fun reloadCalendar() {
        clearEvents()
        calendarAdapter.refresh()
    }

    fun setupWeekView() {
        weekView.minHour = activity.configGapp.startTime.hour
        // A maxHour of 0 becomes 24, so the view runs to the end of the day.
        weekView.maxHour =
            if (activity.configGapp.endTime.hour == 0) 24 else activity.configGapp.endTime.hour
        calendarAdapter = object : CalendarWeekAdapter(::loadMoreDatesInit) {
            override fun onRangeChanged(firstVisibleDate: LocalDate, lastVisibleDate: LocalDate) {
                this@CalendarActivityPresenter.loadMoreDates(firstVisibleDate, lastVisibleDate)
            }

            override fun onEventClick(data: CalendarEvent) {
                TaskUiHelper.openTask(activity, data, activity.userGapp, activity.configGapp)
            }
        }
        weekView.adapter = calendarAdapter
    }

    fun setWeekViewVisible(visible: Boolean) {
        weekView.visibility = if (visible) View.GONE else View.VISIBLE
    }
}
