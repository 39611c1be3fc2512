package app.html

import android.app.Activity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser

/**
 * Called by the home screen once its session extras are read. Nothing in the first commit tells
 * what it prepared, and no job of the home needs more: it is left empty.
 */
object ConfigInitializer {
    @JvmStatic
    fun init(activity: Activity, config: ConfigGapp, user: GlpiUser) {
    }
}
