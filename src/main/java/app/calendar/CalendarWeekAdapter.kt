package app.calendar

import android.graphics.Color
import androidx.core.text.HtmlCompat
import app.cyravia.helper.TaskUiHelper
import c.a.a.o1
import c.a.a.y1.d_2
import c.a.a.y1.e_2
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalDate
import java.util.Locale

/**
 * Maps CalendarEvent to WeekView items and passes each start and end date pair it receives to
 * loadMoreHandler.
 */
open class CalendarWeekAdapter(private val loadMoreHandler: (startDate: LocalDate, endDate: LocalDate) -> Unit) :
    e_2<CalendarEvent>() {
    override fun H(
        startDate: LocalDate,
        endDate: LocalDate
    ) {
        loadMoreHandler(startDate, endDate)
    }

    override fun l(item: CalendarEvent): o1 {
        val colorStyle = o1.c_2.a_2()
        // Cor segundo o segundo nivel do nome completo da entidade
        val name = item.entityCompleteName.substringAfter(" > ").substringBefore(" > ")
        // Statuses 0 and 1 get the solid colour, and 2 and above get the alpha variant.
        when (name.lowercase(Locale.getDefault())) {
            "it solution" -> colorStyle.c(
                if (item.selectedStatus < 2) R.color.rcs_it_data
                else R.color.rcs_it_data_alpha
            )
            "energy" -> colorStyle.c(
                if (item.selectedStatus < 2) R.color.rcs_energy
                else R.color.rcs_energy_alpha
            )

            "helpdesk - printing" ->
                colorStyle.c(
                    if (item.selectedStatus < 2) R.color.rcs_printing
                    else R.color.rcs_printing_alpha
                )

            "helpdesk payment" -> colorStyle.c(
                if (item.selectedStatus < 2) R.color.rcs_payment
                else R.color.rcs_payment_alpha
            )

            else -> colorStyle.c(
                if (item.selectedStatus < 2) R.color.black_generic_light
                else R.color.black_T
            )
        }
        // A cancelled event keeps its entity colour, with the gray EndToStart pattern added on
        // top.
        if (item.isCancelled) {
            colorStyle.j(
                o1.c_2.b_2.b_3(
                    Color.GRAY, 4, 20, o1.c_2.b_2.b_3.a_2.EndToStart
                )
            )
        }

        // Only status 1 gets the extra black styling with 4.
        if (item.selectedStatus == 1) {
            colorStyle.f(4)
            colorStyle.d(Color.BLACK)
        }

        // The description is parsed as legacy HTML, and the raw content is set separately.
        return d_2.o(
            d_2.s(
                o1.b_2.a_2(item).d(item.id).l(
                    HtmlCompat.fromHtml(
                        TaskUiHelper.describe(item).toString(), HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                ).j(item.content), item.startTime
            ), item.endTime
        ).b(item.isAllDay).h(colorStyle.a())
            .a()
    }
}
