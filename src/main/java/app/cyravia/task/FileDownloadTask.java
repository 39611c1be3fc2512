/*
 * Downloads one file from an API link in the background and shows where it was saved. The request
 * carries the user's session token and asks for raw bytes. The response is copied into the app's
 * external Downloads folder under the given name, and the resulting File, or null on failure, is
 * passed to onPostExecute for the toast.
 */
package app.cyravia.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.cyravia.util.GappSettings;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a document (its API link) into the app's download folder and tells the user where it
 * went.
 */
public class FileDownloadTask extends AsyncTask<Void, Void, File> {

    private final Context context;
    private final String name;
    private final String url;
    private final GlpiUser user;
    private final ConfigGapp config;

    public FileDownloadTask(Context context, String name, String url, GlpiUser user, ConfigGapp config) {
        // Keeps the application context, which outlives any single screen and is all the toast and
        // the storage lookup need.
        this.context = context.getApplicationContext();
        this.name = name;
        this.url = url;
        this.user = user;
        this.config = config;
    }

    @Override
    public File doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Session-Token", user.getAuthToken());
            connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
            connection.setRequestProperty("Accept", "application/octet-stream");
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
            // Any status other than 200 ends the download with null, so the toast later shows only
            // the name.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (GappSettings.isSoundOn()) {
                    FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") "
                            + connection.getResponseMessage());
                }
                return null;
            }
            // An existing file with the same name is overwritten, since FileOutputStream truncates
            // it.
            File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, and only the n bytes actually read are
                // written each pass.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            connection.disconnect();
            return file;
        } catch (IOException e) {
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        } finally {
            // Runs on every path, so the connection is closed after early returns and errors too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onPostExecute(File file) {
        Toast.makeText(context, file != null ? file.getAbsolutePath() : name, Toast.LENGTH_LONG).show();
    }
}
