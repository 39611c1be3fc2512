/*
 * Reads the satisfaction survey of one ticket with a GET request to
 * Ticket/{id}/Ticketsatisfaction. doInBackground returns the tickets_id read from the first array
 * element. It keeps the outcome separately in the result field as "ok", "empty" or an error
 * message, and onPostExecute branches on that text. On "ok" the callback gets the satisfaction
 * value as the GlpiApiError's message and the id as the extra argument. An empty array is reported
 * as success with an empty GlpiApiError and no id.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

public class SatisfactionFetchTask extends AsyncTask<Void, Void, Integer> {

    private static final String ERROR_CODE = "040";

    private final ApiCallback callback;
    private final int requestCode;
    private GlpiUser user;
    private ConfigGapp config;
    /**
     * The outcome text is read from this field in onPostExecute, not from the Integer that
     * doInBackground returns.
     */
    private GlpiApiError result;

    private final int ticketId;
    /**
     * Stays null unless a survey row is read; onPostExecute maps null to "0".
     */
    private String satisfaction = null;
    /**
     * Keeps its default 0 on every path that reads no row, including errors.
     */
    private int surveyId;

    public SatisfactionFetchTask(int ticketId, ApiCallback callback, int resultCode, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.requestCode = resultCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public Integer doInBackground(Void... voids) {
        // Declared outside the try so the catch block can still disconnect it.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + "/Ticketsatisfaction");
            conn = (HttpURLConnection) url.openConnection();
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
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
                if (GappSettings.isActive()) {
                    if (GappSettings.isSoundOn()) {
                        FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                }
                JSONArray jsonArray = new JSONArray(sb.toString());
                // An empty array serializes as "[]", so a body of [] yields "empty" with no id and
                // no satisfaction.
                if (jsonArray.toString().equals("[]")) {
                    result = GlpiApiError.Companion.fromMessage("empty");
                } else {
                    result = GlpiApiError.Companion.fromMessage("ok");
                    // Only the first element is read; any further elements are ignored.
                    surveyId = jsonArray.getJSONObject(0).getInt("tickets_id");
                    // org.json's getString returns the text "null" for a JSON null, which
                    // onPostExecute turns into "0".
                    satisfaction = jsonArray.getJSONObject(0).getString("satisfaction");
                }
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400/401 carry an error body; fall back to the raw text if it cannot be parsed
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                try {
                    // Only a JSON array body is parsed; other shapes fall back to the raw text as
                    // the message.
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
                // Other statuses are reported by reason phrase only.
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            if (conn != null) conn.disconnect();
        }
        // Returned even after a failure, when it is still 0; onPostExecute uses it only when
        // result is "ok".
        return surveyId;
    }

    @Override
    public void onPostExecute(Integer surveyId) {
        if (result.toString().equals("ok")) {
            // Example: a row with satisfaction "4" sends "4" as the message, while a null
            // satisfaction sends "0"; either way the row's tickets_id goes as the extra argument.
            callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage(satisfaction == null || satisfaction.equalsIgnoreCase("null") ?
                    "0" : satisfaction), surveyId);
        } else if (result.toString().equals("empty")) {
            callback.onResponse(requestCode, true, new GlpiApiError(), null);
        } else {
            callback.onResponse(requestCode, false, result, null);
        }
    }

    @Override
    public void onCancelled() {
        if (result == null || TextUtils.isEmpty(result.toString())) {
            result = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }
        // Failure is reported even if a survey row was already read.
        callback.onResponse(requestCode, false, result, null);
    }
}
