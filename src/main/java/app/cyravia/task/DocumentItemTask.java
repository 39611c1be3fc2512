/*
 * Fetches the document links of one ticket from the REST API and reports whether any exist.
 * doInBackground reads the reply and, when the array is non-empty, hands it to
 * DocumentParser.loadDocuments with the config. It records the outcome in result and hasDocuments.
 * onPostExecute then reads both fields on the main thread to choose the callback arguments, while
 * onCancelled reports result or a fallback message. Every reply carries requestId.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.DocumentParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class DocumentItemTask extends AsyncTask<Void, Void, GlpiApiError> {
    /**
     * Passed to AppUtils.buildErrorMessage on exceptions and used in the "Critical error 022"
     * fallback of onCancelled.
     */
    private static final String ERROR_CODE = "022";
    
    /**
     * Holds the outcome of doInBackground. onCancelled reads it, so it can still be null if the
     * task is cancelled before any branch assigns it.
     */
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int ticketId;
    private final int requestId;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Set only on a 200 reply, to true when the array holds at least one entry. onPostExecute
     * reads it only when the outcome is "ok".
     */
    private boolean hasDocuments;

    public DocumentItemTask(int ticketId, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestId = requestId;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = null;
            String targetURL = config.getApiUrl();
            // Example: ticketId 42 yields
            // <apiUrl>/Ticket/42/Document_Item/?expand_dropdowns=true&order=DESC, with the entries
            // in descending order.
            targetURL += "/Ticket/" + ticketId + "/Document_Item/?expand_dropdowns=true&order=DESC";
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

            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                // The full body is logged only when both settings flags are true, which is
                // narrower than the status log above.
                if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                // A body that is not a JSON array throws here and ends in the outer catch, which
                // reports it with code 022.
                JSONArray jsonArray = new JSONArray(response.toString());

                // An empty array is a normal outcome: the result is still "ok" and DocumentParser
                // is not called.
                if (jsonArray.length() == 0) {
                    hasDocuments = false;
                } else {
                    hasDocuments = true;
                    DocumentParser.loadDocuments(jsonArray, config);
                }

                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the server's explanation comes on the error stream, not the
                // input stream.
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                try {
                    // The body is tried first as a Gson array of errors. If it is not such an
                    // array, its raw text becomes the message instead.
                    result = GlpiApiError.Companion.fromErrors(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                } catch (Exception ex) {
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    br.close();
                }
            } else {
                // Any other status, such as 404 or 500, is reported only by its reason phrase, and
                // the body is not read.
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            }
            con.disconnect();
        } catch (Exception ex) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError success) {
        // "ok" is the marker set on success. Any other text counts as failure, and the error
        // object is passed on as it is.
        if (!success.toString().equals("ok")) {
            callback.onResponse(requestId, false, success, true);
        } else {
            // On success, "1" or "0" tells the caller whether documents exist. Example: an empty
            // array gives (requestId, true, "0", false), so the fourth argument is false only in
            // that case.
            if (hasDocuments) {
                callback.onResponse(requestId, true, GlpiApiError.Companion.fromMessage("1"), true);
            } else {
                callback.onResponse(requestId, true, GlpiApiError.Companion.fromMessage("0"), false);
            }
        }
    }

    @Override
    public void onCancelled() {
        // Example: if the task is cancelled while result is still null, the caller receives
        // "Critical error 022". A message already stored in result is passed on unchanged.
        GlpiApiError error = (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        callback.onResponse(requestId, false, error, true);
    }
}
