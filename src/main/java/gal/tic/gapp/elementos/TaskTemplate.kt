/*
 * Turns a task-template tree node into a template whose fields fall back to defaults, and orders
 * templates by name.
 */
package gal.tic.gapp.elementos

import app.cyravia.helper.LinkIdParser
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** A task template; templates sort by name. */
class TaskTemplate(val name: String) : Comparable<TaskTemplate> {
    var content: String = ""
    var isPrivate: Boolean = false
    var state: Int = 0
    var actualTime: Int = 0
    var category = Category("0", 0)

    class Category(val categoryName: String, val categoryId: Int)

    /** From a node of the task-template tree, whose link holds the TaskTemplate row (expand_dropdowns). */
    constructor(item: SearchableTaskTemplate) : this(item.name) {
        // A node whose link is not a JSON object keeps every default.
        val row = item.link as? JsonObject ?: return
        content = row["content"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        // Only an is_private of 1 marks the template private; 0, a missing value or a null value
        // leave it public.
        isPrivate = row["is_private"]?.takeIf { it.isJsonPrimitive }?.asInt == 1
        state = row["state"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        actualTime = row["actiontime"]?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        // The id comes from the links entry with rel TaskCategory. The name is the raw
        // taskcategories_id value, or "0".
        category = Category(row["taskcategories_id"]?.takeIf { it.isJsonPrimitive }?.asString ?: "0",
            LinkIdParser.getIdForRel(row.getAsJsonArray("links") ?: JsonArray(), "TaskCategory"))
    }

    override fun compareTo(other: TaskTemplate) = name.compareTo(other.name)
}
