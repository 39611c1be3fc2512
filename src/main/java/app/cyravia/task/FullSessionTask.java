/*
 * Fetches the current session from the getFullSession endpoint and copies its fields into the
 * GlpiUser and ConfigGapp objects given to the constructor. doInBackground sends a GET with the
 * user's session token and reads the body. It then fills in the entity, permissions, names, ids,
 * recursion flag and six priority colours, and stores the outcome in gae. onPostExecute reports
 * success or failure to the ApiCallback under the given request code, and onCancelled reports
 * failure from whatever gae holds. Setters run one by one, so an exception partway through leaves
 * user and config partly updated even though the task reports failure.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Entity;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Loads the full session data into the user and the config
 */

public class FullSessionTask extends AsyncTask<Void, Void, GlpiApiError> {

	/**
	 * Outcome of doInBackground, kept as a field so onCancelled can report it; it may still be
	 * null there, which onCancelled checks.
	 */
	private GlpiApiError gae;
	private final ApiCallback callback;
	private final int requestCode;
    /**
     * Changed in place on the background thread, so the caller's own instance carries the new
     * session data once the callback reports success.
     */
    private final GlpiUser user;
    /**
     * Supplies the URL and timeout, and receives the priority colours in its map.
     */
    private final ConfigGapp config;
	
	public FullSessionTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
		this.callback = callback;
		this.requestCode = requestCode;
		this.user = user;
        this.config = config;
	}

	@Override
	public GlpiApiError doInBackground(Void... params) {
		 HttpURLConnection urlConnection = null;
		 try {
             // Setup what we want
            URL url = new URL(config.getApiUrl()
                    + "/getFullSession");
             // The endpoint is getApiUrl() plus "/getFullSession"; a malformed URL or a failure to
             // open throws into the outer catch and becomes an error result.
             urlConnection = (HttpURLConnection) url.openConnection();
             urlConnection.setRequestMethod("GET");
             urlConnection.setRequestProperty("Content-Type", "application/json");
             // Uses the token the user already holds, so a session must have been started before
             // this task runs.
             urlConnection.setRequestProperty("Session-Token", user.getAuthToken());
             urlConnection.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
             // The same config value bounds both the connect and each read, in milliseconds as
             // HttpURLConnection expects.
             urlConnection.setConnectTimeout(config.getTimeout());
             urlConnection.setReadTimeout(config.getTimeout());
             urlConnection.connect();

             // Logs the status line to Crashlytics when isSoundOn() is true; getResponseCode()
             // waits for the reply here, and later calls reuse the cached code.
             if (GappSettings.isSoundOn())
                 FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + urlConnection.getResponseCode() + ") " + urlConnection.getResponseMessage());
             if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                 BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                 StringBuilder sb = new StringBuilder();
                 String line;
                 // readLine drops line breaks, so a multi-line body is joined into one string,
                 // which does not change how JSON parses.
                 while ((line = reader.readLine()) != null)
                     sb.append(line);
                 reader.close();
                 // The raw body is logged only when both settings flags are on.
                 if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());

                 JsonObject json;
                 // Gson parses first; if that fails or the root is not an object, the body is
                 // passed through org.json's JSONObject and re-serialised before a second Gson
                 // parse, and a failure there reaches the outer catch.
                 try {
                     json = JsonParser.parseString(sb.toString()).getAsJsonObject();
                 } catch (Exception e) {
                     // Retry after normalising the body through org.json
                     json = JsonParser.parseString(new JSONObject(sb.toString()).toString()).getAsJsonObject();
                 }
                 // Every field below comes from the "session" object; a missing session or a
                 // missing required key throws into the outer catch.
                 String entityName = json.getAsJsonObject("session").get("glpiactive_entity_name").getAsString();
                 // Cuts the name at the first " (tree" marker, e.g. "Main (tree 4)" becomes
                 // "Main"; names without the marker are kept whole.
                 if (entityName.contains(" (tree"))
                     entityName = entityName.substring(0, entityName.indexOf(" (tree"));
                 user.setEntity(new Entity(json.getAsJsonObject("session").get("glpiactive_entity").getAsInt(), entityName));
                 // ticket_status is tried first as an object and then as an array; if neither
                 // works, permissions are set to null instead of failing the task.
                 try {
                     user.setStatusPermissions(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonObject("ticket_status"));
                 } catch (Exception e) {
                     try {
                         user.setStatusPermissions(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").getAsJsonArray("ticket_status"));
                     } catch (Exception e1) {
                         user.setStatusPermissions(null);
                     }
                 }
                 // Unlike the lookups around it, ticket has no fallback, so if it is missing the
                 // whole task fails.
                 user.setTicketPermissions(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").get("ticket").getAsInt());
                 try {
                     // Signing is on only when plugin_tam_active_timer equals 1; a missing key
                     // makes get() return null, and the resulting NullPointerException sets false,
                     // while other exceptions still reach the outer catch.
                     user.setCanSign(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").get("plugin_tam_active_timer").getAsInt() == 1);
                 } catch (NullPointerException e) {
                     user.setCanSign(false);
                 }
                 user.setActiveProfileId(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").get("id").getAsInt());
                 try {
                     // First name and real name are joined by one space; if either is missing or
                     // JSON null, the name becomes "Unknown".
                     user.setRealName(json.getAsJsonObject("session").get("glpifirstname").getAsString() + " " + json.getAsJsonObject("session").get("glpirealname").getAsString());
                 } catch (Exception e) {
                     user.setRealName("Unknown");
                 }
                 // The username is taken from the active profile's interface value, while glpiname
                 // goes into setName below.
                 user.setUsername(json.getAsJsonObject("session").getAsJsonObject("glpiactiveprofile").get("interface").getAsString());
                 user.setUserId(json.getAsJsonObject("session").get("glpiID").getAsInt());
                 user.setName(json.getAsJsonObject("session").get("glpiname").getAsString());
                 // Recursion is on when the value reads "1" or "true" in any letter case; anything
                 // else, such as "0", turns it off.
                 if (json.getAsJsonObject("session").get("glpiactive_entity_recursive").getAsString().equalsIgnoreCase("1") || json.getAsJsonObject("session").get("glpiactive_entity_recursive").getAsString().equalsIgnoreCase("true")) {
                     user.setRecursive(true);
                 } else {
                     user.setRecursive(false);
                 }
                 // Priority colours 1 to 6 overwrite any existing entries in the config's map. Each
                 // key must be present or the task fails.
                 config.getPriorityColors().put(1, json.getAsJsonObject("session").get("glpipriority_1").getAsString());
                 config.getPriorityColors().put(2, json.getAsJsonObject("session").get("glpipriority_2").getAsString());
                 config.getPriorityColors().put(3, json.getAsJsonObject("session").get("glpipriority_3").getAsString());
                 config.getPriorityColors().put(4, json.getAsJsonObject("session").get("glpipriority_4").getAsString());
                 config.getPriorityColors().put(5, json.getAsJsonObject("session").get("glpipriority_5").getAsString());
                 config.getPriorityColors().put(6, json.getAsJsonObject("session").get("glpipriority_6").getAsString());

                 // Marks success; onPostExecute looks for a result whose toString() is "ok".
                 gae = GlpiApiError.Companion.fromMessage("ok");
             } else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                 // Error bodies come from the error stream and are parsed first as a JSON array of
                 // error details; if that fails, the raw text becomes the message and is logged
                 // when both settings flags are on.
                 BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                 StringBuilder sb = new StringBuilder();
                 String line;
                 while ((line = reader.readLine()) != null)
                     sb.append(line);
                 try {
                     gae = GlpiApiError.Companion.fromJsonArray(JsonParser.parseString(sb.toString()).getAsJsonArray());
                 } catch (Exception e) {
                     gae = GlpiApiError.Companion.fromMessage(sb.toString());
                     if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
                 } finally {
                     reader.close();
                 }
             } else {
                 // Any other status, such as 500, falls back to the HTTP reason phrase.
                 gae = GlpiApiError.Companion.fromMessage(urlConnection.getResponseMessage());
             }
             urlConnection.disconnect();
         } catch (Exception e) {
             // The message is built from the exception, this task's error code and its simple
             // class name; the exception itself goes to Crashlytics when isSoundOn() is true.
             gae = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
             if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
         } finally {
             // Runs on every path, so the connection is also released when an exception skipped
             // the disconnect inside the try.
             if (urlConnection != null) urlConnection.disconnect();
         }
		 return gae;
	}

	@Override
	public void onPostExecute(GlpiApiError result) {
		// Runs on the main thread. On success the callback gets a fresh GlpiApiError rather than
		// result, and the last argument is null in both cases.
		if (result.toString().equals("ok"))
			callback.onResponse(requestCode, true, new GlpiApiError(), null);
		else
			callback.onResponse(requestCode, false, result, null);
	}

    @Override
    public void onPreExecute() {}

    @Override
    public void onCancelled() {
        // Called after cancel() in place of onPostExecute; a null or empty gae is replaced with
        // "Critical error 007" before failure is reported.
        if (gae == null || TextUtils.isEmpty(gae.toString())) gae = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        callback.onResponse(requestCode, false, gae, null);
    }
	
	/**
	 * Identifies this task in built error messages and in the cancellation fallback.
	 */
	private static final String errorCode = "007";
}
