/*
 * Lists the items returned by GLPIClass.Companion.getItems() in a vertical RecyclerView through
 * ItemAdapter. It passes the adapter whatever user and config setUserAndConfig stored beforehand.
 */
package app.ticket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemAdapter;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.full.WhiteLabel.R;

/**
 * Shows the ticket's items in a vertical list; setUserAndConfig must be called before onCreateView builds
 * the view, or the adapter gets null user and config.
 */
public class TicketItemsFragment extends Fragment {

    private GlpiUser user;
    private ConfigGapp config;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_fragment_items, container, false);
        RecyclerView mRecyclerView = v.findViewById(R.id.ticket_item_recyclerview);
        // The items and the user and config are read only once, when the view is created.
        ItemAdapter mAdapter = new ItemAdapter(GLPIClass.Companion.getItems(), user, config);
        // Tells RecyclerView that adapter content changes do not alter its own size, so it can
        // skip relayout of itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);
        return v;
    }

    public void setUserAndConfig(GlpiUser userGapp, ConfigGapp configGapp) {
        this.user = userGapp;
        this.config = configGapp;
    }
}
