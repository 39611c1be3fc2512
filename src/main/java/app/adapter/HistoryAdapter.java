/*
 * Binds history entries to timeline rows in a RecyclerView, one row per entry. Each row shows a
 * localized date, a description, and an optional field and user, and flags on the entry decide
 * which of these parts are visible.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private ArrayList<HistoryEntry> entries;

    public HistoryAdapter(ArrayList<HistoryEntry> listdata) {
        this.entries = listdata;
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        HistoryEntry myListData = entries.get(position);
        // Formats a full localized date with a short time, using the device's locale and default
        // time zone.
        holder.date.setText(myListData.getDate().format(
                DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.SHORT)
                        .withLocale(Locale.getDefault())
                        .withZone(ZoneId.systemDefault())
        ));
        holder.description.setText(myListData.getDescription());
        // Each optional part is set to VISIBLE or GONE in both branches because recycled holders
        // keep the visibility of the last entry they showed. getField() and getUser() must not be
        // null, since isEmpty() is called on them directly.
        if (myListData.getField().isEmpty()) {
            holder.field.setVisibility(View.GONE);
        } else {
            holder.field.setVisibility(View.VISIBLE);
            holder.field.setText(myListData.getField());
        }
        // Hidden entries keep their description but lose both the date and the timeline dot.
        if (myListData.isHidden()) {
            holder.date.setVisibility(View.GONE);
            holder.dot.setVisibility(View.GONE);
        } else {
            holder.date.setVisibility(View.VISIBLE);
            holder.dot.setVisibility(View.VISIBLE);
        }
        // The user icon and name are shown together or not at all, depending only on whether a
        // user name is present.
        if (myListData.getUser().isEmpty()) {
            holder.image.setVisibility(View.GONE);
            holder.user.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.user.setVisibility(View.VISIBLE);
            holder.user.setText(myListData.getUser());
        }
    }

    @Override @NotNull
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_log_row, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder {

        public TextView date, description, field, user;
        public ImageView image;
        public View dot;

        /**
         * Resolves the row's views from list_log_row once per holder.
         */
        public HistoryViewHolder(View view) {
            super(view);
            date        = view.findViewById(R.id.log_date);
            description = view.findViewById(R.id.log_description);
            dot         = view.findViewById(R.id.log_dot);
            field       = view.findViewById(R.id.log_field);
            image       = view.findViewById(R.id.log_image);
            user        = view.findViewById(R.id.log_user);
        }
    }
}
