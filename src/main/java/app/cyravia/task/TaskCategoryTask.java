/*
 * Clears the cached task categories, then loads the active ones into the picker trees.
 * onPreExecute runs the reset on the main thread before doInBackground starts, so the reset
 * happens whatever the fetch's outcome. doInBackground expects the body to be a top-level JSON
 * array. It records "ok" or an error message in result, which onPostExecute or onCancelled then
 * reports.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.PickerTrees;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappDataCache;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the active task categories and hands the whole parsed body, together with the user, to
 * PickerTrees. The outcome goes to the callback with a null tag.
 */
public class TaskCategoryTask extends AsyncTask<Void, Void, GlpiApiError> {
    /**
     * Used in messages from AppUtils.buildErrorMessage and in the "Critical error 036" fallback.
     */
    private static final String ERROR_CODE = "036";
    
    /**
     * Null until doInBackground assigns it. onCancelled falls back to its own message when it is
     * null or empty.
     */
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;

    public TaskCategoryTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        // Runs before the request is made, so a failed or cancelled fetch still leaves the reset
        // in place.
        GappDataCache.resetTaskCategories();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        HttpURLConnection con = null;
        try {
            URL url = null;
            String targetURL = config.getApiUrl();
            // Only categories with is_active=1 are requested, and range=0-100 caps the rows, so
            // any categories beyond that range are not fetched.
            targetURL += "/taskcategory?searchText[is_active]=1&range=0-100";
            url = new URL(targetURL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Session-Token", user.getAuthToken());
            con.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
            con.setConnectTimeout(config.getTimeout());
            con.setReadTimeout(config.getTimeout());
            con.connect();

            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + con.getResponseCode() + ") " + con.getResponseMessage());

            // A 206 reply is treated like 200, because the request asks for a range.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                // The body must be a JSON array. An object or plain text makes the parser or
                // getAsJsonArray throw, which ends in the outer catch with code 036.
                PickerTrees.loadTaskCategories(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray(), user);
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                try {
                    // Structured errors are tried first. If the body is not a JSON array, its raw
                    // text becomes the message.
                    result = GlpiApiError.Companion.fromErrors(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                } catch (Exception ex) {
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    br.close();
                }
            } else {
                // Any other status gives only its HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            }
            con.disconnect();
            // The normal path returns here. The return at the end of the method serves the catch.
            return result;
        } catch (Exception ex) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            // con stays null if the URL could not be built or opened, so it is checked before
            // disconnecting.
            if (con != null) con.disconnect();
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError success) {
        // "ok" is the marker set after loadTaskCategories succeeded. On success, a fresh empty
        // GlpiApiError is sent instead.
        if (!success.toString().equals("ok")) {
            callback.onResponse(requestId, false, success, null);
        } else {
            callback.onResponse(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        // Example: if the task is cancelled while result is still null, the caller gets "Critical
        // error 036" and success false.
        GlpiApiError error = (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        callback.onResponse(requestId, false, error, null);
    }
}
