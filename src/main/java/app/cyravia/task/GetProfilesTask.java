/*
 * Fetches the user's profiles, passes them to ProfileParser and returns the same profiles as text.
 * Any status other than 200 is reported as an error.
 */
package app.cyravia.task;

import app.callback.ApiCallback;
import app.cyravia.helper.ProfileParser;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

import org.json.JSONArray;

/**
 * Loads the user's profiles (getMyProfiles) into GappDataCache. On success the data is the
 * myprofiles JSON text.
 */
public class GetProfilesTask extends GlpiRequestTask {

    public GetProfilesTask(ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("062", callback, requestCode, user, config);
    }

    @Override
    protected GlpiApiError request() throws Exception {
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/getMyProfiles", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return error(connection);
        // The myprofiles element is written back out as JSON text. org.json can then parse it, and
        // the same text becomes the callback data.
        String profiles = JsonParser.parseString(body(connection)).getAsJsonObject().get("myprofiles").toString();
        ProfileParser.parseProfiles(new JSONArray(profiles));
        data = profiles;
        return GlpiApiError.fromMessage("ok");
    }
}
