package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.DateFormats;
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
 * Asyncronic and non-blocking process to load a filtered ticket page and process the returned tickets
 */
public class FilteredTicketsFetcher extends AsyncTask<Void, Void, GlpiApiError>
{
    /**
     * Tags every error message built in the catch below, so a failure can be traced to this
     * fetcher.
     */
    private final static String errorCode = "001";
    /**
     * Set in doInBackground and read again by onCancelled after a cancel.
     */
    private GlpiApiError result;

    private final int requestCode;
    private final String filter;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;

    public FilteredTicketsFetcher(String filter, ApiCallback listener, int requestCode, GlpiUser user, ConfigGapp config)
    {
        this.filter = filter;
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
            // The filter is appended as it is, with no separator or encoding added, so it must
            // carry its own path and query string.
            url = new URL(config.getApiUrl() + filter);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // setDoOutput doesn't work for requests other than POST, otherwise it would simulate a POST
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Session-Token", user.getAuthToken());
            conn.setRequestProperty("App-Token", "YOUR_GLPI_APP_TOKEN");

            conn.setConnectTimeout(config.getTimeout());
            conn.setReadTimeout(config.getTimeout());
            conn.connect();

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().log(this.getClass().getSimpleName() + " (" + conn.getResponseCode() + ") " + conn.getResponseMessage());
            // 206 (Partial Content) counts as success along with 200, so a page holding only part
            // of the matching tickets is still processed.
            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK) || (conn.getResponseCode() == 206))
            {
                // Successful response
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // The body is joined without line breaks before parsing.
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }

                br.close();

                if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());

                // Runs only after a 200 or 206 response. Any parse or processing exception ends in
                // the outer catch with code 001.
                DateFormats.processTickets(JsonParser.parseString(sb.toString()).getAsJsonObject());

                // "ok" is the success marker tested in onPostExecute.
                result = GlpiApiError.Companion.fromMessage("ok");
            }
            else if ((conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) || (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED))
            {
                // Means the request was wrong or something unexpected happened
                // Server can also return 401 errors indicating Authentication issues - Typically when invalid session token or app token is submitted with request.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }
                try
                {
                    // Try to obtain a JSON error string from request.
                    result = GlpiApiError.Companion.fromJson(JsonParser.parseString(sb.toString()).getAsJsonArray());
                }
                catch (Exception e)
                {
                    // Error message was not a valid JSON string, then get the message as a plain string.
                    result = GlpiApiError.Companion.fromMessage(sb.toString());

                    if (GappSettings.isActive() && GappSettings.isSoundOn()) FirebaseCrashlytics.getInstance().log(sb.toString());
                }
                finally
                {
                    // Closes the error stream whether the JSON parse or the plain-text fallback
                    // ran.
                    br.close();
                }
            }
            else    // Other error codes from server: using the standard java.net.HttpURLConnection message
            {
                result = GlpiApiError.Companion.fromMessage(conn.getResponseMessage());
            }

            conn.disconnect();

        }
        catch (Exception e)
        {
            // Every failure becomes one message carrying errorCode and the class name.
            result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
            if (conn != null) conn.disconnect();

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().recordException(e); // Log the error
        }
        return result;
    }

    // After running daemon
    @Override
    public void onPostExecute(GlpiApiError result)
    {
        // The last argument is null in every outcome, including cancellation.
        if (result.toString().equals("ok"))
            this.listener.onResponse(requestCode, true, new GlpiApiError(), null);
        else this.listener.onResponse(requestCode, false, result, null);
    }

    // Engine starting up
    @Override
    public void onPreExecute()
    {
        // Do nothing simply
    }

    @Override
    public void onCancelled() {
        GlpiApiError error;

        // An empty message is replaced by a generic one that carries errorCode.
        if (result == null || TextUtils.isEmpty(result.toString()))
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        else error = result;

        listener.onResponse(requestCode, false, error, null);
    }
}
