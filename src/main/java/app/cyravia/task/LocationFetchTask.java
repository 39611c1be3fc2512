/*
 * Downloads the location list through the REST search endpoint and hands the returned rows to
 * LocationStore. doInBackground sends an authenticated GET and accepts a full or partial reply. It
 * extracts the "data" array, saves it, and records the outcome in gae. onPostExecute and
 * onCancelled then report to the ApiCallback under the given request code, passing "location" as
 * the last argument on every path.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import app.cyravia.helper.LocationStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFetchTask extends AsyncTask<Void, Void, GlpiApiError> {


	private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
	/**
	 * Result of doInBackground, read again by onCancelled.
	 */
	private GlpiApiError gae;
	private final ApiCallback callback;
	public LocationFetchTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
		this.requestCode = requestCode;
		this.callback = callback;
		this.user = user;
        this.config = config;
	}
	
	@Override
	public void onPreExecute() {
	}

	@Override
	public GlpiApiError doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            // Setup what we want
            URL url = new URL(config.getApiUrl()
                    + "/search/Location?uid_cols=true&forcedisplay[0]=2&forcedisplay[1]=14&range=0-200");
            // The query asks for unique column ids, forces columns 2 and 14 into the output and
            // limits the rows to the range 0-200.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Requires a session token the user already holds.
            urlConnection.setRequestProperty("Session-Token", user.getAuthToken());
            urlConnection.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
            urlConnection.setConnectTimeout(config.getTimeout());
            urlConnection.setReadTimeout(config.getTimeout());
            urlConnection.connect();

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
            // 206 Partial Content is accepted alongside 200, so a reply covering only part of the
            // result set is still saved.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);
                reader.close();
                if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());

                // Parsed with org.json; a non-object body or a missing "data" key throws into the
                // catch, and nothing is saved.
                JSONObject obj = new JSONObject(sb.toString());
                JSONArray array = obj.getJSONArray("data");

                // Reached only after a successful parse, so LocationStore receives the "data"
                // array as parsed.
                LocationStore.save(array);

                gae = GlpiApiError.Companion.fromMessage("ok");
            } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Here reading happens inside the try, so a read failure also falls back to the
                // raw text collected so far as the message.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null)
                        sb.append(line);
                    gae = GlpiApiError.Companion.fromJsonArray(JsonParser.parseString(sb.toString()).getAsJsonArray());
                } catch (Exception e) {
                    gae = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
                } finally {
                    reader.close();
                }
            } else {
                // Other statuses report the HTTP reason phrase.
                gae = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
            }
            urlConnection.disconnect();

        } catch (Exception e) {
            // The message is built with error code "013" and the class name; the connection is
            // released here because there is no finally, while the other paths disconnect inside
            // the try.
            gae = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
            if (urlConnection != null) urlConnection.disconnect();
        }
        return gae;
	}

	@Override
	public void onPostExecute(GlpiApiError result) {
        // Success means a result whose toString() is "ok"; the callback then gets a fresh
        // GlpiApiError instead of result.
        if (!result.toString().equals("ok"))
            callback.onResponse(requestCode, false, result, "location");
        else
            callback.onResponse(requestCode, true, new GlpiApiError(), "location");
	}

    @Override
    public void onCancelled() {
        // Called after cancel() in place of onPostExecute; an empty message is replaced with
        // "Critical error 013".
        if (TextUtils.isEmpty(gae.toString())) gae = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResponse(requestCode, false, gae, "location");
    }
	
	private static final String errorCode = "013";
}
