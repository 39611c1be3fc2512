package app.cyravia.helper;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.util.regex.Matcher;

public class HtmlUtils {

    /**
     * Decodes twice: the first pass turns escaped tags such as &lt;p&gt; into markup text, and the
     * second renders it.
     */
    public static Spanned fromHtml (String html)
    {
        return HtmlCompat.fromHtml(HtmlCompat.fromHtml(html,
                HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH).toString(),
                HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH);
    }

    /**
     * Formats a string that might contain newlines into paragraph html with escaped quotes
     */
    public static String toParagraphHtml (String comando)
    {
        // Example: "a\nb" becomes &lt;p&gt;a&lt;/p&gt;&lt;p&gt;b&lt;/p&gt;.
        comando = comando.replaceAll("(\\r\\n|\\r|\\n)", "&lt;/p&gt;&lt;p&gt;");
        comando = "&lt;p&gt;" + comando + "&lt;/p&gt;";
        // quoteReplacement keeps the backslash literal in the replacement.
        return comando.replaceAll("\"", Matcher.quoteReplacement("\\\""));
    }
}
