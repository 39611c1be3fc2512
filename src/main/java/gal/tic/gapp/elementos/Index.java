package gal.tic.gapp.elementos;

import android.text.Spanned;

import org.threeten.bp.LocalDateTime;

/**
 * The ticket's own entry in its timeline. Adapters tell it apart by the simple name "Index".
 */
public class Index extends Event {

    private final String title;

    public Index(LocalDateTime date, String title, Spanned description, int userId, String creator) {
        super(creator, date, description, userId);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A timeline holds one Index, so any Index equals any other (GappDataCache finds it this way).
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof Index;
    }
}
