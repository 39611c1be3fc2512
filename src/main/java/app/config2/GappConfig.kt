package app.config2

import android.content.Context
import app.config.AppConfig
import gal.tic.gapp.elementos.ConfigGapp

/**
 * The non-core API ("apirest.gapp.php", served beside the core API) and the plug-in checks.
 */
object GappConfig {
    /** Path of the non-core API, relative to ConfigGapp.baseUrl (which ends with "/"). */
    @JvmStatic fun apiPath(config: ConfigGapp): String = AppConfig.API_PATH

    /** Base of the calls made before any server is chosen (initOauth). */
    @JvmStatic fun getBaseUrl() = AppConfig.API_PROTOCOL + "://" + AppConfig.SERVER_HOST + "/"

    /** The extended plug-in (slot 2, filled from pluginList) is installed and active. */
    @JvmStatic fun isGappExtendedActive(config: ConfigGapp) = config.plugins[2]?.isActive == true

    /** Fills the server of config from the saved "perfil" preferences. */
    @JvmStatic fun configure(context: Context, config: ConfigGapp) {
        val prefs = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
        config.host = prefs.getString("server_address", "") ?: ""
        config.protocol = prefs.getString("protocol", AppConfig.API_PROTOCOL) ?: AppConfig.API_PROTOCOL
    }
}
