/*
 * Robolectric tests that log in, drive the home screen (MainActivityNew) into starting a plug-in
 * screen, then build that screen from the intent the home started and check what it shows. Each
 * test runs against the server that Flow.start() sets up before it, and tearDown stops that server
 * after it. open() is the shared path: it sets up the home, runs the caller's action on it, and
 * then sets up the target activity with started(main). rows() lays a RecyclerView out so its rows
 * exist as child views, and text() reads one TextView inside a row.
 */
package gal.tic.gapp.vista

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.util.Base64
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import app.cyravia.util.AppActions
import com.google.android.material.navigation.NavigationView
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The plug-in screens as the home screen opens them; the licence check leaves the gated plug-ins at 20. */
@RunWith(RobolectricTestRunner::class)
class PluginScreensTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    /** Logs in as glpi, lets open start a screen from the home screen, and builds that screen. */
    private fun <T : Activity> open(screen: Class<T>, open: (MainActivityNew) -> Unit): ActivityController<T> {
        // setup() drives the home through create, start and resume, so its startup work has
        // already run when open(main) acts on it.
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("glpi", "glpi")).setup().get()
        open(main)
        // The target screen is built from the intent the home screen started, so its extras are
        // the ones the app itself passed.
        return Robolectric.buildActivity(screen, started(main)).setup()
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out. measure(0, 0) passes
     * UNSPECIFIED specs, and the 480 by 4000 layout then binds the rows. childCount counts only
     * the rows that fit that box, not the adapter's full count.
     */
    private fun rows(list: RecyclerView) = list.apply { measure(0, 0); layout(0, 0, 480, 4000) }
        .let { (0 until it.childCount).map { i -> it.getChildAt(i) } }

    /**
     * Throws a NullPointerException if the row has no TextView with that id.
     */
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun pluginListShowsTheStatesOfThePlugins() {
        val screen = open(PluginActivity::class.java) {
            it.configGapp.plugins.remove(8) // its logo is on an outside host
            // Picking the drawer's plug-ins item is what makes the home start PluginActivity.
            it.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_plugins, 0)
        }.get()
        assertEquals("Plugins", screen.supportActionBar!!.title)
        // Rows are keyed by plug-in name, so two rows with the same name would collapse into one
        // entry.
        val states = rows(screen.findViewById(R.id.recycler_view)).associate { text(it, R.id.plugin_list_name) to text(it, R.id.plugin_list_status) }
        // The expected map is the whole list, so an extra or a missing row fails the test as
        // surely as a wrong state.
        assertEquals(mapOf("GAPP eXtended" to "Enabled", "TAM" to "Not supported", "Behaviours" to "Enabled", "Actualtime" to "Not supported",
            "Credit vouchers" to "Not supported", "Fusion Inventory" to "Not supported"), states)
    }

    @Test
    fun creditsShowTheBalanceAndOpenATicket() {
        // openCredit starts CreditActivity from the home, passing the user and config the home
        // holds.
        val screen = open(CreditActivity::class.java) { AppActions.openCredit(it, it.userGapp, it.configGapp) }.get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_credit)
        // The adapter is attached only later, so the test polls for it before reading the totals.
        waitUntil("the credits") { list.adapter != null }
        // The totals must agree with each other: 70 in all minus 4 spent leaves 66.
        assertEquals(listOf("70", "4", "66", "16:30h available"), listOf(R.id.credit_all_text, R.id.credit_spent_text,
            R.id.credit_remain_text, R.id.credit_remain_explanation).map { text(screen.window.decorView, it) })
        assertEquals(listOf("Old pack", "North support pack", "On-site interventions", "South support pack"), rows(list).map { text(it, R.id.credit_type) })
        // the newest ticket of a credit comes last, also after a rebind
        list.adapter!!.notifyItemChanged(1, 0)
        // Clicking the row expands credit_detail, and each child of it is read as one ticket of
        // that credit.
        val detail = rows(list)[1].apply { performClick() }.findViewById<LinearLayout>(R.id.credit_detail)
        assertEquals(listOf("Ticket #4", "Ticket #1"), (0 until detail.childCount).map { text(detail.getChildAt(it), R.id.credit_ticket) })
        // Tapping the first ticket, #4, must start a screen with id 4 in its extras.
        detail.getChildAt(0).findViewById<View>(R.id.credit_ticket).performClick()
        assertEquals(4, started(screen).getIntExtra("id", 0))
    }

    @Test
    fun inventoryAgentSetUpFromTheServerConfig() {
        val agent = "org.glpi.inventory.agent"
        // The controller is kept so the screen can later be paused and resumed.
        val controller = open(FusionActivity::class.java) { AppActions.openInventory(it, "Fusion Inventory", it.userGapp, it.configGapp) }
        val screen = controller.get()
        val prefs = screen.getSharedPreferences("perfil", Context.MODE_PRIVATE)
        // The QR config lands in the "perfil" preferences only after it has been fetched, so the
        // test polls for a non-blank value.
        waitUntil("the agent config") { prefs.getString("fusion_qr_code", "")!!.isNotBlank() }
        val qr = prefs.getString("fusion_qr_code", "")!!
        // The stored value is Base64 text. Decoding it and finding the frequency pair shows that
        // the server's agent config reached the preferences.
        assertTrue(String(Base64.decode(qr, Base64.DEFAULT)).contains("\"ANDROID_FREQUENCY\":\"Weekly\""))
        assertEquals("Fusion Inventory", screen.supportActionBar!!.title)
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings) as FusionActivity.SettingsFragment
        val install = fragment.findPreference<Preference>("download_fusion")!!
        val configure = fragment.findPreference<Preference>("register_fusion")!!
        // Before the agent is installed, only the install entry is enabled.
        assertEquals(listOf(true, false), listOf(install.isEnabled, configure.isEnabled))

        // with the agent installed, configure hands it the config, encoded for the query
        val packages = shadowOf(screen.packageManager)
        // Registering the package, an activity and a VIEW filter for https lets the package
        // manager report the agent as installed and able to open an https link.
        packages.installPackage(PackageInfo().apply { packageName = agent })
        packages.addActivityIfNotPresent(ComponentName(agent, "$agent.Main"))
        packages.addIntentFilterForActivity(ComponentName(agent, "$agent.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // Pausing and resuming gives the screen's resume path a chance to look for the agent again
        // before the states are read.
        controller.pause().resume()
        assertEquals(listOf(false, true), listOf(install.isEnabled, configure.isEnabled))
        configure.performClick()
        val link = started(screen).data!!
        // The link must carry the stored Base64 text unchanged in its data parameter and contain
        // no newline. Base64.DEFAULT breaks its output into lines, and a raw query would carry
        // those breaks.
        assertEquals(listOf(qr, false), listOf(link.getQueryParameter("data"), link.toString().contains("\n")))
    }
}
