/*
 * Turns document data from the server into `Document` objects held in `GappDataCache`.
 * `loadDocuments` must run first: it resets the documents map and fills it with stub entries keyed
 * by id. `buildDocumentsUrl` then asks for every cached id in one `getMultipleItems` request.
 * `updateDocuments` fills in the remaining fields on those cached entries and adds them to the
 * events collection. `parseDocuments` instead builds complete documents from a Gson array and puts
 * them into events, replacing equal entries.
 */
package app.cyravia.helper;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;

import app.cyravia.util.GappDataCache;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentParser {

    /**
     * Both parsers read `date_mod` with this pattern. A value in another shape throws
     * `DateTimeParseException`, which no method here catches.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void updateDocuments (JSONArray array) throws JSONException
    {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = (JSONObject) array.get(i);
            int id = item.getInt("id");
            // The id must already be in the documents map from `loadDocuments`. Otherwise `get`
            // returns null and the setter on the next line throws, ending the loop.
            Document document = GappDataCache.getDocuments().get(id);
            document.setCreator(item.getString("users_id"));
            // Strips every backslash, so an escaped link such as `a\/b` becomes `a/b`.
            document.setUrl(item.getString("link").replace("\\", ""));
            document.setUrlName(item.getString("name"));
            document.setFileName(item.getString("filename"));
            document.setMimeType(item.getString("mime"));
            GappDataCache.getEvents().add(document);
        }
    }

    public static void parseDocuments (JsonArray documentsJson, ConfigGapp configGapp)
    {
        for (JsonElement permission : documentsJson) {
            JsonObject head = permission.getAsJsonObject();

            // Stays 0 when no link has `rel` "User", and that 0 is what `setUserId` receives.
            int userId = 0;

            // Any exception while scanning the links ends the scan early and is swallowed.
            // `userId` keeps whatever value it had reached.
            try {
                for (JsonElement linkPermission : head.getAsJsonArray(
                        "links")) {
                    if (linkPermission.getAsJsonObject()
                            .getAsJsonPrimitive("rel").getAsString().equalsIgnoreCase("User")) {

                        // Parses the id after `/User/`, whose length is 6. For example,
                        // `.../User/42` gives 42.
                        userId = Integer.parseInt(linkPermission
                                .getAsJsonObject()
                                .getAsJsonPrimitive("href").getAsString()
                                .substring(linkPermission
                                        .getAsJsonObject()
                                        .getAsJsonPrimitive("href")
                                        .getAsString()
                                        .indexOf("/User/") + 6));
                        // Records the user id only when `typeNames` has no entry for it and it is
                        // not already listed, so `userIds` gets no duplicates from here.
                        if ((GLPIClass.Companion.getTypeNames().get(userId) == null) && !GLPIClass.Companion.getUserIds().contains(userId))
                            GLPIClass.Companion.getUserIds().add(userId);
                    }
                }
            }
            catch (Exception e) {

            }

            // The document URL is built as `apiUrl + "/Document/" + id`, the same form
            // `loadDocuments` uses.
            Document document = new Document(
                    LocalDateTime.parse(head.getAsJsonPrimitive("date_mod").getAsString(), dateFormat),
                    configGapp.getApiUrl() + "/Document/" + head
                            .getAsJsonPrimitive(
                                    "id").getAsInt());


            document.setCreator(head
                    .getAsJsonPrimitive("users_id")
                    .getAsString());
            // `mime`, `link` and `filename` are optional. A missing or non-primitive value throws,
            // and the field is set to the literal string "null".
            try {
                document.setMimeType(head.getAsJsonPrimitive("mime").getAsString());
            }
            catch (Exception e) {
                document.setMimeType("null");
            }
            try {
                document.setUrl(head.getAsJsonPrimitive("link").getAsString().replace(
                        "\\",
                        ""));
            }
            catch (Exception e) {
                document.setUrl("null");
            }
            try {
                document.setFileName(head.getAsJsonPrimitive("filename")
                        .getAsString());
            }
            catch (Exception e) {
                document.setFileName("null");
            }

            // `name`, `filesize`, `users_id` and `id` are not guarded. If one is missing, the
            // exception leaves the method and the remaining elements are skipped.
            document.setUrlName(head.getAsJsonPrimitive("name")
                    .getAsString());
            document.setSize(head.getAsJsonPrimitive("filesize").getAsInt());
            document.setUserId(userId);
            document.setEventId(head.getAsJsonPrimitive("id").getAsInt());
            // Removing first means an entry in events that equals this document is replaced by the
            // new one, not kept.
            GappDataCache.getEvents().remove(document);
            GappDataCache.getEvents().add(document);
        }
    }

    public static String buildDocumentsUrl (ConfigGapp configGapp)
    {
        int i = 0;
        StringBuilder query = new StringBuilder().append(configGapp.getApiUrl())
                .append("/getMultipleItems?");
        for (Map.Entry<Integer, Document> entry : GappDataCache.getDocuments().entrySet()) {
            if (i > 0)
                query.append("&");
            // With cached ids 5 and 9 this appends
            // `items[0][itemtype]=Document&items[0][items_id]=5&items[1][itemtype]=Document&items[1][items_id]=9`,
            // in the map's iteration order.
            query.append("items[").append(i).append("][itemtype]=Document&items[").append(i)
                    .append("][items_id]=").append(entry.getKey());
            i++;
        }

        // Always appended. With an empty cache the URL ends in
        // `getMultipleItems?&expand_dropdowns=true`.
        query.append("&expand_dropdowns=true");
        return query.toString();
    }

    public static void loadDocuments (JSONArray documentsJson, ConfigGapp configGapp)
            throws JSONException
    {
        // Clears the map before refilling it, so ids from earlier calls do not survive.
        GappDataCache.resetDocuments();
        for (int i = 0; i < documentsJson.length(); i++) {
            JSONObject object = (JSONObject) documentsJson.get(i);
            // Only the first link is read, and it is expected to point at the document itself.
            JSONObject linkJson =
                    (JSONObject) object.getJSONArray("links").get(0);
            // Takes the digits after `Document/`, which has length 9. For example,
            // `.../Document/17` gives id 17.
            int id = Integer.parseInt(linkJson.getString("href").substring(linkJson
                    .getString("href")
                    .indexOf("Document/") + 9));
            Document aux = new Document(
                    LocalDateTime.parse(object.getString("date_mod"), dateFormat),
                    configGapp.getApiUrl() + "/Document/" + id
            );
            GappDataCache.getDocuments().put(id, aux);
        }
    }
}
