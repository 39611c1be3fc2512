package app.actualtime;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.adapter.FilterableArrayAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import gal.tic.gapp.full.WhiteLabel.R;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used to display a searchable list dialog.
 */
public class SearchableListDialog extends DialogFragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private static final String ITEMS_KEY = "items";

    private String positiveButtonText;
    private DialogInterface.OnClickListener positiveClickListener;
    private ListView listView;
    private String title;
    private FilterableArrayAdapter resultsAdapter;
    private int iconResId;
    private OnSearchTextChangedListener searchTextChangedListener;
    private OnSearchItemSelectedListener searchableItem;
    private SearchView searchView;
    private TextView titleView;

    /**
     * Creates a new instance of {@link SearchableListDialog}
     *
     * @param items items to show in list
     * @return {@link SearchableListDialog}
     */
    public static SearchableListDialog newInstance(List items) {
        // Items travel in the arguments bundle so they survive re-creation; the list must
        // implement Serializable or this cast throws ClassCastException.
        SearchableListDialog searchableDialog = new SearchableListDialog();
        Bundle args = new Bundle();
        args.putSerializable(ITEMS_KEY, (Serializable) items);
        searchableDialog.setArguments(args);
        return searchableDialog;
    }

    /**
     * Title and icon are read only here, so setTitle and setIconResId take effect only when called
     * before the view is built. An icon id of 0 shows no drawable.
     */
    private void setupViews(View dialogView) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        titleView = dialogView.findViewById(R.id.dialog_title);
        titleView.setText(title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
        searchView = dialogView.findViewById(R.id.search);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        // Clearing focus and hiding the keyboard, together with SOFT_INPUT_STATE_HIDDEN on the
        // window, keep the keyboard closed when the dialog opens.
        searchView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        List listItems = (List) getArguments().getSerializable(ITEMS_KEY);
        listView = dialogView.findViewById(R.id.listItems);
        resultsAdapter = new FilterableArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listItems);
        listView.setAdapter(resultsAdapter);
        listView.setTextFilterEnabled(true);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position refers to the filtered list, so the item is the one shown and the index
                // is not its place in the original items. searchableItem must be set or this
                // throws NullPointerException.
                searchableItem.onItemSelected(resultsAdapter.getItem(position), position);
                getDialog().dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        if (savedInstanceState != null) {
            // Only the item listener is restored after re-creation, which is why it must be
            // Serializable and why onSaveInstanceState saves it under "item". Title, icon, button and text listener
            // are not kept.
            searchableItem = (OnSearchItemSelectedListener) savedInstanceState.getSerializable("item");
        }

        View v = inflater.inflate(R.layout.list_searchable_dialog, null);
        setupViews(v);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setView(v);
        // "CLOSE" is used when no button text was set; the click listener may stay null.
        builder.setPositiveButton(positiveButtonText == null ? "CLOSE" : positiveButtonText, positiveClickListener);
        Dialog dialog = builder.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets title icon.
     *
     * @param resId Resource id.
     */
    public void setIconResId(int resId) {
        this.iconResId = resId;
    }

    /**
     * Sets a listener that will handle search text changes.
     *
     * @param listener Text's change listener.
     */
    public void setOnSearchTextChangedListener(OnSearchTextChangedListener listener) {
        this.searchTextChangedListener = listener;
    }

    /**
     * Sets the listener that will handle item selection.
     *
     * @param searchableItem Listener to use.
     */
    public void setSearchableItem(OnSearchItemSelectedListener searchableItem) {
        this.searchableItem = searchableItem;
    }

    /**
     * Sets button text for positive click.
     *
     * @param positiveButtonText Text for button OK.
     */
    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    /**
     * Sets button text and listener for positive click.
     *
     * @param positiveButtonText Text for button OK.
     * @param listener           Click listener for button OK.
     */
    public void setPositiveButton(String positiveButtonText,
                                  DialogInterface.OnClickListener listener) {
        this.positiveButtonText = positiveButtonText;
        this.positiveClickListener = listener;
    }

    /**
     * Sets dialog's title.
     *
     * @param title Dialog's title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("item", searchableItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query reaches the filter as null rather than "". The text listener is notified
        // for every change, empty ones included.
        if (TextUtils.isEmpty(newText)) {
            ((FilterableArrayAdapter) listView.getAdapter()).getFilter().filter(null);
        } else {
            ((FilterableArrayAdapter) listView.getAdapter()).getFilter().filter(newText);
        }
        if (searchTextChangedListener != null) {
            searchTextChangedListener.onTextChanged(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already follows each keystroke, so submitting only drops focus.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close handling.
        return false;
    }

    /**
     * Interface that holds main logic for listener on item click.
     *
     * @param <T> Type for Searchable items.
     */
    public interface OnSearchItemSelectedListener<T> extends Serializable {
        /**
         * Method called for item selection.
         *
         * @param selectedItem Item selected.
         * @param position     Index of item in list.
         */
        void onItemSelected(T selectedItem, int position);
    }

    /**
     * Listener for searching.
     */
    public interface OnSearchTextChangedListener {
        /**
         * This method is called for text changes in input text.
         *
         * @param searchText Typed text.
         */
        void onTextChanged(String searchText);
    }
}
