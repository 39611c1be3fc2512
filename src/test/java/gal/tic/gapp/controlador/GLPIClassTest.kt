/*
 * Checks that the application Robolectric builds from the manifest is GLPIClass, and that starting
 * it creates both notification channels, turns the sound and active settings on, and loads the
 * time-zone rules.
 */
package gal.tic.gapp.controlador

import android.app.NotificationManager
import android.content.Context
import app.cyravia.util.GappSettings
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.ZoneId

@RunWith(RobolectricTestRunner::class)
class GLPIClassTest {
    @Test
    fun applicationStartsFromManifestWithChannelsAndReporting() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GLPIClass)
        // The channels are looked up by their id strings, so renaming either id in the app needs
        // the same change here.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel("DEFAULT_GAPP_CHANNEL"))
        assertNotNull(manager.getNotificationChannel("ACTUALTIME_GAPP_CHANNEL"))
        // release build, not a test-lab device, not a beta branch
        assertTrue(GappSettings.isSoundOn && GappSettings.isActive)
        // ThreeTenABPInitProvider ran: the time-zone rules are loaded
        assertNotNull(ZoneId.of("Europe/Madrid"))
    }
}
