package gal.tic.gapp.vista

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Target of the notifications ("notification", "ACTUALTIME"): LoginActivity logs in again with the
 * saved login and opens ticket_id (a String or an Int extra) on the home screen.
 */
class RedirectLoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ticketId = intent.getStringExtra("ticket_id")?.replace("'", "")?.toInt() ?: intent.getIntExtra("ticket_id", 0)
        startActivity(Intent(this, LoginActivity::class.java).putExtra("TICKET", ticketId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
