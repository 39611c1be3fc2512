/*
 * Holds one response (status, content type, body bytes and extra headers), and header() can be
 * chained.
 */
package stubserver;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One response: status, content type, body and extra headers. */
final class Res {
    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    Res(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Res json(int status, JsonElement e) {
        return new Res(status, "application/json; charset=UTF-8", Json.GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Res text(int status, String s) {
        return new Res(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    Res header(String k, String v) {
        headers.put(k, v);
        return this;
    }
}
