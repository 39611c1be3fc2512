/*
 * Checks, under Robolectric, the helpers that server calls rest on: JsonBuilder's body fragments,
 * VersionUtils' version gate, GappDataCache's event order, DurationFormatter and ListUtils output,
 * and TamParser's reading of a TAM answer. Each test builds its input inline and asserts exact
 * strings or values, so a change to any of these formats shows up here.
 */
package app.cyravia

import app.cyravia.helper.DurationFormatter
import app.cyravia.helper.JsonBuilder
import app.cyravia.helper.TamParser
import app.cyravia.helper.VersionUtils
import app.cyravia.util.GappDataCache
import app.cyravia.util.ListUtils
import androidx.core.text.HtmlCompat
import com.google.gson.JsonParser
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Document
import gal.tic.gapp.elementos.Index
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime

/** The rules the server calls rest on: request bodies, the GLPI version gate, timeline order, TAM answers. */
@RunWith(RobolectricTestRunner::class)
class ServerHelpersTest {

    @Test
    fun bodyDropsEmptyAndNegativeFieldsAndStaysValidJson() {
        // Each append returns a fragment that the test joins inside its own braces. The -1
        // itemtype and the empty name must vanish, and the commas must still line up so that the
        // joined body parses.
        val b = JsonBuilder()
        val body = "{" + b.appendInt("itemtype", -1) + b.appendString("name", "") + b.appendString("content", "a\n\"b\"") +
                b.appendInt("status", 2) + b.appendBoolean("is_private", true) + "}"
        assertEquals("{\"content\":\"&lt;p&gt;a&lt;/p&gt;&lt;p&gt;\\\"b\\\"&lt;/p&gt;\",\"status\":2,\"is_private\":1}", body)
        // Parsing back shows the escapes are valid JSON: the backslash-quote pairs decode to plain
        // quotes, the newline has become a paragraph split, and the markup stays as entities.
        assertEquals("&lt;p&gt;a&lt;/p&gt;&lt;p&gt;\"b\"&lt;/p&gt;", JsonParser.parseString(body).asJsonObject["content"].asString)
    }

    @Test
    fun versionGateComparesWithTheServerVersion() {
        // The expected values fit major × 1,000,000 + minor × 100,000 + patch × 10,000; for
        // example, 9.5.1 is 9,000,000 + 500,000 + 10,000 = 9510000.
        assertEquals(9510000, VersionUtils.parseVersion("9.5.1"))
        assertEquals(10020000, VersionUtils.parseVersion("10.0.2"))
        val config = ConfigGapp()
        // An exact match counts as at least. 10.0.7 must pass even though, as a plain string, it
        // sorts below 9.4.0.
        for ((server, atLeast940) in listOf("9.3.2" to false, "9.4.0" to true, "10.0.7" to true)) {
            config.glpiVersion = server
            assertEquals(server, atLeast940, VersionUtils.isServerAtLeast("9.4.0", config))
        }
    }

    @Test
    fun sortedEventsAreNewestFirstWithTheIndexLast() {
        GappDataCache.resetEventsAndDocuments()
        val day = LocalDateTime.of(2024, 5, 31, 12, 0)
        val events = GappDataCache.getEvents()
        // The Index is dated between the two documents, yet it must come after both; only the
        // documents are ordered newest first.
        events.add(Index(day.plusDays(1), "Printer", HtmlCompat.fromHtml("", 0), 0, ""))
        events.add(Document(day, "d1").apply { eventId = 1 })
        events.add(Document(day.plusDays(2), "d2").apply { eventId = 2 })
        val sorted = GappDataCache.getSortedEvents()
        assertEquals(listOf("d2", "d1"), sorted.take(2).map { (it as Document).href })
        assertEquals("Printer", (sorted[2] as Index).title)
    }

    @Test
    fun durationsAndListsShowAsTheScreensExpect() {
        // 3725 s is 1 h 2 min 5 s. A negative span shows with " + " and a positive one with two
        // leading spaces, while formatClock drops the seconds and formatDuration drops the
        // padding.
        assertEquals("  01h : 02m : 05s", DurationFormatter.formatPeriod(Duration.ofSeconds(3725)))
        assertEquals(" + 01h : 02m : 05s", DurationFormatter.formatPeriod(Duration.ofSeconds(-3725)))
        assertEquals("01:02h", DurationFormatter.formatClock(3725))
        assertEquals("1h 0min", DurationFormatter.formatDuration(3600))
        // Only the entries after the first are sorted, so "System" stays ahead of "A".
        assertEquals(listOf("System", "A", "b"), ListUtils.sortAfterFirst(arrayListOf("System", "b", "A")))
    }

    @Test
    fun tamAnswerGivesWorkPeriodsAndDayState() {
        val config = ConfigGapp().apply { addGappExtendedPlugin(); plugins[2].version = "1.3.1" }
        val json = JsonParser.parseString("""{"status":"initiated","working_day":0,"active_time":28800,"total_worked":null,"tam":[
            {"id":1,"plugin_tam_days_id":4,"date_start":"2024-05-31 08:00:00","ip_start":"10.0.0.2","origin_start":3,
             "date_end":"2024-05-31 12:30:00","ip_end":"10.0.0.2","origin_end":1},
            {"id":2,"plugin_tam_days_id":4,"date_start":"2024-05-31 13:15:00","ip_start":"10.0.0.2","origin_start":3,"date_end":null}]}""").asJsonObject
        val tam = TamParser.parseTamInstant(json, config)
        // Status "initiated" reads as active and working_day 0 reads as a working day; active_time
        // passes through unchanged and the null total_worked becomes 0.
        assertTrue(tam.active && tam.workingDay)
        assertEquals(28800L to 0L, tam.activeTime to tam.totalWorkTime)
        assertEquals(LocalDateTime.of(2024, 5, 31, 12, 30), tam.details[0].dateEnd)
        // The open period has no end yet, so its dateEnd stays null, while the closed period's end
        // is parsed from its date string.
        assertNull(tam.details[1].dateEnd)
        // Setting working_day to 1 on the same object turns workingDay false, so that flag reads
        // inverted.
        json.addProperty("working_day", 1)
        assertFalse(TamParser.parseTamInstant(json, config).workingDay)
    }
}
