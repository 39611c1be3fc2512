package gal.tic.gapp.vista

import android.content.DialogInterface
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import app.cyravia.util.CustomDialog
import app.cyravia.util.TicketApiLauncher
import b.x.k0
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.full.WhiteLabel.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar

private val dialogDismissListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
private val calendarProvider: () -> Calendar = { Calendar.getInstance() }

class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

class TicketDialogClickListener(val activity: MainActivityNew) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        val customDialog = CustomDialog()
        val dialog: AlertDialog = customDialog
            .setCancelable(false,null)
            .setNegativeButton(activity.getString(R.string.cancel), CancelClickListener())
            .setPositiveButton(activity.getString(R.string.go),null)
            .showInputDialog(activity,activity.getString(R.string.gototicket),null, 3)

        // The positive button gets its listener after showInputDialog, so an empty entry keeps the
        // dialog open with an error. The dialog closes only when text has been entered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SubmitClickListener(customDialog, dialog))
    }

    // Valida el número introducido y carga el ticket correspondiente.
    inner class SubmitClickListener(val customDialog: CustomDialog, val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            val textInput = customDialog.getView()?.findViewById<TextInputLayout>(R.id.numeric_textinput)
            val editText = textInput?.editText

            // Only empty text is rejected here. The text is turned into an Int with toInt later,
            // inside the coroutine.
            if (editText?.text.toString() == "") {
                textInput?.error = activity.getString(R.string.error_empty_field)
            } else {
                activity.resetState()
                if (activity.drawerLayout.C(GravityCompat.START))
                    activity.drawerLayout.d(GravityCompat.START)
                if (activity.drawerLayout.C(GravityCompat.END))
                    activity.drawerLayout.d(GravityCompat.END)

                // The loading dialog is created once and reused on later submissions.
                if (activity.progressDialog == null)
                    activity.progressDialog = CustomDialog.AlertDialogHelper.createLoadingDialog(activity)
                activity.progressDialog?.show()

                // The input dialog is dismissed below straight away, while this block waits 1000
                // ms before reading the number and loading the ticket.
                activity.lifecycleScope.launch {
                    k0.d(activity) {
                        delay(1000)
                        activity.ticketId = editText?.text.toString().toInt()
                        TicketApiLauncher.loadTicketLogs(
                            activity.ticketId,
                            activity,
                            12,
                            activity.userGapp,
                            activity.configGapp
                        )
                    }
                }
                dialog.dismiss()
            }
        }
    }
}

class BooleanActionHandler(val owner: MainActivityNew) : Function1<Any?, Unit> {

    /**
     * The cast makes a null or non-Boolean argument throw ClassCastException.
     */
    override operator fun invoke(boolean: Any?): Unit = setBusy(boolean as Boolean)

    fun setBusy(busy: Boolean) {
        if (busy)
            owner.stateView.R()
        else
            owner.stateView.F()
    }
}

class StateObserver<T>(val owner: BooleanActionHandler) : Observer<Int?> {
    override fun onChanged(state: Int?) {
        // Busy only when the state is 2; null and every other value clear it.
        owner.setBusy(state != null && state == 2)
    }
}

/**
 * The factory is read from the activity only when this is invoked, not when it is constructed.
 */
class DefaultFactoryProvider(val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}

class ViewModelStoreProvider(val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
