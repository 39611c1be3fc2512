/*
 * Handles a form for adding a user: it checks the e-mail, first name and last name fields, then
 * runs three server requests in a chain and reports the outcome in a dialog. A button click
 * validates the input, stores it in fields, shows a busy overlay and requests a token. Each
 * request reports back through onResponse with a request code, and each success starts the next
 * request. Any failure, or the final success, shows an alert whose button closes the screen.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.DialogTitle
import androidx.appcompat.widget.Toolbar
import androidx.core.util.PatternsCompat
import app.callback.ApiCallback
import app.config2.GappConfig
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R
import app.cyravia.task.AddUserTask
import app.cyravia.task.ResetPasswordTask
import app.cyravia.util.TicketApiLauncher
import android.widget.Button
import com.google.android.material.textfield.TextInputLayout

/**
 * Implements ApiCallback so the launcher and both tasks can pass their results back to onResponse.
 */
class UserManagement : BaseActivity(), ApiCallback {
    private lateinit var toolbar: Toolbar
    /**
     * These lazy view lookups must not be touched before setContentView in onCreate has inflated
     * the layout.
     */
    private val addUserButton by lazy { findViewById<Button>(R.id.btn_add_user) }
    private val mailLayout by lazy { findViewById<TextInputLayout>(R.id.user_mail) }
    private val nameLayout by lazy { findViewById<TextInputLayout>(R.id.user_name) }
    private val lastNameLayout by lazy { findViewById<TextInputLayout>(R.id.user_lastname) }
    private val busyOverlay by lazy { findViewById<View>(R.id.frame_invisble) }
    private lateinit var configGapp: ConfigGapp

    /**
     * Set only when the CODE_TOKEN request succeeds, then passed to AddUserTask.
     */
    private lateinit var token : String

    /**
     * Filled by the add-user click handler and read later by onResponse, so onResponse relies on a
     * click having happened first.
     */
    private lateinit var email : String
    private lateinit var name : String
    private lateinit var lastName : String

    /**
     * Every alert built here ends the activity when its button is pressed. For example, condition
     * 0 colours the title with the cancel colour and 20 with the accept colour. A value outside
     * 0..29 keeps the default title colour.
     */
    private fun showAlert(title : String, message: Any? = "", positiveButton: String, condition: Int) {
        val alerta = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message as String)
            .setPositiveButton(positiveButton, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dialog!!.dismiss()
                    finish()
                }
            })
            .create()
        // The dialog is shown first because its button and title views are looked up only after
        // show().
        alerta.show()
        alerta.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(
                getColor(R.color.alertdialog_button_accept))
        // The title view is found by the AppCompat alertTitle id, and the !! makes a missing view
        // fail at once.
        val titleView = alerta.findViewById<DialogTitle>(R.id.alertTitle)!!
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setPadding(0, 0, 0, 30)
        titleView.setTextSize(24f)
        // Title colour depends on the range the condition falls in
        when (condition) {
            in 0 .. 9 -> titleView.setTextColor(getColor(R.color.alertdialog_button_cancel))
            in 10 .. 19 -> titleView.setTextColor(getColor(R.color.orange_incident_dark) )
            in 20 .. 29 -> titleView.setTextColor(getColor(R.color.alertdialog_button_accept))
        }
    }

    fun isValidEmail(email: CharSequence): Boolean {
        return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_management)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The config object is filled here before any request receives it.
        configGapp = ConfigGapp()
        GappConfig.configure(this, configGapp)
        addUserButton.setOnClickListener {
            email = mailLayout.editText!!.text.toString()
            name = nameLayout.editText!!.text.toString()
            lastName = lastNameLayout.editText!!.text.toString()

            // Fields are checked in order, and only the first invalid one gets an error and focus.
            // Errors on the fields before it are cleared. For example, a valid e-mail with a blank
            // name marks the name and clears the mail error.
            if (!isValidEmail(email)) {
                mailLayout.error =
                    getString(R.string.valid_email)
                mailLayout.requestFocus()

            } else if (name.isBlank()) {
                nameLayout.error =
                    getString(R.string.error_empty_field)
                nameLayout.requestFocus()

                mailLayout.error = null

            } else if (lastName.isBlank()) {
                lastNameLayout.error =
                    getString(R.string.error_empty_field)
                lastNameLayout.requestFocus()

                mailLayout.error = null
                nameLayout.error = null

            } else {
                mailLayout.error = null
                nameLayout.error = null
                lastNameLayout.error = null

                toggleKeyboard()
                // The overlay stays visible while the request chain runs. It is hidden only on
                // failure paths.
                busyOverlay.visibility = View.VISIBLE
                // The result arrives in onResponse under CODE_TOKEN.
                TicketApiLauncher.loginWithToken("", this, CODE_TOKEN, configGapp)



            }
        }

        val t = mailLayout.editText!!
        t.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                // Turns the text blue when the typed text is a valid address and red otherwise,
                // giving feedback on each edit.
                when { isValidEmail(t.text) ->{
                    t.setTextColor(getColor(R.color.blue_planned))
                }else -> {t.setTextColor(getColor(R.color.red_rating))
                }

                }
                // Any edit clears a pending validation error, as the other two watchers also do.
                mailLayout.error = null
            }
        })

        val t1 = nameLayout.editText!!
        t1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                nameLayout.error = null
            }
        })

        val t2 = lastNameLayout.editText!!
        t2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                lastNameLayout.error = null
            }
        })
    }

    /**
     * Runs the chain: the token starts AddUserTask (CODE_CHECK_USER), whose success starts
     * ResetPasswordTask (CODE_CREATE_USER), whose success shows the information alert. A failure
     * at any step hides the overlay and shows apiError in an alert with condition 0.
     */
    override fun onResponse(resultCode: Int, status: Boolean, apiError: GlpiApiError, result: Any?) {
        when (resultCode) {
            CODE_TOKEN -> {
            if (status) {
                // On success the token request must return a String, or this cast throws.
                token = result as String
                AddUserTask(token, email, name,  lastName, this, CODE_CHECK_USER, configGapp).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    busyOverlay.visibility = View.GONE
                    showAlert(getString(R.string.error), apiError.toString(), getString(R.string.ok), 0)
                }
            }
            CODE_CHECK_USER -> {
                if (status) {
                    ResetPasswordTask(email, null, null, this, CODE_CREATE_USER, configGapp).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    busyOverlay.visibility = View.GONE
                    showAlert(getString(R.string.error), apiError.toString(), getString(R.string.ok), 0)
                }
            }
            CODE_CREATE_USER ->{
                if(status){
                    // The server result becomes the alert message, and condition 20 picks the
                    // accept colour.
                    showAlert(getString(R.string.information), result, getString(R.string.continue_procedure), 20)
                }else{
                    busyOverlay.visibility = View.GONE
                    showAlert(getString(R.string.error), apiError.toString(), getString(R.string.ok), 0)
                }
            }
        }
    }

    /**
     * These codes tell onResponse which step is reporting. Each must stay distinct and match a
     * branch of its when.
     */
    companion object {
        const val CODE_TOKEN = 0
        const val CODE_CHECK_USER = 1
        const val CODE_CREATE_USER = 2
    }
}
