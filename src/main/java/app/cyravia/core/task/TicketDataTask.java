/*
 * Fetches one ticket through GlpiRequestTask's send and hands the JSON object to
 * TicketHelper.parse. Then it takes the result from user.getCurrentTicket(), so the data depends
 * on what parse stored on the user.
 */
package app.cyravia.core.task;

import app.callback.ApiCallback;
import app.cyravia.helper.TicketHelper;
import app.cyravia.task.GlpiRequestTask;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

/** Loads one ticket as the user's current ticket; on success the data is that Ticket. */
public class TicketDataTask extends GlpiRequestTask {

    private final int ticketId;

    public TicketDataTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("069", callback, requestCode, user, config);
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        // expand_dropdowns asks the API for names in place of related ids. with_documents adds the
        // linked documents.
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/Ticket/" + ticketId + "?expand_dropdowns=true&with_documents=true", null);
        // Any status other than 200 returns error(connection) and leaves data unset.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return error(connection);
        TicketHelper.parse(JsonParser.parseString(body(connection)).getAsJsonObject(), ticketId, user, config);
        data = user.getCurrentTicket();
        return GlpiApiError.fromMessage("ok");
    }
}
