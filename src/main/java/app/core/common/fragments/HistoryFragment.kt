/*
 * The entries are kept in a field, so updateItems works both before and after the view exists.
 * onCreateView builds the adapter from whatever is stored, and updateItems also rebuilds it once
 * the view is there.
 */
package app.core.common.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.HistoryAdapter
import gal.tic.gapp.elementos.HistoryEntry
import gal.tic.gapp.full.WhiteLabel.R

/** The ticket's history tab: the entries TicketActivity hands over, one row each. */
class HistoryFragment : Fragment() {
    private var entries = ArrayList<HistoryEntry>()

    fun updateItems(items: ArrayList<HistoryEntry>?) {
        // A null list becomes empty, so the tab shows no rows.
        entries = items ?: ArrayList()
        // Before onCreateView the view is null, so only the field changes. Otherwise a new adapter
        // replaces the old one rather than being notified.
        view?.findViewById<RecyclerView>(R.id.ticket_history_recyclerview)?.adapter = HistoryAdapter(entries)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.ticket_fragment_history, container, false)
        val list = v.findViewById<RecyclerView>(R.id.ticket_history_recyclerview)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = HistoryAdapter(entries)
        return v
    }
}
