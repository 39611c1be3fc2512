package app.cyravia.util

import android.app.Activity

/** The actual-time state of the task shown by [activity]: 3 running, 5 stopped. */
class ActualtimeDialog(val activity: Activity) {
    var state: Int = 0
}
