// Stand-in for the app's own ActualtimeBottomFragment (src/main/java, still excluded in pom.xml),
// so that the home screen, which shows it, compiles. Delete this file when the real one joins the build.
package app.actualtime

import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gal.tic.gapp.customItems.BaseActivity

class ActualtimeBottomFragment : BottomSheetDialogFragment() {
    fun setHostActivity(activity: BaseActivity) {
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(bundle: Bundle, endButtonEnabled: Boolean = true) =
            ActualtimeBottomFragment().apply { arguments = bundle }
    }
}
