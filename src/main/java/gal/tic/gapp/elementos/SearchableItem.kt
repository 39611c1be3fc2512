/*
 * Pickers build trees of these nodes, each keeping its parent and its children. Subclasses add the
 * fields one picker needs, and two searches walk a tree to find a node.
 */
package gal.tic.gapp.elementos

/**
 * A node of the trees the pickers show. Only nodes with a link can be chosen; the root is a node
 * named "root" without one.
 */
open class SearchableItem(var name: String) {
    var id: Int? = null
    var title: String? = null
    var link: Any? = null
    var parent: SearchableItem? = null
    val childs = ArrayList<SearchableItem>()
    /**
     * Another name for childs: the same list.
     */
    val children: ArrayList<SearchableItem> get() = childs

    companion object {
        /**
         * Searches depth-first: the node itself, then each child's subtree in list order. The
         * first match wins, and null means none was found. A node whose id is null never matches.
         */
        @JvmStatic
        fun findById(id: Int, root: SearchableItem): SearchableItem? =
            if (root.id == id) root else root.childs.firstNotNullOfOrNull { findById(id, it) }

        @JvmStatic
        fun findByName(name: String, root: SearchableItem): SearchableItem? =
            if (root.name == name) root else root.childs.firstNotNullOfOrNull { findByName(name, it) }
    }
}

class SearchableEntity(name: String) : SearchableItem(name) {
    var completeName: String = name
    var isSelected = false
}

class SearchableProfile(name: String) : SearchableItem(name)

class SearchableCategory(name: String) : SearchableItem(name) {
    var completeName: String = name
    var isRequest = false
    var isIncident = false
}

class SearchableTaskCategory(name: String) : SearchableItem(name) {
    var completeName: String = name
}

class SearchableTaskTemplate(name: String) : SearchableItem(name)

class SearchableSolutionTemplate(name: String) : SearchableItem(name) {
    var entity: Entity? = null
    var comment: String = ""
    var content: String = ""
    var solutionType: SolutionType? = null

    class SolutionType(val id: Int, val name: String)
}
