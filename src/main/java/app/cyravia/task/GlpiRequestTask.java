/*
 * Runs one API request off the UI thread and reports its outcome to an ApiCallback. A subclass
 * implements request() using send, body and error, and returns "ok" on success after filling data,
 * and answer if it needs one. doInBackground turns any thrown exception into an error message
 * tagged with errorCode. onPostExecute then calls the callback with either the success values or
 * the error.
 */
package app.cyravia.task;

import android.os.AsyncTask;

import app.callback.ApiCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * What the tasks written after the first ones share: one call with the session headers, GLPI's
 * error arrays on 400 and 401, the reason phrase on other failures, and the callback on the UI
 * thread. A subclass makes the call in request() and answers "ok" on success, leaving the data for
 * the callback in data (and, if it has one, a message in answer).
 */
public abstract class GlpiRequestTask extends AsyncTask<Void, Void, GlpiApiError> {

    protected final ApiCallback callback;
    protected final int requestCode;
    protected final GlpiUser user;
    protected final ConfigGapp config;
    private final String errorCode;
    /**
     * Passed to the callback on success; stays an empty GlpiApiError unless the subclass replaces
     * it.
     */
    protected GlpiApiError answer = new GlpiApiError();
    /**
     * Null unless request() sets it; failures always pass null instead.
     */
    protected Object data;

    protected GlpiRequestTask(String errorCode, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        this.errorCode = errorCode;
        this.callback = callback;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
    }

    protected abstract GlpiApiError request() throws Exception;

    /** Sends method to url, with body (when not null) of the given content type. */
    protected HttpURLConnection send(String method, String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Session-Token", user.getAuthToken());
        connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
        connection.setConnectTimeout(config.getTimeout());
        connection.setReadTimeout(config.getTimeout());
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
        }
        connection.connect();
        if (GappSettings.isSoundOn())
            FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());
        return connection;
    }

    protected HttpURLConnection send(String method, String url, String json) throws IOException {
        // A null json sends no body; otherwise the text is sent as UTF-8 bytes.
        return send(method, url, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    protected static String body(HttpURLConnection connection) throws IOException {
        // The "\A" delimiter makes the whole stream one token, so the full body is returned; an
        // empty body gives "".
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * For 400 and 401 the error stream is parsed as a JSON array; every other failure status gives
     * its reason phrase.
     */
    protected static GlpiApiError error(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_BAD_REQUEST && status != HttpURLConnection.HTTP_UNAUTHORIZED)
            return GlpiApiError.fromMessage(connection.getResponseMessage());
        try (Reader reader = new InputStreamReader(connection.getErrorStream())) {
            return GlpiApiError.fromJsonArray(JsonParser.parseReader(reader).getAsJsonArray());
        }
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            return request();
        } catch (Exception e) {
            if (GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().recordException(e);
            // Tags the message with this task's errorCode and class name, so the callback can tell
            // which request failed.
            return GlpiApiError.fromMessage(AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
        }
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Success depends only on the result reading exactly "ok". Any other message, even after a
        // 2xx status, reaches the callback as a failure with null data.
        if (result.toString().equals("ok"))
            callback.onResponse(requestCode, true, answer, data);
        else
            callback.onResponse(requestCode, false, result, null);
    }
}
