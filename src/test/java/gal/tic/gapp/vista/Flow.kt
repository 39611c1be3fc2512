package gal.tic.gapp.vista

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.google.android.material.textfield.TextInputLayout
import app.callback.ApiCallback
import app.cyravia.util.TicketApiLauncher
import com.squareup.picasso.PicassoProvider
import gal.tic.gapp.controlador.ThreeTenABPInitProvider
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** What the screen tests share: the stand-in server, waiting for the app's calls, logging in. */
object Flow {
    lateinit var server: StubServer

    fun start() {
        server = StubServer.start(0)
        // The host starts the manifest's providers before any screen; in a sandbox that already
        // loaded the time-zone rules the repeat start throws, and the screens' own init then passes.
        runCatching { Robolectric.setupContentProvider(ThreeTenABPInitProvider::class.java) }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    /** Runs the main looper (and its clock) until cond holds; the app's calls run on real threads. */
    fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun type(activity: Activity, field: Int, text: String) =
        activity.findViewById<TextInputLayout>(field).editText!!.setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** The next screen the activity started, once it has started one. */
    fun started(activity: Activity): Intent {
        waitUntil("a started screen") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Logs in through the form; gives the intent LoginActivity opened the home screen with. */
    fun logIn(user: String, password: String): Intent {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        type(login, R.id.login_server, server.baseUrl())
        type(login, R.id.login_user, user)
        type(login, R.id.login_password, password)
        click(login, R.id.login_button)
        return started(login)
    }

    /** Waits for one successful answer and gives its data. */
    fun answer(start: (ApiCallback) -> Unit): Any? {
        var got: Triple<Boolean, GlpiApiError, Any?>? = null
        start(ApiCallback { _, ok, error, data -> got = Triple(ok, error, data) })
        waitUntil("the answer") { got != null }
        assertTrue(got!!.second.toString(), got!!.first)
        return got!!.third
    }

    /** Points config at the stand-in and opens login's session with its full session data in user. */
    fun session(login: String, password: String, config: ConfigGapp, user: GlpiUser) {
        config.protocol = "http"
        config.host = "127.0.0.1:" + server.port()
        user.authToken = answer { TicketApiLauncher.login(login, password, it, 0, config) } as String
        answer { TicketApiLauncher.fetchFullSession(it, 0, user, config) }
    }
}
