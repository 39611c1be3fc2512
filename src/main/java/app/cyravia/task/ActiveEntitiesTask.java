/*
 * Fetches the session's active entity from the API on a background thread and reports it to an
 * ApiCallback tagged with requestCode. doInBackground sends an authenticated GET to
 * /getActiveEntities. It turns the reply into either "ok" or an error held in result, and on
 * success it also stores the entity id and its recursive flag in fields. onPostExecute reads those
 * fields on the main thread. On success the callback gets the recursive flag as the text of a
 * GlpiApiError and the Entity as its payload; on failure or cancellation it gets the error and
 * null.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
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

public class ActiveEntitiesTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Set only after a 200 reply has parsed, with the returned id and an empty name, so every
     * failure path passes null instead of it.
     */
    private Entity entity;

    private static final String errorCode = "025";
    private GlpiApiError result;

    private boolean activeRecursive;

    public ActiveEntitiesTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        this.callback = callback;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/getActiveEntities");
            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.setRequestProperty("Content-Type", "application/json");
            // The session token comes from user; both timeouts use config.getTimeout() as
            // milliseconds, and an expiry surfaces as an exception in the outer catch.
            conexion.setRequestProperty("Session-Token", user.getAuthToken());
            conexion.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER");
            conexion.setConnectTimeout(config.getTimeout());
            conexion.setReadTimeout(config.getTimeout());
            conexion.connect();
            // The status line is logged only when isSoundOn() is true; the body logs further down
            // also require isActive().
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + conexion.getResponseCode() + ") " + conexion.getResponseMessage());
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Leer la respuesta
                BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                StringBuilder response = new StringBuilder();
                String linea;

                while ((linea = in.readLine()) != null) {
                    response.append(linea);
                }
                in.close();
                if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(response.toString());
                JSONObject json = new JSONObject(response.toString());
                // getJSONObject and getInt throw if "active_entity" or its "id" is missing, which
                // skips the "ok" below and ends in the outer catch as an error.
                this.entity = new Entity(json.getJSONObject("active_entity").getInt("id"),"");
                try {
                    // getBoolean fails when the flag arrives as a number, so the fallback reads it
                    // as an int: {"active_entity":{"id":3,"active_entity_recursive":1}} gives
                    // entity 3 with recursive true, and 0 gives false.
                    activeRecursive = json.getJSONObject("active_entity").getBoolean("active_entity_recursive");
                } catch (Exception e) {
                    activeRecursive = json.getJSONObject("active_entity").getInt("active_entity_recursive") != 0;
                }
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (conexion.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || conexion.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // For 400 and 401 the body comes from the error stream and is parsed as a JSON
                // array of API errors; if reading or parsing fails, the raw text read so far
                // becomes the message.
                BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getErrorStream()));
                StringBuilder response = new StringBuilder();
                try {
                    String linea;

                    while ((linea = in.readLine()) != null) {
                        response.append(linea);
                    }
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseString(response.toString()).getAsJsonArray());
                } catch (Exception e) {
                    result = GlpiApiError.Companion.fromMessage(response.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(response.toString());
                } finally {
                    in.close();
                }
            } else {
                // Any other status, such as 403 or 500, is reported by its HTTP reason phrase
                // only.
                result = GlpiApiError.Companion.fromMessage(conexion.getResponseMessage());
            }
            conexion.disconnect();
        } catch (Exception e) {
            // Network, timeout and JSON failures all land here; the message is built from the
            // exception, errorCode and the class name.
            String errorMessage = AppUtils.buildErrorMessage(e, errorCode,
                    getClass().getSimpleName());
            result = GlpiApiError.Companion.fromMessage(errorMessage);
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError resultado) {
        // Success is recognised by comparing the result's string form with "ok", the text
        // doInBackground passes to fromMessage on success.
        if (!resultado.toString().equals("ok")) {
            callback.onResponse(requestCode, false, resultado,null);
        } else {
            // The recursive flag travels as the text "true" or "false" in the error slot, with the
            // entity as payload.
            callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage(String.valueOf(activeRecursive)), entity);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // AsyncTask runs this instead of onPostExecute after cancel; if no result has been stored
        // yet, the caller gets "Critical error 025".
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            error = result;
        }
        callback.onResponse(requestCode, false, error,null);
    }
}
