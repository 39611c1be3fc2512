/*
 * Sends an authenticated GET for solution templates with dropdown expansion requested, then sorts
 * the reply into success, API error or transport error, held in result. The parsed array is handed
 * to PickerTrees before success is recorded, so a body that is not an array, or that PickerTrees
 * throws on, ends as an error instead. onPostExecute or onCancelled then turns result into a
 * single callback call.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.PickerTrees;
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

/**
 * Fetches the solution templates and passes the parsed body to
 * PickerTrees.loadSolutionTemplates. The callback only learns success or failure, and its last
 * argument is always null.
 */
public class SolutionTemplateTask extends AsyncTask<Void, Void, GlpiApiError> {

    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;

    private static final String errorCode = "031";
    private GlpiApiError result;

    public SolutionTemplateTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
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
        // Declared outside the try so the catch block can still disconnect a connection opened
        // before a failure.
        HttpURLConnection conexion = null;
        try {
            URL url = new URL(config.getApiUrl() + "/SolutionTemplate" + "?expand_dropdowns=true");
            conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setRequestProperty("Session-Token", user.getAuthToken());
            conexion.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER");
            conexion.setConnectTimeout(config.getTimeout());
            conexion.setReadTimeout(config.getTimeout());
            conexion.connect();
            // Status logging needs isSoundOn(); body logging below also needs isActive().
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName()+" ("+conexion.getResponseCode()+") "+conexion.getResponseMessage());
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
                // getAsJsonArray throws IllegalStateException when the body is a JSON object
                // rather than an array; that reaches the outer catch, so PickerTrees is not called
                // and "ok" is never set.
                PickerTrees.loadSolutionTemplates(JsonParser.parseString(response.toString()).getAsJsonArray());
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (conexion.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || conexion.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 bodies are read from the error stream and parsed as an array of API
                // errors; if reading or parsing fails, the text read so far becomes the message.
                BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String linea;
                try {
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
                // Every other status, such as 403 or 500, is reduced to the HTTP reason phrase.
                result = GlpiApiError.Companion.fromMessage(conexion.getResponseMessage());
            }
            conexion.disconnect();
        } catch (Exception e) {
            String errorMessage = AppUtils.buildErrorMessage(e, errorCode,
                    getClass().getSimpleName());
            // The message combines the exception with errorCode "031" and the class name.
            result = GlpiApiError.Companion.fromMessage(errorMessage);
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
            // Runs only when openConnection succeeded before the failure; otherwise conexion is
            // still null.
            if (conexion != null) conexion.disconnect();
        }
        return result;
    }



    @Override
    public void onPostExecute(GlpiApiError resultado) {
        // Success is detected by comparing the result's string form with "ok", the text set right
        // after PickerTrees has been loaded.
        if (!resultado.toString().equals("ok")) {
            callback.onResponse(requestCode, false, resultado,null);
        } else {
            // A fresh GlpiApiError fills the error slot; the templates themselves are reachable
            // only through PickerTrees.
            callback.onResponse(requestCode, true,new GlpiApiError(), null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // When cancellation comes before any result exists, or the result prints as empty text,
        // the callback gets "Critical error 031".
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            error = result;
        }
        callback.onResponse(requestCode, false, error,null);
    }
}
