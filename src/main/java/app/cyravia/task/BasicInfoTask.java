/*
 * Fetches /basicInfo with a GET, applies the JSON body to the shared ConfigGapp and keeps any
 * "token" value for the callback. onPreExecute first clears the document extensions held by
 * GLPIClass. doInBackground then maps the HTTP status into the result field and sets token on
 * success. onPostExecute hands the token over as the text of a GlpiApiError, and onCancelled
 * reports failure with the stored result or a generic message.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.config2.GappConfig;
import app.cyravia.helper.ConfigParser;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappSettings;
import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BasicInfoTask extends AsyncTask<Void, Void, GlpiApiError> {

  /**
   * Folded into exception messages and into the cancellation fallback text.
   */
  private static final String errorCode = "037";

  private final int requestCode;

  private GlpiApiError result;
  /**
   * Set only after a 200 reply. It is "" when the body has no token key and stays null on every
   * other path; it is read only on success.
   */
  private String token;
  private final ApiCallback callback;
  private final GlpiUser user;
  private final ConfigGapp config;

  public BasicInfoTask(
      ApiCallback interfaz,
      int requestCode,
      GlpiUser userGapp,
      ConfigGapp configGapp
  ) {
    this.requestCode = requestCode;
    this.callback = interfaz;
    this.user = userGapp;
    this.config = configGapp;
  }

  @Override
  public void onPreExecute() {
    // Runs on the UI thread before the request, so the extensions are cleared even if the request
    // later fails.
    GLPIClass.Companion.clearDocumentExtensions();
  }

  @Override
  public GlpiApiError doInBackground(Void... voids) {
    HttpURLConnection connection = null;
    try {
      // The path comes from the base URL plus GappConfig.apiPath(config), not from
      // config.getApiUrl().
      connection = (HttpURLConnection) new URL(config.getBaseUrl() + GappConfig.apiPath(config) + "/basicInfo").openConnection();
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Session-Token", user.getAuthToken());
      connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
      connection.setConnectTimeout(config.getTimeout());
      connection.setReadTimeout(config.getTimeout());
      connection.connect();

      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

      // This GET succeeds on 200 OK, not on 201 as the POST tasks do.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder result = new StringBuilder();
        String line;
        try {
          while ((line = reader.readLine()) != null) {
            result.append(line);
          }
        } finally {
          reader.close();
        }
        // The full body is logged only when GappSettings.isActive() and isSoundOn() are both true.
        if (GappSettings.isActive() && GappSettings.isSoundOn())
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(result.toString());
        // The body is parsed twice: by org.json for ConfigParser.applyConfig, which writes into
        // config, and by Gson for the token. A body that is not an object throws before config is
        // touched. A failure in the Gson step comes after applyConfig, so config may already have
        // changed when the error is reported.
        JSONObject body = new JSONObject(result.toString());
        ConfigParser.applyConfig(body, config);
        com.google.gson.JsonObject json = new com.google.gson.JsonParser().parse(result.toString()).getAsJsonObject();
        try {
          // getAsJsonPrimitive returns null for a missing key, so getAsString throws
          // NullPointerException, which becomes "". A token that is not a primitive throws
          // ClassCastException instead, and that goes to the outer catch.
          this.token = json.getAsJsonPrimitive("token").getAsString();
        } catch (NullPointerException e) {
          this.token = "";
        }
        this.result = GlpiApiError.Companion.fromMessage("ok");
      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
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

    } catch (Exception e) {
      this.result = GlpiApiError.Companion.fromMessage(AppUtils.buildErrorMessage(e, errorCode, this.getClass().getSimpleName()));
      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
    } finally {
      if (connection != null)
        connection.disconnect();
    }
    return this.result;
  }

  @Override
  public void onPostExecute(GlpiApiError result) {
    // On success the token travels as the message text of the GlpiApiError, so an absent token
    // reaches the callback as empty text.
    if (!result.toString().equals("ok"))
      callback.onResponse(requestCode, false, result, null);
    else
      callback.onResponse(requestCode, true, GlpiApiError.Companion.fromMessage(this.token), null);
  }

  @Override
  public void onCancelled() {
    // A late cancel can find "ok" stored here; it is still reported as a failure.
    GlpiApiError error = result;
    // A missing or empty result text is replaced by a generic message with code 037.
    if (this.result == null || TextUtils.isEmpty(this.result.toString()))
      error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

    callback.onResponse(requestCode, false, error, null);
  }

}
