/*
 * Drives a task-closing form. It binds the form's text fields and toggle groups, copies the user's
 * choices into the activity-scoped TaskViewModel, and restores them from that model's LiveData.
 * setupListeners runs before observeViewModels, so values pushed by observers pass through the
 * same text watcher and toggle listeners as user input. Pressing finish checks location permission
 * and services. If the shared model's instant shows a running timer, it waits for a fix more
 * accurate than 40 m and sends it through ActualtimeTask; if no timer is running, it calls
 * syncTextToModel at once. syncTextToModel sets status to 2, which the status observer turns into
 * a disabled form, and onStop keeps saving the draft while status is 1 or 2.
 */
package app.ticket.task.viewmodel

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.callback.ApiCallback
import app.data.notification.TextBoxTable
import app.android.ext.askForLocationServices
import app.android.ext.askLocationPermissions
import app.android.ext.checkPermissionsForLocation
import app.android.ext.isLocationEnabled
import app.android.ext.setLoadingMode
import app.android.ext.showToast
import app.actualtime.AddItemSheetFragment
import app.actualtime.InventoryBottomSheet
import app.actualtime.InventorySheetFragment
import app.model.InterventionType
import app.cyravia.task.ActualtimeTask
import app.cyravia.util.NotificationHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.WizardTaskView
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Views are bound in onCreateView, and listeners and observers are attached later in
 * onActivityCreated, so every lateinit view below is set before any listener or observer reads it.
 */
class WizardTaskFragment : Fragment() {
    /* Model: Observe data and get actions */
    private val taskModel: TaskViewModel by activityViewModels()
    /**
     * A second TaskViewModel from another package, also scoped to the activity. Its
     * actualTimeInstant decides whether finishing needs a location, and it is updated after a
     * successful send.
     */
    private val sharedModel: app.actualtime.TaskViewModel by activityViewModels()

    /* View: Control, maps ids and event listener */
    // Text Info
    private lateinit var headerView: TextView
    private lateinit var descriptionLayout: TextInputLayout
    private lateinit var techDescriptionLayout: TextInputLayout
    private lateinit var observationLayout: TextInputLayout

    // Buttons
    private lateinit var malfunctionGroup: MaterialButtonToggleGroup
    private lateinit var malfunctionButton: MaterialButton
    private lateinit var partsGroup: MaterialButtonToggleGroup
    /**
     * Works as a push button that shows taskModel.count; the partsGroup listener unchecks it as
     * soon as it is checked.
     */
    private lateinit var partsButton: MaterialButton
    private lateinit var addPartsButton: MaterialButton
    private lateinit var resolveGroup: MaterialButtonToggleGroup
    /**
     * Member of resolveGroup that mirrors the Yes answer: checked with Yes, unchecked with No, and
     * disabled until an answer exists.
     */
    private lateinit var resolveHeaderButton: MaterialButton
    private lateinit var resolveYesButton: MaterialButton
    private lateinit var resolveNoButton: MaterialButton
    private lateinit var interventionGroup: MaterialButtonToggleGroup
    private lateinit var interventionHeaderButton: MaterialButton
    private lateinit var interventionYesButton: MaterialButton
    private lateinit var interventionNoButton: MaterialButton
    private lateinit var finishButton: MaterialButton

    /* Client */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Runs on the main looper, as requested in startLocationUpdates, so it may touch views. Each
     * batch is reduced to its last location and is ignored when there is none.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(p0: LocationResult) {
            super.onLocationResult(p0)
            val location = p0.lastLocation ?: return
            // Si es buena
            if (location.accuracy < 40) {
                // Fixes with an accuracy radius of 40 m or more are skipped while updates keep
                // coming. The application context is taken now, so the response handler does not
                // call requireContext.
                val appContext = requireContext().applicationContext
                val callbackWait = object : ApiCallback {
                    override fun onResponse(requestCode: Int, response: Boolean, err: GlpiApiError, unknownResponse: Any?) {
                        if (response) {
                            // unknownResponse is cast to ActualtimeInstant only on success; on
                            // failure, err carries the message shown in the toast.
                            sharedModel.updateActualTime(unknownResponse as ActualtimeInstant)
                            // Actualizamos nodify
                            NotificationHelper.Notifier.clearActualtime(appContext)
                            syncTextToModel()
                        } else {
                            // isAdded guards only the toast; the button is reset either way so the
                            // user can press finish again.
                            if (isAdded) showToast(err.message, 0)
                            finishButton.isEnabled = true
                            finishButton.text = "Terminar tarefa"
                        }
                    }
                }

                // eventCode, user and config are read with !!, so all three must already be set in
                // taskModel when a good fix arrives.
                val taskWatcher = ActualtimeTask(
                    command = 2,
                    taskId = taskModel.eventCode.value!!,
                    interfaz = callbackWait,
                    code = 0,
                    userGapp = taskModel.user.value!!,
                    configGapp = taskModel.config.value!!,
                    location = location
                )
                // Uses the shared thread pool instead of AsyncTask's default serial executor;
                // callbackWait receives the outcome.
                taskWatcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                // Paramos escucha
                fusedLocationClient?.removeLocationUpdates(this)
            }
        }
    }

    override fun onStop() {
        // The draft of an open form (status 1 or 2) is saved keyed by task id, off the main thread
        // and even when the fragment is destroyed right after stopping.
        val dao = RCSDatabase.getDatabase(requireContext()).rcsDao()
        lifecycleScope.launch(Dispatchers.IO, CoroutineStart.ATOMIC) {
            // Example: status 1 or 2 writes a row; null, 0 or 3 writes none. A null eventCode also
            // skips the write. The row pairs both free texts with the current resolve,
            // intervention and priority values.
            if (taskModel.status.value != null && (taskModel.status.value!! > 0 && taskModel.status.value!! < 3)) {
                taskModel.eventCode.value?.let {
                    dao.insertTextBox(
                        TextBoxTable(
                            it,
                            techDescriptionLayout.editText?.text.toString(),
                            observationLayout.editText?.text.toString(),
                            taskModel.resolveState.value,
                            taskModel.interventionState.value,
                            taskModel.priority.value
                        )
                    )
                }
            }
        }
        super.onStop()
    }
    /**
     * Main view processing
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.wizard_fragment_2, container, false)
        bindViews(root)
        // updateFinishEnabled enables it again once every required answer is present.
        finishButton.isEnabled = false // Hasta que se indici
        return root
    }

    /**
     * Event manager
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners must be in place before observers fire, so that restored notes and flags
        // recompute the finish state and header buttons like user input does.
        setupListeners()
        observeViewModels()
    }

    override fun onDestroy() {
        // fusedLocationClient is only created on a finish press, so before that this does nothing;
        // afterwards it stops a pending location request from outliving the fragment.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    private fun clearInputFocus() {
        techDescriptionLayout.clearFocus()
        observationLayout.clearFocus()
    }

    /**
     * Leaves finishButton and descriptionLayout untouched; each header button can only become
     * enabled when its group already has a Yes or No checked.
     */
    private fun applyFormEnabled(cond: Boolean) {
        techDescriptionLayout.isEnabled = cond

        observationLayout.isEnabled = cond

        // Fallos
        malfunctionButton.isEnabled = cond
        partsButton.isEnabled = cond
        addPartsButton.isEnabled = cond

        // Infix or and and share one precedence and group left to right, so this is (yes or no)
        // and cond. Example: Yes checked with cond false gives false; nothing checked with cond
        // true also gives false.
        resolveHeaderButton.isEnabled = resolveYesButton.isChecked or resolveNoButton.isChecked and cond
        resolveYesButton.isEnabled = cond
        resolveNoButton.isEnabled = cond

        interventionHeaderButton.isEnabled = interventionYesButton.isChecked or interventionNoButton.isChecked and cond
        interventionYesButton.isEnabled = cond
        interventionNoButton.isEnabled = cond
    }

    /**
     * Reached after a successful send or when no timer is running. Status 2 makes the status
     * observer disable the form, and onStop still saves the draft under that status.
     */
    private fun syncTextToModel() {
        // reset
        finishButton.isEnabled = true
        finishButton.text = "Terminar tarefa"
        // activamos bandera
        taskModel.status.value = 2
        // Enviamos información
        taskModel.techDescriptionText.value = techDescriptionLayout.editText?.text.toString()
        taskModel.observationText.value = observationLayout.editText?.text.toString()
    }

    private fun bindViews(view: View) {
        // Text Info
        headerView = view.findViewById(R.id.rcs_header)

        descriptionLayout = view.findViewById(R.id.rcs_a1_chkbx)

        techDescriptionLayout = view.findViewById(R.id.rcs_b1_chkbx)

        observationLayout = view.findViewById(R.id.rcs_c1_chkbx)

        // Buttons
        malfunctionGroup = view.findViewById(R.id.button_group_0a)
        malfunctionButton = view.findViewById(R.id.button_0_1)
        partsGroup = view.findViewById(R.id.button_group_0b)
        partsButton = view.findViewById(R.id.button_0b_1)
        addPartsButton = view.findViewById(R.id.button_0b_2)
        resolveGroup = view.findViewById(R.id.button_group_1)
        resolveHeaderButton = view.findViewById(R.id.button_1_1)
        resolveYesButton = view.findViewById(R.id.button_1_2)
        resolveNoButton = view.findViewById(R.id.button_1_3)
        interventionGroup = view.findViewById(R.id.button_group_2)
        interventionHeaderButton = view.findViewById(R.id.button_2_1)
        interventionYesButton = view.findViewById(R.id.button_2_2)
        interventionNoButton = view.findViewById(R.id.button_2_3)
        finishButton = view.findViewById(R.id.rcs_finish_button)
    }

    /**
     * Attached to both text fields. Only the tech description affects the result, but any edit
     * recomputes whether finish is allowed.
     */
    private val inputWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(s: Editable?) {
            updateFinishEnabled()
        }
    }

    private fun setupListeners() {
        techDescriptionLayout.editText?.addTextChangedListener(inputWatcher)
        observationLayout.editText?.addTextChangedListener(inputWatcher)

        // De los botones de faltas de piezas e obs

        partsGroup.addOnButtonCheckedListener(MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
            clearInputFocus()
            // Any check in this group is undone at once, so both buttons behave as plain buttons
            // whose clicks open sheets instead of staying toggled.
            when (checkedId) {
                partsButton.id -> {
                    if (isChecked) {
                        partsButton.isChecked = false
                    }
                }
                addPartsButton.id -> {
                    if (isChecked) {
                        addPartsButton.isChecked = false
                    }
                }
            }
        })

        // Opens the inventory sheet on the parent fragment manager with an empty argument bundle.
        partsButton.setOnClickListener {
            clearInputFocus()
            with(InventoryBottomSheet.newInstance(Bundle())) {
                this.show(this@WizardTaskFragment.parentFragmentManager, "bottom_part")
            }
        }

        addPartsButton.setOnClickListener {
            clearInputFocus()
            with(AddItemSheetFragment.newInstance(Bundle())) {
                this.show(this@WizardTaskFragment.parentFragmentManager, "bottom_part_add")
            }
        }

        malfunctionGroup.addOnButtonCheckedListener(MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
            clearInputFocus()
            fun openMalfunction() {
                InventorySheetFragment.newInstance(Bundle()).also {
                    it.show(parentFragmentManager, "bottom_malfunction_selection")
                }
            }
            // Check si tiene que aparecer el dialogo o no
            if (taskModel.priority.value != null && taskModel.priority.value == -1 && isChecked) {
                malfunctionButton.isChecked = false
                openMalfunction()
            }
            else if (!isChecked) {
                malfunctionButton.isChecked = true
                openMalfunction()
            }
        })

        // Listener
        finishButton.setOnClickListener {
            clearInputFocus()
            // startLocationUpdates is called only with permission granted and location services
            // on. Otherwise the user is offered the location settings screen or is asked for
            // permission with REQUEST_CODE_LOCATION.
            if (checkPermissionsForLocation()) {
                if (isLocationEnabled()) {
                    startLocationUpdates()
                }
                else {
                    askForLocationServices(
                    DialogInterface.OnClickListener { _, _ ->
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    },
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }
                    )
                }
            } else {
                // Ask for permission
                askLocationPermissions(
                    REQUEST_CODE_LOCATION
                )
            }
        }

        /*
         * Indicar si se quire resolver
         */
        val listener = MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
            clearInputFocus()
        when (checkedId) {
            // Unchecking the only answer checks it again, which re-enters this listener with
            // isChecked true. Example: tapping an already checked Yes ends with Yes still checked
            // and resolveState true.
            resolveYesButton.id -> {
                if (isChecked) {
                    resolveHeaderButton.isEnabled = true
                    // Yes checks the header and clears No, so the group then holds the header and
                    // Yes.
                    resolveHeaderButton.isChecked = true
                    // Parcheamos
                    resolveNoButton.isChecked = false
                    taskModel.resolveState.value = true
                }
                else {
                    // Si no son primero diferentes entonaces
                    if (!resolveYesButton.isChecked and !resolveNoButton.isChecked) {
                        // no se permite
                        resolveYesButton.isChecked = true
                    }
                }
            }
            resolveNoButton.id -> {
                if (isChecked) {
                    // No enables the header but leaves it unchecked, so checkedButtonIds holds
                    // only No, which still counts as answered for finish.
                    resolveHeaderButton.isEnabled = true
                    // Parcheamos
                    resolveHeaderButton.isChecked = false
                    resolveYesButton.isChecked = false
                    taskModel.resolveState.value = false
                }
                else {
                    // Si no son primero diferentes entonaces
                    if (!resolveYesButton.isChecked and !resolveNoButton.isChecked) {
                        // no se permite
                        resolveNoButton.isChecked = true
                    }
                }
            }
            // The intervention branches repeat the resolve logic, writing interventionState
            // instead of resolveState.
            interventionYesButton.id -> {
                if (isChecked) {
                    interventionHeaderButton.isEnabled=true
                    interventionHeaderButton.isChecked=true
                    // Parcheamos
                    interventionNoButton.isChecked=false
                    taskModel.interventionState.value=true
                }
                else {
                    // Si no son primero diferentes entonaces
                    if (!interventionYesButton.isChecked and !interventionNoButton.isChecked) {
                        // no se permite
                        interventionYesButton.isChecked=true
                    }
                }
            }
            interventionNoButton.id -> {
                if (isChecked) {
                    interventionHeaderButton.isEnabled=true
                    // Parcheamos
                    interventionHeaderButton.isChecked=false
                    interventionYesButton.isChecked=false
                    taskModel.interventionState.value=false
                }
                else {
                    // Si no son primero diferentes entonaces
                    if (!interventionYesButton.isChecked and !interventionNoButton.isChecked) {
                        // no se permite
                        interventionNoButton.isChecked=true
                    }
                }
            }
        }
            // Runs after every change in either group, including the re-checks made above.
            updateFinishEnabled()
        }
        // Disable for headers
        resolveHeaderButton.isEnabled = false // Hasta que se indique s ou n!
        resolveGroup.addOnButtonCheckedListener(listener)
        interventionHeaderButton.isEnabled = false
        interventionGroup.addOnButtonCheckedListener(listener)

    }

    /**
     * Example: both groups answered, priority null and tech text "ok" gives true; priority -1 or a
     * blank tech text gives false.
     */
    private fun updateFinishEnabled() {
        finishButton.isEnabled = (resolveGroup.checkedButtonIds.size > 0) and
                (interventionGroup.checkedButtonIds.size > 0) and
                (taskModel.priority.value == null || taskModel.priority.value != -1) and
                (techDescriptionLayout.editText?.text?.isNotBlank() == true)
    }

    /**
     *
     * Observer
     *
     */
    private fun observeViewModels() {
        /**
         * Information from text
         */
        taskModel.primaryNote.observe(viewLifecycleOwner, Observer {
            // setText fires inputWatcher, so restoring a note also recomputes finish. The text is
            // copied to the model so it is there even if the user never edits it.
            techDescriptionLayout.editText?.setText(it)
            // Save
            taskModel.techDescriptionText.value = it
        })

        taskModel.secondaryNote.observe(viewLifecycleOwner, Observer {
            // Same as the primary note, but observationText does not affect whether finish is
            // allowed.
            observationLayout.editText?.setText(it)
            taskModel.observationText.value = it
        })

        /**
         * Get mode from text
         */
        taskModel.mode.observe(viewLifecycleOwner, Observer {
            // -1 keeps the current choice; any other value is an index into
            // WizardTaskView.taskTypes and must be in range.
            if (it != null && it == -1) return@Observer // keep
            // Setting priority here also triggers the priority observer, which sets the same text
            // and checked state and recomputes finish. Example: mode 0 shows taskTypes[0].
            val options= WizardTaskView.taskTypes
            malfunctionButton.text = options[it]
            taskModel.priority.value = it // Guarda en el modelo
            malfunctionButton.isChecked = true
        })


        // Setting Yes or No fires the shared toggle listener, which writes resolveState again and
        // updates the header button.
        taskModel.resolveFlag.observe(viewLifecycleOwner, Observer<Boolean?> {
            if (it != null) {
                taskModel.resolveState.value = it
                resolveYesButton.isChecked = it
                resolveNoButton.isChecked = !it
            }
        })

        // Mirrors the resolve flag for the intervention group and interventionState.
        taskModel.interventionFlag.observe(viewLifecycleOwner, Observer<Boolean?> {
            if (it != null) {
                taskModel.interventionState.value = it
                interventionYesButton.isChecked = it
                interventionNoButton.isChecked = !it
            }
        })


        // Negative priorities change nothing here; -1 is handled by the malfunction listener and
        // by updateFinishEnabled, which blocks finish.
        taskModel.priority.observe(viewLifecycleOwner, Observer<Int> {
            if (it >= 0) {
                malfunctionButton.isChecked = true
                // Get string from menu
                val options= WizardTaskView.taskTypes
                malfunctionButton.text = options[it]
                updateFinishEnabled()
            }
        })
        taskModel.interventionType.observe(viewLifecycleOwner, Observer {
            // interventionType is one-based: 1 selects InterventionType.values()[0], while 0 or a
            // value above the enum size throws.
            headerView.text = HtmlCompat.fromHtml(
                "Tipo de interven\u00e7\u00e3o: <b>${InterventionType.values()[it - 1].text}</b>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        })

        // The count is shown as the parts button's label.
        taskModel.count.observe(viewLifecycleOwner, Observer { itemCount ->
            // Show counter task sources
            partsButton.text = itemCount.toString()
        })

        taskModel.taskContent.observe(viewLifecycleOwner, Observer<CharSequence> {
            descriptionLayout.editText?.setText(it)
        })

        // Only status 1 enables editing. Null, the 2 set by syncTextToModel, or any other value
        // disables the form.
        taskModel.status.observe(viewLifecycleOwner, Observer {
            if (it == null || it != 1) { applyFormEnabled(false) }
            else { applyFormEnabled(true) }
        })

        // True disables the form except partsButton and hides finish. False changes nothing, so
        // the finish button's visibility is not restored here.
        taskModel.loading.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                applyFormEnabled(false)
                partsButton.isEnabled=true
                finishButton.visibility=View.GONE
            }
        })
    }

    companion object {
        fun newInstance() = WizardTaskFragment()

        /**
         * Location
         */
        const val REQUEST_CODE_LOCATION = 1
    }

    /**
     * The lint check is suppressed because the only caller runs this after
     * checkPermissionsForLocation succeeds.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Finish stays disabled with the locating text until the location callback or
        // syncTextToModel resets it.
        finishButton.isEnabled = false
        finishButton.text = getString(R.string.tam_locating)
        finishButton.setLoadingMode()
        // en comprobación del registro previo
        val value = sharedModel.actualTimeInstant.value
        // With a running timer, a location fix is required before sending; without one, the form
        // is synced directly.
        if (value != null) {
            val flagTimer = value.runningTimer
            if (flagTimer) {
                // High accuracy, updates about every 1000 ms and at most every 500 ms, until
                // locationCallback gets a fix under 40 m and removes itself.
                val mLocationRequest = LocationRequest()
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                mLocationRequest.setInterval(1000L)
                mLocationRequest.setFastestInterval(500L)
                // Call el cliente
                fusedLocationClient=LocationServices.getFusedLocationProviderClient(requireContext())
                fusedLocationClient?.requestLocationUpdates(
                    mLocationRequest,
                    locationCallback,
                    requireContext().mainLooper
                )
            }
            else { // seteamos finishing
                syncTextToModel()
            }
        }
    }
}
