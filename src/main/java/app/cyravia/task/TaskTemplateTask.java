/*
 * Loads task templates into the picker trees. Unlike the category tasks, it passes no user and
 * resets no cache before the fetch. doInBackground makes a single GET and, on 200, parses the
 * whole body as an array. Both branches that read a body close their reader in finally. The
 * outcome string in result drives onPostExecute, and onCancelled falls back to a message tagged
 * with the code when result is empty.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.PickerTrees;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the task templates with dropdowns expanded and hands the parsed body to PickerTrees.
 * The outcome goes to the callback with a null tag.
 */
public class TaskTemplateTask extends AsyncTask<Void, Void, GlpiApiError> {
    /**
     * Goes into messages built by AppUtils.buildErrorMessage and into the "Critical error 061"
     * fallback.
     */
    private static final String ERROR_CODE = "061";

    /**
     * Assigned in every branch of doInBackground and in its catch, so it is null only before that
     * code runs.
     */
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    public TaskTemplateTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = null;
            String targetURL = config.getApiUrl();
            // No range parameter is sent, unlike the category requests.
            targetURL += "/TaskTemplate?expand_dropdowns=true";
            url = new URL(targetURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getAuthToken());
            con.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
            con.setConnectTimeout(config.getTimeout());
            con.setReadTimeout(config.getTimeout());
            con.connect();

            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());

            // Only 200 counts as success here. A 206 reply falls through to the reason-phrase
            // branch below.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                try {
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                    // A body that is not a JSON array throws here. finally still closes br, and
                    // the exception reaches the outer catch.
                    PickerTrees.loadTaskTemplates(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                    // Set only after loadTaskTemplates returns normally.
                    result = GlpiApiError.Companion.fromMessage("ok");
                } finally {
                    br.close();
                }
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                try {
                    String line;
                    StringBuilder response = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    // The inner try keeps an error body that is not an array from escaping. Its
                    // raw text becomes the message instead.
                    try {
                        result = GlpiApiError.Companion.fromErrors(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                    } catch (Exception ex) {
                        result = GlpiApiError.Companion.fromMessage(response.toString());
                        if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                    }
                } finally {
                    br.close();
                }
            } else {
                // Any other status gives only the reason phrase, and the body is not read.
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            }
            con.disconnect();
        } catch (Exception ex) {
            // Every exception becomes a message built with code 061. Crashlytics records it only
            // when GappSettings.isSoundOn() is true.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return result;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onPostExecute(GlpiApiError success) {
        // "ok" means the templates loaded. In that case a new empty GlpiApiError is passed instead
        // of the result.
        if (!success.toString().equals("ok")) {
            callback.onResponse(requestId, false, success, null);
        } else {
            callback.onResponse(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        // Example: if the task is cancelled before result is assigned, the caller gets "Critical
        // error 061". A message already stored is passed on unchanged.
        GlpiApiError error = (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        callback.onResponse(requestId, false, error, null);
    }
}
