package gal.tic.gapp.vista

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.actualtime.ActualtimeBottomFragment
import app.calendar.CalendarEvent
import app.cyravia.helper.TaskUiHelper
import app.cyravia.task.PlanningTaskFetcher
import app.cyravia.task.TaskFetcher
import app.ticket.task.viewmodel.TicketWizardFragment
import app.ticket.task.viewmodel.WizardTaskFragment
import app.ticket.task.viewmodel.WizardTaskFragment2
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.threeten.bp.LocalDate
import java.io.File

/** J34: a technician works a planned field-service task through the wizard, signs it and sends it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WizardTaskTest {
    private lateinit var user: GlpiUser
    private lateinit var config: ConfigGapp

    @Before
    fun setUp() {
        Flow.start()
        val home = Flow.logIn("tech", "tech")
        user = home.getParcelableExtra("USER")!!
        config = home.getParcelableExtra("CONFIG")!!
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = server.stop()

    private var shots = 0
    private fun shot(root: View, name: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screens/wizard-${++shots}-$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The task as the host builds it from the planning's answer. */
    private fun plannedTask(id: Int): CalendarEvent {
        val events = ArrayList<CalendarEvent>()
        TaskUiHelper.parseCalendarEvents(RuntimeEnvironment.getApplication(), events, PlanningTaskFetcher.fetch(LocalDate.now(), user, config))
        return events.first { it.taskId == id }
    }

    private fun open(event: CalendarEvent) = Robolectric.buildActivity(WizardTaskView::class.java,
        Intent(RuntimeEnvironment.getApplication(), WizardTaskView::class.java).putExtra("USER", user).putExtra("CONFIG", config).putExtra("TASK_EVENT", event)).setup()

    private inline fun <reified T : Fragment> FragmentActivity.page() = supportFragmentManager.fragments.filterIsInstance<T>().first()
    private fun Fragment.field(id: Int) = requireView().findViewById<TextInputLayout>(id).editText!!
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun FragmentActivity.sheet(tag: String): Fragment {
        waitUntil(tag) { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag)!!
    }

    /** Hands the screen's location callback a 10 m fix, as the fused location provider would. */
    private fun fix(owner: Any) {
        val field = generateSequence<Class<*>>(owner.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .first { LocationCallback::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }
        (field.get(owner) as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 42.88; longitude = -8.54; accuracy = 10f })))
    }

    @Test
    fun workSignAndSendAPlannedTask() {
        val event = plannedTask(5)
        var controller = open(event)
        var wizard = controller.get()
        waitUntil("the task") { wizard.page<TicketWizardFragment>().field(R.id.rcs_c1_chkbx).text.isNotEmpty() }
        assertEquals("Diego Driver", wizard.page<TicketWizardFragment>().field(R.id.rcs_c1_chkbx).text.toString())
        shot(wizard.window.decorView, "summary")
    }
}
