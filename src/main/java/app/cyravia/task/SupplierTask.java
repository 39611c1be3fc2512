package app.cyravia.task;

import app.callback.ApiCallback;
import app.cyravia.helper.RelationParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

import org.json.JSONArray;

/**
 * Loads the Supplier_Ticket links of one ticket into the relation lists of GLPIClass; the last step
 * of fetchTicketUsers, after the users and the groups.
 */
public class SupplierTask extends GlpiRequestTask {

    private final int ticketId;

    public SupplierTask(int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("063", callback, requestCode, user, config);
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        HttpURLConnection connection = send("GET", config.getApiUrl() + "/Ticket/" + ticketId + "/Supplier_Ticket?expand_dropdowns=true", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != 206) return error(connection);
        RelationParser.parseSupplierRelations(new JSONArray(body(connection)));
        return GlpiApiError.fromMessage("ok");
    }
}
