/*
 * Sends one rating and comment to a ticket satisfaction survey with a PUT. Only a 200 response
 * counts as success. Any other status is reported through the shared error handling, and the
 * connection is closed afterwards.
 */
package app.cyravia.task;

import app.callback.ApiCallback;
import app.cyravia.helper.JsonBuilder;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.net.HttpURLConnection;

/**
 * Answers a satisfaction survey with a rating of 0 to 5 and a comment, which the caller has already
 * escaped for JSON.
 */
public class UpdateTicketSatisfactionTask extends GlpiRequestTask {

    private final float rating;
    private final String content;
    private final int surveyId;

    public UpdateTicketSatisfactionTask(float rating, String content, int surveyId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("066", callback, requestCode, user, config);
        this.rating = rating;
        this.content = content;
        this.surveyId = surveyId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        JsonBuilder json = new JsonBuilder();
        // The cast truncates the rating, so 4.7 is sent as 4. The comment is inserted into the
        // JSON as given.
        HttpURLConnection connection = send("PUT", config.getApiUrl() + "/TicketSatisfaction/" + surveyId,
                "{\"input\": {" + json.appendInt("satisfaction", (int) rating) + json.appendUnescaped("comment", content) + "}}");
        try {
            // The connection is closed only after the response code, or the error stream, has been
            // read.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? GlpiApiError.fromMessage("ok") : error(connection);
        } finally {
            connection.disconnect();
        }
    }
}
