/*
 * Starts a ticket-detail chain. onPreExecute clears the shared group relations in GLPIClass.
 * doInBackground loads the ticket's user links, queues unknown user ids for photo loading and
 * parses the user relations. onPostExecute then hands over to FetchTicketGroupsTask through
 * TicketApiLauncher. The shared GLPIClass collections are written from the background thread,
 * after the clearing has run on the UI thread. An error reply or exception becomes a GlpiApiError
 * in result and ends the chain with a false callback, unless callback is null.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.LinkIdParser;
import app.cyravia.helper.RelationParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import app.cyravia.util.TicketApiLauncher;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Loads the Ticket_User links of one ticket, queues the ids of users not known yet and parses the
 * user relations. On success it goes on to load the ticket's groups.
 */
public class FetchTicketUsersTask extends AsyncTask<Void, Void, GlpiApiError> {

    /**
     * Tag for the messages built in the catch and for the cancel fallback "Critical error 016".
     */
    private static final String errorCode = "016";
    private final ApiCallback callback;
    private final int ticketId;
    private final int requestCode;
    private final GlpiUser user;
    private final ConfigGapp config;
    private GlpiApiError result;

    public FetchTicketUsersTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config){
        this.ticketId = ticketId;
        this.requestCode = requestCode;
        this.callback = callback;
        this.user = user;
        this.config = config;
    }

    @Override
    public void onPreExecute(){
        // Runs on the UI thread before the request, so group relations from an earlier ticket are
        // gone before this chain reaches FetchTicketGroupsTask.
        GLPIClass.Companion.clearGroupRelations();
    }

    @Override
    public GlpiApiError doInBackground(Void... params) {
        StringBuilder sb;
        BufferedReader reader;
        HttpURLConnection myConnection = null;


        try {
            //Create a new object of the URL class with the request url
            URL obj = new URL(config.getApiUrl()+"/Ticket" + "/" + ticketId + "/Ticket_User/?expand_dropdowns=true");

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
            // Only 200 is treated as success; any other 2xx code falls to the last branch with its
            // reason phrase.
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
                int userid;
                // Collect the ids of users not known yet
                for (com.google.gson.JsonElement jelement : com.google.gson.JsonParser.parseString(sb.toString()).getAsJsonArray()) {
                    // Each Ticket_User element must have a "links" array. If it is missing, get
                    // returns null and the next call throws, which sends the whole request to the
                    // outer catch as an error.
                    userid = LinkIdParser.Companion.getIdForRel(jelement.getAsJsonObject().get("links").getAsJsonArray(), "User");
                    // An id counts as known only when getStatusNames() has an entry for it.
                    // Whether a repeated id is stored twice depends on the collection behind
                    // getUserIds().
                    if (GLPIClass.Companion.getStatusNames().get(userid) == null) {
                        GLPIClass.Companion.getUserIds().add(userid);
                    }
                }
                // fetchUserPhotos gets the whole getUserIds() collection, including ids already in
                // it from earlier calls.
                UserPhotosLoader.fetchUserPhotos(GLPIClass.Companion.getUserIds(), user, config);
                // The same body is parsed a second time with org.json for RelationParser, which
                // also receives the logged-in user. result becomes "ok" only after both parses and
                // the photo call return without throwing.
                RelationParser.parseUserRelations(new JSONArray(sb.toString()), user);
                result = GlpiApiError.Companion.fromMessage("ok");
            } else if ((myConnection.getResponseCode() == 400) || (myConnection.getResponseCode() == 401)) {
                // For 400 and 401 the error body is read inside the try. A read failure keeps the
                // text gathered so far instead of reaching the outer catch, and a body that is not
                // a JSON array becomes a plain-text message.
                reader = new BufferedReader(new InputStreamReader(myConnection.getErrorStream()));
                sb = new StringBuilder();
                String line;
                try {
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
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));

            // Debug mode: collects detailed logging info about the app
            if (GappSettings.isSoundOn()){
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            // The connection is closed once, in finally, on every path.
            if (myConnection != null) {
                myConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(GlpiApiError result) {

        if (!result.toString().equals("ok")) {
            // A null callback silences both outcomes: with no callback an error goes unreported
            // and success does not start the groups request.
            if(null!=callback){
                callback.onResponse(requestCode, false, result, null);
            }
        } else {
            if(null!=callback){
                // Success does not call back directly. fetchTicketGroups continues the chain with the
                // same callback and requestCode, so the caller's answer comes from that later
                // request.
                TicketApiLauncher.fetchTicketGroups(ticketId, callback, requestCode, user, config);
            }
        }
    }

    @Override
    public void onCancelled() {
        if(null!=callback){
            // An empty message text is replaced by "Critical error 016". The null check on
            // callback matches the one in onPostExecute.
            callback.onResponse(requestCode, false,
                    TextUtils.isEmpty(result.toString()) ? GlpiApiError.Companion.fromMessage("Critical error "+errorCode) : result,
                            null);
        }
    }
}
