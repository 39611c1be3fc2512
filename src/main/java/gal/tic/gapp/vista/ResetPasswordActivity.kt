/*
 * Lets a user set a new password from a link that carries a reset token. onCreate stores the token
 * and configuration in fields, then wires live email validation and a submit button. On submit,
 * the email and password are captured into fields and passed to a ResetPasswordTask on the
 * thread-pool executor, with this activity as its ApiCallback. The reply comes back through
 * onResponse, which shows an HTML dialog whose title colour and dismiss behaviour depend on a
 * numeric code.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.DialogTitle
import androidx.core.text.HtmlCompat
import androidx.core.util.PatternsCompat

import app.callback.ApiCallback
import app.config2.GappConfig
import app.cyravia.task.ResetPasswordTask

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R

class ResetPasswordActivity : BaseActivity(), ApiCallback {

    /**
     * Assigned in onCreate from the link that opened the activity; sent with every reset request.
     */
    lateinit var token: String
    /**
     * email and password are captured fresh on each valid button press, just before the task is
     * started.
     */
    lateinit var email: String
    lateinit var password: CharSequence
    lateinit var configGapp: ConfigGapp


    /**
     **********************************************************************************************
     * AlertDialog methods
     **********************************************************************************************
     */

    /**
     * Displays an error or information dialogue to the user
     *
     * @param title: [String]  title message.
     * @param message: [String] body message.
     * @param positiveButton: [String] text to positive button.
     * @param code: [Int] code errors.
     */

    private fun showMessageDialog(title: String, message: String = "", positiveButton: String, code: Int) {
        // A literal backslash-n pair, not a newline, splits the message into bullet items: "a\\nb"
        // becomes "<p><ul><li> a</li><li> b</li></ul></p>"; text without it becomes a single
        // paragraph.
        val messageAux = if (!message.contains("\\n")) {
            "<p>$message</p>"
        } else {
            "<p><ul><li> ${message.replace("\\n", "</li><li> ")}</li></ul></p>"
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(HtmlCompat.fromHtml(messageAux, HtmlCompat.FROM_HTML_MODE_COMPACT))
            .setPositiveButton(positiveButton) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // Codes of 20 or more close the activity once the dialog is dismissed; onResponse
                // passes 20 for success and 0 for failure, so only success leaves the screen.
                if (code >= 20) {
                    finish()
                }
            }
            .create()
        dialog.show()
        // The dialog's button and views exist only after show(), so the styling below must follow
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.alertdialog_button_accept))

        // LinkMovementMethod makes links in the HTML message tappable.
        val message = dialog.findViewById<TextView>(android.R.id.message)!!
        message.movementMethod = LinkMovementMethod.getInstance()
        message.setLinkTextColor(getColor(R.color.ticgal_logo_lightblue))


        val text = dialog.findViewById<DialogTitle>(R.id.alertTitle)!!
        text.setTypeface(null, Typeface.BOLD)
        text.setPadding(0, 0, 0, 30)
        text.setTextSize(24F)
        // Title colour follows the code range: 20–29 uses the accept colour, 10–19 orange, 0–9 the
        // cancel colour; any other code keeps the default.
        if (code in 20..29) {
            text.setTextColor(getColor(R.color.alertdialog_button_accept))
        } else if (code in 10..19) {
            text.setTextColor(getColor(R.color.orange_incident_dark))
        } else if (code in 0..9) {
            text.setTextColor(getColor(R.color.alertdialog_button_cancel))
        }
    }

    fun isValidEmail(email: CharSequence): Boolean {
        return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches()
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        // Get the Intent that started this activity and extract the token
        val appLinkIntent: Intent = intent


        // The token is everything after the first "token=" in the link; if the link has no such
        // text, substringAfter returns the whole string.
        token = appLinkIntent.data.toString().substringAfter("token=")

        // Config
        configGapp = ConfigGapp()
        // The same configGapp instance is later handed to each ResetPasswordTask.
        GappConfig.configure(this, configGapp)
        // email view and validator
        val emailView: TextInputLayout = findViewById(R.id.user_mail)
        val emailEdittext: EditText = emailView.editText!!

        // Recolours the email text after every edit and clears any error left by an earlier failed
        // submit.
        emailEdittext.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (isValidEmail(emailEdittext.text)) {
                    emailEdittext.setTextColor(getColor(R.color.blue_planned))
                } else {
                    emailEdittext.setTextColor(getColor(R.color.red_rating))
                }
                val error: TextInputLayout = findViewById(R.id.user_mail)
                error.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })



        // button
        val button: MaterialButton = findViewById(R.id.reset_password_button)

        button.setOnClickListener {
            // Both fields are read again on each press, so later edits are picked up.
            email = findViewById<TextInputLayout>(R.id.user_mail).editText!!.text.toString()
            password = findViewById<TextInputLayout>(R.id.user_password_first).editText!!.text

            // Email is checked before password, so at most one field error is set per press; a
            // blank password means empty or only whitespace.
            if (!isValidEmail(email)) {
                var resetLayout = findViewById<TextInputLayout>(R.id.user_mail)
                resetLayout.error = resetLayout.context.getString(R.string.valid_email)
                resetLayout.requestFocus()
            } else if (password.isBlank()) {
                var resetLayout = findViewById<TextInputLayout>(R.id.user_password_first)
                resetLayout.error = resetLayout.context.getString(R.string.valid_password)
                resetLayout.requestFocus()
                // Clears a stale email error once the email has passed.
                findViewById<TextInputLayout>(R.id.user_mail).error = null

            } else {
                findViewById<TextInputLayout>(R.id.user_mail).error = null
                findViewById<TextInputLayout>(R.id.user_password_first).error = null
                toggleKeyboard()
                // The task reports back through this activity's onResponse, tagged with
                // REQUEST_CODE.
                ResetPasswordTask(
                    email,
                    token,
                    password,
                    this,
                    REQUEST_CODE,
                    configGapp
                )
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }


        }

    }


    /**
     * Replies with any other request code are ignored; on success the result is cast to String and
     * shown as information, otherwise the error text is shown.
     */
    override fun onResponse(requestCode: Int, success: Boolean, error: GlpiApiError, result: Any?) {
        if (requestCode == REQUEST_CODE) {
            if (success) {
                showMessageDialog(
                    title = getString(R.string.information),
                    message = result as String,
                    positiveButton = getString(R.string.ok),
                    code = 20
                )
            } else {
                showMessageDialog(
                    title = getString(R.string.error),
                    message = error.toString(),
                    positiveButton = getString(R.string.ok),
                    code = 0
                )
            }
        }
    }



    companion object{
        /**
         * Tags the reset request so onResponse can recognise its reply.
         */
        const val REQUEST_CODE = 0
    }
}
