/*
 * Lists plugins for the ConfigGapp and GlpiUser passed in the launching intent, using a vertical
 * RecyclerView with a PluginListAdapter. The action bar shows a plugins title with an up arrow.
 */
package gal.tic.gapp.vista

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PluginListAdapter
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R

class PluginActivity : AppCompatActivity() {

    private val recyclerView : RecyclerView by lazy { findViewById(R.id.recycler_view) }
    /**
     * Lazy reads of the "CONFIG" and "USER" extras. Each one is null if the intent does not carry
     * it.
     */
    private val config by lazy { intent.getParcelableExtra<ConfigGapp>("CONFIG") }
    private val user by lazy { intent.getParcelableExtra<GlpiUser>("USER") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plugin)

        supportActionBar?.apply {
            title = getString(R.string.plugins)
            setDisplayHomeAsUpEnabled(true)
        }

        // If either extra is missing, no adapter or layout manager is set and the screen shows no
        // list.
        if (config != null && user != null) {
            recyclerView.adapter = PluginListAdapter(config!!,user!!)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.setHasFixedSize(true)
        }
    }
}
