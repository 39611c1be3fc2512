package app.cyravia.helper

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import app.cyravia.util.GappDataCache
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.Category
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.SearchableCategory
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.SearchableSolutionTemplate
import gal.tic.gapp.elementos.SearchableTaskCategory
import gal.tic.gapp.elementos.SearchableTaskTemplate

/**
 * API lists into the picker trees: ITIL categories, task categories, task templates and solution
 * templates go to the roots in GLPIClass; entities and profiles come back as new roots. Every
 * node that can be picked carries its id and a link (its JSON row).
 */
object PickerTrees {
    /**
     * Hangs each node, in name order, under the node whose complete name ("A > B") is its own less
     * the last part, or under root (always when flat).
     */
    private fun <T : SearchableItem> nest(root: SearchableItem, nodes: List<Pair<String, T>>, flat: Boolean = false) {
        val byPath = HashMap<String, SearchableItem>()
        for ((path, node) in nodes.sortedBy { it.first }) {
            val parent = (if (flat) null else byPath[path.substringBeforeLast(" > ", "")]) ?: root
            node.parent = parent
            parent.childs.add(node)
            byPath[path] = node
        }
    }

    private fun <T : SearchableItem> T.of(id: Int, row: JsonObject) = apply { this.id = id; link = row }

    /**
     * Rows of search/ITILCategory keyed by uid: complete name, id, incident, request. They also go,
     * as a flat list, to GappDataCache (AddWizard's category page).
     */
    @JvmStatic
    fun loadItilCategories(rows: JsonArray, user: GlpiUser) = nest(GLPIClass.resetCategoryRoot(), rows.map {
        val row = it.asJsonObject
        val path = row["ITILCategory.completename"].asString
        path to SearchableCategory(path.substringAfterLast(" > ")).of(row["ITILCategory.id"].asInt, row).apply {
            completeName = path
            isIncident = row["ITILCategory.is_incident"].asInt == 1
            isRequest = row["ITILCategory.is_request"].asInt == 1
        }
    }.also { nodes -> GappDataCache.setCategories(ArrayList(nodes.map { Category(it.second) })) })

    /** Rows of the non-core itilCategory call ({id, name, completename, is_incident, is_request}). */
    @JvmStatic
    fun loadGappCategories(rows: JsonArray) = nest(GLPIClass.resetCategoryRoot(), rows.map {
        val row = it.asJsonObject
        row["completename"].asString to SearchableCategory(row["name"].asString).of(row["id"].asInt, row).apply {
            completeName = row["completename"].asString
            isIncident = row["is_incident"].asInt == 1
            isRequest = row["is_request"].asInt == 1
        }
    })

    @JvmStatic
    fun loadTaskCategories(rows: JsonArray, user: GlpiUser) = nest(GLPIClass.resetTaskCategoryRoot(), rows.map {
        val row = it.asJsonObject
        row["completename"].asString to SearchableTaskCategory(row["name"].asString).of(row["id"].asInt, row)
            .apply { completeName = row["completename"].asString }
    })

    @JvmStatic
    fun loadTaskTemplates(rows: JsonArray) = nest(GLPIClass.resetTaskTemplateRoot(), rows.map {
        val row = it.asJsonObject
        row["name"].asString to SearchableTaskTemplate(row["name"].asString).of(row["id"].asInt, row)
    }, true)

    /** Rows of SolutionTemplate?expand_dropdowns=true (entity and type by name). */
    @JvmStatic
    fun loadSolutionTemplates(rows: JsonArray) = nest(GLPIClass.resetSolutionTemplateRoot(), rows.map {
        val row = it.asJsonObject
        row["name"].asString to SearchableSolutionTemplate(row["name"].asString).of(row["id"].asInt, row).apply {
            comment = row["comment"]?.takeIf { !it.isJsonNull }?.asString ?: ""
            content = row["content"]?.takeIf { !it.isJsonNull }?.asString ?: ""
            val links = row.getAsJsonArray("links") ?: JsonArray()
            solutionType = SearchableSolutionTemplate.SolutionType(LinkIdParser.getIdForRel(links, "SolutionType"), row["solutiontypes_id"].asString)
            entity = Entity(LinkIdParser.getIdForRel(links, "Entity"), row["entities_id"].asString)
        }
    }, true)

    /** myentities ({id, name = complete name}) into a new tree. */
    @JvmStatic
    fun toEntities(rows: JsonArray) = SearchableEntity("root").also { root ->
        nest(root, rows.map {
            val row = it.asJsonObject
            row["name"].asString to SearchableEntity(row["name"].asString.substringAfterLast(" > ")).of(row["id"].asInt, row)
                .apply { completeName = row["name"].asString }
        })
    }

    /** myprofiles ({id, name, ...}) into a new tree of one level. */
    @JvmStatic
    fun toProfiles(rows: JsonArray) = SearchableProfile("root").also { root ->
        nest(root, rows.map {
            val row = it.asJsonObject
            row["name"].asString to SearchableProfile(row["name"].asString).of(row["id"].asInt, row)
        }, true)
    }
}
