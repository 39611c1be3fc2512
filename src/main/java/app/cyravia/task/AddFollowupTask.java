/*
 * Posts a text followup on the user's current ticket to the server's REST API in the background,
 * then reports the outcome to an ApiCallback on the UI thread. doInBackground picks the endpoint
 * and the body shape from the server version, writes the JSON and maps the HTTP status into the
 * shared result field. onPostExecute turns that value into success or failure for the callback,
 * and onCancelled reads the same field instead. A result whose text is "ok" means success; any
 * other text is passed on as the error.
 */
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

import org.json.JSONObject;

public class AddFollowupTask extends AsyncTask<Void, Void, GlpiApiError> {

  /**
   * Folded into exception messages by AppUtils.buildErrorMessage and into the cancellation
   * fallback text.
   */
  private static final String errorCode = "012";

  private final ApiCallback callback;
  /**
   * Assigned only inside doInBackground; onCancelled reads it, so it is still null if the task is
   * cancelled before any branch sets it.
   */
  private GlpiApiError result;
  private final String message;
  private final boolean setPrivate;
  private final int requestCode;
  /**
   * Request-type id; 0 leaves the field out of the body, as requestTypeJson shows.
   */
  private final int reqSource;
  private final GlpiUser user;
  private final ConfigGapp config;

  public AddFollowupTask(
      String message,
      int reqSource,
      boolean setPrivate,
      ApiCallback callback,
      int requestCode,
      GlpiUser user,
      ConfigGapp config
  ) {
    this.callback = callback;
    this.message = message;
    this.setPrivate = setPrivate;
    this.requestCode = requestCode;
    this.reqSource = reqSource;
    this.user = user;
    this.config = config;
  }

  @Override
  public void onPreExecute() {
  }

  @Override
  public GlpiApiError doInBackground(Void... arg0) {
    try {
      // Servers at 9.4.0 or newer get /itilfollowup and older ones get /TicketFollowup, both under
      // config.getApiUrl().
      URL url = VersionUtils.isServerAtLeast("9.4.0", config) ?
          new URL(config.getApiUrl() + "/itilfollowup") :
          new URL(config.getApiUrl() + "/TicketFollowup");
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      // A 401 reply to this token is handled like a 400 further down, by reading the error body.
      connection.setRequestProperty("Session-Token", user.getAuthToken());
      connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
      connection.setConnectTimeout(config.getTimeout());
      connection.setReadTimeout(config.getTimeout());

      // The whole body has to be written and closed before getResponseCode is called, because that
      // call completes the request.
      OutputStream os = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
      String json;
      // Must use the same version test as the URL above. Otherwise the body shape would not match
      // the endpoint. At least 9.4.0 sends itemtype and items_id; otherwise tickets_id is sent.
      if (VersionUtils.isServerAtLeast("9.4.0", config)) {
        // The JSON is built by concatenation and only content is escaped, through
        // JSONObject.quote. Each helper returns either "" or a fragment that starts with a comma,
        // so any mix of them can follow content. For example, reqSource 3 with setPrivate true and
        // a status other than 4 ends in "content":"...","requesttypes_id":"3","is_private":1}}.
        json = "{\"input\": {"
            + " \"itemtype\":\"Ticket\","
            + "\"items_id\": " + user.getCurrentTicket().getId() + ","
            + "\"content\": " + JSONObject.quote(HtmlUtils.toParagraphHtml(message))
            + requestTypeJson(reqSource)
            + privateJson(setPrivate)
            + reopenJson(user)
            + "}}";
      } else {
        json = "{\"input\": {"
            + " \"tickets_id\": " + user.getCurrentTicket().getId() + ","
            + "\"content\": " + JSONObject.quote(HtmlUtils.toParagraphHtml(message))
            + requestTypeJson(reqSource)
            + privateJson(setPrivate)
            + reopenJson(user)
            + "}}";
      }

      writer.write(json);
      writer.flush();
      writer.close();
      os.close();

      // The connection is already open from getOutputStream, so this call is ignored.
      connection.connect();

      // Status is logged to Crashlytics only when GappSettings.isSoundOn() is true.
      // HttpURLConnection answers the repeated getResponseCode calls below from the reply it
      // already holds.
      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

      // Only 201 Created counts as success. A 200 or any other status except 400 and 401 falls to
      // the last branch and is reported with the status message.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
        this.result = GlpiApiError.Companion.fromMessage("ok");
      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        // For 400 and 401 the error body is read and parsed as a JSON array into GlpiApiError. If
        // parsing fails, the raw text becomes the message instead.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
        // This local builder hides the result field, so the field is written as this.result.
        StringBuilder result = new StringBuilder();
        try {
          String line;
          while ((line = reader.readLine()) != null) {
            result.append(line);
          }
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
      // Any exception from building the URL, writing, reading or parsing becomes a message
      // carrying code 012 and the class name.
      this.result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
    }

    return result;
  }

  @Override
  public void onPostExecute(GlpiApiError result) {
    // Success sends a fresh empty GlpiApiError rather than the "ok" value; neither branch passes
    // data.
    if (!TextUtils.equals(result.toString(), "ok"))
      callback.onResponse(requestCode, false, result, null);
    else
      callback.onResponse(requestCode, true, new GlpiApiError(), null);
  }

  @Override
  public void onCancelled() {
    // If the cancel came after the request finished, the stored value may still be "ok", and it is
    // then reported as a failure.
    GlpiApiError error = result;
    // A missing or empty result text is replaced by a generic message with code 012.
    if (error == null || TextUtils.isEmpty(error.toString()))
      error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

    callback.onResponse(this.requestCode, false, error, null);
  }

  private static String requestTypeJson(int reqSource) {
    // Returns "" for 0. Any other id is sent as a quoted string, so 5 gives
    // ,"requesttypes_id":"5".
    if (reqSource == 0)
      return "";
    return ",\"requesttypes_id\":\"" + reqSource + "\"";
  }

  private static String privateJson(boolean setPrivate) {
    // is_private is sent only when set; otherwise it is left out rather than sent as 0.
    return setPrivate ? ",\"is_private\":1" : "";
  }

  private static String reopenJson(GlpiUser user) {
    // A current-ticket status of 4 adds add_reopen 1; any other status adds nothing.
    return user.getCurrentTicket().getStatus() == 4
        ? ",\"add_reopen\":1"
        : "";
  }
}
