/*
 * Collects cancel, button and view settings through chained setters that each return this same
 * instance, then builds and shows AlertDialogs from them. Every show variant goes through builder,
 * which applies title, message, cancelability, cancel listener and whichever buttons were set.
 * Settings must therefore be made before the show call they should affect, and they carry over to
 * later shows on the same object. The companion adds a spinner dialog and a rating prompt that
 * records either answer in the "perfil" preferences.
 */
package app.cyravia.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R

/** The app's message, number-input, loading and rating dialogs over AlertDialog. */
class CustomDialog {
    /**
     * Defaults to true, so dialogs can be cancelled unless setCancelable(false, ...) is called
     * before showing.
     */
    private var cancelable = true
    private var cancelListener: DialogInterface.OnCancelListener? = null
    /**
     * Null until setPositiveButton is called, and builder adds the button only when it is set; a
     * null listener still gives a button, which just closes the dialog.
     */
    private var positive: Pair<String, DialogInterface.OnClickListener?>? = null
    private var negative: Pair<String, DialogInterface.OnClickListener?>? = null
    /**
     * Set only by showInputDialog, so getView() returns null before the first input dialog and
     * keeps the last inflated layout afterwards.
     */
    private var view: View? = null

    fun setCancelable(cancelable: Boolean, listener: DialogInterface.OnCancelListener?) = apply {
        this.cancelable = cancelable
        cancelListener = listener
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?) = apply { positive = text to listener }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener?) = apply { negative = text to listener }

    fun getView(): View? = view

    /**
     * A new builder is made on each call, so one CustomDialog can show several dialogs with the
     * same settings.
     */
    private fun builder(activity: Activity, title: String, message: String?) = AlertDialog.Builder(activity)
        .setTitle(title).setMessage(message).setCancelable(cancelable).setOnCancelListener(cancelListener)
        .apply {
            positive?.let { setPositiveButton(it.first, it.second) }
            negative?.let { setNegativeButton(it.first, it.second) }
        }

    /** The number field (numeric_textinput) in a dialog; getView() gives its layout. */
    fun showInputDialog(activity: Activity, title: String, message: String?, type: Int): AlertDialog {
        // Inflated without a parent, so the layout's root layout params are not applied; the view
        // is kept so callers can read the input through getView().
        view = activity.layoutInflater.inflate(R.layout.custom_dialog_input, null)
        return builder(activity, title, message).setView(view).show()
    }

    /**
     * The dialog text is the error's message.
     */
    fun show(activity: Activity, title: String, error: GlpiApiError, type: Int): AlertDialog =
        builder(activity, title, error.message).show()

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException.
     */
    fun showError(context: Context, title: String, message: String, type: Int): AlertDialog =
        builder(context as Activity, title, message).show()

    fun showApiError(context: Context, title: String, error: GlpiApiError, type: Int): AlertDialog =
        show(context as Activity, title, error, type)

    fun show(activity: Activity, title: String, message: String?, type: Int): AlertDialog =
        builder(activity, title, message).show()

    companion object {
        /** A spinner that can't be cancelled; callers show and hide it. */
        @JvmStatic
        fun createLoadingDialog(context: Context): AlertDialog =
            AlertDialog.Builder(context).setView(ProgressBar(context)).setCancelable(false).create()

        /** Either answer ends the ask, until AppUtils.showRatingPromptIfDue finds rating_due_day passed. */
        @JvmStatic
        fun showRating(activity: Activity) {
            // Both buttons share this write, and apply saves rating_ask false asynchronously.
            val answered = { activity.getSharedPreferences("perfil", Context.MODE_PRIVATE).edit().putBoolean("rating_ask", false).apply() }
            AlertDialog.Builder(activity).setTitle(R.string.rate_title).setMessage(R.string.rate_message)
                .setPositiveButton(R.string.ok) { _, _ ->
                    answered()
                    // If no app handles the market: link, the exception is caught and the dialog
                    // simply closes with nothing opened.
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                    } catch (e: ActivityNotFoundException) {
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ -> answered() }.show()
        }
    }
}
