/*
 * Sends a PUT to TicketTask/taskId whose input object always holds content, taskcategories_id,
 * state and actiontime. It adds is_private only when changePrivate is true. An HTTP 200 answer
 * maps to an "ok" GlpiApiError, and any other code goes to the base class's error(connection).
 */
package app.cyravia.task;

import app.callback.ApiCallback;
import app.cyravia.helper.JsonBuilder;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

/**
 * Updates an existing TicketTask with the fields of AddTicketTaskTask; is_private is sent only when
 * changePrivate is set.
 */
public class UpdateTicketTaskTask extends GlpiRequestTask {

    private final int taskId;
    private final String message;
    private final boolean isPrivate;
    /**
     * Decides whether isPrivate is sent at all, so isPrivate has no effect on the request while
     * this is false.
     */
    private final boolean changePrivate;
    private final int category;
    private final int status;
    private final int actionTime;

    public UpdateTicketTaskTask(int taskId, String message, boolean isPrivate, boolean changePrivate, int category, int status, int actiontime, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("068", callback, requestCode, user, config);
        this.taskId = taskId;
        this.message = message;
        this.isPrivate = isPrivate;
        this.changePrivate = changePrivate;
        this.category = category;
        this.status = status;
        this.actionTime = actiontime;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        JsonBuilder json = new JsonBuilder();
        // When changePrivate is false, an empty string is concatenated in place of the is_private
        // fragment, so the body holds only the four other fields inside the input braces.
        HttpURLConnection connection = send("PUT", config.getApiUrl() + "/TicketTask/" + taskId, "{\"input\": {"
                + json.appendString("content", message) + json.appendInt("taskcategories_id", category)
                + json.appendInt("state", status) + json.appendInt("actiontime", actionTime)
                + (changePrivate ? json.appendBoolean("is_private", isPrivate) : "") + "}}");
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? GlpiApiError.fromMessage("ok") : error(connection);
        } finally {
            // Runs in finally, so the connection is released even if getResponseCode throws.
            connection.disconnect();
        }
    }
}
