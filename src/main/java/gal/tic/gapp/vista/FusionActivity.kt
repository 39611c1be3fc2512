/*
 * Settings screen for linking the device to an inventory agent app. One preference opens the
 * agent's store page, and the other opens the agent through a deep link that carries a saved QR
 * string. onCreate shows the preference fragment and starts FetchFusionConfigTask, and onResponse
 * saves the returned string under "fusion_qr_code" in the "perfil" preferences. The preferences
 * are looked up in onStart, then given listeners and enabled states in onResume, so those steps
 * depend on that lifecycle order.
 */
package gal.tic.gapp.vista

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.callback.ApiCallback
import app.cyravia.task.FetchFusionConfigTask
import app.cyravia.util.AppUtils
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R

class FusionActivity : BaseActivity(), ApiCallback {
	private lateinit var sharedPreferences: SharedPreferences
	private lateinit var settingsFragment : SettingsFragment
	private lateinit var installGlpiAgent: Preference
	private lateinit var configGlpiClient: Preference

	/**
	 * Enables exactly one of the two preferences: configuring when the agent package is installed,
	 * installing otherwise.
	 */
	private fun refreshAgentPreferences() {
		if (AppUtils.isPackageInstalled("org.glpi.inventory.agent", packageManager)) {
			configGlpiClient.isEnabled = true
			installGlpiAgent.isEnabled = false
		} else {
			configGlpiClient.isEnabled = false
			installGlpiAgent.isEnabled = true
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings_activity)
		settingsFragment = SettingsFragment()
		supportFragmentManager.beginTransaction()
				.replace(R.id.settings, settingsFragment)
				.commit()
		supportActionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
			it.title = intent.getStringExtra("NAME")
		}
		val config = intent.getParcelableExtra<ConfigGapp>("CONFIG")
		val user = intent.getParcelableExtra<GlpiUser>("USER")
		// Request code 0 is never checked by onResponse, which treats every callback as this
		// fetch. Both extras must be present or !! throws.
		FetchFusionConfigTask(this, 0, user!!, config!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
		sharedPreferences = getSharedPreferences("perfil", Context.MODE_PRIVATE)
	}
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				onBackPressed()
				true
			} else -> false
		}
	}

	override fun onResume() {
		super.onResume()
		installGlpiAgent.setOnPreferenceClickListener {
			val intent = Intent(Intent.ACTION_VIEW)
			intent.data = Uri.parse("https://play.google.com/store/apps/details?id=org.glpi.inventory.agent")
			intent.setPackage("com.android.vending")
			// If no activity in the store package can handle the intent, a toast with the error
			// string is shown instead of calling startActivity.
			if  (intent.resolveActivity(packageManager) != null) {
				startActivity(intent)
			} else {
				AppUtils.showToast(this, getString(R.string.error))
			}
			true
		}
		configGlpiClient.setOnPreferenceClickListener {
			val intent = Intent(Intent.ACTION_VIEW)
			// The stored QR string is appended, URL-encoded, as the data value. It is empty when
			// none has been saved.
			intent.data = Uri.parse("https://glpi-project.github.io/android-inventory-agent/deeplink?data=${Uri.encode(sharedPreferences.getString("fusion_qr_code", ""))}")
			intent.setPackage("org.glpi.inventory.agent")
			if  (intent.resolveActivity(packageManager) != null) {
				startActivity(intent)
			} else {
				AppUtils.showToast(this, getString(R.string.error))
			}
			true
		}
		refreshAgentPreferences()
		val qr= sharedPreferences.getString("fusion_qr_code", "")
		// Runs after refreshAgentPreferences, so a blank QR overrides it. With the agent installed
		// and nothing saved, both preferences end up disabled.
		if (qr.isNullOrBlank()) {
			configGlpiClient.isEnabled = false
		}
	}

	override fun onStart() {
		super.onStart()
		// Done here rather than in onCreate because commit() is asynchronous, so the fragment's
		// preferences are not available right after it.
		installGlpiAgent = settingsFragment.findPreference("download_fusion")!!
		configGlpiClient = settingsFragment.findPreference("register_fusion")!!
	}

	override fun onResponse(code: Int, result: Boolean, error: GlpiApiError, obj: Any?) {
		if (result) {
			// Every successful response overwrites the saved string, even with a blank one. The
			// refresh only runs when the string is non-blank, and it re-enables configuring if the
			// agent is installed.
			sharedPreferences.edit().putString("fusion_qr_code", error.getMessage("")).apply()
			if (error.getMessage("").isNotBlank()) refreshAgentPreferences()
		}
	}

	class SettingsFragment : PreferenceFragmentCompat() {
		override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
			setPreferencesFromResource(R.xml.root_fusion, rootKey)
		}
	}

}
