package app.cyravia.task;

import app.callback.ApiCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

/**
 * Reads the satisfaction survey of one ticket. An answered survey gives its rating as the message
 * and its comment as the data; an open one gives "0" and the survey id (the ticket id, the key
 * GLPI updates surveys by); no survey gives no data.
 */
public class GetTicketSatisfactionTask extends GlpiRequestTask {

    private final int ticketId;

    public GetTicketSatisfactionTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("065", callback, requestCode, user, config);
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/Ticket/" + ticketId + "/TicketSatisfaction", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return error(connection);
        JsonArray surveys = JsonParser.parseString(body(connection)).getAsJsonArray();
        if (surveys.size() > 0) {
            JsonObject survey = surveys.get(0).getAsJsonObject();
            boolean answered = !survey.get("satisfaction").isJsonNull();
            answer = GlpiApiError.fromMessage(answered ? survey.get("satisfaction").getAsString() : "0");
            data = !answered ? (Object) survey.get("tickets_id").getAsInt() : survey.get("comment").isJsonNull() ? "" : survey.get("comment").getAsString();
        }
        return GlpiApiError.fromMessage("ok");
    }
}
