// Stand-in for the week calendar view of the Android-Week-View library, which no registry here
// serves. The home screen's layout holds it; planning, which fills it, is not in the build yet, so
// it is a plain empty view.
package com.alamkanak.weekview

import android.content.Context
import android.util.AttributeSet
import android.view.View

class WeekView(context: Context, attrs: AttributeSet?) : View(context, attrs)
