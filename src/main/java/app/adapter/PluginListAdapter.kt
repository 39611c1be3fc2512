/*
 * Fills each row of a plugin list from a SparseArray of Plugin objects, which by default is the
 * plugins held by the given ConfigGapp. The plugin's state drives most of the row: it picks the
 * status text, the colour bar, the background, the text colour, the logo opacity and whether the
 * status is bold. The logo comes from a bundled drawable, or from a URL through Picasso when there
 * is none. Tapping the author or the logo opens that plugin's link.
 */
package app.adapter

import android.content.Intent
import android.net.Uri
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.graphics.Typeface
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Plugin
import gal.tic.gapp.full.WhiteLabel.R

/**
 * The list is read on every bind and count, so a change to it shows only once the adapter is
 * notified.
 */
class PluginListAdapter(val configGapp: ConfigGapp, val userGapp: GlpiUser, val list: SparseArray<Plugin> = configGapp.plugins) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PluginViewHolder {
        return PluginViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.main_plugin_row, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val pluginHolder = holder as PluginViewHolder
        // keyAt turns the dense position into the sparse key, so rows follow key order: with keys
        // 3 and 7, position 1 shows the plugin stored under 7.
        val plugin = list[list.keyAt(position)]
        val context = pluginHolder.logo.context

        pluginHolder.version.apply {
            // Visibility is set on every bind, because a recycled row may still be hidden from an
            // earlier plugin with no version.
            visibility = if (plugin.version.isBlank()) View.GONE else View.VISIBLE
            if (plugin.version.isNotBlank())
                text = "${context.getString(R.string.version)}: ${plugin.version}"

        }

        // Any state not listed, including new ones, is shown as not installed.
        pluginHolder.status.text = context.getString(when (plugin.state) {
            Plugin.STATE_NOT_COMPATIBLE -> R.string.plugin_not_compatible
            Plugin.STATE_DISABLED -> R.string.plugin_disabled
            Plugin.STATE_OUTDATED -> R.string.plugin_outdated
            Plugin.STATE_GAPP_REQUIRED -> R.string.plugin_gapp_required
            Plugin.STATE_NOT_SUPPORTED -> R.string.not_supported_by_pro
            Plugin.STATE_ENABLED -> R.string.plugin_enabled
            else -> R.string.plugin_not_installed
        })

        pluginHolder.name.text = plugin.name

        pluginHolder.author.text = context.getString(R.string.author)
        pluginHolder.authorContent.text = plugin.author
        // Listeners are replaced on each bind, so a recycled row never opens the links of the
        // plugin it showed before.
        pluginHolder.authorContent.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, plugin.authorUrl)) }
        pluginHolder.logo.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, plugin.pluginUrl)) }

        // A logo resource id of 0 means no bundled drawable, so the image is fetched from logoUrl
        // instead.
        if (plugin.logo == 0) {
            Picasso.get().load(Uri.parse(plugin.logoUrl)).into(pluginHolder.logo)
        } else {
            pluginHolder.logo.setImageDrawable(ContextCompat.getDrawable(context, plugin.logo))
        }

        // Enabled is green, disabled or outdated is yellow, the three failure states are red and
        // any other state is grey.
        pluginHolder.colorBar.setBackgroundResource(when (plugin.state) {
            Plugin.STATE_NOT_COMPATIBLE -> R.color.red_not_found_T
            Plugin.STATE_ENABLED -> R.color.green_activated_T
            Plugin.STATE_DISABLED, Plugin.STATE_OUTDATED -> R.color.yellow_deactivated_T
            Plugin.STATE_GAPP_REQUIRED, Plugin.STATE_NOT_SUPPORTED -> R.color.red_not_found_T
            else -> R.color.grey_notfound
        })

        pluginHolder.logo.alpha = if (1 > plugin.state || 6 < plugin.state) 0.2F else 1F
        // Only usable plugins (enabled, disabled or outdated) get a white background; every other
        // state is covered with translucent grey.
        pluginHolder.disabledBackground.setBackgroundColor(ContextCompat.getColor(context,
                if (plugin.state == Plugin.STATE_ENABLED || plugin.state == Plugin.STATE_DISABLED || plugin.state == Plugin.STATE_OUTDATED) R.color.white else R.color.grey_notfound_transparent
        ))

        // One colour is shared by the name, the author label and the author text, so those three
        // always match.
        val textColor = when (plugin.state) {
            Plugin.STATE_ENABLED -> R.color.ticgal_logo_darkblue
            Plugin.STATE_NEW, Plugin.STATE_DISABLED, Plugin.STATE_OUTDATED -> R.color.black_generic
            else -> R.color.grey_background_T
        }
        pluginHolder.name.setTextColor(ContextCompat.getColor(context, textColor))
        pluginHolder.author.setTextColor(ContextCompat.getColor(context, textColor))
        pluginHolder.authorContent.setTextColor(ContextCompat.getColor(context, textColor))
        pluginHolder.status.setTypeface(null, if (1 > plugin.state || 6 < plugin.state) Typeface.BOLD else Typeface.NORMAL)
    }

    override fun getItemCount() = list.size()

    /**
     * The child views are looked up once per inflated row and reused on each rebind.
     */
    class PluginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val logo: ImageView = itemView.findViewById(R.id.plugin_list_logo)
        val name: TextView = itemView.findViewById(R.id.plugin_list_name)
        val author: TextView = itemView.findViewById(R.id.plugin_list_autor)
        val authorContent: TextView = itemView.findViewById(R.id.plugin_list_autor_content)
        val disabledBackground: ConstraintLayout = itemView.findViewById(R.id.plugin_list_disabledbackground)
        val version: TextView = itemView.findViewById(R.id.plugin_list_version)
        val colorBar: ConstraintLayout = itemView.findViewById(R.id.plugin_list_colorbar)
        val status: TextView = itemView.findViewById(R.id.plugin_list_status)
    }
}
