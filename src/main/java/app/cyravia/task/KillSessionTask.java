package app.cyravia.task;

import android.os.AsyncTask;

import app.cyravia.util.GappSettings;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ends the GLPI session for the user's token, with no callback. The caller learns nothing about
 * the outcome.
 */
public class KillSessionTask extends AsyncTask<Void, Void, Void> {

    private static final String errorCode = "028";
    private final GlpiUser user;
    private final ConfigGapp config;

    public KillSessionTask(GlpiUser user, ConfigGapp config){
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute(){
    }

    @Override
    public Void doInBackground(Void... params) {

        try {
            //Create a new object of the URL class with the request url
            URL obj = new URL(this.config.getApiUrl()+"/killSession");

            //Create the connection to the specified resource URL.
            HttpURLConnection myConnection = (HttpURLConnection) obj.openConnection();

            myConnection.setRequestMethod("GET");
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Session-Token", user.getAuthToken());
            myConnection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");

            // Need to establish timeouts in case glpi server gets frozen (may happen...)
            myConnection.setConnectTimeout(config.getTimeout());
            myConnection.setReadTimeout(config.getTimeout());

            // The response status only feeds the optional log line; success and failure look the
            // same from outside.
            myConnection.connect();
            int responseCode = myConnection.getResponseCode();

            // Debug mode: enables detailed logging of each api call
            if (GappSettings.isSoundOn()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + responseCode + ") "
                        + myConnection.getResponseMessage());
            }

            // Disconnect runs only when no exception was thrown before it.
            myConnection.disconnect();

        } catch (IOException e) {

            // Debug mode: collects detailed logging info about the app
            if (GappSettings.isSoundOn()){
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void dummy) {
        //nothing to do here
    }

    @Override
    public void onCancelled() {
        //nothing to do here
    }
}
