/*
 * Shows the cached categories as a single-choice checked list and hands the tapped list item to a
 * SuccessCallback. The callback comes from the constructor or, with the no-argument constructor,
 * from the host activity in onAttach. onAttach runs before onCreateView, so by the time clicks are
 * wired the listener is already set from whichever of these two sources provides it.
 */
package app.ticket;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.annotation.Nullable;

import app.callback.SuccessCallback;
import app.cyravia.util.GappDataCache;

import gal.tic.gapp.full.WhiteLabel.R;

public class CategoryFragment extends Fragment {

    /**
     * Kept as a field so onItemClick can read the item at the tapped position.
     */
    private ListView listView;
    /**
     * Stays null when the no-argument constructor is used (as when the system recreates the
     * fragment); onAttach then takes the host activity, which is a SuccessCallback.
     */
    private SuccessCallback listener = null;

    public CategoryFragment(SuccessCallback interfaz) {
        this.listener = interfaz;
    }

    public CategoryFragment() {
    }

    @Override
    public void onAttach(@org.jetbrains.annotations.NotNull Context context) {
        super.onAttach(context);
        // Only fills an empty listener, so a callback passed to the constructor takes precedence
        // over the activity.
        if (listener == null && context instanceof SuccessCallback) {
            listener = (SuccessCallback) context;
        }
    }

    private void onItemClick(AdapterView<?> parent, View view,
                             int position, long id) {
        // Passes the adapter's object itself, not its position, so the receiver gets a category as
        // returned by GappDataCache.getCategories().
        listener.onSuccess(listView.getItemAtPosition(position));
    }

    @Override
    @Nullable
    public View onCreateView(@org.jetbrains.annotations.NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.add_wizard_fragment_category, container, false);

        listView = (ListView) view.findViewById(R.id.fragment_list_category);

        // A plain ArrayAdapter renders each category with its toString(). simple_list_item_checked
        // together with CHOICE_MODE_SINGLE keeps at most one row checked.
        ArrayAdapter adapter = new ArrayAdapter(requireContext(), android.R.layout.simple_list_item_checked, GappDataCache.getCategories());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            onItemClick(parent, view1, position, id);
        });

        return view;
    }
}
