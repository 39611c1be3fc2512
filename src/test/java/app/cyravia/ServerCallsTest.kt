/*
 * Checks TicketApiLauncher and the task classes against a StubServer started afresh for each test,
 * with config pointing at its port over plain http. Each test logs in through session, makes calls
 * as the screens do, and checks the answers together with the shared stores the calls fill,
 * GLPIClass and GappDataCache. answers runs calls to completion by idling the main looper until
 * their callbacks have run; call and ok narrow it to one answer, and ok also demands success. Some
 * calls return their value in the error slot, so tests read error.toString() or getPayload there.
 */
package app.cyravia

import android.Manifest
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.task.BasicInfoTask
import app.cyravia.task.PluginListTask
import app.cyravia.task.TamCheckTask
import app.cyravia.task.TicketHistoryTask
import app.cyravia.util.AppUtils
import app.cyravia.util.GappSettings
import app.cyravia.util.GappDataCache
import app.cyravia.util.SecretHolder
import app.cyravia.util.TicketApiLauncher
import app.cyravia.util.TicketSearchUrlBuilder
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Document
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.FilterStatus
import gal.tic.gapp.elementos.FollowUp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.HistoryEntry
import gal.tic.gapp.elementos.Solution
import gal.tic.gapp.elementos.TamInstant
import gal.tic.gapp.elementos.Task
import gal.tic.gapp.elementos.Ticket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import stubserver.StubServer
import java.io.File

/** The server calls as the screens make them, against the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest {
    /**
     * One callback invocation as received: request code, success flag, error object and data.
     */
    class Answer(val code: Int, val ok: Boolean, val error: GlpiApiError, val data: Any?)

    private lateinit var server: StubServer
    private val config = ConfigGapp()
    private val user = GlpiUser()

    @Before
    fun start() {
        // Started with 0; the host is built from whatever server.port() reports.
        server = StubServer.start(0)
        config.protocol = "http"
        config.host = "127.0.0.1:" + server.port()
    }

    @After
    fun stop() = server.stop()

    /** Starts calls, then runs the main looper until the callback has had [count] answers. */
    private fun answers(count: Int, start: (ApiCallback) -> Unit): List<Answer> {
        val got = ArrayList<Answer>()
        // Calls started together may answer in any order, so tests that start several look answers
        // up by code or type rather than position.
        start(ApiCallback { code, ok, error, data -> got.add(Answer(code, ok, error, data)) })
        val end = System.currentTimeMillis() + 15000
        // Polls every 5 ms for up to 15 s, idling the main looper each round so queued callbacks
        // run.
        while (got.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Equality, not at least: a test fails on a timeout and also when more than count answers
        // arrived by the last idle.
        assertEquals(count, got.size)
        return got
    }

    private fun call(start: (ApiCallback) -> Unit) = answers(1, start)[0]

    /**
     * The error's text is the failure message, so a failed call shows what the server answered.
     */
    private fun ok(start: (ApiCallback) -> Unit) = call(start).also { assertTrue(it.error.toString(), it.ok) }

    /** Logs in and loads the session and the server's configuration, as the log-in screen does. */
    private fun session(login: String, password: String) {
        // The token goes into user.authToken before the next two calls, which send it; the order
        // matches LoginActivity's chain when there is no profile to restore.
        user.authToken = ok { TicketApiLauncher.login(login, password, it, 0, config) }.data as String
        ok { TicketApiLauncher.fetchFullSession(it, 0, user, config) }
        ok { TicketApiLauncher.fetchGlpiConfig(it, 0, user, config) }
    }

    @Test
    fun logInWithGoodAndWrongPassword() {
        // 3 is checked to come back unchanged as the code of a failed answer.
        val wrong = call { TicketApiLauncher.login("glpi", "nope", it, 3, config) }
        assertFalse(wrong.ok)
        assertEquals(3, wrong.code)
        assertEquals("ERROR_GLPI_LOGIN", wrong.error.getErrorCode(""))
        assertTrue((ok { TicketApiLauncher.login("glpi", "glpi", it, 3, config) }.data as String).isNotEmpty())
    }

    @Test
    fun sessionEntitiesAndProfiles() {
        session("glpi", "glpi")
        // All of these come from the answers to fetchFullSession and fetchGlpiConfig, written into
        // user and config in place.
        assertEquals(2, user.userId)
        assertEquals("glpi", user.name)
        assertEquals("central", user.username)
        assertEquals(0, user.entity.id)
        assertEquals("#fff2f2", config.priorityColors[1])
        assertEquals("9.5.7", config.glpiVersion)

        // fetchEntities answers with the raw text and also fills GappDataCache, which the next
        // line checks.
        assertTrue((ok { TicketApiLauncher.fetchEntities(it, 0, user, config) }.data as String).contains("Helpdesk North"))
        assertTrue(GappDataCache.getEntities().any { it.id == 1 })
        val profiles = ok { TicketApiLauncher.fetchProfiles(it, 0, user, config) }.data as String
        assertEquals(3, GappDataCache.getProfiles().size)
        assertTrue(profiles.contains("Technician"))
        assertEquals(0, (ok { TicketApiLauncher.fetchActiveEntities(it, 0, user, config) }.data as Entity).id)

        // a profile change goes on to read the active profile; an entity change records the entity
        ok { TicketApiLauncher.changeProfile(6, it, 0, user, config) }
        assertEquals(6, user.activeProfileId)
        ok { TicketApiLauncher.changeEntity(Entity(1, "Helpdesk North"), true, false, it, 0, user, config) }
        assertEquals(1, user.entity.id)
    }

    @Test
    fun pluginListGatesUnlistedServers() {
        session("glpi", "glpi")
        ok { PluginListTask(it, 0, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }
        // These two checks show the condition behind the gating below: the extended plug-in counts
        // as active, but the base URL does not match SecretHolder's secret.
        assertTrue(GappConfig.isGappExtendedActive(config))
        assertFalse(SecretHolder.matchesSecret(config.baseUrl))
        // tam, actualtime, credit and fusioninventory need a listed server; the others keep their state
        for (slot in listOf(3, 5, 6, 7)) assertEquals(20, config.plugins[slot].state)
        for (slot in listOf(4, 8)) assertEquals(1, config.plugins[slot].state)

        // BasicInfoTask hands its token back as error text; the same call fills
        // GLPIClass.documentExtensions.
        assertEquals("stub-gapp-token", ok { BasicInfoTask(it, 0, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR) }.error.toString())
        assertTrue(GLPIClass.documentExtensions.contains("png"))
        // the upload limit in bytes, as the screens compare it with file sizes (the server's setting is 2 MB)
        assertEquals(2 * 1024 * 1024, config.maxUploadSize)
    }

    @Test
    fun workingDayClockInAndOut() {
        session("tech", "tech")
        // The plug-in list is loaded before the tam checks, as in the log-in chain.
        ok { PluginListTask(it, 0, user, config).execute() }
        // Action 1 with a location clocks in: the answer is active and its last detail has no end
        // date yet.
        val started = ok { TamCheckTask(LatLng(42.24, -8.72), 1, it, 0, user, config).execute() }.data as TamInstant
        assertTrue(started.active)
        assertEquals(null, started.details.last().dateEnd)
        // A second clock-in is refused: the answer is not ok and carries 1 as data.
        val refused = call { TamCheckTask(LatLng(42.24, -8.72), 1, it, 5, user, config).execute() }
        assertEquals(listOf(false, 1), listOf(refused.ok, refused.data))
        // Action 2 with no location clocks out, which gives the last detail its end date.
        val ended = ok { TamCheckTask(null, 2, it, 0, user, config).execute() }.data as TamInstant
        assertFalse(ended.active)
        assertTrue(ended.details.last().dateEnd != null)
    }

    @Test
    fun ticketSearchWithFilterAndCount() {
        session("normal", "normal")
        // tickets the user requested, open statuses, changed in the last 30 days (8 is deleted)
        TicketSearchUrlBuilder.applyFilter(FilterStatus(1, LocalDateTime.now().minusDays(30), LocalDateTime.now()).apply { dateFilterMode = 2 })
        ok { TicketApiLauncher.fetchFilteredTickets(TicketSearchUrlBuilder.buildSearchUrl(user), it, 0, user, config) }
        // fetchFilteredTickets delivers its result through GLPIClass.tickets, read here instead of
        // the data.
        assertEquals(setOf(1, 6), GLPIClass.tickets.map { it.id }.toSet())
        val ticket = GLPIClass.tickets.first { it.id == 1 }
        assertEquals("Printer jam on floor 1", ticket.title)
        assertEquals(2, ticket.status)
        assertEquals("Root entity > Helpdesk North", ticket.entityName)
        // opened since two days ago, in every status group and again on the next build: ticket 1 (three days old) is out
        TicketSearchUrlBuilder.applyFilter(FilterStatus(1).apply { startDate = LocalDate.now().minusDays(2).atStartOfDay(); dateFilterMode = 4 })
        // Built twice to check that a second build from the same filter gives the same tickets,
        // with nothing carried over from the first.
        for (build in 1..2) {
            ok { TicketApiLauncher.fetchFilteredTickets(TicketSearchUrlBuilder.buildSearchUrl(user), it, 0, user, config) }
            assertEquals(setOf(6), GLPIClass.tickets.map { it.id }.toSet())
        }
        ok { TicketApiLauncher.fetchLocations(it, 0, user, config) }
        assertEquals("HQ > Floor 1", GappDataCache.getLocations().single { it.name == "Floor 1" }.completeName)
        // solved tickets waiting for the user's approval
        assertEquals(1, ok { TicketApiLauncher.fetchTicketCount(0, it, user, config) }.data)
    }

    @Test
    fun ticketDetailChain() {
        session("glpi", "glpi")
        // fetchTicket fills user.currentTicket, whereas fetchTicketData returns the ticket as
        // data.
        ok { TicketApiLauncher.fetchTicket(2, it, 0, user, config) }
        assertEquals("Accounting PC does not boot", user.currentTicket.title)
        assertEquals(5, (ok { TicketApiLauncher.fetchTicketData(2, it, 0, user, config) }.data as Ticket).status)

        // users, then groups, then suppliers, with one answer at the end
        ok { TicketApiLauncher.fetchTicketUsers(2, it, 0, user, config) }
        assertEquals(listOf(5), GLPIClass.userGroupRelations.map { it.glpiId })
        assertEquals(1, GLPIClass.pendingGroupRelations.size)
        ok { TicketApiLauncher.fetchTicketItems(2, it, 0, user, config) }
        assertEquals("Computer", GLPIClass.items.single().itemtype)

        // loadTicketDetails takes four request codes, 6 to 9, and answers once for each, so
        // answers waits for 4; the answer with code 9 has "1" as its error text.
        val details = answers(4) { TicketApiLauncher.loadTicketDetails(2, it, 6, 7, 8, 9, user, config) }
        assertTrue(details.all { it.ok })
        assertEquals("1", details.single { it.code == 9 }.error.toString())
        // fetchJsonArray fills GappDataCache's events with each kind of event, one document among
        // them.
        ok { TicketApiLauncher.fetchJsonArray(it, 0, user, config) }
        val events = GappDataCache.getEvents()
        for (type in listOf(FollowUp::class.java, Solution::class.java, Task::class.java)) assertTrue(events.any { type.isInstance(it) })
        assertEquals("boot-diag.txt", events.filterIsInstance<Document>().single().fileName)

        // newest change first; a change made with the one before it shows no date of its own
        val history = ok { TicketHistoryTask(1, it, 0, user, config).execute() }.data as ArrayList<HistoryEntry>
        assertEquals(listOf(false, false, true, false), history.map { it.isHidden })
        assertEquals("glpi (2)", history[1].user)
    }

    @Test
    fun ticketWrites() {
        session("tech", "tech")
        // createTicket returns the new id as data; addFollowup is given no ticket id, so the new
        // ticket is loaded into user.currentTicket before it.
        val id = ok { TicketApiLauncher.createTicket("Mouse broken", "It does\nnot click", 2, 2, 1, 1, it, 0, user, config) }.data as Int
        ok { TicketApiLauncher.fetchTicket(id, it, 0, user, config) }
        assertEquals("Mouse broken", user.currentTicket.title)
        ok { TicketApiLauncher.addFollowup("Looking at it", 1, false, it, 0, user, config) }
        // The new task's id comes back in the error's payload and is parsed to Int for the update,
        // whose 900, 2 and true are read back below as duration, type and private flag 1.
        val taskId = ok { TicketApiLauncher.addTicketTask(id, "Cleaned", false, 1, 1, 600, it, 0, user, config) }.error.getPayload("").toInt()
        ok { TicketApiLauncher.updateTicketTask(taskId, "Cleaned the sensor", true, true, 2, 2, 900, it, 0, user, config) }
        ok { TicketApiLauncher.addSolution(id, "Sensor cleaned", 1, it, 0, user, config) }
        // The cache is cleared so the three fetches leave only this ticket's events, which the
        // single() calls below require.
        GappDataCache.resetEventsAndDocuments()
        // The three fetches run together, and answers waits until all three have answered.
        answers(3) {
            TicketApiLauncher.fetchFollowups(id, it, 0, user, config)
            TicketApiLauncher.fetchTicketTasks(id, it, 0, user, config)
            TicketApiLauncher.fetchTicketSolutions(id, it, 0, user, config)
        }.forEach { assertTrue(it.ok) }
        val task = GappDataCache.getEvents().filterIsInstance<Task>().single()
        assertEquals(listOf(900, 2, 1), listOf(task.duration, task.taskType, task.privateFlag))
        assertEquals("Looking at it", GappDataCache.getEvents().filterIsInstance<FollowUp>().single().description.toString().trim())

        // closing opens the satisfaction survey, which is answered by its ticket id
        ok { TicketApiLauncher.updateTicketStatus(id, 6, it, 0, user, config) }
        val open = ok { TicketApiLauncher.fetchTicketSatisfaction(id, it, 0, user, config) }
        // Before the survey is answered its rating reads "0", and the data is the id that
        // updateSatisfaction takes.
        assertEquals("0", open.error.toString())
        ok { TicketApiLauncher.updateSatisfaction(4f, "Thanks", open.data as Int, it, 0, user, config) }
        val answered = ok { TicketApiLauncher.fetchTicketSatisfaction(id, it, 0, user, config) }
        assertEquals(listOf("4", "Thanks"), listOf(answered.error.toString(), answered.data))
        // The server refuses status 9.
        assertFalse(call { TicketApiLauncher.updateTicketStatus(id, 9, it, 0, user, config) }.ok)
    }

    @Test
    fun uploadAndDownloadDocument() {
        session("tech", "tech")
        val context = RuntimeEnvironment.getApplication()
        val bytes = byteArrayOf(1, 2, 3, 0, 10, 13, 4)
        val local = File(context.cacheDir, "report.bin").apply { writeBytes(bytes) }
        // uploadDocument returns the new document's id, which the download URL is built from.
        val id = ok { TicketApiLauncher.uploadDocument(GappFile("report.bin", Uri.fromFile(local)), 1, it, 0, user, config) }.data as Int

        // Granted before the download, which writes into the app's external downloads folder.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        AppUtils.startDownloadTask(context, "copy.bin", config.apiUrl + "/Document/" + id, user, config)
        val copy = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "copy.bin")
        val end = System.currentTimeMillis() + 15000
        // The download is left to run; the loop waits up to 15 s for the file to reach full length
        // before comparing bytes.
        while (copy.length() < bytes.size && System.currentTimeMillis() < end) Thread.sleep(5)
        assertArrayEquals(bytes, copy.readBytes())
    }

    @Test
    fun endedSessionAnswersTokenInvalid() {
        session("tech", "tech")
        // killSession takes no callback, so the loop below allows up to 50 more calls that still
        // succeed before the check.
        TicketApiLauncher.killSession(user, config)
        var answer = call { TicketApiLauncher.fetchTicketCount(0, it, user, config) }
        for (i in 1..50) if (answer.ok) answer = call { TicketApiLauncher.fetchTicketCount(0, it, user, config) }
        assertFalse(answer.ok)
        assertEquals("ERROR_SESSION_TOKEN_INVALID", answer.error.getErrorCode(""))
    }

    @Test
    fun logoutWithReportingOffEndsTheSession() {
        session("tech", "tech")
        // The reporting setting is global; finally restores it so later tests start with the value
        // they expect.
        val reporting = GappSettings.isReportingEnabled()
        GappSettings.setReportingEnabled(false)
        try {
            TicketApiLauncher.killSession(user, config)
            var answer = call { TicketApiLauncher.fetchTicketCount(0, it, user, config) }
            for (i in 1..50) if (answer.ok) answer = call { TicketApiLauncher.fetchTicketCount(0, it, user, config) }
            assertEquals("ERROR_SESSION_TOKEN_INVALID", answer.error.getErrorCode(""))
        } finally {
            GappSettings.setReportingEnabled(reporting)
        }
    }
}
