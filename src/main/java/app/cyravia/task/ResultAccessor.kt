package app.cyravia.task

import gal.tic.gapp.elementos.GlpiApiError

internal class ResultAccessor(private val task: ItemDetailsTask) {
    fun get() = task.result
    fun set(objectTuResul: Any?) {
        // Null or any other non-GlpiApiError value throws.
        task.result = objectTuResul as GlpiApiError
    }
}
