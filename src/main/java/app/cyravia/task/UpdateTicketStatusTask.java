/*
 * Sets one ticket's status with a PUT to the API's Ticket/ticketId, sending only the status field.
 * An HTTP 200 answer gives a GlpiApiError built from "ok", and any other code goes to the base
 * class's error(connection).
 */
package app.cyravia.task;

import app.callback.ApiCallback;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

/** Sets the status (1 to 6) of a ticket. */
public class UpdateTicketStatusTask extends GlpiRequestTask {

    private final int ticketId;
    private final int status;

    public UpdateTicketStatusTask(int ticketId, int status, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("067", callback, requestCode, user, config);
        this.ticketId = ticketId;
        this.status = status;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        // The body is built by concatenation, so status 2 gives {"input": {"status":2}}.
        HttpURLConnection connection = send("PUT", config.getApiUrl() + "/Ticket/" + ticketId, "{\"input\": {\"status\":" + status + "}}");
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? GlpiApiError.fromMessage("ok") : error(connection);
        } finally {
            // Runs in finally, so the connection is released even when reading the response code
            // throws.
            connection.disconnect();
        }
    }
}
