/*
 * Checks whether a ticket has attached documents by requesting documentsTicket/{ticketId}, and
 * hands a non-empty list to DocumentParser together with config. The callback gets a status text
 * plus a Boolean, and hasDocuments, set in doInBackground, picks which: "0" with FALSE, "1" or "2"
 * with TRUE. Errors and cancellation also pass TRUE, so callers must check the success flag before
 * the Boolean.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappConfig;
import app.cyravia.helper.DocumentParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class TicketDocumentsTask extends AsyncTask<Void, Void, GlpiApiError> {

  /**
   * Folded into exception messages and into the cancellation fallback text.
   */
  private static final String errorCode = "030";

  private final int ticketId;
  private final int requestCode;
  /**
   * false by default; becomes true only after a non-empty 200 reply has been parsed.
   */
  private boolean hasDocuments;
  private final ApiCallback callback;
  private GlpiApiError result;
  private final GlpiUser user;
  private final ConfigGapp config;

  public TicketDocumentsTask(
      int ticketId,
      ApiCallback callback,
      int requestCode,
      GlpiUser user,
      ConfigGapp config
  ) {
    this.ticketId = ticketId;
    this.requestCode = requestCode;
    this.callback = callback;
    this.user = user;
    this.config = config;
  }

  @Override
  public void onPreExecute() {
  }

  @Override
  public GlpiApiError doInBackground(Void... arg0) {
    HttpURLConnection connection = null;
    try {
      // The expand_dropdowns=true query flag is always sent with the ticket id.
      connection = (HttpURLConnection) new URL(config.getBaseUrl() + GappConfig.apiPath(config) + "/documentsTicket/" + ticketId + "?expand_dropdowns=true").openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Session-Token", user.getAuthToken());
      connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
      connection.setConnectTimeout(config.getTimeout());
      connection.setReadTimeout(config.getTimeout());
      connection.connect();

      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

      // Only 200 OK counts as success; every status other than 400 and 401 uses the status
      // message.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        // check if the ticket has documents attached
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
        reader.close();
        if (GappSettings.isActive() && GappSettings.isSoundOn())
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(result.toString());

        // The body must be a JSON array; an object or other text throws JSONException, which goes
        // to the outer catch with code 030.
        JSONArray jsonArray = new JSONArray(result.toString());
        // An empty array still gives "ok", with nothing parsed and hasDocuments false.
        if (jsonArray.length() == 0) {
          hasDocuments = false;
        } else {
          // The org.json array is turned back into text for Gson. hasDocuments is set only after
          // DocumentParser returns, so a parser exception leaves it false and reports an error.
          DocumentParser.parseDocuments(com.google.gson.JsonParser.parseString(jsonArray.toString()).getAsJsonArray(), config);
          hasDocuments = true;
        }
        this.result = GlpiApiError.Companion.fromMessage("ok");
      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        StringBuilder body = new StringBuilder();
        String bodyLine;
        // The whole error body is read before parsing, so a read failure goes to the outer catch
        // rather than to the raw-text fallback.
        while ((bodyLine = reader.readLine()) != null) {
          body.append(bodyLine);
        }
        try {
          GlpiApiError error = GlpiApiError.Companion.fromJson(com.google.gson.JsonParser.parseString(body.toString()).getAsJsonArray());
          this.result = error;
        } catch (Exception e) {
          this.result = GlpiApiError.Companion.fromMessage(body.toString());
          if (GappSettings.isActive() && GappSettings.isSoundOn())
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(body.toString());
        } finally {
          reader.close();
        }
      } else
        this.result = GlpiApiError.Companion.fromMessage(connection.getResponseMessage());
      connection.disconnect();
    } catch (Exception e) {
      this.result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
    } finally {
      if (connection != null)
        connection.disconnect();
    }
    return result;
  }

  @Override
  public void onPostExecute(GlpiApiError result) {
    // Three documents with the extended plug-in active give ("2", TRUE), and with it inactive give
    // ("1", TRUE). An empty array gives ("0", FALSE), and an error gives false with TRUE.
    if (!result.toString().equals("ok"))
      callback.onResponse(requestCode, false, result, Boolean.TRUE);
    else if (hasDocuments) {
      // The active extended plug-in turns "1" into "2". Both cases pass TRUE as data.
      if (GappConfig.isGappExtendedActive(config))
        callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage("2"), Boolean.TRUE);
      else
        callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage("1"), Boolean.TRUE);
    } else
      // no documents
      callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage("0"), Boolean.FALSE);
  }

  @Override
  public void onCancelled() {
    GlpiApiError error = result;
    // A missing or empty result is replaced by a generic message with code 030.
    if (error == null || TextUtils.isEmpty(error.toString()))
      error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

    // The literal true is autoboxed to the same Boolean data that the error path sends.
    callback.onResponse(requestCode, false, error, true);
  }
}
