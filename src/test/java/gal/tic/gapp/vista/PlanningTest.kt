package gal.tic.gapp.vista

import android.view.View
import app.calendar.CalendarEvent
import com.alamkanak.weekview.WeekView
import com.alamkanak.weekview.WeekViewEntity
import com.google.android.material.navigation.NavigationView
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.Flow.server
import gal.tic.gapp.vista.Flow.started
import gal.tic.gapp.vista.Flow.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.threeten.bp.LocalDate
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The technician's planned tasks in the week view of the home screen. */
@RunWith(RobolectricTestRunner::class)
class PlanningTest {
    @Before
    fun setUp() = Flow.start()

    @After
    fun tearDown() = server.stop()

    /** The technician's home, switched to the planning from the drawer. */
    private fun planning(): Pair<MainActivityNew, WeekView> {
        val main = Robolectric.buildActivity(MainActivityNew::class.java, Flow.logIn("tech", "tech")).setup().get()
        waitUntil("the ticket list") { main.findViewById<View>(R.id.openfilter).isEnabled }
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.drawer_task_planning, 0)
        val week = main.findViewById<WeekView>(R.id.calendar_view)
        return main to week
    }

    private val WeekViewEntity.task get() = (this as WeekViewEntity.Event<*>).data as CalendarEvent

    @Test
    fun planningShowsTodaysTasksAndATapOpensTheTicket() {
        val (main, week) = planning()
        assertEquals(View.VISIBLE, week.visibility)
        waitUntil("the planned tasks") { week.entities.isNotEmpty() }
        val tasks = week.entities.map { it.task }
        // Seeded for tech today: task 5 (09:00, ticket 6) and task 2 (14:00, ticket 1).
        assertEquals(listOf(5 to 6, 2 to 1), tasks.map { it.taskId to it.ticketId })
        // Tomorrow's task 6 joins them, and back on today they are all still there.
        week.scrollToDate(LocalDate.now().plusDays(1))
        waitUntil("tomorrow's task") { week.entities.size == 3 }
        week.scrollToDate(LocalDate.now())
        assertEquals(listOf(5 to 6, 2 to 1, 6 to 6), week.entities.map { it.task.let { e -> e.taskId to e.ticketId } })
        week.performEntityClick(1)
        val ticket = started(main)
        assertEquals(TicketActivity::class.java.name, ticket.component!!.className)
        assertEquals(1, ticket.getIntExtra("id", 0))
    }

    @Test
    fun aTappedTaskThatIsNotTheTicketsNewestOpensOnItsTicket() {
        val (main, week) = planning()
        // Task 1 (two days ago) is ticket 1's older task; task 2 comes first on its timeline.
        week.scrollToDate(LocalDate.now().minusDays(2))
        waitUntil("task 1") { week.entities.any { it.task.taskId == 1 } }
        week.performEntityClick(week.entities.indexOfFirst { it.task.taskId == 1 })
        val ticket = Robolectric.buildActivity(TicketActivity::class.java, started(main)).setup().get()
        val task = started(ticket)
        assertEquals(ViewEventActivity::class.java.name, task.component!!.className)
        assertEquals(1, task.getIntExtra("id", 0))
    }
}
