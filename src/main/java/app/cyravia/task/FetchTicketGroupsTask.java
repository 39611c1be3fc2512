/*
 * Forms the middle step of a ticket-detail chain. FetchTicketUsersTask starts this task on
 * success, and this task then calls TicketApiLauncher.fetchSuppliers. doInBackground sends an
 * authenticated GET and passes a 200 body to RelationParser.parseGroupRelations; every other reply
 * or exception becomes a GlpiApiError stored in result. onPostExecute either reports that error
 * through the callback or passes the same callback and requestCode to the suppliers request, so
 * success produces no callback from this class.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.RelationParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import app.cyravia.util.TicketApiLauncher;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Loads the Group_ticket links of one ticket and parses the group relations. On success it goes on
 * to load the ticket's suppliers.
 */
public class FetchTicketGroupsTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Tag for this task's error messages and for the cancel fallback "Critical error 017".
     */
    private static final String errorCode = "017";
    private final ApiCallback callback;
    private final int ticketId;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    /**
     * Assigned on each path of doInBackground; onCancelled reads it directly.
     */
    private GlpiApiError result;

    public FetchTicketGroupsTask(int idTicket, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
        this.ticketId = idTicket;
        this.requestCode = requestCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute(){
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        StringBuilder sb;
        BufferedReader reader;
        HttpURLConnection myConnection = null;


        try {
            //Create a new object of the URL class with the request url
            URL obj = new URL(config.getApiUrl()+"/Ticket" + "/" + ticketId + "/Group_ticket/?expand_dropdowns=true");

            //Create the connection to the specified resource URL.
            myConnection = (HttpURLConnection) obj.openConnection();

            myConnection.setRequestMethod("GET");
            myConnection.setRequestProperty("Content-Type", "application/json");
            myConnection.setRequestProperty("Session-Token", user.getAuthToken());
            myConnection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");

            myConnection.setConnectTimeout(config.getTimeout());
            myConnection.setReadTimeout(config.getTimeout());

            myConnection.connect();

            if (GappSettings.isSoundOn()) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + myConnection.getResponseCode() + ") "
                        + myConnection.getResponseMessage());
            }
            // Only 200 is treated as success. Any other 2xx code falls to the last branch and is
            // reported with its reason phrase.
            if (myConnection.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(myConnection.getInputStream()));
                sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                if (GappSettings.isActive() && GappSettings.isSoundOn()) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(sb.toString());
                }
                // Parsing happens before result is set. A body that is not a JSON array throws
                // JSONException, never reaches "ok", and is reported through the outer catch.
                RelationParser.parseGroupRelations(new JSONArray(sb.toString()));
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if ((myConnection.getResponseCode() == 400) || (myConnection.getResponseCode() == 401)) {
                // The error body is read whole and then parsed; on failure, it is kept as
                // plain text and logged when enabled.
                reader = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
                sb = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    result = GlpiApiError.Companion.fromJsonArray(com.google.gson.JsonParser.parseString(sb.toString()).getAsJsonArray());

                } catch (Exception e) {
                    result = GlpiApiError.Companion.fromMessage(sb.toString());
                    if (GappSettings.isActive() && GappSettings.isSoundOn()) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(sb.toString());
                    }
                } finally {
                    reader.close();
                }
            } else {
                // Other status codes keep only the reason phrase.
                result = GlpiApiError.Companion.fromMessage(myConnection.getResponseMessage());
            }

        } catch (Exception e) {
            // Covers connection, timeout and parse failures, including exceptions thrown by
            // RelationParser.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));

            // Debug mode: collects detailed logging info about the app
            if (GappSettings.isSoundOn()){
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            // disconnect runs once, in finally, on every path, including the error ones.
            if (myConnection != null) {
                myConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {

        // Failures call back with false and a null fourth argument, which stops the chain at this
        // step.
        if (!result.toString().equals("ok")) {
            callback.onResponse(requestCode, false, result, null);
        } else {
            // No direct success callback is made here; fetchSuppliers continues with the same
            // callback and requestCode.
            TicketApiLauncher.fetchSuppliers(ticketId, callback, requestCode, user, config);
        }
    }

    @Override
    public void onCancelled() {
        // An empty message text is replaced by "Critical error 017", so the callback always
        // receives some text.
        callback.onResponse(requestCode, false,
                TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error " + errorCode): result,
                        null);
    }
}
