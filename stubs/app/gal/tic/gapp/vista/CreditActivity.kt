// Stand-in for the app's own CreditActivity (src/main/java, still excluded in pom.xml), so that the
// home screen, which starts it through AppActions, compiles. Delete this file when the real screen joins the build.
package gal.tic.gapp.vista

import androidx.appcompat.app.AppCompatActivity

class CreditActivity : AppCompatActivity()
