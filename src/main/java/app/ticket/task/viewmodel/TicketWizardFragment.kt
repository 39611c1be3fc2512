/*
 * Shows a read-only form for one ticket by copying twenty values from the activity's shared
 * TaskViewModel into twenty TextInputLayout fields. When the view is created, the layout is
 * inflated and bindViews looks up every field. Only after that is one LiveData observer registered
 * per value, each writing its latest value into its field's text. The fragment never writes back
 * to the ViewModel, so whatever code sets those LiveData values decides what appears here.
 */
package app.ticket.task.viewmodel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.full.WhiteLabel.R

/**
 * Every field shows a ViewModel value as it is at the moment of delivery, so the screen is rebuilt
 * from the ViewModel each time the view is recreated rather than from saved view state.
 */
class TicketWizardFragment : Fragment() {

    companion object {
        /**
         * Builds the fragment with no arguments Bundle, because all its data comes from the
         * activity-scoped ViewModel.
         */
        fun newInstance() = TicketWizardFragment()
    }

    /**
     * Scoped to the host activity, so any other fragment in the same activity that uses
     * activityViewModels gets this same TaskViewModel instance and the same LiveData values.
     */
    private val viewModel : TaskViewModel by activityViewModels()
    /**
     * These fields are set in bindViews and read in the observer lambdas, so reading any of them
     * before bindViews runs throws UninitializedPropertyAccessException.
     */
    private lateinit var textBoxTech           : TextInputLayout
    private lateinit var textBoxClient         : TextInputLayout
    private lateinit var textBoxHelper         : TextInputLayout
    private lateinit var textBoxContact        : TextInputLayout
    private lateinit var textBoxDriver         : TextInputLayout
    private lateinit var textBoxPhone          : TextInputLayout
    private lateinit var textBoxPlate          : TextInputLayout
    private lateinit var textBoxLocation       : TextInputLayout
    private lateinit var textBoxTicketTech     : TextInputLayout
    private lateinit var textBoxEntity         : TextInputLayout
    private lateinit var textBoxOffice         : TextInputLayout
    private lateinit var textBoxDistance       : TextInputLayout
    private lateinit var textBoxItemName       : TextInputLayout
    private lateinit var textBoxItemId         : TextInputLayout
    private lateinit var textBoxItemModel      : TextInputLayout
    private lateinit var textBoxItemSN         : TextInputLayout
    private lateinit var textBoxItemType       : TextInputLayout
    private lateinit var textBoxItemContract   : TextInputLayout
    private lateinit var textBoxTicketTitle    : TextInputLayout
    private lateinit var textBoxTicketDesc     : TextInputLayout

    /**
     * The generic type of findViewById is inferred from each field's declared type, so every id
     * looked up here must belong to a TextInputLayout in wizard_fragment_1, or the assignment
     * fails with a ClassCastException.
     */
    private fun bindViews(rootView: View) {
        textBoxTech         = rootView.findViewById(R.id.rcs_a1_chkbx)
        textBoxClient       = rootView.findViewById(R.id.rcs_a2_chkbx)
        textBoxHelper       = rootView.findViewById(R.id.rcs_b1_chkbx)
        textBoxContact      = rootView.findViewById(R.id.rcs_b2_chkbx)

        textBoxDriver       = rootView.findViewById(R.id.rcs_c1_chkbx)
        textBoxPhone        = rootView.findViewById(R.id.rcs_c2_chkbx)
        textBoxPlate        = rootView.findViewById(R.id.rcs_d1_chkbx)
        textBoxLocation     = rootView.findViewById(R.id.rcs_d2_chkbx)

        textBoxTicketTech   = rootView.findViewById(R.id.rcs_e1_chkbx)
        textBoxEntity       = rootView.findViewById(R.id.rcs_e2_chkbx)
        textBoxOffice       = rootView.findViewById(R.id.rcs_f1_chkbx)
        textBoxDistance     = rootView.findViewById(R.id.rcs_f2_chkbx)

        textBoxItemName     = rootView.findViewById(R.id.rcs_g1_chkbx)
        textBoxItemId       = rootView.findViewById(R.id.rcs_g2_chkbx)
        textBoxItemModel    = rootView.findViewById(R.id.rcs_h1_chkbx)
        textBoxItemSN       = rootView.findViewById(R.id.rcs_h2_chkbx)
        textBoxItemType     = rootView.findViewById(R.id.rcs_i1_chkbx)
        textBoxItemContract = rootView.findViewById(R.id.rcs_i2_chkbx)

        textBoxTicketTitle  = rootView.findViewById(R.id.rcs_j1_chkbx)
        textBoxTicketDesc   = rootView.findViewById(R.id.rcs_k1_chkbx)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.wizard_fragment_1, container, false)
        // This must run before the observers are registered below, since their lambdas read these
        // lateinit fields as soon as LiveData delivers a value.
        bindViews(view)

        // Bound to viewLifecycleOwner so each observer is removed when this view is destroyed. A
        // recreated view then registers fresh observers without duplicates and receives the
        // current value again. The safe call on editText leaves the field unchanged if the layout
        // has no EditText child.
        viewModel.userName.observe(viewLifecycleOwner, Observer { value ->
            textBoxTech.editText?.setText(value)
        })
        viewModel.requesterLogin.observe(viewLifecycleOwner, Observer { value ->
            textBoxClient.editText?.setText(value)
        })
        viewModel.helper.observe(viewLifecycleOwner, Observer { value ->
            textBoxHelper.editText?.setText(value)
        })
        viewModel.requesterName.observe(viewLifecycleOwner, Observer { value ->
            textBoxContact.editText?.setText(value)
        })
        viewModel.driverName.observe(viewLifecycleOwner, Observer { value ->
            textBoxDriver.editText?.setText(value)
        })
        viewModel.requesterPhone.observe(viewLifecycleOwner, Observer { value ->
            textBoxPhone.editText?.setText(value)
        })
        viewModel.vehiclePlate.observe(viewLifecycleOwner, Observer { value ->
            textBoxPlate.editText?.setText(value)
        })
        viewModel.ticketLocation.observe(viewLifecycleOwner, Observer { value ->
            textBoxLocation.editText?.setText(value)
        })
        viewModel.assignedName.observe(viewLifecycleOwner, Observer { value ->
            textBoxTicketTech.editText?.setText(value)
        })
        viewModel.ticketEntity.observe(viewLifecycleOwner, Observer { value ->
            textBoxEntity.editText?.setText(value)
        })
        viewModel.agency.observe(viewLifecycleOwner, Observer { value ->
            textBoxOffice.editText?.setText(value)
        })
        viewModel.distance.observe(viewLifecycleOwner, Observer { value ->
            textBoxDistance.editText?.setText(value)
        })
        viewModel.itemName.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemName.editText?.setText(value)
        })
        // Unlike the other values, itemId is passed through toString before setText, so its
        // LiveData holds a non-String value that is turned into text here.
        viewModel.itemId.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemId.editText?.setText(value.toString())
        })
        viewModel.itemModelName.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemModel.editText?.setText(value)
        })
        viewModel.itemSerial.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemSN.editText?.setText(value)
        })
        viewModel.itemTypeName.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemType.editText?.setText(value)
        })
        viewModel.contractNum.observe(viewLifecycleOwner, Observer { value ->
            textBoxItemContract.editText?.setText(value)
        })
        viewModel.ticketTitle.observe(viewLifecycleOwner, Observer { value ->
            textBoxTicketTitle.editText?.setText(value)
        })
        viewModel.ticketContent.observe(viewLifecycleOwner, Observer { value ->
            textBoxTicketDesc.editText?.setText(value)
        })
        // LiveData only delivers to these observers once the view lifecycle is at least STARTED,
        // so the fields are filled after this view is returned and attached.
        return view
    }

}
