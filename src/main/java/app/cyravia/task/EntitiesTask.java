/*
 * Asks /getMyEntities for the user's entities, saves the "myentities" array through EntitiesStore
 * and returns it as JSON text to an ApiCallback. doInBackground fills both the result and entities
 * fields. onPostExecute passes entities as the callback data only on success, and onCancelled
 * reports failure with no data.
 */
package app.cyravia.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import app.callback.ApiCallback;
import app.cyravia.helper.EntitiesStore;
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

public class EntitiesTask extends AsyncTask<Void, Void, GlpiApiError> {

  /**
   * Folded into exception messages and into the cancellation fallback text.
   */
  private static final String errorCode = "009";

  private final int requestCode;

  private GlpiApiError result;

  /**
   * JSON text of the myentities array. It is set only after a 200 reply parses and is null
   * otherwise.
   */
  private String entities;

  private final ApiCallback callback;

  private final GlpiUser user;

  private final ConfigGapp config;

  // CONSTRUCTORS
  public EntitiesTask(
      ApiCallback interfaz,
      int requestCode,
      GlpiUser userGapp,
      ConfigGapp configGapp
  ) {
    this.callback = interfaz;
    this.requestCode = requestCode;
    this.user = userGapp;
    this.config = configGapp;
  }

  // OVERRIDES
  @Override
  public void onPreExecute() {
  }

  @Override
  public GlpiApiError doInBackground(Void... voids) {
    HttpURLConnection connection = null;
    try {
      // Sent as a POST with a JSON body, not as a GET.
      connection = (HttpURLConnection) new URL(config.getApiUrl() + "/getMyEntities").openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Session-Token", user.getAuthToken());
      connection.setRequestProperty("App-Token", "YOUR_APP_TOKEN");
      connection.setConnectTimeout(config.getTimeout());
      connection.setReadTimeout(config.getTimeout());

      OutputStream os = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
      // A fixed body with is_recursive sent as the string "true", not as a JSON boolean.
      writer.write("{\"is_recursive\":\"true\"}");
      writer.flush();
      writer.close();
      os.close();

      connection.connect();

      if (GappSettings.isSoundOn())
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(getClass().getSimpleName() + " (" + connection.getResponseCode() + ") " + connection.getResponseMessage());

      // Only 200 OK counts as success here.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
          result.append(line);
        }
        reader.close();
        // The full body is logged only when GappSettings.isActive() and isSoundOn() are both true.
        if (GappSettings.isActive() && GappSettings.isSoundOn())
          com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(result.toString());

        // parse JSON response
        com.google.gson.JsonObject jsonObj = com.google.gson.JsonParser.parseString(result.toString()).getAsJsonObject();
        // The body must be an object holding a "myentities" array. A missing key throws
        // NullPointerException and a non-array throws IllegalStateException, and both go to the
        // outer catch with code 009. For example, {"myentities":[{"id":0}]} sets entities to
        // [{"id":0}].
        entities = jsonObj.get("myentities").getAsJsonArray().toString();
        // Store the entities
        com.google.gson.JsonObject enti = com.google.gson.JsonParser.parseString(result.toString()).getAsJsonObject();
        // Runs after entities is set, so if the save throws, entities is filled but the result
        // reports an error and onPostExecute does not send it.
        EntitiesStore.save(enti.getAsJsonArray("myentities"));

        this.result = GlpiApiError.Companion.fromMessage("ok");

      } else if (connection.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

        // 400 and 401 bodies are parsed as a JSON array of errors, falling back to the raw text.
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
      // Any exception, including the parse failures above, ends here with the class name and code
      // 009.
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
    // return error (if any)
    if (!result.toString().equals("ok"))
      callback.onResponse(requestCode, false, result, null);
      // else return result
    else
      callback.onResponse(requestCode, true, new GlpiApiError(), this.entities);
  }

  @Override
  public void onCancelled() {
    GlpiApiError error = result;
    // A missing or empty result text is replaced by a generic message with this task's code.
    if (this.result == null || TextUtils.isEmpty(this.result.toString()))
      error = GlpiApiError.Companion.fromMessage("Critical error " + errorCode);

    // Cancellation never passes entities, even when the request had already succeeded.
    callback.onResponse(requestCode, false, error, null);
  }

}
