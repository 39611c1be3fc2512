/*
 * Runs a fixed ticket search for the current user and hands the reported count to an ApiCallback.
 * The constructor builds the search query, including the user's id, into searchPath.
 * doInBackground sends that query with the session token and reads "count" from the JSON reply
 * into ticketCount. It also stores "ok" or an error in result. onPostExecute delivers ticketCount
 * as payload on success and null otherwise, and onCancelled always reports failure.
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
 * Tarea asíncrona para consultar el número de tickets del usuario.
 */
public class TicketCountTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Ruta de búsqueda de los tickets.
     */
    private final String searchPath;

    /**
     * Referencia a la interfaz para llamar a su método onResponse.
     */
    private final ApiCallback callback;

    /**
     * Identificador de la petición para recuperar información.
     */
    private final int requestCode;

    /**
     * Total de tickets
     */
    private int ticketCount;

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
    private static final String errorCode = "011";

    /**
     * Resultado de la petición realizada.
     */
    private GlpiApiError result;

    /**
     * The requestCode comes first here, unlike in the other tasks of this package, so callers must
     * pass arguments in this order.
     */
    public TicketCountTask(int requestCode, ApiCallback callback, GlpiUser user, ConfigGapp config) {
        this.requestCode = requestCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
        // The user id is read once here, so later changes to user do not alter the query. For
        // example, id 7 yields "&criteria[1][value]=7". Both criteria are joined with AND, rows
        // are sorted by column 19 descending, and range=0-200 bounds the rows returned;
        // ticketCount comes from the reply's "count" field, not from counting those rows.
        searchPath = "/search/Ticket?uid_cols=true" +
                "&is_deleted=0" +
                "&criteria[0][link]=AND" +
                "&criteria[0][field]=12" +
                "&criteria[0][searchtype]=equals" +
                "&criteria[0][value]=5" +
                "&criteria[1][link]=AND" +
                "&criteria[1][field]=4" +
                "&criteria[1][searchtype]=equals" +
                "&criteria[1][value]=" + user.getUserId() +
                "&sort=19" +
                "&order=DESC" +
                "&range=0-200";
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        // Held outside the try so the finally block can disconnect it whichever path was taken.
        HttpURLConnection conexion = null;
        try {
            URL url = new URL(this.config.getApiUrl() + searchPath);
            conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.setRequestProperty("Content-Type", "application/json");
            conexion.setRequestProperty("Session-Token", this.user.getAuthToken());
            conexion.setRequestProperty("App-Token", "APP_TOKEN_PLACEHOLDER");
            conexion.setConnectTimeout(this.config.getTimeout());
            conexion.setReadTimeout(this.config.getTimeout());
            conexion.connect();
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + conexion.getResponseCode() + ") " + conexion.getResponseMessage());
            // 206 Partial Content is handled exactly like 200, so a reply carrying only part of
            // the matching rows is still parsed for its count.
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK || conexion.getResponseCode() == 206) {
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
                // getInt throws if "count" is missing or not numeric; control then goes to the
                // outer catch, ticketCount stays 0, and the error result means it is never
                // delivered.
                this.ticketCount = json.getInt("count");
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if (conexion.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || conexion.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400 and 401 replies are parsed from the error stream as an array of API errors;
                // a read or parse failure keeps the raw text read so far as the message instead.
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
                // Any other status is reported by its HTTP reason phrase alone.
                result = GlpiApiError.Companion.fromMessage(conexion.getResponseMessage());
            }
            conexion.disconnect();
        } catch (Exception e) {
            // The message is built from the exception, errorCode "011" and the class name.
            String errorMessage = AppUtils.buildErrorMessage(e, errorCode,
                    getClass().getSimpleName());
            result = GlpiApiError.Companion.fromMessage(errorMessage);
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Runs on every path, including an exception thrown before the try's own disconnect
            // call.
            if (conexion != null) conexion.disconnect();
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError resultado) {
        if (resultado.toString().equals("ok")) {
            // ticketCount is autoboxed to an Integer payload, with a fresh GlpiApiError in the
            // error slot.
            this.callback.onResponse(this.requestCode, true, new GlpiApiError(), this.ticketCount);
        } else {
            // Failures pass the stored error and a null payload, so the callback must not read a
            // count here.
            this.callback.onResponse(this.requestCode, false, resultado,null);
        }
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // A cancellation before any result exists yields "Critical error 011".
        if (result == null || TextUtils.isEmpty(result.toString())) {
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        } else {
            error = result;
        }
        this.callback.onResponse(this.requestCode, false, error,null);
    }
}
