// Stand-in for the app's own CalendarActivityPresenter (src/main/java, still excluded in pom.xml,
// with the rest of planning), so that the home screen, which holds one, compiles. It keeps the
// members the home calls and shows no events. Delete this file when planning joins the build.
package app.calendar

import android.view.View
import com.alamkanak.weekview.WeekView
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.MainActivityNew

class CalendarActivityPresenter(private val activity: MainActivityNew) {
    fun clearEvents() {}

    fun reloadCalendar() {}

    fun setupWeekView() {}

    fun setWeekViewVisible(visible: Boolean) {
        activity.findViewById<WeekView>(R.id.calendar_view).visibility = if (visible) View.GONE else View.VISIBLE
    }
}
