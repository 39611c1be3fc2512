package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.HtmlUtils;
import app.cyravia.helper.VersionUtils;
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

/**
 * Posts one followup to a ticket, closing it when approved or reopening it when rejected, and
 * reports the outcome to the callback under requestCode.
 */
public class TicketFollowupTask extends AsyncTask<Void, Void, GlpiApiError> {

    private static final String errorCode = "043";
    private final boolean approved;
    private final String reason;
    private final ApiCallback callback;
    private final int ticketId;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;

    public TicketFollowupTask(boolean approved, String reason, ApiCallback interfaz, int idTicket, int requestCode, GlpiUser user, ConfigGapp config){
        this.approved = approved;
        this.reason = reason;
        this.callback = interfaz;
        this.ticketId = idTicket;
        this.requestCode = requestCode;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute(){
        //nothing to do
    }

    /**
     * Exactly one of add_close or add_reopen is sent. It is the last field, so it carries no
     * trailing comma.
     */
    private static String buildCloseOrReopenField(boolean approved){
        String fieldToFill;
        if(approved) {
            fieldToFill = "\"add_close\": 1";  // Ticket approved
        }
        else{
            fieldToFill = "\"add_reopen\": 1"; // Ticket rejected
        }

        return fieldToFill;
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        StringBuilder sb;
        BufferedReader reader;
        HttpURLConnection myConnection = null;

        try {

            //Create a new object of the URL class with the request url
            URL obj;
            // When the server version is at least 9.4.0, the request goes to itilfollowup with
            // itemtype and items_id; otherwise it goes to TicketFollowup with tickets_id. The
            // endpoint check and the payload check below must stay in step.

            // The followup endpoint depends on the GLPI version
            if (VersionUtils.isServerAtLeast("9.4.0", config)) {
                obj = new URL(config.getApiUrl() + "/itilfollowup");
            }
            else {
                obj = new URL(config.getApiUrl() + "/TicketFollowup");
            }

            myConnection = (HttpURLConnection) obj.openConnection();
            //Create the connection to the specified resource URL.
            myConnection.setRequestMethod("POST");
            myConnection.setDoOutput(true);
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Session-Token", user.getAuthToken());
            myConnection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");

            // Need to establish timeouts in case glpi server gets frozen (may happen...)
            myConnection.setConnectTimeout(config.getTimeout());
            myConnection.setReadTimeout(config.getTimeout());

            // The body is written and the streams closed before connect() and getResponseCode().
            // getOutputStream() already opens the connection, so the later connect() call is
            // ignored and sends no second request.
            OutputStream os = myConnection.getOutputStream();
            BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            // For ticket 12, approved, on the itilfollowup branch, the payload is {"input": {
            // "itemtype":"Ticket","items_id": 12,"content": "...","add_close": 1}}.
            StringBuilder ticketFollowup = new StringBuilder("{\"input\": { ");

            // The payload fields also depend on the GLPI version
            if (VersionUtils.isServerAtLeast("9.4.0", config)) {
                ticketFollowup.append("\"itemtype\":\"Ticket\",");
                ticketFollowup.append("\"items_id\": ").append(ticketId).append(",");
            } else {
                ticketFollowup.append("\"tickets_id\": ").append(ticketId).append(",");
            }

            // The converted reason goes between JSON quotes as is, so its text must not end the
            // string early.
            ticketFollowup.append(
                    "\"content\": \"")
                    .append(HtmlUtils.toParagraphHtml(reason))
                    .append("\",").append(buildCloseOrReopenField(approved));
            ticketFollowup.append("}}");

            osw.write(ticketFollowup.toString());

            osw.flush();
            osw.close();
            os.close();  //don't forget to close the OutputStream

            myConnection.connect();

            // Debug mode: enables detailed logging of each api call
            if (GappSettings.isSoundOn()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + myConnection.getResponseCode() + ") "
                        + myConnection.getResponseMessage());
            }

            // Only 201 counts as success; onPostExecute treats a result whose text is "ok" as
            // success.
            if (myConnection.getResponseCode() == 201) { //On success you get a 201 in return with an object with the id in the format {"id":  "35553" }
                result = GlpiApiError.Companion.fromMessage("ok");

            } else if ((myConnection.getResponseCode() == 400) || (myConnection.getResponseCode() == 401)) {

                // For 400 and 401, the error body is parsed first; if that throws, the same text is
                // read as plain text.
                reader = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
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
                // Any other status is reported with the HTTP reason phrase only, and the body is
                // not read.
                result = GlpiApiError.Companion.fromMessage(myConnection.getResponseMessage());
            }
            myConnection.disconnect();

        } catch (Exception e) {

            // Any exception, timeouts included, becomes a result tagged with errorCode, so the
            // callback gets a value instead of an exception.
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

        // approved is passed back so the caller knows whether a close or a reopen was attempted.
        callback.onResponse(requestCode, result.toString().equals("ok"), result, approved);

        result.toString().equals("ok");
    }

    @Override
    public void onCancelled() {
        // On cancel, failure is reported; an empty result text is replaced by "Critical error
        // 043".
        callback.onResponse(requestCode, false,
                (result == null || TextUtils.isEmpty(result.toString())) ? GlpiApiError.Companion.fromMessage("Critical error "+errorCode): result,
                        null);
    }
}
