/*
 * Issues a GET on the ticket's Ticket_Ticket sublist and converts each JSON row with
 * TicketRelation.fromJson, keeping the server's order. Only a 200 response produces data.
 */
package app.cyravia.core.task;

import app.callback.ApiCallback;
import app.cyravia.task.GlpiRequestTask;
import app.model.TicketRelation;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/** Loads the ticket's links to other tickets; on success the data is an ArrayList of TicketRelation. */
public class TicketRelationsTask extends GlpiRequestTask {

    private final int ticketId;

    public TicketRelationsTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("071", callback, requestCode, user, config);
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/Ticket/" + ticketId + "/Ticket_Ticket/?expand_dropdowns=true", null);
        // On a non-200 response the error result is returned and data is left as it was.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return error(connection);
        ArrayList<TicketRelation> relations = new ArrayList<>();
        // The body must be a JSON array, or getAsJsonArray throws and the exception leaves
        // request. An empty array yields an empty list.
        for (JsonElement row : JsonParser.parseString(body(connection)).getAsJsonArray())
            relations.add(TicketRelation.fromJson(row.getAsJsonObject()));
        // Data is set only after every row has parsed.
        data = relations;
        return GlpiApiError.fromMessage("ok");
    }
}
