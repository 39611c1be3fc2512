/*
 * Builds the whole multipart body in memory: the JSON manifest part, then the raw file bytes, then
 * the closing boundary. It POSTs this to /Document and accepts only 201 Created, taking the new id
 * from the response.
 */
package app.cyravia.core.task;

import android.net.Uri;

import app.callback.ApiCallback;
import app.cyravia.task.GlpiRequestTask;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads a local file (its final uri when set, else its uri) as a Document linked to a ticket, as
 * GLPI's multipart upload: an uploadManifest part and the file part. On success the data is the new
 * document id.
 */
public class UploadDocumentTask extends GlpiRequestTask {

    /**
     * The fixed boundary marks each part. The server splits the body wherever this text occurs.
     */
    private static final String BOUNDARY = "GappUploadBoundary";
    private final GappFile file;
    private final int ticketId;

    public UploadDocumentTask(GappFile file, int ticketId, ApiCallback callback, int requestCode, GlpiUser user, ConfigGapp config) {
        super("070", callback, requestCode, user, config);
        this.file = file;
        this.ticketId = ticketId;
    }

    @Override
    protected GlpiApiError request() throws Exception {
        // The final uri wins because it is the local file path that FileUtils.fromUri resolves.
        Uri uri = file.getUriFinal() != null ? file.getUriFinal() : file.getUri();
        JsonObject input = new JsonObject();
        input.addProperty("name", file.getName());
        JsonArray names = new JsonArray();
        names.add(file.getName());
        // The _filename entry names the file part, so it matches the filename given to part
        // filename[0].
        input.add("_filename", names);
        input.addProperty("itemtype", "Ticket");
        // itemtype Ticket together with items_id makes the server link the new document to this
        // ticket.
        input.addProperty("items_id", ticketId);
        JsonObject manifest = new JsonObject();
        manifest.add("input", input);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Headers end with CRLF, and a blank line separates them from content, as multipart
        // requires. Without a mime type, the file part is sent as application/octet-stream.
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploadManifest\"\r\nContent-Type: application/json\r\n\r\n"
                + manifest + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"filename[0]\"; filename=\""
                + file.getName() + "\"\r\nContent-Type: " + (file.getMime() != null ? file.getMime() : "application/octet-stream")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The file is read through uri.getPath(), so the uri must be a file path on the device.
        body.write(Files.readAllBytes(new File(uri.getPath()).toPath()));
        // The trailing "--" marks the final boundary.
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = send("POST", config.getApiUrl() + "/Document", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) return error(connection);
        // The response is expected to be a JSON object with an integer "id".
        data = JsonParser.parseString(body(connection)).getAsJsonObject().get("id").getAsInt();
        return GlpiApiError.fromMessage("ok");
    }
}
