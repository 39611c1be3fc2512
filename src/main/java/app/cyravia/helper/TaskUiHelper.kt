/*
 * Supports the calendar task screens. It opens a task's ticket, builds an HTML label for an event,
 * and fills a list of CalendarEvent objects from a server JSON response.
 */
package app.cyravia.helper

import android.app.Activity
import android.content.Context
import app.calendar.CalendarEvent
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.utils.TicketLauncher
import org.threeten.bp.LocalDateTime

class TaskUiHelper {
    companion object {
        /**
         * The task ID is saved under REDIRECT_TASK in the profile preferences before the ticket
         * opens, so the ticket screen can pick it up. The activity must be a BaseActivity or the
         * cast throws.
         */
        fun openTask(activity: Activity,
                     item: CalendarEvent,
                     userGapp: GlpiUser,
                     configGapp:ConfigGapp
        ) {
            (activity as BaseActivity).getProfilePreferences().edit().putInt("REDIRECT_TASK", item.taskId).apply()
            TicketLauncher.open(activity, item.ticketId,configGapp,userGapp)
        }

        /**
         * The location segment is added only when the location is not blank. The whole label is
         * wrapped in bold tags.
         */
        fun buildLabel(item: CalendarEvent): StringBuilder {
            return StringBuilder().run {
                append("<b>")
                append("\uD83C\uDFE2 ${item.entity}")
                if (item.location.isNotBlank())
                    append("  |  \uD83D\uDCCD ${item.location}")

                append("  | \uD83D\uDCC4 ${item.ticketId} - ${item.title}").append("</b>")
            }
        }

        fun parseCalendarEvents(context: Context,
                                calendarList: ArrayList<CalendarEvent>,
                                json: JsonObject) {
            // Each element of "array" must be a JSON object. task_id is read both as a Long and as
            // an Int. A JSON null location becomes "". signed is true only when task_state is 2.
            // Dates that don't match DateFormats.dateTimeFormatter() throw during parsing.
            json.get("array").asJsonArray.forEach {
                it as JsonObject
                calendarList.add(
                    CalendarEvent(
                        it.get("task_id").asLong,
                        it.get("ticket_id").asInt,
                        it.get("task_id").asInt,
                        it.get("ticket_title").asString,
                        HtmlUtils.fromHtml(it.get("task_content").asString),
                        LocalDateTime.parse(it.get("task_begin_date").asString, DateFormats.dateTimeFormatter()),
                        LocalDateTime.parse(it.get("task_end_date").asString, DateFormats.dateTimeFormatter()),
                        0,
                        when (it.get("ticket_location")) {
                            is JsonNull -> ""
                            else -> it.get("ticket_location").asString
                        },
                        it.get("ticket_location_id").asInt,
                        it.get("ticket_entity").asString,
                        it.get("ticket_entity_id").asInt,
                        false,
                        false,
                        signed = it.get("task_state").asInt == 2,
                        entityCompleteName = it.get("entity_completename").asString
                    )
                )
            }
        }
    }
}
