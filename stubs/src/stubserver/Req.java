package stubserver;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request as the handlers see it: normalised path, leniently decoded query, body bytes. */
final class Req {
    final String method;
    /** Path with repeated slashes collapsed and no trailing slash ("//plugins/x/" gives "/plugins/x"). */
    final String path;
    final String rawQuery;
    /** Decoded query keys (brackets kept, e.g. "criteria[0][field]") to their values, in order. */
    final Map<String, List<String>> query = new LinkedHashMap<>();
    final Headers headers;
    final byte[] body;
    final String host;
    final String remoteIp;
    /** Path segments after the API base; set by the router. */
    List<String> seg = List.of();
    /** The session found from Session-Token; set by handlers that need one. */
    Session session;
    private JsonElement json;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        // The raw URI text: java.net.URI would read "//plugins/..." as an authority, so split it by hand.
        String raw = ex.getRequestURI().toString();
        int q = raw.indexOf('?');
        String rawPath = q < 0 ? raw : raw.substring(0, q);
        rawQuery = q < 0 ? "" : raw.substring(q + 1);
        String p = decode(rawPath, false).replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        path = p;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        headers = ex.getRequestHeaders();
        body = ex.getRequestBody().readAllBytes();
        String h = headers.getFirst("Host");
        host = h == null || h.isBlank() ? "127.0.0.1:" + ex.getLocalAddress().getPort() : h.trim();
        remoteIp = ex.getRemoteAddress().getAddress().getHostAddress();
    }

    /** Percent-decoding that keeps malformed escapes as they are; '+' is a space in queries (as in PHP). */
    static String decode(String s, boolean plusIsSpace) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                out.write(' ');
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    String siteBase() {
        return "http://" + host;
    }

    String apiBase() {
        return siteBase() + "/apirest.php";
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    String q(String key) {
        List<String> v = query.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String q(String key, String def) {
        String v = q(key);
        return v == null ? def : v;
    }

    boolean flag(String key) {
        String v = q(key);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    JsonElement json() {
        if (json == null) json = Json.parse(bodyText());
        return json;
    }

    /**
     * The bracketed query parameters under one name as nested maps, e.g. for "criteria":
     * criteria[0][field]=12 gives {"0": {"field": "12"}}. An empty index ("ids[]") appends.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> tree(String name) {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : query.entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(name + "[")) continue;
            List<String> tokens = new ArrayList<>();
            int i = name.length();
            while (i < key.length() && key.charAt(i) == '[') {
                int close = key.indexOf(']', i);
                if (close < 0) break;
                tokens.add(key.substring(i + 1, close));
                i = close + 1;
            }
            for (String value : e.getValue()) {
                Map<String, Object> node = root;
                for (int t = 0; t < tokens.size(); t++) {
                    String tok = tokens.get(t).isEmpty() ? String.valueOf(node.size()) : tokens.get(t);
                    if (t == tokens.size() - 1) {
                        node.put(tok, value);
                    } else {
                        Object next = node.get(tok);
                        if (!(next instanceof Map)) {
                            next = new LinkedHashMap<String, Object>();
                            node.put(tok, next);
                        }
                        node = (Map<String, Object>) next;
                    }
                }
            }
        }
        return root;
    }
}
