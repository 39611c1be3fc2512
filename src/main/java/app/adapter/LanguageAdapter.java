/*
 * Shows languages in a list. The selected one gets a filled icon, a tinted background and bold
 * text, and the other rows are striped by position.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gal.tic.gapp.elementos.LanguageElement;
import gal.tic.gapp.full.WhiteLabel.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<LanguageElement> {

    private final List<LanguageElement> languages;
    private final Context context;

    public LanguageAdapter(@androidx.annotation.NonNull Context ctx, @androidx.annotation.NonNull List<LanguageElement> list) {
        super(ctx, 0, list);
        this.languages = list;
        this.context = ctx;
    }

    @Override
    public LanguageElement getItem(int position) {
        return this.languages.get(position);
    }

    @Override
    public int getCount() {
        return this.languages.size();
    }

    /**
     * Inflates a row only when no view is passed in for reuse. Both branches set the icon,
     * background and typeface, so a reused row never keeps the selected look of a language it
     * showed before.
     */
    @Override
    public @androidx.annotation.NonNull View getView(int position, @androidx.annotation.Nullable View recycledView, @androidx.annotation.NonNull ViewGroup parent) {
        if (recycledView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            recycledView = inflater.inflate(R.layout.language_listview_item, parent, false);
        }
        LanguageElement language = languages.get(position);

        ImageView icon   = recycledView.findViewById(R.id.language_flag);
        TextView  locale = recycledView.findViewById(R.id.language_text);

        locale.setText(language.getName());
        if (language.isSelected()) {
            icon.setImageResource(R.drawable.logo_language_duotone);
            recycledView.setBackgroundColor(recycledView.getContext().getColor(R.color.blue_solutions_T2));
            locale.setTypeface(null, Typeface.BOLD);
        } else {
            icon.setImageResource(R.drawable.logo_language_light);
            // Unselected rows alternate: positions 0, 2, 4 get the translucent stripe, and
            // setBackground(null) clears any stripe left on a reused row at an odd position.
            if (position % 2 == 0) {
                recycledView.setBackgroundColor(recycledView.getContext().getColor(R.color.black_almost_translucent));
            } else {
                recycledView.setBackground(null);
            }
            locale.setTypeface(null, Typeface.NORMAL);
        }

        return recycledView;
    }
}
