/*
 * Drives the task wizard under Robolectric against StubServer and checks each result on screen, in
 * Room and in what the server then returns. setUp logs in through Flow and keeps the user and
 * config that the fetch, open and held helpers read, so none of them work before it runs. Screens
 * are reached by taps on fragments found in the support fragment manager, and waitUntil idles
 * until each one is ready. Location fixes are handed straight to the screens' LocationCallback
 * fields by reflection. Two tests seed Room directly and drive ManagerDialog, which uploads a
 * signed task step by step.
 */
package gal.tic.gapp.vista

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.actualtime.BitmapWatermark
import app.calendar.CalendarEvent
import app.cyravia.helper.TaskUiHelper
import app.cyravia.task.PlanningTaskFetcher
import app.cyravia.task.TaskFetcher
import app.data.notification.PartEntity
import app.data.notification.PartsDao
import app.data.notification.TaskInfoTable
import app.data.notification.TaskUploadTable
import app.ticket.task.viewmodel.TicketWizardFragment
import app.ticket.task.viewmodel.WizardTaskFragment
import app.ticket.task.viewmodel.WizardSignFragment
import app.ui.ManagerDialog
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.waitUntil
import java.io.File
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import stubserver.StubServer

/** A technician works a planned field-service task through the wizard, signs it and sends it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WizardTaskTest {
    /**
     * Both are read from the home intent's extras in setUp; being lateinit, any helper used before
     * setUp fails at once.
     */
    private lateinit var user: GlpiUser
    private lateinit var config: ConfigGapp

    @Before
    fun setUp() {
        Flow.start()
        // logIn returns the intent that starts the home screen, and the !! fails the test here if
        // it lacks USER or CONFIG.
        val home = Flow.logIn("tech", "tech")
        user = home.getParcelableExtra("USER")!!
        config = home.getParcelableExtra("CONFIG")!!
        val app = RuntimeEnvironment.getApplication()
        // Code that checks the fine-location permission or the GPS provider sees both on; the
        // fixes themselves come only through fix().
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /**
     * Stops whatever Flow.server holds; the unreachable-server test assigns a fresh server so that
     * this call still has one to stop.
     */
    @After
    fun tearDown() = server.stop()

    /**
     * JUnit builds a new instance for each test, so the numbering restarts at 1 in every test.
     */
    private var shots = 0
    private fun shot(root: View, name: String) {
        // Runs a second of main-looper time so that pending layout and posted work land before the
        // drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // createBitmap rejects a zero width or height, so root must already be laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The first call named summary writes target/screens/wizard-1-summary.png; the counter
        // keeps files in call order.
        File("target/screens/wizard-${++shots}-$name.png").apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The task as the host builds it from the planning's answer. */
    private fun plannedTask(id: Int): CalendarEvent {
        val events = ArrayList<CalendarEvent>()
        // The task is parsed from today's planning by TaskUiHelper, the same parser the host uses,
        // so the wizard gets an event built that way.
        TaskUiHelper.parseCalendarEvents(RuntimeEnvironment.getApplication(), events, PlanningTaskFetcher.fetch(LocalDate.now(), user, config))
        // Throws NoSuchElementException, failing the test here, if today's planning has no task
        // with this id.
        return events.first { it.taskId == id }
    }

    /**
     * setup() runs create, start, postCreate, resume and visible, so the activity is resumed; the
     * draft test later drives the same controller to destroy.
     */
    private fun open(event: CalendarEvent) = Robolectric.buildActivity(WizardTaskView::class.java,
        Intent(RuntimeEnvironment.getApplication(), WizardTaskView::class.java).putExtra("USER", user).putExtra("CONFIG", config).putExtra("TASK_EVENT", event)).setup()

    /**
     * Only the activity's top-level fragments are searched; throws if none of type T has been
     * attached yet.
     */
    private inline fun <reified T : Fragment> FragmentActivity.page() = supportFragmentManager.fragments.filterIsInstance<T>().first()
    /**
     * The ids name TextInputLayouts, so the EditText inside is returned; an id such as
     * rcs_c1_chkbx recurs on several pages and is resolved within this fragment's own view.
     */
    private fun Fragment.field(id: Int) = requireView().findViewById<TextInputLayout>(id).editText!!
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()
    private fun FragmentActivity.sheet(tag: String): Fragment {
        // A sheet counts as shown only once the fragment with this tag exists and has created its
        // view.
        waitUntil(tag) { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return supportFragmentManager.findFragmentByTag(tag)!!
    }

    /** Hands the screen's location callback a 10 m fix, as the fused location provider would. */
    private fun fix(owner: Any) {
        // Searches the class and then each superclass, so a callback kept in a base class is found
        // too; throws if no field has a LocationCallback type.
        val field = generateSequence<Class<*>>(owner.javaClass) { it.superclass }.flatMap { it.declaredFields.asSequence() }
            .first { LocationCallback::class.java.isAssignableFrom(it.type) }.apply { isAccessible = true }
        (field.get(owner) as LocationCallback).onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 42.88; longitude = -8.54; accuracy = 10f })))
    }

    /** What the stand-in holds: a core API list. */
    private fun held(path: String) = (URL(server.baseUrl() + "apirest.php/" + path).openConnection() as HttpURLConnection)
        .run { setRequestProperty("Session-Token", user.authToken); inputStream.reader().readText() }

    /** Room refuses the main thread, which is the test's. */
    private fun <T> db(query: (PartsDao) -> T): T {
        var result: Result<T>? = null
        // Joining makes the call blocking; runCatching carries either the value or the query's own
        // exception back across the thread.
        thread { result = runCatching { query(RCSDatabase.getDatabase(RuntimeEnvironment.getApplication()).rcsDao()) } }.join()
        // The !! holds because join returns only after the thread has set result.
        return result!!.getOrThrow()
    }

    /**
     * Positions are 0-based, so 1 is the second row; the wait covers the list binding its holders
     * after the sheet opens.
     */
    private fun row(sheet: Fragment, position: Int): View {
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rcs_inventory_recycler)
        waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The close form opens once the work time runs: the menu's timer sheet starts it. */
    private fun openForm(wizard: FragmentActivity): WizardTaskFragment {
        // The timer sheet gets a location before its button is tapped, and the form's fields
        // unlock only after that tap.
        shadowOf(wizard).clickMenuItem(R.id.actualtime_bar)
        val timer = wizard.sheet("bottom_actualtime")
        fix(timer)
        timer.click(R.id.button)
        val form = wizard.page<WizardTaskFragment>()
        // Enabled job-text field is the sign that the form is open.
        waitUntil("the open form") { form.field(R.id.rcs_b1_chkbx).isEnabled }
        // Moves the pager to its second page, index 1, before the caller works the form.
        wizard.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        return form
    }

    @Test
    fun workSignAndSendAPlannedTask() {
        val event = plannedTask(5)
        var controller = open(event)
        var wizard = controller.get()
        // The summary's first field fills once the task has loaded; its text is asserted next.
        waitUntil("the task") { wizard.page<TicketWizardFragment>().field(R.id.rcs_c1_chkbx).text.isNotEmpty() }
        assertEquals("Diego Driver", wizard.page<TicketWizardFragment>().field(R.id.rcs_c1_chkbx).text.toString())
        shot(wizard.window.decorView, "summary")

        var form = openForm(wizard)

        form.click(R.id.button_0_1)
        // Row 1 is the second malfunction type; after the reopen it shows on the button as
        // WizardTaskView.taskTypes[1], and the server later holds malfunctions_id 2.
        row(wizard.sheet("bottom_malfunction_selection"), 1).performClick()
        // Each part is added with quantity 1 and colocado tapped; the wait lets each add sheet
        // close first, since sheet() would otherwise find the old one again.
        for ((name, number) in listOf("Office suite licence" to "LIC-OFF-1", "USB key" to "USB-32G")) {
            form.click(R.id.button_0b_2)
            val add = wizard.sheet("bottom_part_add")
            add.field(R.id.rcs_inventory_edittext).setText(name)
            add.field(R.id.rcs_inventory_edittext2).setText(number)
            add.field(R.id.rcs_inventory_edittext3).setText("1")
            add.click(R.id.colocado)
            add.click(R.id.rcs_inventory_send)
            waitUntil("the part added") { wizard.supportFragmentManager.findFragmentByTag("bottom_part_add") == null }
        }
        form.click(R.id.button_0b_1)
        val parts = wizard.sheet("bottom_part")
        // The parts sheet is a dialog with its own window, so it is shot from the dialog's decor
        // view and not the activity's.
        shot((parts as DialogFragment).requireDialog().window!!.decorView, "parts")
        // Erasing row 1 removes the second part added, USB-32G, which leaves only LIC-OFF-1, as
        // the Room wait and the server check both expect.
        row(parts, 1).findViewById<View>(R.id.button_erase).performClick()
        parts.dismiss()
        form.field(R.id.rcs_b1_chkbx).setText("Office suite installed")
        form.field(R.id.rcs_c1_chkbx).setText("Licence key left with the client")
        // These two answers are checked again after the reopen and on the signed form.
        form.click(R.id.button_1_2)
        form.click(R.id.button_2_3)
        // Polls Room until task 5's parts are exactly LIC-OFF-1.
        waitUntil("one part left") { db { it.getPartsByTask(5) }.map { it.partNumber } == listOf("LIC-OFF-1") }
        shot(wizard.window.decorView, "close-form")

        // leave and come back: the draft comes back from Room
        controller.pause().stop().destroy()
        // The job text typed into rcs_b1_chkbx is read back as textBox1 before a new activity
        // opens with the same event.
        waitUntil("the draft") { db { it.getTextBox(5) }?.textBox1 == "Office suite installed" }
        controller = open(event)
        wizard = controller.get()
        form = wizard.page<WizardTaskFragment>()
        // The timer is not tapped this time, so the enabled fields show that the open state was
        // restored too.
        waitUntil("the restored form") { form.field(R.id.rcs_c1_chkbx).text.toString() == "Licence key left with the client" && form.field(R.id.rcs_b1_chkbx).isEnabled }
        val button = { id: Int -> form.requireView().findViewById<MaterialButton>(id) }
        // After the erase, button_0b_1 shows the part count of 1, and button_0_1 shows the
        // malfunction type chosen earlier.
        assertEquals(listOf("1", WizardTaskView.taskTypes[1], "Office suite installed"), listOf(button(R.id.button_0b_1).text, button(R.id.button_0_1).text, form.field(R.id.rcs_b1_chkbx).text).map { it.toString() })
        assertTrue(button(R.id.button_1_2).isChecked && button(R.id.button_2_3).isChecked)

        // finish (the timer pauses), then sign (it stops)
        wizard.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        // Finishing needs a location too: fix(form) delivers it after the tap, and the sign page
        // counts as reached once a WizardSignFragment is resumed.
        form.click(R.id.rcs_finish_button)
        fix(form)
        waitUntil("the sign page") { wizard.supportFragmentManager.fragments.any { it is WizardSignFragment && it.isResumed } }
        val summary = wizard.page<WizardSignFragment>()
        shot(wizard.window.decorView, "sign-page")
        summary.click(R.id.resume_intervention_sign)
        fix(summary)
        // Robolectric records started activities without launching them, so SignatureActivity is
        // built here from the Intent that Flow.started returns for the wizard.
        val signature = Robolectric.buildActivity(SignatureActivity::class.java, Flow.started(wizard)).setup().get()
        Flow.click(signature, R.id.card_prephoto)
        val photo = File(signature.cacheDir, "work.jpg").apply {
            outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        waitUntil("the photo card") { signature.findViewById<View>(R.id.photo_image).measuredWidth > 0 }
        // Answers the picker started by the card with RESULT_OK and the written 400x300 grey
        // JPEG's file Uri in the uri extra.
        shadowOf(signature).receiveResult(shadowOf(signature).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("uri", Uri.fromFile(photo)))
        waitUntil("the photo shown") { signature.findViewById<ImageView>(R.id.photo_image).drawable != null }
        // the client's name is required
        Flow.click(signature, R.id.photo_text_button)
        // With the name empty, the error is set on the field's EditText and not on its layout.
        assertEquals(signature.getString(R.string.error_empty_field), signature.findViewById<TextInputLayout>(R.id.photo_text).editText!!.error)
        Flow.type(signature, R.id.photo_text, "Nora Normal")
        Flow.click(signature, R.id.photo_text_button)
        Flow.type(signature, R.id.rcs_b1_chkbx, "Quick and tidy")
        signature.findViewById<RatingBar>(R.id.rating_tech_behavior).rating = 5f
        signature.findViewById<RatingBar>(R.id.rating_satisfaction).rating = 4f
        // no signature yet: Send stays off
        assertFalse(signature.findViewById<View>(R.id.send_button).isEnabled)
        val pad = signature.findViewById<View>(R.id.signature_pad)
        // One down, move and up stroke from x 40 to 300, with y = 60 + x/4 giving 70, 110 and 135,
        // dispatched straight to the pad.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 300f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 60f + x / 4, 0))
        }
        waitUntil("Send") { signature.findViewById<View>(R.id.send_button).isEnabled }
        shot(signature.window.decorView, "signature")
        Flow.click(signature, R.id.send_button)
        // A Success toast marks the end of the upload.
        waitUntil("the upload") { ShadowToast.getTextOfLatestToast() == "Success" }

        // the stand-in holds the work, and the reopened, signed task shows the server's closing
        val techTask = TaskFetcher.fetch(5, user, config)["array"].asJsonObject["tech_task"].asJsonObject
        // All of these are read as strings: the two typed texts, is_done 1, new_task 0 and
        // malfunctions_id 2 from the chosen row.
        assertEquals(listOf("Office suite installed", "Licence key left with the client", "1", "0", "2"),
            listOf("job_description", "tech_comment", "is_done", "new_task", "malfunctions_id").map { techTask[it].asString })
        assertTrue(held("PluginRcsangolaPart").contains("LIC-OFF-1") && !held("PluginRcsangolaPart").contains("USB-32G"))
        // Ticket 6 is task 5's ticket, and a documents_id entry shows that the signed image was
        // attached.
        assertTrue(held("Ticket/6/Document_Item").contains("\"documents_id\""))
        // A fresh planning fetch must now report task 5 as signed; the wizard opened from it shows
        // the server's data on a locked form.
        wizard = open(plannedTask(5).also { assertTrue(it.signed) }).get()
        form = wizard.page<WizardTaskFragment>()
        waitUntil("the signed task") { form.field(R.id.rcs_b1_chkbx).text.toString() == "Office suite installed" }
        assertFalse(form.field(R.id.rcs_b1_chkbx).isEnabled)
        // the server's answers on the locked form: resolved yes, new intervention no
        val answers = listOf(R.id.button_1_2, R.id.button_1_3, R.id.button_2_2, R.id.button_2_3).map { form.requireView().findViewById<MaterialButton>(it) }
        assertEquals(listOf(true, false, false, true), answers.map { it.isChecked })
        assertTrue(answers.none { it.isEnabled })
    }

    @Test
    fun aQuantityTooBigForANumberKeepsThePartSheetOpen() {
        val wizard = open(plannedTask(5)).get()
        waitUntil("the task") { wizard.page<TicketWizardFragment>().field(R.id.rcs_c1_chkbx).text.isNotEmpty() }
        val form = openForm(wizard)

        form.click(R.id.button_0b_2)
        val add = wizard.sheet("bottom_part_add")
        add.field(R.id.rcs_inventory_edittext).setText("USB key")
        add.field(R.id.rcs_inventory_edittext2).setText("USB-32G")
        // 99999999999 is above Int's maximum of 2147483647, and the sheet is expected to reject it
        // with the same toast as an empty field.
        add.field(R.id.rcs_inventory_edittext3).setText("99999999999")
        add.click(R.id.colocado)
        add.click(R.id.rcs_inventory_send)
        // Gives the toast and any dismissal one second to happen before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Por favor, preencha todos os campos primeiro!", ShadowToast.getTextOfLatestToast())
        // The sheet must still be added and nothing may be saved for task 5.
        assertTrue(add.isAdded && db { it.getPartsByTask(5) }.isEmpty())
    }

    @Test
    fun aFailedUploadStepIsRetriedAndADoneOneIsNot() {
        // task 2 signed, its signed image since lost from the cache
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "signed.jpg")
        db {
            // Task 2 is seeded as signed, with an image Uri pointing at a file that is not written
            // yet.
            it.insertTaskInfo(TaskInfoTable(2, 1, 3, "Roller replaced", "", true, false, "ok", 5, 5, Uri.fromFile(image).toString()))
            it.insertPart(PartEntity(2, "Pickup roller", "ROL-1", 1, 3, false))
            it.insertTaskUpload(TaskUploadTable(2).markUpload1())
        }
        // A bare BaseActivity is enough to host the manager dialog.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val manager = ManagerDialog.newInstance(2, user, config)
        manager.show(host.supportFragmentManager, "manager")
        // Looked up on each call, since the dialog exists only after the fragment has been shown.
        val retry = { (manager.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE) }
        waitUntil("the failed step") { manager.dialog != null && retry().isEnabled }
        // After the first run, steps 1 to 3 are recorded as done and step 4 is not, while the
        // image file is still missing.
        assertEquals(listOf(true, true, true, false), db { it.getTaskUpload(2)!! }.run { listOf(upload1, upload2, upload3, upload4) })

        // Writing the image now gives the retry what it needs for the last step.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        retry().performClick()
        // The manager closes its dialog once the upload completes.
        waitUntil("the upload") { manager.dialog == null }
        assertTrue(db { it.getTaskUpload(2)!! }.upload4)
        // parts and closing went up once; the image is on task 2's ticket
        assertEquals(1, Regex("ROL-1").findAll(held("PluginRcsangolaPart")).count())
        assertEquals(1, Regex("Roller replaced").findAll(held("PluginRcsangolaInfotask")).count())
        assertTrue(held("Ticket/1/Document_Item").contains("\"documents_id\""))
    }

    @Test
    fun quotesInTheTaskTextsAreStoredAsTyped() {
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "signed.jpg")
        // The image exists from the start, so every step has its input.
        image.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        db {
            it.insertTaskInfo(TaskInfoTable(2, 1, 3, "Roller \"A\" replaced", "Tray \"2\" only", true, false, "ok", 5, 5, Uri.fromFile(image).toString()))
            it.insertTaskUpload(TaskUploadTable(2).markUploads12())
        }
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        val manager = ManagerDialog.newInstance(2, user, config)
        // showNow commits at once, unlike show in the retry test, so the dialog exists before the
        // wait.
        manager.showNow(host.supportFragmentManager, "manager")
        waitUntil("the upload") { manager.dialog == null }
        val techTask = TaskFetcher.fetch(2, user, config)["array"].asJsonObject["tech_task"].asJsonObject
        // Read back from the server, both texts keep their double quotes as typed.
        assertEquals(listOf("Roller \"A\" replaced", "Tray \"2\" only"), listOf("job_description", "tech_comment").map { techTask[it].asString })
    }

    @Test
    fun anUnreachableServerClosesTheTaskWithItsError() {
        // The event is fetched while the server still runs, so only the wizard's own loading meets
        // the stopped server.
        val event = plannedTask(2)
        server.stop()
        val wizard = open(event).get()
        // The wizard is expected to finish itself and show an error toast.
        waitUntil("the error") { wizard.isFinishing && ShadowToast.getTextOfLatestToast() != null }
        // Assigning a new server to Flow.server gives tearDown one to stop.
        server = StubServer.start(0)
    }

    @Test
    fun theSignatureFitsTheProofImageWhole() {
        val signature = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // With a 100x50 signature on a 400x300 photo, a factor of 4 gives 400x200, and centring
        // leaves 50 rows above and below: rows 50 to 249 are black, so y 40 and 260 stay white
        // while y 60 and 240 are black at both edges.
        val proof = BitmapWatermark.applyWatermark(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }, signature, Color.TRANSPARENT)
        // scaled by 4 to the full width and centred: the band above and below stays the photo
        assertEquals(listOf(Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE), listOf(proof.getPixel(200, 40), proof.getPixel(0, 60), proof.getPixel(399, 240), proof.getPixel(200, 260)))
    }
}
