/*
 * Models an attached document as an Event with a creation date and an href, plus file details
 * filled in later through setters. Only the date and href come from the constructor; the file
 * name, URL and URL name start null, size starts at 0, and mimeType stays null until it is set.
 * getSizeFormatted passes size to AppUtils.formatFileSize with true as the second argument.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeTypeMarker;
import app.cyravia.util.AppUtils;

import androidx.core.text.HtmlCompat;

import org.threeten.bp.LocalDateTime;

@RuntimeTypeMarker
public class Document extends Event {

    private String fileName;
    private String href;
    private String mimeType;
    private int size;
    private String url;
    private String urlName;

    public Document(
            LocalDateTime creationDate,
            String href
    ) {
        // The no-argument Event constructor runs first, so creator, description, eventId and
        // userId keep their default values.
        this.date = creationDate;
        this.href = href;
        this.fileName = null;
        this.url = null;
        this.urlName = null;
        this.size = 0;
    }

    /**
     * Ignores whatever setDescription stored in the inherited field; each call parses the same
     * constant into a new Spanned.
     */
    @Override
    public Spanned getDescription() {
        return (HtmlCompat.fromHtml("", HtmlCompat.FROM_HTML_MODE_COMPACT));
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSizeFormatted() {
        return AppUtils.formatFileSize(size, true);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }
}
