package app.html

import android.app.Activity
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import okhttp3.OkHttpClient

/**
 * Called by the home screen once its session extras are read: the shared image loader sends the
 * session's headers with its requests to the API (documents, apiUrl/Document/N), as the app's own
 * downloads do. The loader is set once (Picasso refuses a second one, or keeps a loader already
 * used before the home); each call hands it the current session.
 */
object SessionImageLoader {
    @Volatile private var apiUrl = ""
    @Volatile private var token = ""

    @JvmStatic
    fun init(activity: Activity, config: ConfigGapp, user: GlpiUser) {
        apiUrl = config.apiUrl
        token = user.authToken
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(if (!request.url().toString().startsWith(apiUrl)) request else request.newBuilder()
                .header("Session-Token", token).header("App-Token", "YOUR_APP_TOKEN")
                .header("Accept", "application/octet-stream").build())
        }.build()
        try {
            Picasso.setSingletonInstance(Picasso.Builder(activity.applicationContext).downloader(OkHttp3Downloader(client)).build())
        } catch (e: IllegalStateException) {
        }
    }
}
