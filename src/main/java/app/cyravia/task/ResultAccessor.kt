package app.cyravia.task

import gal.tic.gapp.elementos.GlpiApiError

class ResultAccessor(private val task: ItemDetailsTask) {
    fun get() = task.result
    fun set(objectTuResul: Any?) {
        // Null is accepted; any other non-GlpiApiError value throws ClassCastException.
        task.result = objectTuResul as GlpiApiError?
    }
}
