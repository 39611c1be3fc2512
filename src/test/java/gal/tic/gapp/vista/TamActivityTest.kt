/*
 * Robolectric test of the clock-in screen. It grants fine location, enables the GPS provider, logs
 * in as tech, starts TamActivity through AppActions.openTam and builds it from the intent the home
 * started. It then hands the screen's private location callback a fix, checks that the coordinates
 * are shown in degrees, minutes and seconds, and clicks the button twice to clock in and out.
 * After each click it waits on the button label.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cyravia.util.AppActions
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.click
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalDate

/** Clock in and out of the working day with a location (TAM). */
@RunWith(RobolectricTestRunner::class)
class TamActivityTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun clockInAndOutWithTheLocation() {
        val app = RuntimeEnvironment.getApplication()
        // Both are set before the screen is built, so its first checks already find the permission
        // granted and GPS enabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("tech", "tech")).setup().get()
        AppActions.openTam(main, main.userGapp, main.configGapp)
        val tam = Robolectric.buildActivity(TamActivity::class.java, started(main)).setup().get()
        val button = tam.findViewById<TextView>(R.id.tam_button)
        waitUntil("the day's state") { button.text == tam.getString(R.string.tam_locating) }
        // The fused location provider hands the screen a 10 m fix.
        val callback = TamActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(tam) as LocationCallback
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 42.88; longitude = -8.54; accuracy = 10f })))
        // 42.88 gives 42°; 0.88 × 60 = 52.8 gives 52'; 0.8 × 60 = 48 gives 48". Latitude is
        // positive, so it is N.
        assertEquals("42°52'48\"N", tam.findViewById<TextView>(R.id.tam_coord_x).text)
        // -8.54 gives 8°; 0.54 × 60 = 32.4 gives 32'; 0.4 × 60 = 24 gives 24". The negative sign
        // becomes W.
        assertEquals("8°32'24\"W", tam.findViewById<TextView>(R.id.tam_coord_y).text)
        assertEquals(tam.getString(R.string.tam_start), button.text)
        click(tam, R.id.tam_button)
        waitUntil("the clock-in") { button.text == tam.getString(R.string.tam_stop) }
        click(tam, R.id.tam_button)
        waitUntil("the clock-out") { button.text == tam.getString(R.string.tam_start) }
        // One clock-in and one clock-out make one row in the day's list.
        assertEquals(1, tam.findViewById<RecyclerView>(R.id.tam_recycler).adapter!!.itemCount)
    }
}
