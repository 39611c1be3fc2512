/*
 * Posts a solution text for a given ticket id to /itilsolution in the background and reports the
 * outcome to an ApiCallback. Unlike the followup task, it makes no server-version check, and the
 * ticket id comes from the constructor rather than from the user's current ticket. doInBackground
 * maps the HTTP status into the result field. onPostExecute converts that field into success or
 * failure, and onCancelled reuses it.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.HtmlUtils;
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

import org.json.JSONObject;

public class AddSolutionTask extends AsyncTask<Void, Void, GlpiApiError> {

  /**
   * Folded into exception messages and into the cancellation fallback text.
   */
  private static final String errorCode = "032";

  private GlpiApiError result;
  private final int ticketId;
  private final String message;
  /**
   * A negative value sends no solution type; 0 and above are sent.
   */
  private final int solutionType;
  private final ApiCallback callback;
  private final int requestCode;
  private final GlpiUser user;
  private final ConfigGapp config;

  public AddSolutionTask(
      int ticketId,
      String message,
      int solutionType,
      ApiCallback callback,
      int requestCode,
      GlpiUser user,
      ConfigGapp config
  ) {

    this.ticketId = ticketId;
    this.message = message;
    this.solutionType = solutionType;
    this.callback = callback;
    this.requestCode = requestCode;
    this.user = user;
    this.config = config;
  }

  @Override
  public void onPreExecute() {
  }

  @Override
  public GlpiApiError doInBackground(Void... arg0) {
    // Declared outside the try so that the finally block can disconnect on every path.
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(config.getApiUrl() + "/itilsolution").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Session-Token", user.getAuthToken());
      connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
      connection.setConnectTimeout(config.getTimeout());
      connection.setReadTimeout(config.getTimeout());

      OutputStream os = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
      // solutionTypeJson ends with a comma, so it must come before content, which is the last
      // pair. For example, ticketId 42 and solutionType 2 give {"input": {
      // "itemtype":"Ticket","items_id": 42,"solutiontypes_id":"2","content":"..."}}.
      String json = "{\"input\": {"
          + " \"itemtype\":\"Ticket\","
          + "\"items_id\": " + ticketId + ","
          + solutionTypeJson()
          + "\"content\": " + JSONObject.quote(HtmlUtils.toParagraphHtml(message))
          + "}}";
      writer.write(json);

      writer.flush();
      writer.close();
      os.close();

      // The connection is already open from getOutputStream, so this call is ignored.
      connection.connect();

      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

      // Only 201 Created counts as success. Every status other than 400 and 401 is reported using
      // the status message.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
        this.result = GlpiApiError.Companion.fromMessage("ok");
      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // The body is read before the inner try. A read failure therefore goes to the outer catch
        // with code 032, while a parse failure keeps the raw text as the message.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
        try {
          GlpiApiError error = GlpiApiError.Companion.fromJson(com.google.gson.JsonParser.parseString(result.toString()).getAsJsonArray());
          this.result = error;
        } catch (Exception e) {
          this.result = GlpiApiError.Companion.fromMessage(result.toString());
          if (GappSettings.isActive() && GappSettings.isSoundOn())
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(result.toString());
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
    // Success sends an empty GlpiApiError and no data; failure passes the stored result on
    // unchanged.
    if (!TextUtils.equals(result.toString(), "ok"))
      callback.onResponse(requestCode, false, result, null);
    else
      callback.onResponse(requestCode, true, new GlpiApiError(), null);
  }

  @Override
  public void onCancelled() {
    GlpiApiError error = result;
    // A result with empty text is replaced by a generic message carrying code 032.
    if (TextUtils.isEmpty(this.result.toString()))
      error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

    callback.onResponse(requestCode, false, error, null);
  }

  private String solutionTypeJson() {
    // Zero is sent: 0 gives "solutiontypes_id":"0", and only negative values return "".
    return solutionType >= 0 ? "\"solutiontypes_id\":\"" + solutionType + "\"," : "";
  }
}
