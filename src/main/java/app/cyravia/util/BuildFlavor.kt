package app.cyravia.util

import gal.tic.gapp.BuildConfig

/** Edition checks on the build's flavor tier. */
object BuildFlavor {
    /** Every tier but Full is restricted: its timer notifications open nothing. */
    @JvmStatic
    fun isRestrictedBuild() = !BuildConfig.FLAVOR.equals("Full", ignoreCase = true)

    @JvmStatic
    fun isFull() = !isRestrictedBuild()

    /** The restricted tiers title the timer notification with the ticket; Full names the user's current ticket. */
    @JvmStatic
    fun usesTicketTitle() = isRestrictedBuild()

    @JvmStatic
    fun isDebug() = BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)
}
