/*
 * Turns a timer JSON payload into one task event, either a waypoint or an actual-time record.
 * fromJson builds both candidates from the lastTimer object and picks one by comparing their dates
 * and waypoint details. It then scans the entries of array to set the chosen task's location.
 * Records only come from fromJson, since the constructor is private.
 */
package app.model

import app.cyravia.helper.DateFormats
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import kotlin.jvm.JvmStatic
import org.threeten.bp.LocalDateTime

/**
 * location is the only mutable field, because fromJson fills it in after the record is built.
 */
class TaskRecord private constructor(val type: EventKind, val taskId: Int, val glpiTaskId: Int, val date: LocalDateTime,
    val waypointType: Int, val isFinished: Boolean, var location: Int = 0) {

    enum class EventKind {
        WAYPOINT, ACTUALTIME
    }

    companion object {

        @JvmStatic
        fun fromJson(obj: JsonObject): TaskRecord? {
            var date: LocalDateTime
            // Both lastTimer and array must be present with the right JSON type, or these
            // accessors throw.
            val lastTimer = obj["lastTimer"].asJsonObject
            val array = obj["array"].asJsonArray

            // Waypoint
            var waypoint: TaskRecord? = null
            if (lastTimer["waypoint"] is JsonObject) {
                val waypointObj = lastTimer["waypoint"].asJsonObject
                val gappTaskId = waypointObj["gapp_task_id"].asInt
                val glpiTaskId = waypointObj["glpi_task_id"].asInt
                val type = waypointObj["type"].asInt
                // An open waypoint, whose date_end is JSON null, is dated by date_start and a
                // closed one by date_end. finished repeats that same test.
                date = if (waypointObj["date_end"] is JsonNull)
                    LocalDateTime.parse(waypointObj["date_start"].asString, DateFormats.dateTimeFormatter())
                else
                    LocalDateTime.parse(waypointObj["date_end"].asString, DateFormats.dateTimeFormatter())
                val finished = waypointObj["date_end"] !is JsonNull
                waypoint = TaskRecord(EventKind.WAYPOINT, gappTaskId, glpiTaskId, date, type, finished)
            }

            // ActualTime
            var actualTime: TaskRecord? = null
            if (lastTimer["actualtime"] is JsonObject) {
                val actualTimeObj = lastTimer["actualtime"].asJsonObject
                val taskId = actualTimeObj["tasks_id"].asInt
                date = if (actualTimeObj["actual_end"] is JsonNull)
                    LocalDateTime.parse(actualTimeObj["actual_begin"].asString, DateFormats.dateTimeFormatter())
                else
                    LocalDateTime.parse(actualTimeObj["actual_end"].asString, DateFormats.dateTimeFormatter())
                val finished = actualTimeObj["actual_end"] !is JsonNull
                // The single tasks_id fills both id fields, and the waypoint type is fixed at 0.
                actualTime = TaskRecord(EventKind.ACTUALTIME, taskId, taskId, date, 0, finished)
            }

            // Choose which TaskRecord to return.
            var final: TaskRecord? = waypoint
            // The actual-time record is chosen when there is no waypoint. It is also chosen when
            // it exists, its date differs from the waypoint's, and the waypoint is not type 2 with
            // differing ids. Example: a waypoint at 10:00 with ids 5 and 5 and an actual time at
            // 10:30 give the actual time. Equal dates keep the waypoint, and when neither
            // candidate exists the result is null.
            if (waypoint == null
                    || actualTime != null
                    && (!waypoint.date.isEqual(actualTime.date))
                    && !(waypoint.glpiTaskId != waypoint.taskId && waypoint.waypointType == 2)) {
                final = actualTime
            }

            // Try to find ticket_location_id of the Task
            final?.run {
                // When several entries match the task id, the last one's location wins. With no
                // match, location stays 0.
                for (jsonTicket in array) {
                    val ticketObj = jsonTicket as JsonObject
                    if (ticketObj["task_id"].asInt == taskId) {
                        location = ticketObj["ticket_location_id"].asInt
                    }
                }
            }

            return final
        }
    }
}
