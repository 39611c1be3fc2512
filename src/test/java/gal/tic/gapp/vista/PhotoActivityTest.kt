/*
 * Takes a photo on PhotoActivity as the new-ticket screen asks, then checks that the new ticket
 * counts it, shows its thumbnail and uploads it as the ticket's document. Before each test the
 * server starts, Flow.session logs in normal into config and user, and the server's config is
 * fetched into them; the same two objects go to AddTicketActivity and to the later document
 * fetches. NATIVE graphics mode gives real bitmap drawing, so the saved photo has content.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.cyravia.util.GappDataCache
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.type
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A photo for a new ticket, taken on the photo screen the new ticket screen opens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoActivityTest {
    /**
     * Shared by the session, the new-ticket screen and the fetches, so every step sees the same
     * login and server.
     */
    private val config = ConfigGapp()
    private val user = GlpiUser()

    @Before
    fun start() {
        Flow.start()
        Flow.session("normal", "normal", config, user)
        Flow.answer { TicketApiLauncher.fetchGlpiConfig(it, 0, user, config) }
    }

    @After
    fun stop() = Flow.server.stop()

    /** Takes a photo, retries once, takes another and accepts it; gives the uri handed back. */
    private fun takePhoto(camera: Intent): Uri {
        val photo = Robolectric.buildActivity(PhotoActivity::class.java, camera).setup().get()
        val controls = photo.findViewById<View>(R.id.photo_controls)
        click(photo, R.id.photo_button)
        // The controls show only once a shot has been taken.
        waitUntil("the first photo") { controls.visibility == View.VISIBLE }
        click(photo, R.id.photo_controls_retry)
        // Retry hides the controls and returns to the camera.
        waitUntil("the camera again") { controls.visibility != View.VISIBLE }
        click(photo, R.id.photo_button)
        waitUntil("the second photo") { controls.visibility == View.VISIBLE }
        click(photo, R.id.photo_controls_ok)
        // Accepting sets RESULT_OK and hands the photo back as a "uri" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        return shadowOf(photo).resultIntent.getParcelableExtra("uri")!!
    }

    @Test
    fun aPhotoTakenAfterARetryIsUploadedWithTheNewTicket() {
        val add = Robolectric.buildActivity(AddTicketActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AddTicketActivity::class.java).putExtra("type", 1)
                .putExtra("entity", "Root entity > Helpdesk North").putExtra("CONFIG", config).putExtra("USER", user)).setup().get()
        // Both permissions are granted before the click, so fab_photo opens the camera instead of
        // asking.
        shadowOf(add.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        click(add, R.id.fab_photo)
        val camera = shadowOf(add).nextStartedActivityForResult
        assertEquals(PhotoActivity::class.java.name, camera.intent.component!!.className)
        val uri = takePhoto(camera.intent)
        // The accepted photo's file is not empty.
        assertNotEquals(0L, java.io.File(uri.path!!).length())
        // The photo screen's result is handed back by hand, as Robolectric does not route it.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("uri", uri))
        // One file is counted even though two shots were taken.
        assertEquals("1", add.findViewById<TextView>(R.id.files_counter).text.toString())
        waitUntil("the thumbnail") { add.findViewById<ImageView>(R.id.followup_photo_image).drawable != null }

        type(add, R.id.titulo_box, "Broken screen")
        type(add, R.id.text_box, "Photo attached")
        click(add, R.id.send)
        // The screen finishes once the ticket is created and hands back its id.
        waitUntil("the hand-back") { add.isFinishing }
        val id = shadowOf(add).resultIntent.getIntExtra("ticket_id", 0)
        // Fetching the ticket's document links and then the array they point to fills the document
        // cache.
        Flow.answer { TicketApiLauncher.fetchDocumentItems(id, it, 0, user, config) }
        Flow.answer { TicketApiLauncher.fetchJsonArray(it, 0, user, config) }
        // single fails unless exactly one document came back, and its name must match the file the
        // photo screen saved.
        assertEquals(uri.lastPathSegment, GappDataCache.getDocuments().values.single().fileName)
    }
}
