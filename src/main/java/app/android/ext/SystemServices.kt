/*
 * Fragment and Activity helpers that check whether location is on and show toasts.
 */
package app.android.ext

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Fragment.isLocationEnabled(): Boolean {
    val locationManager = this.requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // True when either the GPS or the network provider is enabled, so network-only location still
    // counts as on.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
}

fun Activity.showToast(msg: String, duration: Int) {
    Toast.makeText(this, msg, duration).show()
}

fun Fragment.showToast(msg: String, duration: Int) {
    Toast.makeText(this.requireContext(), msg, duration).show()
}
