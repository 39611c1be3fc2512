/*
 * Fetches ticket categories through the search endpoint and loads them into the picker trees for
 * the user. The CategoryFilter only chooses which visibility column the search filters on. The
 * rows come back under a "data" key and are passed with the user to
 * PickerTrees.loadItilCategories. doInBackground stores its outcome in result and onPostExecute
 * maps "ok" to success. Every callback carries "category" as its fourth argument.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.PickerTrees;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ItilCategoryTask extends AsyncTask<Void, Void, GlpiApiError> {
    private static final String ERROR_CODE = "014";
    
    private GlpiApiError result;
    private final ApiCallback callback;
    private final int requestId;
    /**
     * Read only once, through isRequestFilter(), while the URL is built.
     */
    private final CategoryFilter filter;
    private final GlpiUser user;
    private final ConfigGapp config;

    public ItilCategoryTask(CategoryFilter filter, ApiCallback callback, int requestId, GlpiUser user, ConfigGapp config) {
        this.filter = filter;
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
        HttpURLConnection con = null;
        try {
            URL url = null;
            String targetURL = config.getApiUrl();
            // forcedisplay fixes the returned columns by search option id, and range=0-200 caps
            // the rows, so any categories past that range are not fetched. The criterion keeps
            // the categories visible for the filter's type (74 incident, 75 request).
            targetURL += "/search/ITILCategory?uid_cols=true&forcedisplay[0]=2&forcedisplay[1]=74&forcedisplay[2]=75&forcedisplay[3]=3&range=0-200";
            // Example: a request filter appends
            // &criteria[0][field]=75&criteria[0][searchtype]=equals&criteria[0][value]=1, so only
            // rows whose column 75 equals 1 come back.
            targetURL += "&criteria[0][field]=" + (filter.isRequestFilter() ? 75 : 74) + "&criteria[0][searchtype]=equals&criteria[0][value]=1";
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

            // 206 Partial Content counts as success as well as 200, because the query asks for a
            // range of rows.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK || con.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                // The body is first parsed by org.json as an object, so a reply that is not an
                // object throws here and reaches the outer catch. It is then re-parsed by Gson,
                // and only its "data" array is passed on, together with the user.
                PickerTrees.loadItilCategories(com.google.gson.JsonParser.parseString(new JSONObject(response.toString()).toString()).getAsJsonObject().getAsJsonArray("data"), user);
                // Set only after loadItilCategories returns without throwing.
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (con.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                // 400 and 401 replies carry an error body. If it cannot be read as structured
                // errors, its text becomes the message instead.
                String line;
                StringBuilder response = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                try {
                    result = GlpiApiError.Companion.fromErrors(com.google.gson.JsonParser.parseString(response.toString()).getAsJsonArray());
                } catch (Exception ex) {
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    br.close();
                }
            } else {
                // Any other status reports only the reason phrase, and the error body is not read.
                result = GlpiApiError.Companion.fromMessage(con.getResponseMessage());
            }
            con.disconnect();
            // The normal path returns here. The return at the end of the method is reached only
            // through the catch.
            return result;
        } catch (Exception ex) {
            // Every exception, including a JSON parse failure, becomes a message tagged with code
            // 014.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(ex, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            // con is still null if building the URL or opening the connection failed, so it is
            // checked before disconnecting.
            if (con != null) con.disconnect();
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError success) {
        // Success is recognised by comparing the text with "ok". On success, a new empty
        // GlpiApiError is sent in its place.
        if (!success.toString().equals("ok")) {
            callback.onResponse(requestId, false, success, "category");
        } else {
            callback.onResponse(requestId, true, new GlpiApiError(), "category");
        }
    }

    @Override
    public void onCancelled() {
        // Example: if the task is cancelled before result is set, the caller gets "Critical error
        // 014" with success false.
        GlpiApiError error = (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE) : result;
        callback.onResponse(requestId, false, error, "category");
    }
}
