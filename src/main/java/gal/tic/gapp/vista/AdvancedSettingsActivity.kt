/*
 * A settings screen hosts a preference fragment for three options: JPEG quality, a timeout value
 * and image preview. Their values are mirrored into the "perfil" SharedPreferences rather than
 * read from the fragment's own store. onCreate attaches the fragment and opens "perfil". onStart
 * looks up the three preferences and loads their values, with defaults of 80, 5 and true. onResume
 * attaches listeners that write each change back under the same key. Leaving through back or the
 * up arrow restarts LoginActivity in a cleared task.
 */
package gal.tic.gapp.vista

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.full.WhiteLabel.R

class AdvancedSettingsActivity : BaseActivity() {

    private lateinit var settingsFragment: SettingsFragment
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var timeout: SeekBarPreference
    private lateinit var jpgQuality: SeekBarPreference
    private lateinit var previewCheckbox: CheckBoxPreference

    /**
     * The superclass finishes this screen first, then LoginActivity is launched in a fresh task
     * that clears the back stack.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        settingsFragment = SettingsFragment()
        // onStart depends on this fragment having built its preferences by then, because each
        // findPreference result is forced with !! and throws if missing.
        supportFragmentManager.beginTransaction().replace(R.id.settings, settingsFragment).commit()
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.advanced_settings)
        }
        sharedPreferences = getSharedPreferences("perfil", MODE_PRIVATE)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return false
        }
    }

    override fun onResume() {
        super.onResume()
        // The listeners are attached here, after onStart has filled the lateinit fields. Returning
        // true accepts the change so the widget updates as well.
        jpgQuality.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            sharedPreferences.edit().putInt("jpg_quality", newValue as Int).apply()
            true
        }
        timeout.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            sharedPreferences.edit().putInt("timeout_value", newValue as Int).apply()
            true
        }
        previewCheckbox.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
            sharedPreferences.edit().putBoolean("image_preview", newValue as Boolean).apply()
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // Values from "perfil" override whatever the widgets hold. Each key must match
        // root_advanced_preferences, or the !! throws.
        jpgQuality = settingsFragment.findPreference("jpg_quality")!!
        jpgQuality.value = sharedPreferences.getInt("jpg_quality", 80)
        timeout = settingsFragment.findPreference("timeout_value")!!
        timeout.value = sharedPreferences.getInt("timeout_value", 5)
        previewCheckbox = settingsFragment.findPreference("image_preview")!!
        previewCheckbox.isChecked = sharedPreferences.getBoolean("image_preview", true)
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_advanced_preferences, rootKey)
        }
    }
}
