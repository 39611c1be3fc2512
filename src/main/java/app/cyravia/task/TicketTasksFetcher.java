package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.TaskStore;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asyncronic and non-blocking process to load a task list and store them for a given ticket
 */
public class TicketTasksFetcher extends AsyncTask<Void, Void, GlpiApiError>
{
    /**
     * Tags every error message built in the catch below, so a failure can be traced to this
     * fetcher; the other fetchers use their own codes.
     */
    private final static String errorCode = "021";
    /**
     * Set in doInBackground and read again by onCancelled, which runs instead of onPostExecute
     * once the task has been cancelled.
     */
    private GlpiApiError result;

    private final int requestCode;
    private final int ticketId;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;

    public TicketTasksFetcher(int ticketId, ApiCallback listener, int requestCode, GlpiUser user, ConfigGapp config)
    {
        this.ticketId = ticketId;
        this.requestCode = requestCode;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    // The daemon
    @Override
    public GlpiApiError doInBackground(Void... args)
    {
        HttpURLConnection conn = null;
        try
        {
            URL url;
            // The task path segment differs in case for helpdesk users. The query asks for at most
            // items 0 to 100, newest first.
            url = new URL(config.getApiUrl() + "/Ticket/" + ticketId + (user.isHelpdesk() ? "/TicketTask" : "/tickettask") + "/?expand_dropdowns=true&order=DESC&range=0-100");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // setDoOutput doesn't work for requests other than POST, otherwise it would simulate a POST
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", user.getAuthToken());
            conn.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");
            // Both limits take the same value but apply separately: with 10000 ms the connect may
            // take up to 10 s, and each read may wait another 10 s.
            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            conn.connect();

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + conn.getResponseCode() + ") " + conn.getResponseMessage());
            // 206 (Partial Content) also counts as success, so a response that holds only part of
            // the list is still stored.
            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK) || (conn.getResponseCode() == 206))
            {
                // Successful response
                InputStreamReader inStream = new InputStreamReader(conn.getInputStream());
                JsonArray tasks = JsonParser.parseReader(inStream).getAsJsonArray();

                if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(tasks.toString());

                // Reached only after the whole body has parsed, so a parse failure stores nothing
                // and ends in the outer catch.
                TaskStore.Companion.saveTasks(tasks, user);

                // "ok" is the success marker that onPostExecute tests for.
                result = GlpiApiError.Companion.fromMessage("ok");
            }
            else if ((conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) || (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED))
            {
                // Means the ticket id is wrong or something unexpected happened
                // Server can also return 401 errors indicating Authentication issues - Typically when invalid session token or app token is submitted with request.
                BufferedReader br;
                // On 400 and 401 the body is read from the error stream, not the input stream.
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                try
                {
                    String line;
                    // Lines are joined with their line breaks dropped.
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    // Try to obtain a JSON error string from request.
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseString(sb.toString()).getAsJsonArray());
                }
                catch (IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    // Error message was not a valid JSON string, then get the message as a plain string.
                    result = GlpiApiError.Companion.fromMessage(sb.toString());

                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
                }
                finally
                {
                    // Runs whether parsing or reading fails. An exception from reading still
                    // reaches the outer catch.
                    br.close();
                }
            }
            else    // Other error codes from server: using the standard java.net.HttpURLConnection message
            {
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }

        }
        catch (Exception e)
        {
            // Any failure, from building the URL to storing the tasks, becomes one error message
            // carrying errorCode and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().recordException(e); // Log the error
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    // After running daemon
    @Override
    public void onPostExecute(GlpiApiError result)
    {
        // Any result other than "ok" goes to the listener unchanged; success sends a new, empty
        // GlpiApiError.
        if (!result.toString().equals("ok"))
            listener.onResponse(requestCode, false, result, true);
        else
            listener.onResponse(requestCode, true, new GlpiApiError(), true);
    }

    // Engine starting up
    @Override
    public void onPreExecute()
    {
        // Do nothing
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // An empty message is replaced by a generic one that carries errorCode.
        if (TextUtils.isEmpty(result.toString()))
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        else error = result;

        listener.onResponse(requestCode, false, error, true);
    }
}
