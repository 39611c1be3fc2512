/*
 * Loads the items linked to one ticket with a GET request to Ticket/{id}/Item_Ticket with
 * expand_dropdowns=true. The parsed JSON array is handed to ItemListParser.parseItems.
 * onPreExecute calls GLPIClass.Companion.clearItems on the UI thread before the request starts.
 * The ApiCallback learns only success, or failure with a message. Its extra argument is null in
 * every call here, so no item data passes through the callback. onCancelled reports failure with
 * the stored message or "Critical error 018".
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app.callback.ApiCallback;
import app.cyravia.helper.ItemListParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

public class TicketItemsFetchTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Appears in AppUtils.buildErrorMessage output and in the cancel fallback text.
     */
    private static final String ERROR_CODE = "018";

    private final ApiCallback callback;
    private final int requestCode;
    private GlpiUser user;
    private ConfigGapp config;
    private GlpiApiError result;

    private final int ticketId;

    public TicketItemsFetchTask(int ticketId, ApiCallback callback, int resultCode, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestCode = resultCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
        // Runs before doInBackground, so the clear happens even when the fetch later fails or
        // returns an error status.
        GLPIClass.Companion.clearItems();
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Item_Ticket/?expand_dropdowns=true");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", user.getAuthToken());
            conn.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            conn.connect();
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName()
                        + " (" + conn.getResponseCode() + ") "
                        + conn.getResponseMessage());
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStreamReader inputStreamReader = new InputStreamReader(conn.getInputStream());
                try {
                    // The body is parsed straight from the stream; if it is not a JSON array this
                    // throws, the finally block still closes the reader, and the outer catch
                    // builds the error message.
                    JsonArray jsonResponse = JsonParser.parseReader(inputStreamReader).getAsJsonArray();
                    if (GappSettings.isActive()) {
                        if (GappSettings.isSoundOn()) {
                            FirebaseCrashlytics.getInstance().log(jsonResponse.toString());
                        }
                    }
                    // result becomes "ok" only after parseItems returns without throwing.
                    ItemListParser.parseItems(jsonResponse);
                    result = GlpiApiError.Companion.fromMessage("ok");
                } finally {
                    inputStreamReader.close();
                    conn.disconnect();
                }
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400/401 carry an error body; fall back to the raw text if it cannot be parsed
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                try {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    try {
                        // Only a JSON array body becomes a parsed GlpiApiError; other text is kept
                        // raw as the message.
                        result = GlpiApiError.Companion.fromJson(JsonParser.parseString(sb.toString()).getAsJsonArray());
                    } catch (Exception e) {
                        result = GlpiApiError.Companion.fromMessage(sb.toString());
                        if (GappSettings.isActive()) {
                            if (GappSettings.isSoundOn()) {
                                FirebaseCrashlytics.getInstance().log(sb.toString());
                            }
                        }
                    }
                } finally {
                    br.close();
                }
            } else {
                // Statuses other than 200, 400 and 401 are reported by reason phrase alone.
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any exception, including one from parseItems, replaces result with the built error
            // message.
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
            callback.onResponse(requestCode, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        if (result == null || TextUtils.isEmpty(result.toString())) {
            // Only a missing or empty message is replaced with the "Critical error" fallback.
            result = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }
        // Failure is reported even when result already holds "ok", after parseItems has already
        // run.
        callback.onResponse(requestCode, false, result, null);
    }
}
