/*
 * Turns a JSON array of ticket tasks into Task objects and stores each one in the GappDataCache
 * events. Each element gives the creation date, the user and technician, the action time, the
 * HTML-decoded content, the privacy flag, the state, the id, the category and two user ids taken
 * from its links; planning start and end are optional.
 */
package app.cyravia.helper

import app.cyravia.util.GappDataCache
import com.google.gson.JsonArray
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Task
import org.threeten.bp.LocalDateTime

/** A ticket's tasks (TicketTask?expand_dropdowns=true) into the GappDataCache events. */
class TaskStore {
    companion object {
        fun saveTasks(tasks: JsonArray, user: GlpiUser) {
            for (element in tasks) {
                val json = element.asJsonObject
                val links = json.getAsJsonArray("links")
                val task = Task(LocalDateTime.parse(json["date"].asString, FORMATTER), json["users_id"].asString,
                    json["users_id_tech"].asString, json["actiontime"].asInt, HtmlUtils.fromHtml(json["content"].asString),
                    json["is_private"].asInt, json["state"].asInt, json["id"].asInt, json["taskcategories_id"].asString,
                    LinkIdParser.getIdForRel(links, "User"), LinkIdParser.findIdByDelimiter(links, "User", true))
                // Both the begin and end keys must exist: a missing key gives null here and fails
                // the call, while a JSON null just leaves that planning time unset.
                if (!json["begin"].isJsonNull) task.planningStart = LocalDateTime.parse(json["begin"].asString, FORMATTER)
                if (!json["end"].isJsonNull) task.planningEnd = LocalDateTime.parse(json["end"].asString, FORMATTER)
                // An equal task already there is replaced by the new one.
                GappDataCache.getEvents().remove(task)
                GappDataCache.getEvents().add(task)
            }
        }
    }
}
