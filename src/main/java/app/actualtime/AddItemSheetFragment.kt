/*
 * Shows a bottom sheet form for adding a part with a description, a part number, a quantity and
 * one of three states chosen from a toggle group. The toggle listener keeps the chosen state as an
 * Int code in option, and the send button checks all four inputs before doing anything else. On
 * valid input it stores a PartEntity through PartsDao on the IO dispatcher. Then, back in the
 * lifecycle scope, it appends a matching RcsPart to the shared TaskViewModel items list, dismisses
 * the sheet and updates the view model count. The views are bound in onCreateView, which also
 * registers both listeners.
 */
package app.actualtime

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.model.RcsPart
import app.model.RcsPart.PartState
import app.data.notification.PartEntity
import app.data.notification.PartsDao
import app.ticket.task.viewmodel.TaskViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.full.WhiteLabel.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddItemSheetFragment : BottomSheetDialogFragment() {
    private lateinit var descriptionLayout: TextInputLayout
    private lateinit var partNumberLayout: TextInputLayout
    private lateinit var textQuantity: TextInputLayout
    private lateinit var sendButton: Button
    private lateinit var radioButtons: MaterialButtonToggleGroup
    // Selected part state: 1 encomendar, 2 recollido, 3 colocado, 0 none
    private var option  = 0
    /**
     * Scoped to the host activity, so the items, count and eventCode used here are the same
     * instances that other fragments of that activity, such as InventorySheetFragment, get from
     * activityViewModels.
     */
    private val viewModel by activityViewModels<TaskViewModel>()
    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): AddItemSheetFragment{
            val fragment = AddItemSheetFragment()
            fragment.arguments = bundle
            return fragment

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style has to be set before the dialog is built, so it comes ahead of super.onCreate.
        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.rcs_bottom_add_sheet, container, false)

        descriptionLayout = view.findViewById(R.id.rcs_inventory_edittext)
        partNumberLayout = view.findViewById(R.id.rcs_inventory_edittext2)
        textQuantity = view.findViewById(R.id.rcs_inventory_edittext3)
        sendButton = view.findViewById(R.id.rcs_inventory_send)
        radioButtons = view.findViewById(R.id.rcs_inventory_radiobuttons)

        // A check event always replaces option. An uncheck event only does so while option is
        // still 0, so after choosing recollido (2) and then unchecking it, option stays 2.
        radioButtons.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if( option == 0 || isChecked) {
                option = when(checkedId) {
                    R.id.encomendar -> 1
                    R.id.recollido -> 2
                    R.id.colocado -> 3
                    else -> 0
                }
            }
        }
        sendButton.setOnClickListener {
            // Blank text counts as missing, the quantity must parse as an Int, and a part state
            // must be chosen.
            if(descriptionLayout.editText?.text.isNullOrBlank() || partNumberLayout.editText?.text.isNullOrBlank() || textQuantity.editText?.text.toString().toIntOrNull() == null || option == 0){
                val toast = Toast.makeText(requireContext(), "Por favor, preencha todos os campos primeiro!", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }else {
                // A null or empty list is replaced by a fresh ArrayList, so the later add and size
                // calls have a list to act on.
                if(viewModel.items.value.isNullOrEmpty())viewModel.items.value=ArrayList()
                // If the list holds a part equal to RcsPart.empty(), every entry is dropped before
                // the new part is added.
                if(viewModel.items.value!!.contains(RcsPart.empty()))viewModel.items.value!!.clear()
                // The check above rejects 0, so option is 1 to 3 here and this path never reaches
                // the EMPTY branch.
                val optionEnum = when (option) {
                    1 -> PartState.ENCOMENDAR
                    2 -> PartState.RECOLLIDO
                    3 -> PartState.COLOCADO
                    else -> PartState.EMPTY
                }
                // The database write runs on Dispatchers.IO inside withContext. The code after it
                // waits for that write to finish before it changes the view model on the lifecycle
                // scope's dispatcher.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        val db: RCSDatabase =
                            RCSDatabase.Companion.getDatabase(requireContext())
                        val dao: PartsDao = db.rcsDao()
                        // A null event code is stored as 0. The quantity was checked above to parse
                        // as an Int.
                        dao.insertPart(
                            PartEntity(
                                viewModel.eventCode.value ?: 0,
                                descriptionLayout.editText?.text.toString(), partNumberLayout.editText?.text.toString(),
                                textQuantity.editText?.text.toString().toInt(),
                                optionEnum.code, false
                            )
                        )
                    }
                    // Builds the in-memory part from the same field texts that were written to the
                    // database.
                    viewModel.items.value!!.add(RcsPart(descriptionLayout.editText?.text.toString(), partNumberLayout.editText?.text.toString(), textQuantity.editText?.text.toString().toInt(), optionEnum))
                    dismiss()

                    // Set after the add so the count matches the list size, for example 3 after
                    // adding to a list of 2.
                    viewModel.count.value = viewModel.items.value?.size ?: 0

                    val toast = Toast.makeText(requireContext(), "Parte adicionada", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                }
            }


        }

        return view
    }
}
