/*
 * Logs a user in, then runs a fixed chain of server calls, each started from the answer to the one
 * before. onCreate fills the form from saved preferences and may log in at once. logIn saves the
 * address and login and starts the chain. onResponse is the ApiCallback for every step: it tells
 * the steps apart by request code, keeps the entity and profile lists between steps, and at the
 * end opens the home screen with everything collected. Any failed step stops the chain and shows
 * the error.
 */
package gal.tic.gapp.vista

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import app.callback.ApiCallback
import app.config.AppConfig
import app.cyravia.task.BasicInfoTask
import app.cyravia.task.PluginListTask
import app.cyravia.util.CustomDialog
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.TokenState
import gal.tic.gapp.full.WhiteLabel.R

/**
 * The launcher: logs in (with the form, or with the saved login when "logged" is saved), loads the
 * session data the home screen needs, one call after the other, and opens MainActivityNew.
 * Extras: "logout" (stay on the form, saved login cleared), "token_state" (the session expired:
 * restore its profile, entity and ticket).
 */
class LoginActivity : BaseActivity(), ApiCallback {

    /**
     * Request codes of the chain, one per step; onResponse picks the next call by them, so each
     * must stay distinct.
     */
    companion object {
        const val LOGIN = 1
        const val CHANGE_PROFILE = 2
        const val CHANGE_ENTITY = 3
        const val FULL_SESSION = 4
        const val GLPI_CONFIG = 5
        const val PLUGINS = 6
        const val BASIC_INFO = 7
        const val ENTITIES = 8
        const val PROFILES = 9
        const val ACTIVE_ENTITY = 10
    }

    /**
     * config and user are filled in place by the calls and handed to the home screen whole.
     */
    private val config = ConfigGapp()
    private val user = GlpiUser()
    private var tokenState: TokenState? = null
    /**
     * The list answers are held here from their steps until ACTIVE_ENTITY puts them into the home
     * screen's intent.
     */
    private var entities = ""
    private var profiles = ""
    /**
     * Lazy so the lookups run only after setContentView; onCreate first reads them below that
     * call.
     */
    private val serverField by lazy { findViewById<TextInputLayout>(R.id.login_server) }
    private val userField by lazy { findViewById<TextInputLayout>(R.id.login_user) }
    private val passwordField by lazy { findViewById<TextInputLayout>(R.id.login_password) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val prefs = getProfilePreferences()
        // The logout extra clears the saved login before it is read, so the user field starts
        // empty and the auto-login below does not run.
        if (intent.getBooleanExtra("logout", false))
            prefs.edit().putString("user", "").putString("pass", "").putBoolean("logged", false).apply()
        tokenState = intent.getParcelableExtra("token_state")
        if (prefs.contains("server_address"))
            serverField.editText!!.setText(prefs.getString("protocol", "") + "://" + prefs.getString("server_address", ""))
        userField.editText!!.setText(prefs.getString("user", ""))
        findViewById<View>(R.id.login_button).setOnClickListener {
            val fields = listOf(serverField, userField, passwordField)
            for (field in fields)
                // Each tap sets or clears every field's error, so an earlier error goes away once
                // its field is filled.
                field.error = if (field.editText!!.text.isNullOrBlank()) getString(R.string.error_empty_field) else null
            if (fields.all { it.error == null })
                logIn(serverField.editText!!.text.toString(), userField.editText!!.text.toString(), passwordField.editText!!.text.toString())
        }
        // The auto-login takes the address from the server field, so it depends on that field
        // having been filled from the saved address above.
        if (prefs.getBoolean("logged", false))
            logIn(serverField.editText!!.text.toString(), prefs.getString("user", "")!!, prefs.getString("pass", "")!!)
    }

    /** The address gives the protocol ("https" when it names none) and the host, path included. */
    private fun logIn(address: String, name: String, password: String) {
        // For example "host/glpi/" has no "://": the protocol falls back to
        // AppConfig.API_PROTOCOL, and the host, taken as the whole string, becomes "host/glpi"
        // once the trailing slash is trimmed.
        config.protocol = address.substringBefore("://", AppConfig.API_PROTOCOL)
        config.host = address.substringAfter("://").trimEnd('/')
        // The login is saved before the call, but "logged" is set true only once the whole chain
        // has succeeded.
        getProfilePreferences().edit().putString("server_address", config.host).putString("protocol", config.protocol)
            .putString("user", name).putString("pass", password).apply()
        showLoading(true)
        TicketApiLauncher.login(name, password, this, LOGIN, config)
    }

    private fun showLoading(loading: Boolean) {
        findViewById<View>(R.id.login_progress).visibility = if (loading) View.VISIBLE else View.GONE
        // The button stays disabled while a chain runs, so a second tap cannot start another one.
        findViewById<View>(R.id.login_button).isEnabled = !loading
    }

    override fun onResponse(requestCode: Int, valid: Boolean, glpiApiError: GlpiApiError, result: Any?) {
        // A failure at any step ends the chain here: the form becomes usable again and the next
        // step is never started.
        if (!valid) {
            showLoading(false)
            CustomDialog().setPositiveButton(getString(R.string.ok), null).show(this, getString(R.string.error), glpiApiError, 1)
            return
        }
        val state = tokenState
        when (requestCode) {
            // With a saved token_state the chain first restores its profile and entity, then joins
            // the usual path at FULL_SESSION.
            LOGIN -> {
                user.authToken = result as String
                if (state == null) TicketApiLauncher.fetchFullSession(this, FULL_SESSION, user, config)
                else TicketApiLauncher.changeProfile(state.profileId, this, CHANGE_PROFILE, user, config)
            }
            // Reached only from LOGIN with a non-null state, which the !! relies on.
            CHANGE_PROFILE -> TicketApiLauncher.changeEntity(
                Entity(state!!.entityId, ""), state.recursivityValue, false, this, CHANGE_ENTITY, user, config
            )
            CHANGE_ENTITY -> TicketApiLauncher.fetchFullSession(this, FULL_SESSION, user, config)
            FULL_SESSION -> TicketApiLauncher.fetchGlpiConfig(this, GLPI_CONFIG, user, config)
            GLPI_CONFIG -> PluginListTask(this, PLUGINS, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            PLUGINS -> BasicInfoTask(this, BASIC_INFO, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            BASIC_INFO -> TicketApiLauncher.fetchEntities(this, ENTITIES, user, config)
            ENTITIES -> {
                entities = result as String
                TicketApiLauncher.fetchProfiles(this, PROFILES, user, config)
            }
            PROFILES -> {
                profiles = result as String
                TicketApiLauncher.fetchActiveEntities(this, ACTIVE_ENTITY, user, config)
            }
            ACTIVE_ENTITY -> {
                // As in the home screen, the recursive flag comes back as the message.
                user.isRecursive = glpiApiError.message.toBoolean()
                user.entity = result as Entity
                getProfilePreferences().edit().putBoolean("logged", true).apply()
                val main = Intent(this, MainActivityNew::class.java).putExtra("ENTITYLIST", entities)
                    .putExtra("PROFILELIST", profiles).putExtra("CONFIG", config).putExtra("USER", user)
                // A ticket from the expired session wins over a TICKET extra, which
                // RedirectLoginActivity passes in from a notification; a ticket id of 0 counts as
                // none.
                if (state != null && state.ticketId != 0)
                    main.putExtra("TICKET", state.ticketId).putExtra("SCREEN", state.ticketScreen)
                else if (intent.hasExtra("TICKET")) main.putExtra("TICKET", intent.getIntExtra("TICKET", 0))
                startActivity(main)
                // finish removes the login screen, so going back from the home screen does not
                // return to it.
                finish()
            }
        }
    }
}
