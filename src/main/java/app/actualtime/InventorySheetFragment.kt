/*
 * Shows a bottom sheet that holds a RecyclerView. Its adapter is a MalfunctionAdapter built from
 * the context, this fragment, WizardTaskView.taskTypes and the TaskViewModel shared with the host
 * activity. onCreateView inflates the layout and finds the recycler, and onViewCreated attaches
 * the adapter once the view exists.
 */
package app.actualtime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MalfunctionAdapter
import app.ticket.task.viewmodel.TaskViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.WizardTaskView

class InventorySheetFragment : BottomSheetDialogFragment() {
    private lateinit var recycler: RecyclerView
    /**
     * Shared with the activity, so this is the same TaskViewModel that the add sheet writes items
     * to.
     */
    private val viewModel by activityViewModels<TaskViewModel>()

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): InventorySheetFragment{
            val fragment = InventorySheetFragment()
            fragment.arguments = bundle
            return fragment

        }

    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.rcs_bottom_sheet, container, false)

        recycler = view.findViewById(R.id.rcs_inventory_recycler)

        return view
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }
    private fun setupRecycler() {

        val malfunctionAdapter = MalfunctionAdapter(requireContext(), this, WizardTaskView.taskTypes, viewModel)

        // A RecyclerView lays out no rows without a layout manager, so one is set together with
        // the adapter.
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = malfunctionAdapter
    }

}
