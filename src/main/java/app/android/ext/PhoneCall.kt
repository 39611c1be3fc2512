/*
 * Opens a dialer prefilled with a number, from either a Fragment or a BaseActivity, with the same
 * steps in each. It lists the activities that handle a plain dial intent. If one belongs to an
 * application whose class name equals the target string, it launches that activity explicitly.
 * Otherwise it sends an ordinary dial intent.
 */
@file:JvmName("PhoneCallKt")

package app.android.ext

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import gal.tic.gapp.customItems.BaseActivity

// Prefers the SIP phone app's dialer when it is installed, else the default dialer
fun Fragment.makePhoneCall(phoneNumber: String) {
    val intent = Intent(Intent.ACTION_DIAL)

    // The query intent carries no tel: data. When context is null the list is null, nothing is
    // found and the plain dial path runs.
    val list = context?.packageManager?.queryIntentActivities(intent, 0)
    var found = false
    var position = 0

    // The scan runs over the whole list, so with several matches the last matching index wins.
    list?.forEachIndexed { index, resolveInfo ->
        if (resolveInfo.activityInfo.applicationInfo.name == "com.tcx.sipphone.App") {
            found = true
            position = index
        }
    }

    if (found) {
        list?.get(position)?.let { resolverInfo ->
            resolverInfo.activityInfo?.let {
                val componentName = ComponentName(
                        it.applicationInfo.packageName,
                        it.name
                )

                // The component and category are set on the intent, so only the chosen activity
                // can receive it, and the flags start it in a new task or reset the existing one.
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).let { intent ->
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    intent.component = componentName
                    startActivity(intent)
                }
            }
        }
    } else {
        // The system picks the handler here, possibly showing a chooser.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }
}

fun BaseActivity.makePhoneCall(phoneNumber: String) {
    val intent = Intent(Intent.ACTION_DIAL)

    // This copy uses the activity's own packageManager, so it needs no Fragment context.
    val list = packageManager?.queryIntentActivities(intent, 0)
    var found = false
    var position = 0

    list?.forEachIndexed { index, resolveInfo ->
        if (resolveInfo.activityInfo.applicationInfo.name == "com.tcx.sipphone.App") {
            found = true
            position = index
        }
    }

    if (found) {
        list?.get(position)?.let { resolverInfo ->
            resolverInfo.activityInfo?.let {
                val componentName = ComponentName(
                        it.applicationInfo.packageName,
                        it.name
                )

                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).let { intent ->
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    intent.component = componentName
                    startActivity(intent)
                }
            }
        }
    } else {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }
}
