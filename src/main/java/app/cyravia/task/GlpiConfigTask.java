/*
 * Loads the server's global configuration and copies selected values into the shared ConfigGapp.
 * doInBackground always sets the version. It then tries the planning times and two boolean flags,
 * each group in its own try, so a bad field there leaves those settings as they were without
 * failing the load. The loaded flag records that a 200 reply arrived, and the catch block uses it
 * to reword HTML-page failures. The callback always receives null as its fourth argument.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GlpiConfigTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "008";
    
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Becomes true as soon as a 200 status is seen, before the body is read or parsed, and is
     * never reset.
     */
    private boolean loaded;

    public GlpiConfigTask(ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.loaded = false;
        this.callback = callback;
        this.requestId = requestId;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {}

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        HttpURLConnection con = null;
        try {
            URL url = null;
            // This call sends no query parameters. The caller is identified by the session token
            // alone.
            String targetURL = config.getApiUrl() + "/getGlpiConfig";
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

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Set before reading, so that if the body later fails to parse, the catch block
                // knows the server did answer 200.
                loaded = true;

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                try {
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                } finally {
                    // Closed in finally, so the reader is released even when readLine throws.
                    br.close();
                }
                JSONObject jsonGlpiConfig = new JSONObject(response.toString());
                // The version is required. A body without cfg_glpi or its version throws here and
                // reaches the outer catch, which skips the optional fields below.
                config.setGlpiVersion(jsonGlpiConfig.getJSONObject("cfg_glpi").getString("version"));
                try {
                    // Both times use the pattern HH:mm:ss, e.g. "08:00:00". A start value like
                    // "08:00" fails and leaves both times unchanged. If only the end fails, the
                    // new start time is kept.
                    config.setStartTime(org.threeten.bp.LocalTime.parse(jsonGlpiConfig.getJSONObject("cfg_glpi").getString("planning_begin"), org.threeten.bp.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                    config.setEndTime(org.threeten.bp.LocalTime.parse(jsonGlpiConfig.getJSONObject("cfg_glpi").getString("planning_end"), org.threeten.bp.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                } catch (Exception exTime) {
                    // ignored
                }
                try {
                    // Each flag is true only when its integer field equals 1. The two share one
                    // try, so if followup_private is missing, neither flag is set.
                    config.setDebugMode((jsonGlpiConfig.getJSONObject("cfg_glpi").getInt("followup_private") == 1));
                    config.setNotificationsEnabled((jsonGlpiConfig.getJSONObject("cfg_glpi").getInt("task_private") == 1));
                } catch (Exception exTime) {
                    // ignored
                }

                // "ok" is set only after all the required parsing above has succeeded.
                result = GlpiApiError.Companion.fromMessage("ok");
                if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                String line;
                StringBuilder response = new StringBuilder();
                try {
                    while ((line = br.readLine()) != null) {
                        response.append(line);
                    }
                    // The fromErrors attempt sits in the same try as the read, so a read failure
                    // also falls back to the raw-text message. br is closed either way.
                    result = GlpiApiError.Companion.fromErrors(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                } catch (Exception ex) {
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    br.close();
                }
            } else {
                // Any other status is reported only by its reason phrase.
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            }
            con.disconnect();
        } catch (Exception ex) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, this.getClass().getSimpleName()));
            // an HTML page instead of the expected JSON after a successful response
            if (result.contains("<!DOCTYPE")) {
                if (loaded) {
                    result = GlpiApiError.Companion.fromMessage("MyDashboard");
                }
            }
            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            // Needed because the disconnect inside the try is skipped when an exception is thrown
            // before it. con is null if opening failed.
            if (con != null) con.disconnect();
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError success) {
        // On success the callback gets a fresh, empty GlpiApiError rather than the "ok" result.
        if (!success.toString().equals("ok")) {
            callback.onResponse(requestId, false, success, null);
        } else {
            callback.onResponse(requestId, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        // If the task is cancelled before result is assigned, the caller receives "Critical error
        // 008".
        GlpiApiError error = (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        callback.onResponse(requestId, false, error, null);
    }
}
