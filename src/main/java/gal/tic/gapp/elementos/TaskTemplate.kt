package gal.tic.gapp.elementos

/** A task template; templates sort by name. */
class TaskTemplate(val name: String) : Comparable<TaskTemplate> {
    override fun compareTo(other: TaskTemplate) = name.compareTo(other.name)
}
