/*
 * Turns group, supplier and user relation arrays into `UserGroupRelation` objects. Each one is
 * added to one of three shared lists in `GLPIClass.Companion`, chosen by the relation's status.
 * The three parsers differ in the first constructor argument (2, 3 or 1) and in the id field they
 * read. Nothing here clears the lists, so repeated calls keep appending.
 */
package app.cyravia.helper;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.UserGroupRelation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationParser {

    public static void parseGroupRelations (JSONArray relJson) throws JSONException
    {
        for (int i = 0; i < relJson.length(); i++) {
            JSONObject jsonObject = (JSONObject) relJson.get(i);
            UserGroupRelation rel = new UserGroupRelation(2, jsonObject
                    .getInt("type"), jsonObject
                    .getString("groups_id"));

            // Statuses other than 1, 2 and 3 match no case, and the relation is dropped.
            switch (rel.getStatus()) {
                case 1:
                    GLPIClass.Companion.getUserGroupRelations().add(rel);
                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(rel);
                    break;
                case 3:
                    GLPIClass.Companion.getPendingGroupRelations().add(rel);
                    break;
            }
        }
    }

    public static void parseSupplierRelations (JSONArray docJson) throws JSONException
    {
        for (int i = 0; i < docJson.length(); i++) {
            JSONObject object = (JSONObject) docJson.get(i);

            UserGroupRelation relation = new UserGroupRelation(3, object.getInt("type"),
                    object
                            .getString("suppliers_id"));
            // Routes relations the same way as `parseGroupRelations`.
            switch (relation.getStatus()) {
                case 1:
                    GLPIClass.Companion.getUserGroupRelations().add(relation);
                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(relation);
                    break;
                case 3:
                    GLPIClass.Companion.getPendingGroupRelations().add(relation);
                    break;
            }
        }
    }

    public static void parseUserRelations (JSONArray docJson, GlpiUser user)
    {
        // Converts the `org.json` array to Gson by serialising it and parsing the text again.
        JsonElement usersJson = JsonParser.parseString(docJson.toString());
        for (JsonElement permission : usersJson.getAsJsonArray()) {

            UserGroupRelation relation = new UserGroupRelation(1, permission
                    .getAsJsonObject()
                    .get("type")
                    .getAsInt(), permission
                    .getAsJsonObject()
                    .get("users_id")
                    .getAsString());
            // The GLPI id comes from the link whose `rel` is "User", not from `users_id`.
            relation.setGlpiId(LinkIdParser.getIdForRel(permission
                    .getAsJsonObject()
                    .get("links")
                    .getAsJsonArray(), "User"));
            // `alternative_email` must be present. If it is absent, `get` returns null and the
            // call throws, ending the loop.
            relation.setAlternativeEmail(permission.getAsJsonObject().get("alternative_email").getAsString());

            // The name is set only when `statusNames` has an entry for this id. Otherwise it stays
            // unset.
            if (GLPIClass.Companion.getStatusNames()
                    .get(relation.getGlpiId()) != null) {
                relation.setName(GLPIClass.Companion.getStatusNames()
                        .get(relation.getGlpiId()));
            }
            switch (relation.getStatus()) {
                case 1:
                    GLPIClass.Companion.getUserGroupRelations().add(relation);
                    // A status-1 relation for the logged-in user marks that user as involved in
                    // the current ticket.
                    if (relation.getGlpiId() == user.getUserId()) {
                        user.getCurrentTicket().setUserInvolved(true);
                    }
                    break;
                case 2:
                    GLPIClass.Companion.getGroupRelations().add(relation);
                    break;
                case 3:
                    GLPIClass.Companion.getPendingGroupRelations().add(relation);
                    break;
            }
        }
    }
}
