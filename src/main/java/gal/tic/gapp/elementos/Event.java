/*
 * Base type for dated entries: FollowUp, Task, Solution and Document extend it and set its public
 * fields directly. Entries sort by date through compareTo, while equals and hashCode work on
 * eventId together with the concrete type. getCreatorName replaces a creator of "0" with a fixed
 * anonymous label.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeTypeMarker;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;

@RuntimeTypeMarker
public class Event implements Comparable<Event> {

    public LocalDateTime date;
    public String creator;
    public int userId;
    public int eventId;
    public Spanned description;

    public Event(String creator, LocalDateTime creationDate, Spanned description, int userId) {
        this.userId = userId;
        this.date = creationDate;
        this.creator = creator;
        this.description = description;
    }

    public Event() {
    }

    @Override
    public int compareTo(@NotNull Event o) {
        // If either entry has no date, the two compare as equal instead of throwing; when both
        // dates are set, the LocalDateTime values compare chronologically.
        if (this.getDate() == null || o.getDate() == null) {
            return 0;
        }
        return this.getDate().compareTo(o.getDate());
    }

    public LocalDateTime getDate() {
        return date;
    }

    /**
     * Only a Solution, Task, FollowUp or Document argument can be equal, to an event of the same
     * type with the same eventId (ids of different types come from different tables).
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Event) {
            if (obj instanceof Solution) {
                return this instanceof Solution && ((Solution) obj).eventId == this.eventId;
            } else if (obj instanceof Task) {
                return this instanceof Task && ((Task) obj).eventId == this.eventId;
            } else if (obj instanceof FollowUp) {
                return this instanceof FollowUp && ((FollowUp) obj).eventId == this.eventId;
            } else return obj instanceof Document && this instanceof Document &&
                    ((Document) obj).eventId == this.eventId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only eventId, which matches equals because equal entries must share an id; entries
        // of different types with the same id get the same hash but are not equal.
        return eventId;
    }

    public String getCreatorName() {
        // The check against "0" ignores case; any other creator value is returned unchanged.
        return this.creator.equalsIgnoreCase("0") ? "Anonymous User" : this.creator;
    }

    public Spanned getDescription() {
        return description;
    }

    public int getEventId() {
        return eventId;
    }

    public int getUserId() {
        return userId;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDescription(Spanned description) {
        this.description = description;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
