/*
 * Shows items as text rows and filters them by a typed search, coloring the matched text of each
 * row red. getFilter creates one ListFilter, which copies the current list. performFiltering
 * matches against that copy, and publishResults refills the adapter's list with the matches.
 * performFiltering also stores the accent-stripped, lower-cased search in searchText, which
 * getView reads to decide whether to call highlight.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class FilterableArrayAdapter extends ArrayAdapter {

    private LayoutInflater inflater;

    @SuppressWarnings("unchecked") private List items;
    private Context context;
    private Filter filter;

    /**
     * Null or empty means rows are shown without highlighting. Only the filter sets it.
     */
    private String searchText = null;

    @SuppressWarnings("unchecked")
    public FilterableArrayAdapter(@androidx.annotation.NonNull Context context, int resource,
                                  @androidx.annotation.NonNull List objects) {
        super(context, resource, objects);
        this.items = objects;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NotNull
    @Override
    public Filter getFilter() {
        // Created once, so the copy taken by ListFilter's constructor stays the full list for
        // every later search.
        if (filter == null) {
            filter = new ListFilter<>(this.items);
        }
        return filter;
    }

    /**
     * The Filter implementation used by {@link FilterableArrayAdapter}
     *
     * @param <T> element of a list
     */
    public class ListFilter<T> extends Filter {

        /**
         * Holds the original data list
         */
        private ArrayList<T> allItems = new ArrayList<>();

        public ListFilter(List<T> objects) {
            synchronized (this) {
                allItems.addAll(objects);
            }
        }

        @Override public Filter.FilterResults performFiltering(
                CharSequence prefix) {
            Filter.FilterResults results = new Filter.FilterResults();
            // A row matches when its lower-cased toString() contains the lower-cased search
            // anywhere, not just at the start. For example, "ana" keeps "Mariana". Matching does
            // not strip accents; only the stored highlight text is normalized.
            if (prefix != null && !TextUtils.isEmpty(prefix)) {
                searchText = normalize(prefix).toLowerCase();
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<T> values = allItems;
                ArrayList<T> matchValues = new ArrayList<>();

                for (Object value : values) {
                    if (value.toString().toLowerCase().contains(prefixString)) {
                        matchValues.add((T) value);
                    }
                }
                results.count = matchValues.size();
                results.values = matchValues;
            } else {
                // An empty or null search restores every item from the copy.
                searchText = null;
                synchronized (this) {
                    results.values = allItems;
                    results.count = allItems.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override public void publishResults(CharSequence constraint,
                                             Filter.FilterResults results) {
            // clear() and add() change the adapter's own list, which is the same list held in
            // items, so getCount and getItem then return only the matches. allItems is a separate
            // list and keeps every item.
            ArrayList<T> filteredArray = (ArrayList<T>) results.values;
            notifyDataSetChanged();
            clear();
            for (int i = 0, length = filteredArray.size(); i < length; i++) {
                add(filteredArray.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    @Override public Object getItem(int position) {
        return items.get(position);
    }

    public class RowHolder {
        public TextView label;
    }

    /**
     * Reuses convertView when one is given and finds its label through the RowHolder stored as its
     * tag. Text comes from getItem, so rows follow the filtered list.
     */
    @Override public @NotNull View getView(int position, View convertView, @NotNull ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        RowHolder row;

        if (convertView == null) {
            row = new RowHolder();
            convertView = inflater.inflate(R.layout.list_row, null);
            row.label = convertView.findViewById(R.id.list_text);
            convertView.setTag(row);
        } else {
            row = (RowHolder) convertView.getTag();
        }

        if (searchText != null && !TextUtils.isEmpty(searchText)) {
            row.label.setText(highlight(searchText, getItem(position).toString()));
        } else {
            row.label.setText(getItem(position).toString());
        }

        return convertView;
    }

    /**
     * Splits accented letters into base letter plus combining mark and drops the marks, so "é"
     * becomes "e".
     */
    private static String normalize(CharSequence text) {
        return Normalizer
                .normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Searches the accent-stripped, lower-cased text and colors the same index range in the
     * original text. Searching "jose" in "José Pérez" colors indexes 0 to 4, which is "José". Each
     * search resumes at the previous span's end, so matches are found left to right without
     * overlapping. Math.min clamps spans that would run past the original. search must be
     * non-empty and already lower-cased, because an empty string never moves start forward.
     */
    public static CharSequence highlight(String search, String originalText) {
        String normalizedText = normalize(originalText).toLowerCase();
        int start = normalizedText.indexOf(search);

        if (start < 0) {
            return originalText;
        } else {
            Spannable highlighted = new SpannableString(originalText);
            while (start >= 0) {
                int spanStart = Math.min(start, originalText.length());
                int spanEnd = Math.min(start + search.length(), originalText.length());

                highlighted.setSpan(new ForegroundColorSpan(Color.RED), spanStart, spanEnd,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                start = normalizedText.indexOf(search, spanEnd);
            }

            return highlighted;
        }
    }
}
