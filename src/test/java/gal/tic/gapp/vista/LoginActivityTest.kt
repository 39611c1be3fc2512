/*
 * Tests the login screen against the server from Flow: a good login opens the home with the
 * session in its extras and stores the login, a wrong password shows the server's message, an
 * empty field is flagged on the form, and a logout intent clears the stored login. The tests read
 * the saved state through the same "perfil" preferences the app writes, and each test starts and
 * stops the server.
 */
package gal.tic.gapp.vista

import android.content.Context
import android.content.Intent
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Lazy, so the preferences are opened during a test, after Robolectric has set up the
     * application.
     */
    private val prefs by lazy {
        RuntimeEnvironment.getApplication().getSharedPreferences("perfil", Context.MODE_PRIVATE)
    }

    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun logInOpensTheHomeWithTheSessionAndSavesTheLogin() {
        // Flow.logIn gives the intent the login started, which is the home screen's intent with
        // the session extras.
        val home = Flow.logIn("tech", "tech")
        assertEquals(MainActivityNew::class.java.name, home.component!!.className)
        assertTrue(home.getStringExtra("ENTITYLIST")!!.contains("Helpdesk North"))
        assertTrue(home.getStringExtra("PROFILELIST")!!.contains("Technician"))
        // The stored host is the address and port with no scheme or path, even though the form was
        // given the full base URL.
        assertEquals("127.0.0.1:" + server.port(), home.getParcelableExtra<ConfigGapp>("CONFIG")!!.host)
        assertEquals("tech", home.getParcelableExtra<GlpiUser>("USER")!!.name)
        assertTrue(prefs.getBoolean("logged", false))
        // a later start logs in again without the form
        assertEquals(MainActivityNew::class.java.name,
            Flow.started(Robolectric.buildActivity(LoginActivity::class.java).setup().get()).component!!.className)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.login_server, server.baseUrl())
        type(login, R.id.login_user, "tech")
        type(login, R.id.login_password, "wrong")
        click(login, R.id.login_button)
        // The dialog only appears once the server has answered, so it is polled for.
        waitUntil("the error dialog") { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message)
        assertEquals("Incorrect username or password", message.text.toString())
        // A refused login starts no screen and leaves the saved flag false.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs.getBoolean("logged", false))
    }

    @Test
    fun anEmptyFieldGetsItsError() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.login_server, server.baseUrl())
        type(login, R.id.login_user, "tech")
        // The password is left blank.
        click(login, R.id.login_button)
        // The error is checked without waiting, so the empty-field check runs synchronously on the
        // click and before any request.
        assertEquals(login.getString(R.string.error_empty_field), login.findViewById<TextInputLayout>(R.id.login_password).error)
        // Only the blank field gets an error; the filled user field stays clear.
        assertNull(login.findViewById<TextInputLayout>(R.id.login_user).error)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun logoutStaysOnTheFormWithTheLoginCleared() {
        Flow.logIn("normal", "normal")
        // The "logout" extra makes the screen clear the saved login instead of logging in again.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra("logout", true)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // The default is true, so the check only passes if "logged" was actually written as false.
        assertFalse(prefs.getBoolean("logged", true))
        // The password is overwritten with an empty string rather than removed; a missing key
        // would return the null default and fail.
        assertEquals("", prefs.getString("pass", null))
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
