/*
 * Drives ActualtimeBottomFragment, shown in a plain BaseActivity, through its timer and trip
 * states. setUp logs the "tech" user in through Flow, takes the user and config from the home
 * intent, enables GPS and seeds an activity-scoped TaskViewModel. The sheet shares that model, so
 * each test reads the outcome from its statusCode, stepCount, timer and waypoint values. Timer
 * calls go to Flow's server, which tearDown stops after each test. The helpers open a sheet and
 * give it a location, press a button and wait for a state, and list active notification ids.
 */
package app.actualtime

import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.callback.ApiCallback
import app.cyravia.task.ActualtimeTask
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.gson.JsonParser
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Plugin
import gal.tic.gapp.elementos.WaypointInstant
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow
import gal.tic.gapp.vista.MainActivityNew
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.threeten.bp.LocalDateTime

/** The timer bottom sheet on a logged-in technician's task, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ActualtimeTest {
    /**
     * Set afresh by setUp before every test; home is the intent the log-in flow built for the home
     * screen.
     */
    private lateinit var home: Intent
    private lateinit var user: GlpiUser
    private lateinit var config: ConfigGapp
    private lateinit var host: BaseActivity
    private lateinit var model: TaskViewModel

    @Before
    fun setUp() {
        Flow.start()
        home = Flow.logIn("tech", "tech")
        user = home.getParcelableExtra("USER")!!
        config = home.getParcelableExtra("CONFIG")!!
        // the server is not on the allow-list: the plug-in list leaves actualtime gated
        assertEquals(20, config.plugins[Plugin.ACTUALTIME_ID].state)
        host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        shadowOf(host.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The tests read the sheet's results from this model, so every sheet that should change it
        // is shown in host.
        model = ViewModelProvider(host).get(TaskViewModel::class.java)
        model.glpiUser.value = user
        model.configGapp.value = config
    }

    @After
    fun tearDown() = server.stop()

    /** Shows the sheet and hands it a fix. */
    private fun open(endButton: Boolean): ActualtimeBottomFragment {
        // Bundle.EMPTY gives the sheet no arguments; endButton true gives the layout with separate
        // start and end buttons, false the one with a single button.
        val sheet = ActualtimeBottomFragment.newInstance(Bundle.EMPTY, endButton)
        sheet.show(host.supportFragmentManager, "bottom_actualtime")
        waitUntil("the sheet") { sheet.view != null }
        // The fix is handed over only once the view exists, so the sheet's location callback gets
        // it while the sheet is shown.
        fix(sheet)
        return sheet
    }

    /** Hands the sheet a 10 m fix, as the fused location provider would. */
    private fun fix(sheet: ActualtimeBottomFragment) {
        // locationCallback is private, so it is read by reflection; renaming that field breaks
        // every test that opens a sheet.
        val callback = ActualtimeBottomFragment::class.java.getDeclaredField("locationCallback")
            .apply { isAccessible = true }.get(sheet) as LocationCallback
        // One Location with 10 m accuracy, delivered straight on the test thread rather than by
        // the provider.
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 42.88; longitude = -8.54; accuracy = 10f })))
    }

    private fun button(sheet: ActualtimeBottomFragment, id: Int) = sheet.requireView().findViewById<MaterialButton>(id)

    private fun press(sheet: ActualtimeBottomFragment, id: Int, state: Int) {
        button(sheet, id).performClick()
        // Waits on the model rather than the view, because the new state comes from the server's
        // answer after the click has returned.
        waitUntil("state $state") { model.statusCode.value == state }
    }

    /**
     * Only ids are compared: listOf(-1) while the work timer runs, an empty list once it is paused
     * or ended.
     */
    private fun notifications() = host.getSystemService(NotificationManager::class.java).activeNotifications.map { it.id }

    @Test
    fun startPauseResumeAndFinishATaskTimer() {
        // as the task screen fills it: the timer status of task 2, then the sheet with its end button
        var status: ActualtimeInstant? = null
        // The callback only stores the answer; updateStatusCode then derives the sheet's starting
        // state from taskId and actualTimeInstant, so both are set first.
        ActualtimeTask(5, 2, ApiCallback { _, _, _, data -> status = data as ActualtimeInstant }, 7, user, config)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitUntil("the timer status") { status != null }
        model.taskId.value = status!!.glpiTaskId
        model.actualTimeInstant.value = status
        model.updateStatusCode()

        var sheet = open(true)
        assertEquals(host.getString(R.string.actualtime_start), button(sheet, R.id.button_start).text)
        assertTrue(button(sheet, R.id.button_start).isEnabled && !button(sheet, R.id.button_end).isEnabled)
        // Starting from the sheet with an end button closes the sheet, and stepCount is back to 0
        // once it has closed.
        press(sheet, R.id.button_start, ActualtimeBottomFragment.STATE_WORK_RUNNING)
        waitUntil("the sheet to close") { sheet.dialog == null && model.stepCount.value == 0 }
        assertEquals(listOf(-1), notifications())
        assertEquals(2, host.getSharedPreferences("perfil", 0).getInt("actualtime_task", 0))

        // Each press from here on is made on a freshly opened sheet.
        sheet = open(true)
        assertEquals(host.getString(R.string.actualtime_pause), button(sheet, R.id.button_start).text)
        press(sheet, R.id.button_start, ActualtimeBottomFragment.STATE_WORK_PAUSED)
        assertEquals(emptyList<Int>(), notifications())
        sheet = open(true)
        press(sheet, R.id.button_start, ActualtimeBottomFragment.STATE_WORK_RUNNING)
        sheet = open(true)
        press(sheet, R.id.button_end, ActualtimeBottomFragment.STATE_WORK_ENDED)
        // After the end press stepCount reads 2 and the model's timer is no longer running.
        assertEquals(2, model.stepCount.value)
        assertEquals(emptyList<Int>(), notifications())
        assertFalse(model.actualTimeInstant.value!!.runningTimer)
    }

    @Test
    fun aPauseAnsweredAfterTheSheetIsSwipedAwayStillPausesTheTimer() {
        var running: ActualtimeInstant? = null
        ActualtimeTask(0, 2, ApiCallback { _, ok, _, data -> if (ok) running = data as ActualtimeInstant }, 0, user, config)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitUntil("the timer start") { running != null }
        model.taskId.value = 2
        model.actualTimeInstant.value = running
        model.updateStatusCode()
        val sheet = open(true)

        // the pause request is held until a fix has come and the sheet is swiped away
        val requests = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(requests)
        button(sheet, R.id.button_start).performClick()
        fix(sheet)
        // While the pause is pending both buttons are disabled, so a second press cannot be
        // queued.
        assertFalse(button(sheet, R.id.button_start).isEnabled || button(sheet, R.id.button_end).isEnabled)
        // The sheet must be fully removed before runAll, so the answer arrives with no sheet
        // attached.
        sheet.dialog!!.cancel()
        waitUntil("the sheet to close") { !sheet.isAdded }
        requests.runAll()
        // The pause still reaches the model, which outlives the sheet because it belongs to host.
        waitUntil("the pause") { model.statusCode.value == ActualtimeBottomFragment.STATE_WORK_PAUSED }
        assertFalse(model.actualTimeInstant.value!!.runningTimer)
    }

    @Test
    fun aTripToTheTaskThenItsWorkTime() {
        // as the field-service task screen fills it, with a trip to task 5 (ticket 6) asked for
        model.statusMessage.value = "Install office suite on PC-ACC-001"
        model.ticketId.value = 6
        model.taskId.value = 5
        // The JSON gives no waypoint and a stopped timer at zero; the waypoint set next is what
        // makes the sheet offer the trip.
        model.applyTaskJson(JsonParser.parseString("""{"waypoint":null,"actualtime":{"time":0,"timer_active":false}}""").asJsonObject)
        model.waypoint.value = WaypointInstant(5, 5, 6, 0, false, LocalDateTime.now(), WaypointInstant.WaypointType.WAYPOINT_GO, false, 0)

        // false gives the single-button layout, which carries both the trip step and the work
        // steps.
        val sheet = open(false)
        assertEquals(host.getString(R.string.start_travel), button(sheet, R.id.button).text)
        press(sheet, R.id.button, ActualtimeBottomFragment.STATE_TRIP_STARTED)
        assertEquals(listOf(-5), notifications())
        assertTrue(model.waypoint.value!!.runningTimer)

        // ending the trip starts the work time on the same task
        press(sheet, R.id.button, ActualtimeBottomFragment.STATE_WORK_RUNNING)
        assertEquals(listOf(-1), notifications())
        assertEquals(5, host.getSharedPreferences("perfil", 0).getInt("actualtime_task", 0))
        assertEquals(host.getString(R.string.actualtime_pause), button(sheet, R.id.button).text)
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.rcs_actualtime_trip).visibility)
        // The trip row stays visible with its chronometer, which reads under a minute because the
        // trip has only just been taken.
        assertTrue(sheet.requireView().findViewById<TextView>(R.id.trip_chrono).text.startsWith("00h : 00m"))
    }

    @Test
    fun aSheetOpenWhenItsScreenIsRecreatedComesBackWithItsOneButton() {
        // A second activity with its own model, so it can be recreated through its controller
        // without touching host.
        val screen = Robolectric.buildActivity(BaseActivity::class.java).setup()
        ViewModelProvider(screen.get()).get(TaskViewModel::class.java).apply {
            glpiUser.value = user; configGapp.value = config; statusCode.value = ActualtimeBottomFragment.STATE_WORK_RUNNING
        }
        ActualtimeBottomFragment.newInstance(Bundle.EMPTY, false).show(screen.get().supportFragmentManager, "bottom_actualtime")
        // Looked up by tag on each use, since recreate brings a new activity and a restored sheet
        // instance.
        val sheet = { screen.get().supportFragmentManager.findFragmentByTag("bottom_actualtime") as ActualtimeBottomFragment? }
        waitUntil("the sheet") { sheet()?.view != null }
        // Nothing shows the sheet again after this, so the restored sheet must read its one-button
        // choice back by itself.
        screen.recreate()
        waitUntil("the sheet again") { sheet()?.view != null }
        assertEquals(View.VISIBLE, button(sheet()!!, R.id.button).visibility)
        assertEquals(View.GONE, button(sheet()!!, R.id.button_start).visibility)
    }

    @Test
    fun theHomeFindsTheRunningTimerAndOpensTheSheet() {
        var started = false
        // The timer on task 2 is started on the server first, so it is already running when the
        // home screen loads.
        ActualtimeTask(0, 2, ApiCallback { _, ok, _, _ -> started = ok }, 0, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        waitUntil("the timer start") { started }
        // Built from setUp's home intent, with the USER and CONFIG extras the log-in produced.
        val main = Robolectric.buildActivity(MainActivityNew::class.java, home).setup().get()
        // The timer notification appearing after the load shows that the home screen found the
        // running timer.
        waitUntil("the running timer's notification") { notifications() == listOf(-1) }

        // the first tap extends the button, the second opens the sheet
        Flow.click(main, R.id.alternative_fab)
        Flow.click(main, R.id.alternative_fab)
        waitUntil("the sheet") { main.supportFragmentManager.findFragmentByTag("bottom_actualtime")?.view != null }
        val sheet = main.supportFragmentManager.findFragmentByTag("bottom_actualtime") as ActualtimeBottomFragment
        // cancelling it refreshes the home: a timer ticket is saved, but the gated plug-in keeps its item hidden
        sheet.dialog!!.cancel()
        waitUntil("the sheet to close") { sheet.dialog == null }
        assertEquals(1, main.getSharedPreferences("perfil", 0).getInt("actualtime_ticket", 0))
        assertFalse(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.drawer_plugins_actualtime).isVisible)
    }
}
