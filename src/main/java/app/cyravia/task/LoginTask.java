/*
 * Starts a session by calling initSession with HTTP Basic credentials built from a username and
 * password. doInBackground stores in gae either a GlpiApiError built from the returned
 * session_token and "ok", or an error message. onPostExecute reports success with
 * result.getPayload("") as the callback's last argument, or failure with the error and null.
 * onCancelled reports failure from whatever gae holds.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Isolated log in task
 */

public class LoginTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Credentials used only to build the Authorization header.
     */
    private final String user, password;
    private GlpiApiError gae;
    private final ApiCallback callback;
    private final int requestCode;
    private final ConfigGapp config;

    public LoginTask(String user, String password, ApiCallback callback, int requestCode, ConfigGapp config) {
        this.user = user;
        this.password = password;
        this.callback = callback;
        this.requestCode = requestCode;
        this.config = config;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/initSession/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String user_colon_pass;
            // Example: user "a" and password "b" give "a:b", which Base64-encodes to "YTpi" and
            // yields the header "Basic YTpi".
            user_colon_pass = this.user + ":" + this.password;
            // Flag 2 is Base64.NO_WRAP, so no line break ends up in the header value; getBytes()
            // uses the platform charset, which is UTF-8 on Android.
            String encoded = new String(Base64.encode((user_colon_pass).getBytes(), 2));
            String auth = "Basic " + encoded;
            urlConnection.setRequestProperty("Authorization", auth);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
            urlConnection.setConnectTimeout(config.getTimeout());
            urlConnection.setReadTimeout(config.getTimeout());
            // connect() sends the request; getResponseCode() below waits for the status and caches
            // it.
            urlConnection.connect();

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                try {
                    // A 200 body must be a JSON object holding session_token; its value goes into
                    // the result together with "ok".
                    JSONObject json = new JSONObject(sb.toString());
                    gae = new GlpiApiError(json.getString("session_token"), "ok");
                } catch (Exception e) {
                    // A 200 body that is not the expected JSON becomes the message; if it contains
                    // "<!DOCTYPE", the text before that marker is dropped, e.g. "x<!DOCTYPE html>"
                    // becomes "<!DOCTYPE html>".
                    if (sb.toString().contains("<!DOCTYPE"))
                        gae = GlpiApiError.Companion.fromMessage(sb.toString().substring(sb.toString().indexOf("<!DOCTYPE")));
                    else
                        gae = GlpiApiError.Companion.fromMessage(sb.toString());
                }

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 bodies are parsed as a JSON array of error details; otherwise the
                // raw text becomes the message.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    gae = GlpiApiError.Companion.fromJsonArray(JsonParser.parseString(sb.toString()).getAsJsonArray());
                } catch (Exception e) {
                    gae = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
                } finally {
                    reader.close();
                }
            } else {
                // Other statuses report the HTTP reason phrase.
                gae = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }

            urlConnection.disconnect();

        } catch (Exception e) {
            // URL, network and stream failures become a message built with error code "005" and
            // the class name.
            gae = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return gae;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // On success the payload read from result, with an empty default, is passed as the last
        // argument; on failure that argument is null.
        if (result.toString().equals("ok"))
            callback.onResponse(requestCode, true, new GlpiApiError(), result.getPayload(""));
        else
            callback.onResponse(requestCode, false, result, null);
    }

    @Override
    public void onCancelled() {
        // An empty message is replaced with "Critical error 005" before failure is reported.
        if (TextUtils.isEmpty(gae.toString())) gae = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResponse(requestCode, false, gae, null);
    }

    private static final String errorCode = "005";

}
