/*
 * Shows the task's inventory parts in a bottom sheet, read from the TaskViewModel shared with the
 * host activity. onCreateView inflates the layout and keeps the recycler, and onViewCreated then
 * fills it, so populateRecycler depends on that order. The list is taken from items' current value
 * when the view is created.
 */
package app.actualtime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RcsInventoryAdapter
import app.model.RcsPart
import app.ticket.task.viewmodel.TaskViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gal.tic.gapp.full.WhiteLabel.R

class InventoryBottomSheet : BottomSheetDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): InventoryBottomSheet {
            val fragment = InventoryBottomSheet()
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * activityViewModels gives this sheet the same instance as the host activity and its other
     * fragments, so the items read here are the ones they hold.
     */
    private val viewModel: TaskViewModel by activityViewModels()

    private fun populateRecycler() {
        val rcsAdapter: RcsInventoryAdapter
        // A null or empty list shows a single RcsPart.empty() row instead of an empty sheet.
        if (viewModel.items.value.isNullOrEmpty()) {
            val dummyList = arrayListOf(RcsPart.empty())
            // The view model is also passed to the adapter, so row actions can reach it.
            rcsAdapter = RcsInventoryAdapter(requireContext(), dummyList, viewModel)
        } else {
            // The adapter gets the view model's own list, not a copy.
            rcsAdapter = RcsInventoryAdapter(
                requireContext(),
                viewModel.items.value!!,
                viewModel
            )
        }

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = rcsAdapter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.rcs_bottom_sheet, container, false)
        // populateRecycler uses this lateinit field, so calling it before onCreateView has run
        // throws.
        recyclerView = rootView.findViewById(R.id.rcs_inventory_recycler)
        return rootView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateRecycler()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
