/*
 * Switches the server session's active entity by POSTing the entity id and a recursion flag to
 * changeActiveEntities under the configured API URL, using the user's session token.
 * doInBackground maps the HTTP outcome to a GlpiApiError and keeps it in the result field. That
 * error's text is "ok" on 200. onPostExecute updates the GlpiUser only on that "ok" result and
 * then reports through the ApiCallback, passing onlyRecursive as the extra argument. onCancelled
 * instead reports failure with the stored or fallback message.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Entity;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

public class ChangeEntityTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Used in the exception message built by AppUtils.buildErrorMessage and in the cancel fallback
     * text "Critical error 003".
     */
    private static final String ERROR_CODE = "003";

    private final ApiCallback callback;
    private final int requestCode;
    private GlpiUser user;
    private ConfigGapp config;
    /**
     * onCancelled reads this field, so an outcome set by doInBackground before cancellation is
     * reported instead of the fallback.
     */
    private GlpiApiError result;

    private final Entity entity;
    /**
     * Sent as is_recursive and copied into the user on success; onlyRecursive is never sent and
     * only travels back to the callback.
     */
    private final boolean recursive;
    private final boolean onlyRecursive;

    public ChangeEntityTask(Entity entity, boolean recursive, boolean onlyRecursive, ApiCallback callback, int resultCode, GlpiUser user, ConfigGapp config) {
        this.entity = entity;
        this.recursive = recursive;
        this.onlyRecursive = onlyRecursive;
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
        // Declared outside the try so the finally block can disconnect it whether the request
        // succeeded, returned an error status or threw.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(config.getApiUrl() + "/changeActiveEntities");
            conn = (HttpURLConnection) url.openConnection();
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
            // Example: entity id 5 with recursive true writes
            // {"entities_id":"5","is_recursive":true}, with the id as a quoted string and the flag
            // as a bare JSON boolean.
            writer.write("{"
                    + "\"entities_id\":" + "\"" + this.entity.getId() + "\","
                    + "\"is_recursive\":" + recursive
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
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    // Anything other than a JSON array, including empty text, makes the parse or
                    // getAsJsonArray throw.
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
                // Any other status, such as 403 or 500, is reported with the HTTP reason phrase
                // only; the body is not read.
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }
        } catch (Exception e) {
            // Timeouts, network failures and a malformed URL all end here, replacing result with a
            // message built from the exception, ERROR_CODE and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Success is recognized only by the text "ok" set in doInBackground; any other text counts
        // as failure.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, onlyRecursive);
        } else {
            // The user changes only after the server accepted the switch, and before the callback,
            // so the callback already sees the new entity and recursion setting.
            user.setEntity(entity);
            user.setRecursive(recursive);
            callback.onResponse(requestCode, true, new GlpiApiError(), onlyRecursive);
        }
    }

    @Override
    public void onCancelled() {
        // A missing or empty message is replaced with the "Critical error" fallback.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            result = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }
        // Failure is reported even when result already holds "ok", and the user is not updated on
        // this path.
        callback.onResponse(requestCode, false, result, onlyRecursive);
    }
}
