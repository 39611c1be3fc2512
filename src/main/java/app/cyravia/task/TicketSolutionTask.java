/*
 * Downloads the solutions of one ticket and hands them to SolutionSync, reporting only the outcome
 * to an ApiCallback. doInBackground requests the ticket's itilsolution list with expanded
 * dropdowns in descending order. It parses the body as a JSON array and passes it to
 * SolutionSync.Companion.loadSolutions before storing "ok" in result. Every callback call in this
 * class passes true as the last argument on success, error and cancellation alike, so only the
 * boolean second argument tells the outcomes apart.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.SolutionSync;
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
 * Tareas asíncronas.
 */
public class TicketSolutionTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Identificador del ticket a consultar.
     */
    private final int ticketId;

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
    private static final String errorCode = "020";

    /**
     * Resultado de la petición realizada.
     */
    private GlpiApiError result;

    public TicketSolutionTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        this.ticketId = ticketId;
        this.callback = callback;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        try {
            // ticketId is placed directly in the path. For example, 42 gives
            // <apiUrl>/Ticket/42/itilsolution/?expand_dropdowns=true&order=DESC.
            URL url = new URL(this.config.getApiUrl() + "/Ticket/"+ticketId+"/itilsolution/" + "?expand_dropdowns=true&order=DESC");
            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setRequestProperty("Session-Token", this.user.getAuthToken());
            conexion.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER");
            conexion.setConnectTimeout(this.config.getTimeout());
            conexion.setReadTimeout(this.config.getTimeout());
            conexion.connect();
            // Status logging depends on isSoundOn(); the body log below also needs isActive().
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + conexion.getResponseCode() + ") " + conexion.getResponseMessage());
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Leer la respuesta
                BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                // The finally closes the reader and disconnects even when reading, parsing or
                // loadSolutions throws; that exception still propagates to the outer catch.
                try {
                    StringBuilder response = new StringBuilder();
                    String linea;

                    while ((linea = in.readLine()) != null) {
                        response.append(linea);
                    }
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(response.toString());

                    // If the body is not a JSON array, getAsJsonArray throws before loadSolutions
                    // runs, so SolutionSync is left untouched and result becomes the error built
                    // in the outer catch.
                    SolutionSync.Companion.loadSolutions(JsonParser.parseString(response.toString()).getAsJsonArray());
                    result = GlpiApiError.Companion.fromMessage("ok");
                } finally {
                    in.close();
                    conexion.disconnect();
                }

            } else if (conexion.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || conexion.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 answers are parsed as API error JSON. If parsing fails, the
                // error text is used as the message instead.
                BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getErrorStream()));
                try {
                    StringBuilder response = new StringBuilder();
                    String linea;

                    while ((linea = in.readLine()) != null) {
                        response.append(linea);
                    }
                    // Reading and parsing are kept apart. A read failure escapes to the outer
                    // catch, only a parse failure uses the raw-text fallback, and the enclosing
                    // finally closes the reader in both cases.
                    try {
                        result = GlpiApiError.Companion.fromJson(JsonParser.parseString(response.toString()).getAsJsonArray());
                    } catch (Exception e) {
                        result = GlpiApiError.Companion.fromMessage(response.toString());
                        if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(response.toString());
                    }
                } finally {
                    in.close();
                }
            } else {
                // Other statuses, such as 403 or 500, are reported by the HTTP reason phrase only.
                result = GlpiApiError.Companion.fromMessage(conexion.getResponseMessage());
            }
            conexion.disconnect();
        } catch (Exception e) {
            // The message combines the exception, errorCode "020" and the class name.
            String errorMessage = AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName());
            result = GlpiApiError.Companion.fromMessage(errorMessage);
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError resultado) {
        // A result printing as "ok" means loadSolutions completed; anything else is forwarded as
        // the error.
        if (!resultado.toString().equals("ok")) {
            this.callback.onResponse(this.requestCode, false, resultado, true);
        } else {
            // A fresh GlpiApiError fills the error slot; the solutions themselves are reached
            // through SolutionSync, not through the callback.
            this.callback.onResponse(this.requestCode, true, new GlpiApiError(), true);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // If cancellation happens before a result is stored, the callback receives "Critical error
        // 020" rather than a null error.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            error = result;
        }
        this.callback.onResponse(this.requestCode, false, error, true);
    }
}
