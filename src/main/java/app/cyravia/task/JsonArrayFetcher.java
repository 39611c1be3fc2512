package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.DocumentParser;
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

import org.json.JSONArray;

/**
 * Asyncronic and non-blocking process to collect all documents and hand them to the document parser
 */
public class JsonArrayFetcher extends AsyncTask<Void, Void, GlpiApiError>
{
    /**
     * Tags every error message built in the catch below, so a failure can be traced to this
     * fetcher.
     */
    private final static String errorCode = "023";
    /**
     * Set in doInBackground and read again by onCancelled, which runs instead of onPostExecute
     * after a cancel.
     */
    private GlpiApiError result;

    private final int requestCode;
    private final ApiCallback listener;
    private final GlpiUser user;
    private final ConfigGapp config;

    public JsonArrayFetcher(ApiCallback listener, int requestCode, GlpiUser user, ConfigGapp config)
    {
        this.requestCode = requestCode;
        this.listener = listener;
        this.user = user;
        this.config = config;
    }

    // The daemon
    @Override
    public GlpiApiError doInBackground(Void... args)
    {
        try
        {
            URL url;
            // The whole URL, path and query included, comes from DocumentParser.
            url = new URL(DocumentParser.buildDocumentsUrl(config));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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

            // Only 200 counts as success here; 206 and every other code fall through to the error
            // branches.
            if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK))
            {
                // Successful response
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // Dropping line breaks leaves the JSON meaning unchanged, because raw line breaks
                // can only appear between tokens.
                while ((line = br.readLine()) != null)
                {
                    sb.append(line);
                }

                if (GappSettings.isActive() && GappSettings.isSoundOn())
                    FirebaseCrashlytics.getInstance().log(sb.toString());

                // A body that is not a JSON array throws here and is reported by the outer catch
                // with code 023. In that case no documents are updated.
                DocumentParser.updateDocuments(new JSONArray(sb.toString()));

                result = GlpiApiError.Companion.fromMessage("ok");
            }
            else if ((conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) || (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED))
            {
                // Means the request was wrong or something unexpected happened
                // Server can also return 401 errors indicating Authentication issues - Typically when invalid session token or app token is submitted with request.
                BufferedReader br;

                // On 400 and 401 the body is read from the error stream.
                br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                try
                {
                    String line;
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                    }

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
                    // Runs whether parsing or reading fails, before any exception reaches the
                    // outer catch.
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

            if (GappSettings.isSoundOn())
                FirebaseCrashlytics.getInstance().recordException(e); // Log the error
        }
        return result;
    }

    // After running daemon
    @Override
    public void onPostExecute(GlpiApiError result)
    {
        // Success is signalled only by the "ok" result set above.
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
        if (result == null || TextUtils.isEmpty(result.toString()))
            error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);
        else error = result;

        listener.onResponse(requestCode, false, error, true);
    }
}
