// Stand-in for the app's own AddTicketActivity (src/main/java, still excluded in pom.xml), so that the
// home screen, which starts it, compiles. Delete this file when the real screen joins the build.
package gal.tic.gapp.vista

import androidx.appcompat.app.AppCompatActivity

class AddTicketActivity : AppCompatActivity()
