package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Documents: multipart upload (uploadManifest + filename[0]), creation, the link to their item. */
final class Documents {
    private Documents() {
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] content;
    }

    /**
     * POST Document as multipart/form-data: an "uploadManifest" part holding
     * {"input":{"name":..,"_filename":[..],"itemtype":"Ticket","items_id":N}} and a file part
     * (named "filename[0]" by GLPI's convention; the first part with a filename is taken).
     */
    static JsonObject upload(Req req, Session s, Store st) {
        List<Part> parts = parse(req.body, req.header("Content-Type"));
        JsonObject in = new JsonObject();
        Part file = null;
        for (Part p : parts) {
            if ("uploadManifest".equals(p.name)) {
                JsonElement m = Json.parse(new String(p.content, StandardCharsets.UTF_8));
                if (m.isJsonObject() && m.getAsJsonObject().has("input") && m.getAsJsonObject().get("input").isJsonObject()) {
                    in = Api.normalize(m.getAsJsonObject().getAsJsonObject("input"));
                }
            } else if (p.filename != null && file == null) {
                file = p;
            }
        }
        if (file == null) throw ApiError.badRequest("ERROR_UPLOAD_FILE_TOO_BIG_POST_MAX_SIZE", "No file was found in the multipart request (expected a filename[0] part)");
        String mime = file.contentType == null || file.contentType.startsWith("application/octet-stream") ? null : file.contentType;
        if (mime != null) in.addProperty("mime", mime);
        JsonObject doc = create(st, s, in, file.filename, file.content);
        JsonObject result = Json.obj("name", file.filename, "size", file.content.length, "type", Json.str(doc, "mime"));
        JsonArray list = new JsonArray();
        list.add(result);
        return Json.obj("id", doc.get("id"), "message", "Document move succeeded.", "upload_result", Json.obj("filename", list));
    }

    /** Creates a document (with or without content) and links it to input itemtype/items_id. */
    static JsonObject create(Store st, Session s, JsonObject in, String originalName, byte[] content) {
        // This stub accepts any file extension and any size, while GLPI refuses a file whose
        // extension is not an uploadable document type or that is larger than its configured
        // maximum.
        String itemtype = Json.str(in, "itemtype");
        int itemsId = Json.integer(in, "items_id", 0);
        if ("Ticket".equalsIgnoreCase(itemtype)) {
            JsonObject t = st.get("Ticket", itemsId);
            if (t == null) throw ApiError.badRequest("ERROR_GLPI_ADD", "Item not found: Ticket " + itemsId);
            if (!st.canSee(s, t)) throw ApiError.right();
        }
        String filename = originalName;
        if (filename == null && in.get("_filename") != null && in.get("_filename").isJsonArray() && in.getAsJsonArray("_filename").size() > 0) {
            filename = Json.str(in.getAsJsonArray("_filename").get(0));
        }
        String name = Json.str(in, "name");
        if (name == null || name.isBlank()) name = filename == null ? "Document" : filename;
        String mime = Json.str(in, "mime");
        if (mime == null || mime.isBlank()) mime = guessMime(filename);
        String sha1 = content == null ? null : Store.sha1(content);
        String ext = filename != null && filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT) : "";
        String now = st.now();
        JsonObject doc = st.insert("Document", Json.obj("entities_id", Json.integer(in, "entities_id", s.entityId), "is_recursive", 0,
            "name", name, "filename", filename == null ? "" : filename,
            "filepath", sha1 == null ? "" : ext + "/" + sha1.substring(0, 2) + "/" + sha1.substring(2) + (ext.isEmpty() ? "" : "." + ext.toLowerCase(Locale.ROOT)),
            "documentcategories_id", Json.integer(in, "documentcategories_id", 0), "mime", mime, "date_mod", now,
            "comment", Json.str(in, "comment") == null ? "" : Json.str(in, "comment"), "is_deleted", 0,
            "link", Json.str(in, "link") == null ? "" : Json.str(in, "link"), "users_id", s.userId,
            "tickets_id", "Ticket".equalsIgnoreCase(itemtype) ? itemsId : 0, "sha1sum", sha1, "is_blacklisted", 0,
            "tag", st.token().substring(0, 8),
            "date_creation", now, "filesize", content == null ? 0 : content.length));
        int id = doc.get("id").getAsInt();
        // Uploaded bytes stay in the store's in-memory files map, keyed by document id, and last
        // only as long as the store; GLPI writes them to files under its document directory on
        // disk.
        if (content != null) st.files.put(id, content);
        if (itemtype != null && itemsId > 0) {
            String type = st.canonical(itemtype);
            st.insert("Document_Item", Json.obj("documents_id", id, "items_id", itemsId, "itemtype", type == null ? itemtype : type,
                "entities_id", Json.integer(doc, "entities_id", 0), "is_recursive", 0, "date_mod", now, "users_id", s.userId,
                "timeline_position", 1, "date_creation", now));
            if ("Ticket".equalsIgnoreCase(itemtype)) {
                st.log("Ticket", itemsId, s, 0, "", name + " (" + id + ")", 15, "Document");
                JsonObject t = st.get("Ticket", itemsId);
                t.addProperty("date_mod", now);
            }
        }
        return doc;
    }

    static String guessMime(String filename) {
        String f = filename == null ? "" : filename.toLowerCase(Locale.ROOT);
        Map<String, String> m = Map.of(".png", "image/png", ".jpg", "image/jpeg", ".jpeg", "image/jpeg", ".gif", "image/gif",
            ".pdf", "application/pdf", ".txt", "text/plain", ".log", "text/plain", ".zip", "application/zip",
            ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".csv", "text/csv");
        for (Map.Entry<String, String> e : m.entrySet()) if (f.endsWith(e.getKey())) return e.getValue();
        return "application/octet-stream";
    }

    /** Splits a multipart/form-data body into parts (CRLF or LF line ends). */
    static List<Part> parse(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find()) throw ApiError.badRequest("ERROR_BAD_ARRAY", "multipart body without boundary");
        byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end--;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (sep < 0 || sep > end) {
                sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                skip = 2;
            }
            if (sep >= 0 && sep <= end) {
                Part p = new Part();
                String head = new String(body, start, sep - start, StandardCharsets.UTF_8);
                for (String line : head.split("\r?\n")) {
                    String lower = line.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        Matcher n = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(line);
                        if (n.find()) p.name = n.group(1);
                        Matcher f = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"").matcher(line);
                        if (f.find()) p.filename = f.group(1);
                    } else if (lower.startsWith("content-type:")) {
                        p.contentType = line.substring(13).trim();
                    }
                }
                int from = Math.min(sep + skip, end);
                p.content = java.util.Arrays.copyOfRange(body, from, end);
                parts.add(p);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
