/*
 * A single test walks from the login screen to the home list or to the login error dialog. show,
 * texts and waitFor are its helpers, and the server is stopped on each normal way out, including
 * the early return when no user is given.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.squareup.picasso.PicassoProvider
import gal.tic.gapp.controlador.ThreeTenABPInitProvider
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.LoginActivity
import gal.tic.gapp.vista.MainActivityNew
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.File

/**
 * The start (README): the stand-in server on 127.0.0.1 and the app's launcher under Robolectric.
 * Each screen reached is written to target/screens/ as a PNG and its texts are printed. With
 * -Dstart.user and -Dstart.password it logs in and shows the home list.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private var shots = 0

    private fun show(root: View, name: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Numbered per run in call order, so the first file is 1-login.png.
        val file = File("target/screens/${++shots}-$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name ($file)")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Walks children depth-first in order; a hidden group drops its whole subtree, and only
     * non-blank TextView texts are kept, which includes buttons and edit texts as TextView
     * subclasses.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    /**
     * Polls for up to 20 seconds, idling the main looper every 20 ms so that posted work runs; on
     * timeout it simply returns and the caller goes on with whatever is there.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun field(activity: Activity, id: Int, text: String) =
        activity.findViewById<TextInputLayout>(id).editText!!.setText(text)

    @Test
    fun start() {
        // the host starts the manifest's providers
        Robolectric.setupContentProvider(ThreeTenABPInitProvider::class.java)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val server = StubServer.start(Integer.getInteger("stub.port", 0))
        println("stand-in server: " + server.baseUrl())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(login.window.decorView, "login")
        // Without start.user only the login screen is shown, and the elvis return still stops the
        // server.
        val name = System.getProperty("start.user") ?: return server.stop()
        field(login, R.id.login_server, "http://127.0.0.1:" + server.port())
        field(login, R.id.login_user, name)
        field(login, R.id.login_password, System.getProperty("start.password", ""))
        login.findViewById<View>(R.id.login_button).performClick()
        // Either a finishing login or a showing dialog ends the wait.
        waitFor { login.isFinishing || ShadowDialog.getLatestDialog()?.isShowing == true }
        // Null when login started no activity; in that case the latest dialog is shot instead.
        val home = shadowOf(login).nextStartedActivity
        if (home == null) {
            show(ShadowDialog.getLatestDialog().window!!.decorView, "login-error")
        } else {
            val main = Robolectric.buildActivity(MainActivityNew::class.java, home).setup().get()
            // More than 8 visible texts is taken to mean that the home list has loaded.
            waitFor { texts(main.window.decorView).size > 8 }
            show(main.window.decorView, "home")
        }
        server.stop()
    }
}
