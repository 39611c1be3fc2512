package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;

/** JSON helpers of the stand-in server: lenient parsing of hand-built bodies and small accessors. */
final class Json {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    /**
     * Parses a request body leniently. The app builds some bodies by hand and escapes only the
     * double quote, so raw control characters and stray backslashes may appear inside strings.
     * A first lenient parse is tried as is; if it fails, those are escaped and the parse retried.
     */
    static JsonElement parse(String text) {
        if (text == null || text.isBlank()) return JsonNull.INSTANCE;
        try {
            return lenient(text);
        } catch (RuntimeException first) {
            return lenient(repair(text));
        }
    }

    private static JsonElement lenient(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        return JsonParser.parseReader(reader);
    }

    /** Escapes raw control characters and backslashes that start no valid JSON escape, inside strings only. */
    static String repair(String t) {
        StringBuilder sb = new StringBuilder(t.length() + 16);
        boolean inString = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (!inString) {
                if (c == '"') inString = true;
                sb.append(c);
            } else if (c == '\\') {
                char n = i + 1 < t.length() ? t.charAt(i + 1) : 0;
                if (n != 0 && "\"\\/bfnrt".indexOf(n) >= 0) {
                    sb.append(c).append(n);
                    i++;
                } else if (n == 'u' && i + 5 < t.length() && t.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                    sb.append(t, i, i + 6);
                    i += 5;
                } else {
                    sb.append("\\\\");
                }
            } else if (c == '"') {
                inString = false;
                sb.append(c);
            } else if (c < 0x20) {
                switch (c) {
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default: sb.append(String.format("\\u%04x", (int) c));
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The GLPI error body: {@code ["CODE", "message"]}. */
    static JsonArray error(String code, String message) {
        JsonArray a = new JsonArray();
        a.add(code);
        a.add(message);
        return a;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], of(kv[i + 1]));
        return o;
    }

    static JsonElement of(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static boolean isNull(JsonElement e) {
        return e == null || e.isJsonNull();
    }

    /** The value as text; null for a missing or null value. */
    static String str(JsonElement e) {
        if (isNull(e)) return null;
        if (e.isJsonPrimitive()) return e.getAsString();
        return e.toString();
    }

    static String str(JsonObject o, String key) {
        return o == null ? null : str(o.get(key));
    }

    /** The value as an int; numbers, numeric strings, booleans; otherwise def. */
    static int integer(JsonElement e, int def) {
        if (isNull(e) || !e.isJsonPrimitive()) return def;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        try {
            return (int) Math.round(Double.parseDouble(p.getAsString().trim()));
        } catch (NumberFormatException ex) {
            String s = p.getAsString().trim();
            return s.equalsIgnoreCase("true") ? 1 : s.equalsIgnoreCase("false") ? 0 : def;
        }
    }

    static int integer(JsonObject o, String key, int def) {
        return o == null ? def : integer(o.get(key), def);
    }

    static boolean truthy(JsonElement e) {
        if (isNull(e)) return false;
        String s = str(e).trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
    }
}
