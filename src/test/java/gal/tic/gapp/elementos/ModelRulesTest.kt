/*
 * Checks GlpiUser's status-transfer matrix and the Parcelable round trips that carry ConfigGapp,
 * GlpiUser, TokenState and Category between screens. roundTrip writes a value, rewinds the parcel
 * and reads it back through the given CREATOR, so each assertion sees what a receiving screen
 * would get.
 */
package gal.tic.gapp.elementos

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalTime

@RunWith(RobolectricTestRunner::class)
class ModelRulesTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position at the end of the data; without the rewind, the read would
        // start past everything written.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun transferMatrixBlocksListedDestinationsOnly() {
        val user = GlpiUser()
        // The outer key is the current status and the inner key the destination. Only 2→6, 2→5 and
        // 5→1 are blocked, and any pair not listed, staying at 6 included, is allowed.
        user.setStatusPermissions(JsonParser.parseString("""{"2":{"6":0,"5":0},"5":{"1":0}}"""))
        assertFalse(user.isTransferAllowed(2, 6))
        assertFalse(user.isTransferAllowed(5, 1))
        assertTrue(user.isTransferAllowed(2, 4))
        assertTrue(user.isTransferAllowed(1, 6))
        assertTrue(user.isTransferAllowed(6, 6))
        // A JSON array in place of the object clears the earlier blocks.
        user.setStatusPermissions(JsonParser.parseString("[]"))
        assertTrue(user.isTransferAllowed(2, 6))
    }

    @Test
    fun screensHandEachOtherTheirStateThroughParcels() {
        val config = ConfigGapp().apply {
            protocol = "http"; host = "127.0.0.1:8080"; glpiVersion = "10.0.5"; timeout = 30
            endTime = LocalTime.of(18, 30)
            priorityColors.put(3, "Medium")
            addActualtimePlugin()
        }
        val configBack = roundTrip(config, ConfigGapp.CREATOR)
        // apiUrl is assembled from protocol and host, and the timeout set as 30 reads back as
        // 30000.
        assertEquals("http://127.0.0.1:8080/apirest.php", configBack.apiUrl)
        assertEquals(30000, configBack.timeout)
        assertEquals(LocalTime.of(18, 30), configBack.endTime)
        assertEquals("Medium", configBack.priorityColors.get(3))
        assertEquals(config.plugins.size(), configBack.plugins.size())

        val user = GlpiUser().apply {
            authToken = "token-1"; setUserId(4); name = "tech"; setActiveProfileId(6)
            entity = Entity(1, "North", false); currentTicket = Ticket(7, "Printer", 2)
            setStatusPermissions(JsonParser.parseString("""{"2":{"6":0}}"""))
        }
        val userBack = roundTrip(user, GlpiUser.CREATOR)
        assertEquals("token-1", userBack.authToken)
        assertEquals(4, userBack.userId)
        assertEquals(Entity(1, "North"), userBack.entity)
        assertEquals(7, userBack.currentTicket.id)
        assertFalse(userBack.isTransferAllowed(2, 6))

        // TokenState takes its entity and profile ids from the user and its ticket id from the
        // second argument, and recursivityValue comes back false.
        val state = roundTrip(TokenState(user, 7, 3), TokenState.CREATOR)
        assertEquals(listOf(1, 6, 7), listOf(state.entityId, state.profileId, state.ticketId))
        assertFalse(state.recursivityValue)

        val category = roundTrip(Category(5, "Hardware > Printer", "Root entity", 1, 0), Category.CREATOR)
        assertEquals(listOf(5, "Hardware > Printer", "Root entity"), listOf(category.elementId, category.completeName, category.entityCompleteName))
        // With 1 and 0 as the last two arguments, the category reads as a request and not an
        // incident.
        assertTrue(category.isRequest && !category.isIncident)
    }
}
