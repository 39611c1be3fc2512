/*
 * Returns a context whose copied configuration carries the saved language tag. A missing or "def"
 * value returns the given context itself.
 */
package app.cyravia.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Wraps a context in the language saved under "Locale.Helper.Selected.Language" ("def": the system's). */
object LocaleHelper {
    @JvmStatic
    fun wrap(context: Context): Context {
        val code = context.getSharedPreferences("perfil", Context.MODE_PRIVATE)
            .getString("Locale.Helper.Selected.Language", "def")
        if (code == null || code == "def") return context
        // The copy leaves the original context's resources unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(code))
        return context.createConfigurationContext(configuration)
    }
}
