/*
 * Creates a ticket by POSTing an input object to the Ticket endpoint. The object carries a title,
 * category, type, location, content, request source and the logged-in user as requester. A 201
 * response is parsed for the new ticket's id. onPostExecute passes that id to the ApiCallback as
 * the extra argument together with success. For 400/401 error bodies and for other statuses, a
 * failure message is stored in the result field. onCancelled reports failure with that message or
 * with "Critical error 038".
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.callback.ApiCallback;
import app.cyravia.helper.JsonBuilder;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonParser;

public class CreateTicketTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Appears in AppUtils.buildErrorMessage output and in the cancel fallback text.
     */
    private static final String ERROR_CODE = "038";

    private final ApiCallback callback;
    private final int requestCode;
    private GlpiUser user;
    private ConfigGapp config;
    private GlpiApiError result;

    private final String title;
    private final String content;
    private final int categoryId;
    private final int requestType;
    private final int requestSource;
    private final int locationId;
    /**
     * Set only when a 201 body yields an id; otherwise it stays 0, but onPostExecute passes it on
     * only after success.
     */
    private int ticketId;

    /**
     * Escaping runs once, backslashes first so the added ones are not doubled again; for example
     * a\"b becomes a\\\"b. A null title throws here, before the task can run.
     */
    public CreateTicketTask(String title, String content, int categoryId, int locationId, int requestType, int requestSource, ApiCallback callback, int resultCode, GlpiUser user, ConfigGapp config) {
        // The title is written into the JSON payload unescaped, so backslashes and quotes are escaped here
        this.title = title.replace("\\", "\\\\").replace("\"", "\\\"");
        this.content = content;
        this.categoryId = categoryId;
        this.locationId = locationId;
        this.requestType = requestType;
        this.requestSource = requestSource;
        this.requestCode = resultCode;
        this.user = user;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public GlpiApiError doInBackground(Void... voids) {
        try {
            URL url = new URL(config.getApiUrl() + "/Ticket");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each field fragment comes from this one JsonBuilder and is concatenated in order
            // between {"input": { and }}; no separators are added here, so any comma between
            // fields must come from JsonBuilder.
            JsonBuilder payload = new JsonBuilder();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", user.getAuthToken());
            conn.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            conn.setDoOutput(true);
            OutputStream outputStream = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write("{\"input\": {"
                    + payload.appendUnescaped("name", title)
                    + payload.appendInt("itilcategories_id", categoryId)
                    + payload.appendInt("type", requestType)
                    + payload.appendInt("locations_id", locationId)
                    + payload.appendString("content", content)
                    + payload.appendInt("requesttypes_id", requestSource)
                    + payload.appendInt("_users_id_requester", user.getUserId())
                    + "}}");
            writer.flush();
            writer.close();
            outputStream.close();
            conn.connect();
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName()
                        + " (" + conn.getResponseCode() + ") "
                        + conn.getResponseMessage());
            }
            // Only 201 Created counts as success; a 200 falls through to the final else and is
            // reported by its reason phrase.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject jsonObject = new JSONObject(sb.toString());
                // Example: a body of {"id":42,...} sets ticketId to 42; a body without a numeric
                // id throws JSONException, and the outer catch turns it into a failure.
                ticketId = jsonObject.getInt("id");
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ||
                    conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // 400/401 carry an error body; fall back to the raw text if it cannot be parsed
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                try {
                    // Only a JSON array body becomes a parsed GlpiApiError; anything else keeps
                    // the raw text as the message.
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseString(sb.toString()).getAsJsonArray());
                } catch (Exception e) {
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive()) {
                        if (GappSettings.isSoundOn()) {
                            FirebaseCrashlytics.getInstance().log(sb.toString());
                        }
                    }
                } finally {
                    br.close();
                }
            } else {
                // Statuses other than 201, 400 and 401 are reported by HTTP reason phrase only.
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }
            conn.disconnect();
        } catch (Exception e) {
            // Exceptions from connecting, writing, reading or JSON parsing all replace result with
            // the built error message.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, ERROR_CODE, this.getClass().getSimpleName()));
            if (GappSettings.isSoundOn()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {
        // Any text other than "ok" is treated as failure and passes null instead of an id.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, null);
        } else {
            callback.onResponse(requestCode, true, new GlpiApiError(), ticketId);
        }
    }

    @Override
    public void onCancelled() {
        // A missing or empty message is replaced. A message already set by doInBackground is kept.
        if (result == null || TextUtils.isEmpty(result.toString())) {
            result = GlpiApiError.Companion.fromMessage("Critical error " + ERROR_CODE);
        }
        // Failure is reported even if a ticket was already created, and its id is not passed on.
        callback.onResponse(requestCode, false, result, null);
    }
}
