/*
 * Loads every followup of one ticket and puts each into the GappDataCache events. A status of 200
 * or 206 Partial Content counts as success, and any other status goes through the shared error
 * handling. On success the callback gets true as its data.
 */
package app.cyravia.task;

import app.callback.ApiCallback;
import app.cyravia.helper.DateFormats;
import app.cyravia.helper.HtmlUtils;
import app.cyravia.helper.LinkIdParser;
import app.cyravia.util.GappDataCache;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.FollowUp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

import org.threeten.bp.LocalDateTime;

/**
 * Loads the followups of one ticket into the GappDataCache events, replacing equal ones. On success
 * the data is true.
 */
public class FollowupLoadTask extends GlpiRequestTask {

    private final int ticketId;

    public FollowupLoadTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("064", callback, requestCode, user, config);
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        // The list is requested newest first with order=DESC.
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/Ticket/" + ticketId + "/ITILFollowup?expand_dropdowns=true&order=DESC", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != 206) return error(connection);
        // A missing field or unparsable date throws; the base class catches it and reports it with
        // error code "064". Followups parsed before that point stay in the cache.
        for (JsonElement element : JsonParser.parseString(body(connection)).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            FollowUp followUp = new FollowUp(LocalDateTime.parse(json.get("date").getAsString(), DateFormats.dateTimeFormatter()),
                    json.get("users_id").getAsString(), HtmlUtils.fromHtml(json.get("content").getAsString()),
                    json.get("is_private").getAsInt(), json.get("id").getAsInt(), json.get("requesttypes_id").getAsString(),
                    LinkIdParser.getIdForRel(json.getAsJsonArray("links"), "User"));
            // An equal followup already there is removed first, so the cache keeps one copy
            // holding the new values.
            GappDataCache.getEvents().remove(followUp);
            GappDataCache.getEvents().add(followUp);
        }
        data = true;
        return GlpiApiError.fromMessage("ok");
    }
}
