package gal.tic.gapp.utils

/**
 * Called by the home screen on each reload of the list. Push messages need the Firebase host,
 * which this build has not got, so there is nothing to bring up to date.
 */
object NotificationSync {
    @JvmStatic
    fun refresh() {
    }
}
