// Stand-in for the Google sign-in service, which needs Play Services and a hosted client id that
// can't be had here. It keeps the member the home screen calls on log-out; there is no session to end.
package app.auth

import android.app.Activity

class GoogleSignInHelper {
    fun signOut(activity: Activity) {
    }
}
