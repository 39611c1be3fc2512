/*
 * Switches the session's active profile by POSTing the profile id to changeActiveProfile under the
 * configured API URL. doInBackground maps the HTTP outcome to a GlpiApiError held in the result
 * field, with the text "ok" for 200. On any other outcome onPostExecute reports failure to the
 * ApiCallback. On success it hands the callback, request code and profile id on to
 * TicketApiLauncher.fetchActiveProfile. Every onResponse call made here passes null as the extra
 * argument.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import app.cyravia.util.TicketApiLauncher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

public class ChangeProfileTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Appears in messages from AppUtils.buildErrorMessage and in the cancel fallback "Critical
     * error 004".
     */
    private static final String ERROR_CODE = "004";

    private final ApiCallback callback;
    private final int requestCode;
    private GlpiUser user;
    private ConfigGapp config;
    private GlpiApiError result;

    /**
     * Sent as a quoted string, so 7 is written as {"profiles_id":"7"}, and reused for
     * fetchActiveProfile after success.
     */
    private final int profileId;

    public ChangeProfileTask(int profileId, ApiCallback callback, int resultCode, GlpiUser user, ConfigGapp config) {
        this.profileId = profileId;
        this.callback = callback;
        this.requestCode = resultCode;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/changeActiveProfile");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", user.getAuthToken());
            conn.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write("{"
                    + "\"profiles_id\":" + "\"" + this.profileId + "\""
                    + "}");
            writer.flush();
            writer.close();
            outputStream.close();
            conn.connect();
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName()
                        + " (" + conn.getResponseCode() + ") "
                        + conn.getResponseMessage());
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400/401 carry an error body; fall back to the raw text if it cannot be parsed
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    // Only a JSON array body is parsed into a GlpiApiError; other shapes throw and
                    // the raw text becomes the message.
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseString(sb.toString()).getAsJsonArray());
                } catch (Exception e) {
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive()) {
                        if (GappSettings.isSoundOn()) {
                            FirebaseCrashlytics.getInstance().log(sb.toString());
                        }
                    }
                } finally {
                    br.close();
                }
            } else {
                // Statuses other than 200, 400 and 401 are reported by reason phrase alone; the
                // body is not read.
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any exception in the request, including a timeout, replaces result with a message
            // built from the exception, ERROR_CODE and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Only the exact text "ok" counts as success.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, null);
        } else {
            // Success ends here without a callback.onResponse call. The callback and requestCode
            // are passed to TicketApiLauncher.fetchActiveProfile together with profileId.
            TicketApiLauncher.fetchActiveProfile(profileId, callback, requestCode, user, config);
        }
    }

    @Override
    public void onCancelled() {
        // A missing or empty message is replaced. A message set by doInBackground is kept.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            result = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }
        // This path never calls fetchActiveProfile, so a cancel after a successful switch still
        // reports failure and the profile is not fetched.
        callback.onResponse(requestCode, false, result, null);
    }
}
