/*
 * Turns CalendarEvent items into styled week-view entities for a paging week view, and hands each
 * load-more range straight to the handler given at construction. Each event's background comes
 * from the second " > " segment of its entity name and from its selectedStatus, and cancelled or
 * selected events get an extra pattern or border on top.
 */
package app.calendar

import android.graphics.Color
import androidx.core.text.HtmlCompat
import app.cyravia.helper.TaskUiHelper
import com.alamkanak.weekview.WeekViewEntity
import com.alamkanak.weekview.threetenabp.WeekViewPagingAdapterThreeTenAbp
import com.alamkanak.weekview.threetenabp.setEndTime
import com.alamkanak.weekview.threetenabp.setStartTime
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalDate
import java.util.Locale

open class CalendarWeekAdapter(private val loadMoreHandler: (startDate: LocalDate, endDate: LocalDate) -> Unit) :
    WeekViewPagingAdapterThreeTenAbp<CalendarEvent>() {
    override fun onLoadMore(
        startDate: LocalDate,
        endDate: LocalDate
    ) {
        loadMoreHandler(startDate, endDate)
    }

    override fun onCreateEntity(item: CalendarEvent): WeekViewEntity {
        val colorStyle = WeekViewEntity.Style.Builder()
        // Cor segundo o segundo nivel do nome completo da entidade
        val name = item.entityCompleteName.substringAfter(" > ").substringBefore(" > ")
        // Names are matched in lowercase, so their case does not matter. A selectedStatus below 2
        // picks the solid colour, and 2 or above picks the _alpha variant. Any unmatched name
        // falls back to the generic colours.
        when (name.lowercase(Locale.getDefault())) {
            "it solution" -> colorStyle.setBackgroundColorResource(
                if (item.selectedStatus < 2) R.color.rcs_it_data
                else R.color.rcs_it_data_alpha
            )
            "energy" -> colorStyle.setBackgroundColorResource(
                if (item.selectedStatus < 2) R.color.rcs_energy
                else R.color.rcs_energy_alpha
            )

            "helpdesk - printing" ->
                colorStyle.setBackgroundColorResource(
                    if (item.selectedStatus < 2) R.color.rcs_printing
                    else R.color.rcs_printing_alpha
                )

            "helpdesk payment" -> colorStyle.setBackgroundColorResource(
                if (item.selectedStatus < 2) R.color.rcs_payment
                else R.color.rcs_payment_alpha
            )

            else -> colorStyle.setBackgroundColorResource(
                if (item.selectedStatus < 2) R.color.black_generic_light
                else R.color.black_T
            )
        }
        if (item.isCancelled) {
            colorStyle.setPattern(
                WeekViewEntity.Style.Pattern.Lined(
                    Color.GRAY, 4, 20, WeekViewEntity.Style.Pattern.Lined.Direction.EndToStart
                )
            )
        }

        // Only status 1 gets this black border, which marks it apart from status 0, since both
        // share the same solid background.
        if (item.selectedStatus == 1) {
            colorStyle.setBorderWidth(4)
            colorStyle.setBorderColor(Color.BLACK)
        }

        // The label from buildLabel is parsed as HTML in legacy mode, so its markup shows as
        // styled text in the title.
        return WeekViewEntity.Event.Builder(item).setId(item.id).setTitle(
            HtmlCompat.fromHtml(
                TaskUiHelper.buildLabel(item).toString(), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        ).setSubtitle(item.content).setStartTime(item.startTime).setEndTime(item.endTime)
            .setAllDay(item.isAllDay).setStyle(colorStyle.build())
            .build()
    }
}
