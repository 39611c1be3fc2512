package gal.tic.gapp.elementos

/** A running timer of a task: type 1 is actual time, 2 a travel leg. */
abstract class GappTimeUnit(val type: Int) {
    abstract var ticketId: Int
    abstract var actiontime: Int

    fun describeContents(): Int = 0
}
