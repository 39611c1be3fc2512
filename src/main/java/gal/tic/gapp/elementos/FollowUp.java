package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeTypeMarker;

import org.threeten.bp.LocalDateTime;

/**
 * A follow-up event; isPrivate is true only when the flag passed in is exactly 1, and any other
 * value reads as not private.
 */
@RuntimeTypeMarker
public class FollowUp extends Event {

    private String source;
    private int privateFlag;

    public FollowUp(
            LocalDateTime date,
            String creator,
            Spanned content,
            int isPrivate,
            int id,
            String source,
            int userId
    ) {
        this.creator = creator;
        this.date = date;
        this.description = content;
        this.eventId = id;
        this.userId = userId;
        privateFlag = isPrivate;
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public boolean isPrivate() {
        return privateFlag == 1;
    }
}
