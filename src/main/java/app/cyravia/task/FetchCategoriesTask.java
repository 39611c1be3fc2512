/*
 * Downloads the ITIL category list from the GLPI REST API, optionally narrowed to incident or
 * request categories, and hands the raw JSON to an ApiCallback. doInBackground builds the query
 * with buildFilterParam. It keeps a 200 body in the json field and sets result to an "ok"
 * GlpiApiError; other replies and exceptions become an error result. onPostExecute then delivers
 * either that error or the stored JSON wrapped with fromMessage, so json must be written before
 * doInBackground returns.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappConfig;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FetchCategoriesTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String errorCode = "030";
    /**
     * Filter values understood by buildFilterParam; any other int requests every category.
     */
    public static final int FILTER_INCIDENT = 1;
    public static final int FILTER_REQUEST = 2;
    private final int filter;
    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;
    /**
     * Raw body of a 200 reply. It stays null on every other path and is read only on the success
     * path of onPostExecute.
     */
    private String json;

    public FetchCategoriesTask(int filter, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
        this.requestCode = requestCode;
        this.filter = filter;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute(){
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        StringBuilder sb;
        BufferedReader reader;
        HttpURLConnection myConnection = null;

        try {
            //Create a new object of the URL class with the request url
            URL obj = new URL(config.getBaseUrl() + GappConfig.apiPath(config)
                    + "/itilCategory?expand_dropdowns=true" + buildFilterParam(filter));

            //Create the connection to the specified resource URL.
            myConnection = (HttpURLConnection) obj.openConnection();

            myConnection.setRequestMethod("GET");
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Session-Token", user.getAuthToken());
            myConnection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");

            myConnection.setConnectTimeout(config.getTimeout());
            myConnection.setReadTimeout(config.getTimeout());

            myConnection.connect();

            if (GappSettings.isSoundOn()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + myConnection.getResponseCode() + ") "
                        + myConnection.getResponseMessage());
            }
            // Only 200 counts as success. readLine drops line breaks, so the lines are joined
            // without separators, which leaves JSON text unchanged in meaning.
            if (myConnection.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                if (GappSettings.isActive() && GappSettings.isSoundOn()) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(sb.toString());
                }
                json = sb.toString();
                // result carries only "ok"; the category data itself travels in json.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if ((myConnection.getResponseCode() == 400) || (myConnection.getResponseCode() == 401)) {
                // The error body is parsed first; if that throws, its text is kept as plain text.
                reader = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
                sb = new StringBuilder();
                // Reading happens inside the try here, so an IO error while reading the error body
                // keeps whatever text was read so far and does not reach the outer catch.
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.fromJsonArray(com.google.gson.JsonParser.parseString(sb.toString()).getAsJsonArray());

                } catch (Exception e) {
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                result = GlpiApiError.Companion.fromMessage(myConnection.getResponseMessage());
            }
            // There is no finally block. The connection is closed here on normal completion and in
            // the catch below on failure.
            myConnection.disconnect();

        } catch (Exception e) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
            if (myConnection != null) {
                myConnection.disconnect();
            }

            // Debug mode: collects detailed logging info about the app
            if (GappSettings.isSoundOn()){
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {

        // Failures pass true as the fourth argument and success passes null. On success the
        // callback receives the JSON text wrapped as a message in place of result.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, true);
        } else {
            callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage(json), null);
        }
    }

    @Override
    public void onCancelled() {
        // A null result is checked first, so a cancel that happens before doInBackground assigned
        // it still reports "Critical error 030".
        callback.onResponse(requestCode, false,
                result == null || TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error "+errorCode) : result,
                        true);
    }

    /**
     * Returns the extra query parameter: 1 gives "&is_incident=true", 2 gives "&is_request=true",
     * and any other value gives an empty string, which leaves only expand_dropdowns. The leading &
     * works because the URL already contains "?".
     */
    private String buildFilterParam(int filter) {
        switch (filter) {
            case FILTER_INCIDENT:
                return "&is_incident=true";
            case FILTER_REQUEST:
                return "&is_request=true";
            default:
                return "";
        }
    }
}
