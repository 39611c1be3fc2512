/*
 * Posts a new task for one ticket to the GLPI REST API in the background and reports the outcome
 * to an ApiCallback on the UI thread. The constructor captures every value of the task.
 * doInBackground sends them as a JSON "input" object to the TicketTask endpoint and turns the HTTP
 * reply, or any exception, into a GlpiApiError stored in the result field. onPostExecute and
 * onCancelled then derive the success flag from that value and call the callback with the caller's
 * requestCode.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.JsonBuilder;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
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

public class AddTicketTaskTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Tag passed to AppUtils.buildErrorMessage and used in the cancel fallback, so this task's
     * fallback message reads "Critical error 035".
     */
    private static final String errorCode = "035";
    private final int ticketId;
    private final String message;
    private final boolean isPrivate;
    private final int actionTime;
    private final int status;
    private final int category;
    private final ApiCallback callback;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private final JsonBuilder jsonBuilder;
    /**
     * Assigned on each path of doInBackground's try/catch; onCancelled reads this field because it
     * gets no parameter.
     */
    private GlpiApiError result;

    /**
     * Parameters arrive as category, status, actiontime and are stored by name, so a caller that
     * swaps status and category sends each value in the other's JSON field.
     */
    public AddTicketTaskTask(int idTicket, String desc, boolean priv, int category, int status, int actiontime, ApiCallback interfaz, int requestCode, GlpiUser user, ConfigGapp config){
        this.ticketId = idTicket;
        this.message = desc;
        this.isPrivate = priv;
        this.actionTime = actiontime;
        this.status = status;
        this.category = category;
        this.callback = interfaz;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
        this.jsonBuilder = new JsonBuilder();
    }

    @Override
    public void onPreExecute(){
        //nothing to do
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        StringBuilder sb;
        BufferedReader reader;
        HttpURLConnection myConnection = null;

        try {

            //Create a new object of the URL class with the request url
            URL obj = new URL(config.getApiUrl()+"/TicketTask");

            //Create the connection to the specified resource URL.
            myConnection = (HttpURLConnection) obj.openConnection();

            // Method, output mode and headers must all be set before getOutputStream opens the
            // connection, because HttpURLConnection rejects these setters with
            // IllegalStateException once connected.
            myConnection.setRequestMethod("POST");
            myConnection.setDoOutput(true);
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Session-Token", user.getAuthToken());
            myConnection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");

            // Need to establish timeouts in case glpi server gets frozen (may happen...)
            myConnection.setConnectTimeout(config.getTimeout());
            myConnection.setReadTimeout(config.getTimeout());

            OutputStream os = myConnection.getOutputStream();
            BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            StringBuilder sb_ticket = new StringBuilder();
            // The body has the form {"input": {...}}. Each JsonBuilder call returns one field
            // fragment, appended in the order shown, and the closing "}}" ends both objects.
            sb_ticket.append("{\"input\": {");

            sb_ticket.append(jsonBuilder.appendInt("tickets_id", ticketId));
                sb_ticket.append(jsonBuilder.appendInt("taskcategories_id", category));
                sb_ticket.append(jsonBuilder.appendString("content", message));
                sb_ticket.append(jsonBuilder.appendInt("state", status));
                sb_ticket.append(jsonBuilder.appendInt("actiontime", actionTime));
                sb_ticket.append(jsonBuilder.appendBoolean("is_private", isPrivate));
                // The technician id is the id of the same GlpiUser whose token authenticates the
                // request.
                sb_ticket.append(jsonBuilder.appendInt("users_id_tech", user.getUserId()));
                sb_ticket.append("}}");

            osw.write(sb_ticket.toString());

            // Flushing and closing the writer sends the whole body before the response code is
            // read; without the flush, bytes still buffered in the BufferedWriter would never
            // reach the server.
            osw.flush();
            osw.close();
            os.close();  //don't forget to close the OutputStream

            myConnection.connect();

            // Debug mode: enables detailed logging of each api call
            if (GappSettings.isSoundOn()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + myConnection.getResponseCode() + ") "
                        + myConnection.getResponseMessage());
            }

            // HttpURLConnection caches the response after the first getResponseCode call, so the
            // repeated calls here and in the log line do not resend the request.
            if (myConnection.getResponseCode() == 201) { //On success you get a 201 in return with an object with the id in the format {"id":  "35553" }

                // We parse the ticket that was just posted to GLPI api
                reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));

                com.google.gson.JsonObject idElement = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                // The id string read from the 201 body is kept in the result together with "ok". A
                // body without "id" throws here and is reported through the outer catch.
                result = new GlpiApiError(idElement.get("id").getAsString(), "ok");

            } else if ((myConnection.getResponseCode() == 400) || (myConnection.getResponseCode() == 401)) {

                // For 400 and 401, the error body is parsed first; if that throws, the same text is
                // taken as plain text.
                reader = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
                // The error body is read in full before any parsing, so the fallback in the catch
                // block below can still use the same text.
                sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                try {

                    result = GlpiApiError.Companion.fromJsonArray(com.google.gson.JsonParser.parseString(sb.toString()).getAsJsonArray());

                } catch (Exception e) {
                    //We construct the error message using data returned by Glpi instead.
                    result = GlpiApiError.Companion.fromMessage(sb.toString());

                    if (GappSettings.isActive() && GappSettings.isSoundOn()) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                // Any other status, for example 403 or 500, keeps only the HTTP reason phrase and
                // does not read the body.
                result = GlpiApiError.Companion.fromMessage(myConnection.getResponseMessage());
            }
            myConnection.disconnect();

        } catch (Exception e) {
            // Any exception ends here, from a malformed URL or a timeout to a bad 201 body. The
            // message is built from the exception, errorCode and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));

            // Debug mode: collects detailed logging info about the app
            if (GappSettings.isSoundOn()){
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            if (myConnection != null) {
                myConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {

        // Success is decided only by the text of result. Any other value, including a parsed error
        // list, reports false. The fourth argument is null on both paths.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, null);
        } else {
            callback.onResponse(requestCode, true, result, null);
        }
    }

    @Override
    public void onCancelled() {

        // On cancel, an empty message text is replaced by "Critical error 035", so the callback
        // never receives a blank error.
        callback.onResponse(requestCode, false,
                TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error "+errorCode): result,
                        null);
    }
}
