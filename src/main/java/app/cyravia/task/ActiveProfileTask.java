/*
 * Reads the session's active profile from the API in the background and records it on the shared
 * GlpiUser. doInBackground sends an authenticated GET to /getActiveProfile and copies the
 * profile's "interface" value into user through setUsername. It then stores either "ok" or an
 * error in result. On the main thread, onPostExecute sets the profile id given to the constructor
 * as the user's active profile, but only after that success. In every case the callback receives
 * no payload, only the outcome and an error object.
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
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Tareas asíncronas.
 */
public class ActiveProfileTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Identificador del perfil.
     */
    private final int profile;

    /**
     * Referencia a la interfaz para llamar a su método onResponse.
     */
    private final ApiCallback callback;

    /**
     * Identificador de la petición para recuperar información.
     */
    private final int requestCode;

    /**
     * Usuario.
     */
    private final GlpiUser user;

    /**
     * Configuración de la aplicación.
     */
    private final ConfigGapp config;

    /**
     * Error de seguimiento de los errores.
     */
    private static final String errorCode = "024";

    /**
     * Resultado de la petición realizada.
     */
    private GlpiApiError result;

    /**
     * The profile id is never sent to the server; it is applied to user only after a successful
     * reply, so a failed request leaves the active profile id unchanged.
     */
    public ActiveProfileTask(int profile, ApiCallback interfaz, int requestCode, GlpiUser user, ConfigGapp config) {
        this.callback = interfaz;
        this.requestCode = requestCode;
        this.profile = profile;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            URL url = new URL(this.config.getApiUrl() + "/getActiveProfile");
            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setRequestProperty("Session-Token", this.user.getAuthToken());
            conexion.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER");
            // Connect and read timeouts share the configured value; when either expires, the
            // exception goes to the outer catch.
            conexion.setConnectTimeout(this.config.getTimeout());
            conexion.setReadTimeout(this.config.getTimeout());
            conexion.connect();
            // Status logging depends on isSoundOn(); the body is logged only when isActive() is
            // also true.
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
                // This writes to the shared user from the background thread, before onPostExecute
                // runs. If "active_profile" or "interface" is missing, the JSON call throws first,
                // the username stays as it was, and the outer catch produces an error result.
                this.user.setUsername(json.getJSONObject("active_profile").getString("interface"));
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (conexion.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || conexion.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 bodies are parsed as a JSON array of API errors; a read or parse
                // failure falls back to the raw text gathered so far, and the finally closes the
                // reader either way.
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
                // Other statuses, such as 403 or 500, carry only the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(conexion.getResponseMessage());
            }
            conexion.disconnect();
        } catch (Exception e) {
            // Any exception in the request or parsing becomes a message combining the exception,
            // errorCode "024" and the class name.
            String errorMessage = AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName());
            result = GlpiApiError.Companion.fromMessage(errorMessage);
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError resultado) {
        // A result whose string form is "ok" is treated as success; anything else is passed to the
        // callback unchanged.
        if (!resultado.toString().equals("ok")) {
            this.callback.onResponse(this.requestCode, false, resultado,null);
        } else {
            // Only reached on the main thread after the profile reply parsed, so a failed or
            // cancelled task never changes the active profile id.
            user.setActiveProfileId(profile);
            this.callback.onResponse(this.requestCode, true, new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // If cancellation comes before doInBackground stores a result, the caller receives
        // "Critical error 024" instead of a null error.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            error = result;
        }
        this.callback.onResponse(this.requestCode, false, error,null);
    }
}
