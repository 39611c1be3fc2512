// Stand-in for the app's own RedirectLoginActivity (missing from src/main/java; its issue comes later), so that the
// ongoing timer notification (NotificationHelper), which opens it, compiles. Delete this file when the real screen joins the build.
package gal.tic.gapp.vista

import androidx.appcompat.app.AppCompatActivity

class RedirectLoginActivity : AppCompatActivity()
