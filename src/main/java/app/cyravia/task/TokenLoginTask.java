/*
 * Starts a session by calling initSession with a user API token in the Authorization header
 * instead of a password. doInBackground stores in gae either a GlpiApiError built from the
 * returned session_token and "ok", or an error message. onPostExecute reports success with
 * result.getPayload("") as the callback's last argument, or failure with the error and null.
 * onCancelled reports failure from whatever gae holds.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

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
 * Isolated token log in task
 */

public class TokenLoginTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Sent as given, after the "user_token " prefix.
     */
    private final String apiToken;
    private GlpiApiError gae;
    private final ApiCallback callback;
    private final int requestCode;
    private final ConfigGapp config;

    public TokenLoginTask(String apiToken, ApiCallback callback, int requestCode, ConfigGapp config) {
        this.apiToken = apiToken;
        this.callback = callback;
        this.requestCode = requestCode;
        this.config = config;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        // Declared outside the try so the finally block can disconnect it on every path.
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(config.getApiUrl() + "/initSession/");

            urlConnection = (HttpURLConnection) url.openConnection();
            // Example: token "abc" gives the header value "user_token abc"; no encoding is
            // applied.
            String auth = "user_token " + apiToken;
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
                    // "<!DOCTYPE", the text before that marker is dropped.
                    if (sb.toString().contains("<!DOCTYPE"))
                        gae = GlpiApiError.Companion.fromMessage(sb.toString().substring(sb.toString().indexOf("<!DOCTYPE")));
                    else
                        gae = GlpiApiError.Companion.fromMessage(sb.toString());
                }

            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 bodies are parsed as a JSON array of error details; on any read or
                // parse failure, the text read so far becomes the message.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();

                try {
                    String line;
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
            // Failures become a message built with error code "055" and the class name.
            gae = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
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
        // An empty message is replaced with "Critical error 055" before failure is reported.
        if (TextUtils.isEmpty(gae.toString())) gae = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResponse(requestCode, false, gae, null);
    }

    private static final String errorCode = "055";

}
