/*
 * Fragment helpers for location access. One shows a dialog asking the user to turn on location
 * services and hands the two answers to caller-supplied listeners. The others request the
 * fine-location runtime permission and check whether it has been granted.
 */
package app.android.ext

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import gal.tic.gapp.full.WhiteLabel.R

fun Fragment.askForLocationServices(onAccept: DialogInterface.OnClickListener, onCancel: DialogInterface.OnClickListener) {
    val dialog = AlertDialog.Builder(requireContext())
            .setTitle(this@askForLocationServices.getString(R.string.warning))
            .setMessage(getString(R.string.activate_location))
            .setNegativeButton(getString(R.string.exit), onCancel)
            .setPositiveButton(getString(R.string.activate), onAccept)
            .create()
    // The buttons are looked up and styled only after the dialog has been created and shown, when
    // they exist.
    dialog.show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).run {
        setTextColor(ColorStateList.valueOf(requireContext().getColor(R.color.alertdialog_button_accept)))
        setTypeface(Typeface.DEFAULT_BOLD)
    }

    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).run {
        setTextColor(ColorStateList.valueOf(requireContext().getColor(R.color.alertdialog_button_cancel)))
        setTypeface(Typeface.DEFAULT_BOLD)
    }
}

fun Fragment.askLocationPermissions(requestCode: Int) {
    // Only fine location is requested. The outcome arrives in the fragment's
    // onRequestPermissionsResult under this requestCode.
    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
}

/**
 * True only when fine location is currently granted, so a coarse-only grant counts as false.
 */
fun Fragment.checkPermissionsForLocation() =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
