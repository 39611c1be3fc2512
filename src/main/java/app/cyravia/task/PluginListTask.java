/*
 * Fetches the server's plugin list and writes each plugin's state into the ConfigGapp through
 * PluginSync. doInBackground sends an authenticated GET and parses the reply as a JSON array. It
 * then updates config, adjusts the plugin entries, and records the outcome in gae. Unlike the
 * other tasks, the URL comes from the base URL and the configured API path. onPostExecute and
 * onCancelled report to the ApiCallback under the given request code, with null as the last
 * argument.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappConfig;
import app.cyravia.helper.PluginSync;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PluginListTask extends AsyncTask<Void, Void, GlpiApiError> {

	private final int requestCode;
    private final GlpiUser user;
    /**
     * Changed by doInBackground, which writes the plugin states into it and may remove an entry.
     */
    private final ConfigGapp config;
	private GlpiApiError gae;
	private final ApiCallback callback;
    public PluginListTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
		this.requestCode = requestCode;
		this.callback = callback;
        this.user = user;
        this.config = config;
	}
	
	@Override
	public void onPreExecute() {
        //empty
	}

	@Override
	public GlpiApiError doInBackground(Void... params) {

		// Declared outside the try so the catch can disconnect it.
		HttpURLConnection urlConnection = null;
        try {
			// Setup what we want
			URL url = new URL(config.getBaseUrl() + GappConfig.apiPath(config)
					+ "/pluginList");
			// The URL is built from getBaseUrl() plus GappConfig.apiPath(config) rather than
			// getApiUrl().
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			// Requires a session token the user already holds.
			urlConnection.setRequestProperty("Session-Token", user.getAuthToken());
            urlConnection.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
			urlConnection.setConnectTimeout(config.getTimeout());
			urlConnection.setReadTimeout(config.getTimeout());
			urlConnection.connect();


			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
	            while ((line = reader.readLine()) != null)
	                sb.append(line);
				reader.close();

				// The body must be a top-level JSON array; invalid JSON or an object throws into
				// the catch before config is touched.
				JsonArray plugins = JsonParser.parseString(sb.toString()).getAsJsonArray();
                // Writes the plugin states from the server into config.
                PluginSync.applyPluginStates(plugins, config);

                // Runs after applyPluginStates and needs an entry for 2 in getPlugins(). When that
                // entry's state is 1, entry 1 is removed.
                if(config.getPlugins().get(2).getState() == 1){
                    config.getPlugins().remove(1);
                }

                // Marks success for onPostExecute's "ok" check.
                gae = GlpiApiError.Companion.fromMessage("ok");
			} else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// 400 and 401 bodies are read inside the try and parsed as a JSON array of error
				// details; if that fails, the text read so far becomes the message.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						urlConnection.getErrorStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
		            while ((line = reader.readLine()) != null)
						sb.append(line);
					gae = GlpiApiError.Companion.fromJsonArray(JsonParser.parseString(sb.toString()).getAsJsonArray());
				} catch (Exception e) {
					gae = GlpiApiError.Companion.fromMessage(sb.toString());
					if(GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
				} finally {
					reader.close();
				}

			} else {
				// Other statuses report the HTTP reason phrase.
				gae = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
			}

            urlConnection.disconnect();

		} catch (Exception e) {
			// Exceptions, including one caused by a missing entry 2 in the check above, become a
			// message built with error code "029".
			gae = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
			if(GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
			if(urlConnection != null) urlConnection.disconnect();
		}
		return gae;
	}

	@Override
	public void onPostExecute(GlpiApiError result) {
		// Success means a result whose toString() is "ok"; the callback then gets a fresh
		// GlpiApiError.
		if(!result.toString().equals("ok"))
			callback.onResponse(requestCode, false, result, null);
		else
			callback.onResponse(requestCode, true, new GlpiApiError(), null);
	}

    @Override
    public void onCancelled() {
        // An empty message is replaced with "Critical error 029" before failure is reported.
        if (TextUtils.isEmpty(gae.toString())) gae = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResponse(requestCode, false, gae, null);
    }

	private static final String errorCode = "029";
}
