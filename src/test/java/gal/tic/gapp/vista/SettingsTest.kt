/*
 * Robolectric tests of the settings screen reached from the home drawer, each run against the
 * server that Flow.start() sets up and tearDown stops. settings() logs in as tech, picks Options
 * and builds SettingsActivity from the intent the home started. tap() clicks a preference by key
 * in the fragment under R.id.settings, and dialog() returns the latest dialog shown. The tests
 * follow each preference to the screen or dialog it opens, checking the saved values and the
 * intents it starts. recover() is shared by the recovery and reset tests and returns the dialog
 * that holds the server's answer.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The settings screen as the home's drawer opens it, and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    /** Logs in, opens the home and picks Options in its drawer. */
    private fun settings(): SettingsActivity {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("tech", "tech")).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_options, 0)
        return Robolectric.buildActivity(SettingsActivity::class.java, started(main)).setup().get()
    }

    /**
     * The !! fails the test with a NullPointerException when the key is not in the fragment's
     * preference tree.
     */
    private fun tap(settings: SettingsActivity, key: String) =
        (settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat)
            .findPreference<Preference>(key)!!.performClick()

    /**
     * Throws a ClassCastException if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun recover(settings: SettingsActivity, mail: String): AlertDialog {
        tap(settings, "recover_user")
        val ask = dialog()
        ask.findViewById<TextInputLayout>(R.id.user_recover_text)!!.editText!!.setText(mail)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The answer comes in a new dialog, so identity with ask, not equality, shows that the
        // reply has arrived.
        waitUntil("the answer") { dialog() !== ask }
        return dialog()
    }

    @Test
    fun languageChangeRestartsOnTheLogInInThatLanguage() {
        val settings = settings()
        tap(settings, "language")
        val list = dialog().findViewById<ListView>(R.id.language_listview)!!
        // The row is found by its label rather than its position, so reordering the languages does
        // not break the test. first() throws if no row reads Español.
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Español" }
        list.performItemClick(null, pos, 0)
        val restart = started(settings)
        assertEquals(LoginActivity::class.java.name, restart.component!!.className)
        // CLEAR_TOP must be set so that the restart drops the screens stacked above the log-in.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // Building the log-in from the restart intent checks that the chosen locale reaches the
        // new screen's resources, its hint and its button text.
        val login = Robolectric.buildActivity(LoginActivity::class.java, restart).setup().get()
        assertEquals("es", login.resources.configuration.locales[0].language)
        assertEquals("Dirección del servidor", login.findViewById<TextInputLayout>(R.id.login_server).hint)
        assertEquals("Iniciar sesión", login.findViewById<TextView>(R.id.login_button).text)
    }

    @Test
    fun aboutShowsTheVersionAndTheLibraries() {
        val settings = settings()
        tap(settings, "app_version")
        val about = Robolectric.buildActivity(AboutActivity::class.java, started(settings)).setup().get()
        // Only the start of the version text is checked; whatever follows the label is left free.
        assertTrue(about.findViewById<TextView>(R.id.about_textver).text.startsWith(about.getString(R.string.version)))
        assertTrue(listOf(R.id.logo_facebook, R.id.logo_instagram, R.id.logo_linkedin, R.id.logo_twitter, R.id.logo_youtube)
            .all { about.findViewById<ImageView>(it).drawable != null })
        val items = about.findViewById<ListView>(R.id.list_view_about)
        // Position 1 of the about list opens a dialog whose first entry is the library checked
        // below.
        items.performItemClick(null, 1, 0)
        assertEquals("ThreeTenABP", dialog().listView.adapter.getItem(0))
    }

    @Test
    fun advancedSettingsAreSavedAndBackRestartsTheApp() {
        val settings = settings()
        tap(settings, "advanced")
        val advanced = Robolectric.buildActivity(AdvancedSettingsActivity::class.java, started(settings)).setup().get()
        val fragment = advanced.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // 80 is the stored quality before any change.
        assertEquals(80, fragment.findPreference<SeekBarPreference>("jpg_quality")!!.value)
        // callChangeListener runs the preference's listener without changing the preference's own
        // value, so the saved numbers below show that the listener writes to the profile
        // preferences.
        fragment.findPreference<SeekBarPreference>("jpg_quality")!!.callChangeListener(60)
        fragment.findPreference<SeekBarPreference>("timeout_value")!!.callChangeListener(12)
        fragment.findPreference<Preference>("image_preview")!!.callChangeListener(false)
        val perfil = advanced.getProfilePreferences()
        assertEquals(60, perfil.getInt("jpg_quality", 0))
        assertEquals(12, perfil.getInt("timeout_value", 0))
        // The default passed here is true, so reading false proves that the value was written.
        assertEquals(false, perfil.getBoolean("image_preview", true))
        advanced.onBackPressed()
        // Back must start the next screen with CLEAR_TASK, which empties the current task first.
        assertTrue(started(advanced).flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun passwordRecoveryMailIsSent() {
        val answer = recover(settings(), "tech@helpdesk.example")
        assertTrue(answer.findViewById<TextView>(android.R.id.message)!!.text.contains("An email has been sent"))
    }

    @Test
    fun passwordResetFromTheMailLink() {
        val settings = settings()
        recover(settings, "tech@helpdesk.example")
        // The link has the shape of the server's lost-password page and carries the stub token.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "front/lostpassword.php?password_forget_token=stub-reset-token"))
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, link).setup().get()
        type(reset, R.id.user_mail, "tech@helpdesk.example")
        type(reset, R.id.user_password_first, "Newpass123!")
        click(reset, R.id.reset_password_button)
        // The wait ends only when a dialog titled with the information string is showing, so an
        // error dialog leaves the test waiting.
        waitUntil("the answer") { ShadowDialog.getLatestDialog()?.isShowing == true && dialog().findViewById<TextView>(R.id.alertTitle)?.text == reset.getString(R.string.information) }
        // A fresh log-in screen is given the new password, and the test ends by asking for the
        // screen that the log-in started.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.login_server, server.baseUrl())
        type(login, R.id.login_user, "tech")
        type(login, R.id.login_password, "Newpass123!")
        click(login, R.id.login_button)
        started(login)
    }

    @Test
    fun passwordWithQuoteAndBackslashIsResetAndLogsIn() {
        val mailSent = recover(settings(), "tech@helpdesk.example")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + "front/lostpassword.php?password_forget_token=stub-reset-token"))
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, link).setup().get()
        type(reset, R.id.user_mail, "tech@helpdesk.example")
        // The typed password contains a double quote and a backslash, characters that need
        // escaping when they go into a request body.
        type(reset, R.id.user_password_first, "My\"pass\\9")
        click(reset, R.id.reset_password_button)
        // Any dialog newer than the mail-sent one ends the wait. The next line then requires that
        // dialog to be the information dialog, not an error.
        waitUntil("the answer") { dialog() !== mailSent }
        assertEquals(reset.getString(R.string.information), dialog().findViewById<TextView>(R.id.alertTitle)!!.text)
        // The test ends by opening a session with the password exactly as it was typed.
        Flow.session("tech", "My\"pass\\9", ConfigGapp(), GlpiUser())
    }

    /** The first commit asks for a session with an empty user_token, which the server refuses. */
    @Test
    fun userCreationStopsAtTheRefusedSession() {
        val settings = settings()
        tap(settings, "new_user")
        val add = Robolectric.buildActivity(UserManagement::class.java, started(settings)).setup().get()
        type(add, R.id.user_mail, "new.user@helpdesk.example")
        type(add, R.id.user_name, "New")
        type(add, R.id.user_lastname, "User")
        click(add, R.id.btn_add_user)
        // Any dialog that is showing ends the wait; its title must then be the error string.
        waitUntil("the answer") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(add.getString(R.string.error), dialog().findViewById<TextView>(R.id.alertTitle)!!.text)
    }
}
