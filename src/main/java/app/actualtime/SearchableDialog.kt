/*
 * Presents a full-screen dialog for picking an item from a tree of SearchableItem nodes, with a
 * search box that switches to a flat filtered list. Builder fills the configuration fields before
 * the dialog is shown. onCreateView binds the views, and onActivityCreated then flattens the tree,
 * builds both adapters and installs the tree one. Each query change swaps the recycler between the
 * two adapters, and both receive the same ResultCallback, so picks from either list reach the
 * caller the same way.
 */
package app.actualtime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SearchableFilterAdapter
import app.adapter.SearchableTreeAdapter
import app.callback.ResultCallback
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.full.WhiteLabel.R

/**
 * Only built through Builder. The private constructor takes the tree root, and Builder writes the
 * other fields straight onto this instance. The framework re-creates a shown dialog (after a
 * rotation or a process restore) through the no-argument one; with no tree or listener, it closes.
 */
class SearchableDialog private constructor(private val rootItem: SearchableItem?) :
    DialogFragment(), SearchView.OnQueryTextListener {

    constructor() : this(null)

    private lateinit var customRecycler: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var buttonLayout: ConstraintLayout
    private lateinit var customAdapter: SearchableTreeAdapter
    private lateinit var filterAdapter: SearchableFilterAdapter
    private lateinit var titleView: TextView
    private lateinit var logoView: ImageView
    private lateinit var fakeButton: FrameLayout

    private var clickListener: ResultCallback? = null
    private var startingItem: SearchableItem? = null

    @DrawableRes
    private var logoRes = 0
    private var title = ""

    /**
     * Filled in onActivityCreated and handed to SearchableFilterAdapter as the set that queries
     * are matched against.
     */
    private val filteredItems by lazy { ArrayList<SearchableItem>() }

    // Walks the tree and collects every item that carries an id
    private fun collectSearchableItems(item: SearchableItem) {
        // Depth-first in child order: a parent lands before its descendants, the root itself is
        // never added, and a child with a null id is skipped while its children are still visited.
        for (child in item.children) {
            child.id?.let {_: Int->
                filteredItems.add(child)
            }
            if (child.children.isNotEmpty())
                collectSearchableItems(child)
        }
    }

    private fun showFilterAdapter() {
        // The adapter check turns every keystroke after the first into a no-op. Decorations
        // removed here are not put back by showCustomAdapter.
        if (customRecycler.adapter is SearchableTreeAdapter) {
            while (customRecycler.itemDecorationCount>0) {
                customRecycler.removeItemDecorationAt(0)
            }
            customRecycler.adapter = filterAdapter
        }
    }

    private fun showCustomAdapter() {
        if (customRecycler.adapter is SearchableFilterAdapter) {
            customRecycler.adapter = customAdapter
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so the views are bound. Dismissing here returns before any
        // listener or adapter is set.
        val rootItem = rootItem ?: return dismiss()
        // Appends to filteredItems without clearing it first.
        collectSearchableItems(rootItem)
        buttonLayout.setOnClickListener { dismiss() }
        titleView.text = title
        context?.let { logoView.setImageDrawable(ContextCompat.getDrawable(it, logoRes)) }
        searchView.setOnQueryTextListener(this)
        // Title and logo hide while the search field is expanded and come back on close. Returning
        // false lets SearchView carry out its own close handling.
        searchView.setOnSearchClickListener {
            titleView.visibility = View.INVISIBLE
            logoView.visibility = View.INVISIBLE
        }
        searchView.setOnCloseListener {
            titleView.visibility = View.VISIBLE
            logoView.visibility = View.VISIBLE
            false
        }
        customAdapter = SearchableTreeAdapter(rootItem, startingItem, fakeButton, clickListener)
        // The tree adapter holds fakeButton and also supplies that button's click handling.
        fakeButton.setOnClickListener(customAdapter.getClickListener())
        filterAdapter = SearchableFilterAdapter(filteredItems, clickListener)
        customRecycler.layoutManager = LinearLayoutManager(requireContext())
        customRecycler.adapter = customAdapter
        // Position is the item's index among its parent's children: the third child scrolls to 2,
        // and an item with no parent scrolls to 0.
        startingItem?.let{item->
            val position = item.parent?.children?.indexOf(item) ?: 0
            customRecycler.scrollToPosition(position)
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView =
            inflater.inflate(R.layout.searchable_dialog_layout, container, false)
        customRecycler = rootView.findViewById(R.id.recycler)
        logoView = rootView.findViewById(R.id.logo)
        searchView = rootView.findViewById(R.id.search)
        buttonLayout = rootView.findViewById(R.id.button)
        titleView = rootView.findViewById(R.id.title)
        fakeButton = rootView.findViewById(R.id.fake_button)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Stretches the dialog window to the full screen. dialog is null when the fragment is not
        // shown as a dialog, and then nothing is resized.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Submitting is reported as handled and does nothing more, because filtering already follows
     * every text change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = true

    override fun onQueryTextChange(newText: String?): Boolean  {
        // Blank text, such as only spaces, restores the tree; any other text filters the flat
        // list.
        if (newText.isNullOrBlank())
            showCustomAdapter()
        else {
            showFilterAdapter()
            filterAdapter.filter(newText)
            filterAdapter.notifyDataSetChanged()
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The Builder creates its one dialog up front. Setters write straight into it, and build
     * returns that same instance each time.
     */
    class Builder(rootSearchableItem: SearchableItem) {
        private val dialog = SearchableDialog(rootSearchableItem)

        fun setLogoRes(@DrawableRes logoRes: Int): Builder {
            dialog.logoRes = logoRes
            return this
        }

        fun setTitle(title: String): Builder {
            dialog.title = title
            return this
        }

        fun build(): SearchableDialog {
            return dialog
        }

        fun setClickListener(onClickListener: ResultCallback): Builder {
            dialog.clickListener = onClickListener
            return this
        }

        /**
         * Passing null leaves onActivityCreated without a position to scroll to.
         */
        fun setStartingItem(startingItem: SearchableItem?): Builder {
            dialog.startingItem = startingItem
            return this
        }

    }
}
