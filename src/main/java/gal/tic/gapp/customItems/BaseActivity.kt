/*
 * Open base activity whose helpers subclasses share: the base context goes through
 * LocaleHelper.wrap when attached, a styled dialog asks the user to turn location on, and other
 * methods check and request fine-location permission, check whether GPS or network location is
 * enabled, open the private profile preferences and detect or hide the soft keyboard.
 * toggleKeyboard depends on isKeyboardVisible, which infers the keyboard from window geometry
 * rather than asking the input method.
 */
package gal.tic.gapp.customItems

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import app.cyravia.util.LocaleHelper
import gal.tic.gapp.full.WhiteLabel.R

open class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code that requestLocationPermission accepts; the permission result comes back to
         * onRequestPermissionsResult with this same code.
         */
        const val LOCATION_PERMISSION_REQUEST = 50
    }

    // Wraps the base context before attaching it.
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleHelper.wrap(newBase!!))
    }

    fun showLocationDialog(onAccept: DialogInterface.OnClickListener,
                           onCancel: DialogInterface.OnClickListener) {
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.warning))
            .setMessage(getString(R.string.activate_location))
            .setNegativeButton(getString(R.string.exit), onCancel)
            .setPositiveButton(getString(R.string.activate), onAccept)
        // The buttons are styled only after show(), because AlertDialog.getButton returns null
        // until the dialog has been created.
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

        val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)))
        positiveButton.setTypeface(Typeface.DEFAULT_BOLD)

        val negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        negativeButton.setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)))
        negativeButton.setTypeface(Typeface.DEFAULT_BOLD)
    }

    fun requestLocationPermission(requestCode: Int) {
        // Any other code is ignored and no permission prompt appears.
        if (requestCode == LOCATION_PERMISSION_REQUEST)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                requestCode)
    }

    fun resumeScreen() {
        onResume()
    }

    fun hasLocationPermission(requestCode: Int): Boolean {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun getProfilePreferences(): SharedPreferences {
        return getSharedPreferences("perfil", Context.MODE_PRIVATE)
    }

    fun toggleKeyboard() {
        // toggleSoftInput flips the keyboard state, so calling it only while the keyboard is
        // visible means this can hide the keyboard but never open it.
        if (isKeyboardVisible()) {
            val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    // Whether the on-screen keyboard is displayed.
    fun isKeyboardVisible(): Boolean
    {
        val rect = Rect()
        val decorView = findViewById<View>(android.R.id.content)
        // The visible frame stops above the area the keyboard covers, so its bottom moves up when
        // the keyboard opens.
        decorView.getWindowVisibleDisplayFrame(rect)

        // Example: a root height of 2000 and a frame bottom of 1200 give a difference of 800,
        // above the 300 threshold, so the keyboard counts as visible.
        val rootView = decorView.rootView
        // Then calculate the height of the entire screen
        val rootViewHeight = rootView.height
        // And finally, calculate how tall the difference is
        val heightDifference = rootViewHeight - rect.bottom

        // A difference above 15% of the height means the keyboard is displayed.
        return heightDifference > rootViewHeight * 0.15
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider being on is enough; this returns false only when both are off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
               locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

}
