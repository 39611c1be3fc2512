/*
 * Produces comma-prefixed `"key":value` fragments for the caller to join into a JSON body.
 * `fieldCount` is shared by every append on one instance, except `appendBoolean`, so only the
 * first non-empty fragment lacks a leading comma. Use a new instance for each object being built.
 */
package app.cyravia.helper;

public class JsonBuilder {

    private int fieldCount = 0;

    /**
     * True only on the first call per instance. That call also consumes the first-field slot.
     */
    private boolean takeFirst ()
    {
        if (fieldCount == 0) {
            fieldCount++;
            return true;
        }
        return false;
    }

    public String appendBoolean (String text, boolean value)
    {

        // Always starts with a comma and never calls `takeFirst`, so it cannot be the first field.
        // `true` becomes 1 and `false` becomes 0.
        return (",\"" + text + "\":" + (value ? "1" : "0"));
    }

    public String appendString (String text, String value)
    {
        String respuesta = "";
        // Null and empty values produce "" and leave the first-field slot unused.
        if (value == null)
            return "";
        if (!value.equalsIgnoreCase("")) {
            StringBuilder b = new StringBuilder();
            b.append(takeFirst() ? "" : ",").append("\"").append(text).append("\":\"");
            // The value goes through `toParagraphHtml`, which wraps lines in escaped `<p>` tags
            // and backslash-escapes double quotes.
            b.append(HtmlUtils.toParagraphHtml(value));
            b.append("\"");
            respuesta = b.toString();
        }
        return respuesta;
    }
    public  String appendInt(String text, int value) {
        String respuesta = "";
        // Negative values are skipped and return "". Zero is written.
        if (value>=0) {
            StringBuilder b = new StringBuilder();
            b.append(takeFirst() ? "" : ",").append("\"").append(text).append("\":");
            b.append(value);
            respuesta=b.toString();
        }
        return respuesta;
    }
    public String appendDropdownValue (String text, String value)
    {
        String respuesta = "";
        if (value == null)
            return "";
        if (!value.equalsIgnoreCase("")) {
            StringBuilder b = new StringBuilder();
            // Writes `"key": { "0":"value"}`, with the value inserted unescaped.
            b.append(takeFirst() ? "" : ",").append("\"").append(text).append("\": { \"0\":\"")
                    .append(value).append("\"}");
            respuesta = b.toString();
        }
        return respuesta;

    }
    public String appendUnescaped (String text, String value)
    {
        String respuesta = "";
        if (value == null)
            return "";
        if (!value.equalsIgnoreCase("")) {
            StringBuilder b = new StringBuilder();
            b.append(takeFirst() ? "" : ",").append("\"").append(text).append("\":\"");
            // The value is inserted as-is. Any quote or backslash in it ends up in the JSON
            // unchanged.
            b.append(value);
            b.append("\"");
            respuesta = b.toString();
        }
        return respuesta;

    }
}
