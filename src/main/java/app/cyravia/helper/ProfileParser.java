/*
 * Rebuilds the cached profile list from a JSON array, one `Profile` per element.
 */
package app.cyravia.helper;

import gal.tic.gapp.elementos.Profile;

import app.cyravia.util.GappDataCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileParser {

    public static void parseProfiles (JSONArray profilesJson) throws JSONException
    {
        // Replaces the list with a new one, so earlier profiles are dropped even if parsing later
        // throws.
        GappDataCache.setProfiles(new ArrayList<>());
        for (int i = 0; i < profilesJson.length(); i++) {
            JSONObject jsonObject = profilesJson.getJSONObject(i);
            // Only the first entry of `entities` is used. An empty array throws `JSONException`,
            // leaving the profiles read so far in the list.
            GappDataCache.getProfiles().add(new Profile(jsonObject.getInt("id"), jsonObject
                    .getString("name"),
                    jsonObject
                            .getJSONArray("entities")
                            .getJSONObject(0)
                            .getInt("id"),
                    jsonObject
                            .getJSONArray("entities")
                            .getJSONObject(0)
                            .getInt("is_recursive")));
        }
    }
}
