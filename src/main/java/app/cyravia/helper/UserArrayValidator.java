/*
 * Checks that every element of the array is a JSON object. `getJSONObject` throws `JSONException`
 * at the first element that is not one, and nothing is stored.
 */
package app.cyravia.helper;

import gal.tic.gapp.elementos.GlpiUser;

import org.json.JSONArray;
import org.json.JSONException;

public class UserArrayValidator {

    public static void validateUsers (JSONArray userTitle, GlpiUser usersData)
            throws JSONException
    {
        for(int i=0;i<userTitle.length();i++){
            userTitle.getJSONObject(i);
        }
    }
}
