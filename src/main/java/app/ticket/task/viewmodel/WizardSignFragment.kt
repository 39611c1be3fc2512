/*
 * Final step of a task wizard: it shows a read-only summary of the task, taken from view models
 * shared with the host activity, and leads the technician to the signature screen. Tapping the
 * finish button checks location permission and location services. While the task status is below
 * 3, the fragment then asks for high-accuracy location fixes. The first fix more accurate than 40
 * m is sent through ActualtimeTask, and on success the task info is written to the local database
 * before SignatureActivity opens and the host activity finishes. From status 3 upward, the
 * location step is skipped and the signature screen opens directly.
 */
package app.ticket.task.viewmodel

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.actualtime.InventoryBottomSheet
import app.android.ext.askForLocationServices
import app.android.ext.askLocationPermissions
import app.android.ext.checkPermissionsForLocation
import app.android.ext.formatSeconds
import app.android.ext.isLocationEnabled
import app.android.ext.setLoadingMode
import app.android.ext.showToast
import app.callback.ApiCallback
import app.cyravia.task.ActualtimeTask
import app.data.notification.TaskInfoTable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.bbdd.RCSDatabase
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.full.WhiteLabel.R
import gal.tic.gapp.vista.SignatureActivity
import gal.tic.gapp.vista.WizardTaskView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WizardSignFragment : Fragment() {

    companion object {
        /**
         * Request code passed to askLocationPermissions when the finish button is tapped without
         * location permission.
         */
        const val REQUEST_LOCATION_PERMISSION = 1
        fun create(): WizardSignFragment = WizardSignFragment()
    }

    private lateinit var mainLayout: ConstraintLayout
    private lateinit var technicianField: TextView
    private lateinit var clientField: TextView
    private lateinit var entityField: TextView
    private lateinit var agencyField: TextView
    private lateinit var itemNameField: TextView
    private lateinit var itemModelField: TextView
    private lateinit var itemSerialField: TextView
    private lateinit var ticketContentLayout: TextInputLayout
    private lateinit var taskContentLayout: TextInputLayout
    private lateinit var malfunctionLayout: TextInputLayout
    private lateinit var techDescriptionLayout: TextInputLayout
    private lateinit var observationLayout: TextInputLayout
    private lateinit var taskRedo: MaterialButton
    private lateinit var taskFinished: MaterialButton
    private lateinit var actualtimeTiming: MaterialButton
    private lateinit var inventoryButton: MaterialButton
    private lateinit var finishButton: MaterialButton

    /**
     * Stays null until startLocationUpdates runs, so the removals in the callback and in onDestroy
     * do nothing before the first request.
     */
    private var locationClient: FusedLocationProviderClient? = null

    /**
     * Both models are scoped to the host activity, so every fragment of the wizard reads and
     * writes the same instances; timerModel supplies the elapsed time shown on actualtimeTiming.
     */
    private val timerModel: app.actualtime.TaskViewModel by viewModels(ownerProducer = { requireActivity() }, factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val taskModel: TaskViewModel by viewModels(ownerProducer = { requireActivity() }, factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    /**
     * Receives fixes from the fused provider and turns the first accurate one into a single
     * ActualtimeTask request.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation ?: return

            // Fixes with accuracy of 40 m or worse are ignored and updates keep arriving; for
            // example 55f waits for the next fix about a second later, while 12f goes ahead.
            if (location.accuracy < 40f) {
                val callback = object : ApiCallback {
                    override fun onResponse(apiCode: Int, statusOK: Boolean, error: GlpiApiError, apiResponse: Any?) {
                        if (statusOK) {
                            // The block waits until the fragment is started. The database insert
                            // runs on the IO dispatcher, and openSignatureScreen resumes on the
                            // main thread only after withContext returns, so the record exists
                            // before the screen changes.
                            lifecycleScope.launchWhenStarted {
                                withContext(Dispatchers.IO) {
                                    val context = requireContext()
                                    val dao = RCSDatabase.getDatabase(context).rcsDao()
                                    // The stored priority is one above the model value, e.g. 0 is
                                    // saved as 1. Each LiveData read here must already hold a
                                    // value, because !! throws otherwise.
                                    dao.insertTaskInfo(TaskInfoTable(taskModel.eventCode.value!!, 0, taskModel.priority.value!! + 1, taskModel.techDescriptionText.value!!, taskModel.observationText.value!!, taskModel.resolveState.value!!, taskModel.interventionState.value!!))
                                }
                                openSignatureScreen()
                            }
                        } else {
                            // On failure the button gets its label back and is re-enabled so the
                            // user can tap again; the toast is shown only while the fragment is
                            // still attached.
                            if (isAdded) showToast(error.message, Toast.LENGTH_LONG)
                            finishButton.text = "Assinatura"
                            finishButton.isEnabled = true
                        }
                    }
                }
                // Runs on the thread-pool executor, so it does not queue behind other AsyncTasks;
                // its outcome comes back through the callback above.
                ActualtimeTask(1,
                    taskModel.eventCode.value!!,
                    callback,
                    0,
                    taskModel.user.value!!,
                    taskModel.config.value!!,
                    locationResult.lastLocation
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                // Updates are removed as soon as the request starts, so later fixes do not start a
                // second ActualtimeTask.
                locationClient?.removeLocationUpdates(this)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // The button stays disabled in its loading state until the failure branch of the callback
        // restores it or the activity finishes.
        finishButton.isEnabled = false
        finishButton.text = getString(R.string.tam_locating)
        finishButton.setLoadingMode()

        // When status holds no value neither branch runs, and the button stays disabled.
        taskModel.status.value?.let {
            // A status below 3 needs a location fix first; e.g. status 2 requests updates, while
            // status 3 opens the signature screen at once.
            if (it < 3) {
                LocationRequest().apply {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                    // Fixes are asked for every 1000 ms and accepted as often as every 500 ms.
                    interval = 1000
                    fastestInterval = 500
                }.also {
                    locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
                    // Callbacks are delivered on the main looper, so onLocationResult runs on the
                    // main thread where it changes finishButton.
                    locationClient?.requestLocationUpdates(it, locationCallback, requireContext().mainLooper)
                }
            } else {
                openSignatureScreen()
            }
        }
    }

    /**
     * Hands user, config, task, ticket and contract to SignatureActivity, then finishes the host
     * activity so Back does not return to the wizard.
     */
    private fun openSignatureScreen() {
        val intent = Intent(requireContext(), SignatureActivity::class.java)
        intent.putExtra("USER", taskModel.user.value!!)
        intent.putExtra("CONFIG", taskModel.config.value!!)
        intent.putExtra("TASK_ID", taskModel.eventCode.value!!)
        intent.putExtra("TICKET_ID", taskModel.ticketId.value!!)
        intent.putExtra("CONTRACT", taskModel.contractNum.value!!)
        startActivity(intent)
        requireActivity().finish()
    }

    /**
     * Views are bound first because the observers and click listeners write to the lateinit fields
     * that bindViews sets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.wizard_fragment_3, container, false).apply {
        bindViews(this)
        observeViewModel()
        setupClickListeners()
    }

    private fun bindViews(rootView: View) {
        mainLayout = rootView.findViewById(R.id.main_layout)
        technicianField = rootView.findViewById(R.id.resume_field_1)
        clientField = rootView.findViewById(R.id.resume_field_2)
        entityField = rootView.findViewById(R.id.resume_field_3)
        agencyField = rootView.findViewById(R.id.resume_field_4)
        itemNameField = rootView.findViewById(R.id.resume_field_equipamento_name)
        itemModelField = rootView.findViewById(R.id.resume_field_equipamento_model)
        itemSerialField = rootView.findViewById(R.id.resume_field_equipamento_sn)
        ticketContentLayout = rootView.findViewById(R.id.rcs_chkbx_1)
        taskContentLayout = rootView.findViewById(R.id.rcs_chkbx_2)
        malfunctionLayout = rootView.findViewById(R.id.rcs_chkbx_2b)
        techDescriptionLayout = rootView.findViewById(R.id.rcs_chkbx_3)
        observationLayout = rootView.findViewById(R.id.rcs_chkbx_4)
        taskRedo = rootView.findViewById(R.id.resume_new_intervention)
        taskFinished = rootView.findViewById(R.id.resume_intervention_finished)
        actualtimeTiming = rootView.findViewById(R.id.actualtime_button)
        inventoryButton = rootView.findViewById(R.id.part_button)
        finishButton = rootView.findViewById(R.id.resume_intervention_sign)
    }

    private fun setupClickListeners() {
        inventoryButton.setOnClickListener {
            InventoryBottomSheet.newInstance(Bundle()).show(parentFragmentManager, "bottom_part")
        }
        finishButton.setOnClickListener {
            // With permission but location turned off, a dialog offers the system location
            // settings; the user has to tap the button again after enabling it.
            if (checkPermissionsForLocation()) {
                if (isLocationEnabled()) startLocationUpdates()
                else askForLocationServices(DialogInterface.OnClickListener { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            } else {
                askLocationPermissions(REQUEST_LOCATION_PERMISSION)
            }}
    }

    private fun observeViewModel() {
        // Each summary line is rendered as HTML with a bold label followed by the model value.
        taskModel.userName.observe(viewLifecycleOwner, Observer {
            technicianField.text = HtmlCompat.fromHtml("<b>Técnico: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.requesterLogin.observe(viewLifecycleOwner, Observer {
            clientField.text = HtmlCompat.fromHtml("<b>Cliente: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.ticketEntity.observe(viewLifecycleOwner, Observer {
            entityField.text = HtmlCompat.fromHtml("<b>Entidade: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.agency.observe(viewLifecycleOwner, Observer {
            agencyField.text = HtmlCompat.fromHtml("<b>Agencia Solvera: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.itemName.observe(viewLifecycleOwner, Observer {
            itemNameField.text = HtmlCompat.fromHtml("<b>Nome: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.itemModelName.observe(viewLifecycleOwner, Observer {
            itemModelField.text = HtmlCompat.fromHtml("<b>Modelo: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.itemSerial.observe(viewLifecycleOwner, Observer {
            itemSerialField.text = HtmlCompat.fromHtml("<b>SN: </b>$it", HtmlCompat.FROM_HTML_MODE_LEGACY)
        })
        taskModel.ticketContent.observe(viewLifecycleOwner, Observer {
            ticketContentLayout.editText?.setText(it)
        })
        taskModel.taskContent.observe(viewLifecycleOwner, Observer {
            taskContentLayout.editText?.setText(it)
        })
        // Negative priorities count as unset and leave the field untouched; otherwise the value
        // indexes taskTypes, e.g. 2 shows taskTypes[2].
        taskModel.priority.observe(viewLifecycleOwner, Observer<Int> {
            if (it >= 0) {
                malfunctionLayout.editText?.setText(WizardTaskView.taskTypes[it])
            }
        })
        taskModel.techDescriptionText.observe(viewLifecycleOwner, Observer {
            techDescriptionLayout.editText?.setText(it)
        })
        taskModel.observationText.observe(viewLifecycleOwner, Observer {
            observationLayout.editText?.setText(it)
        })
        taskModel.resolveState.observe(viewLifecycleOwner, Observer {
            // The if-expression sets the text colour as a side effect and yields the label that is
            // assigned.
            taskFinished.text = if (it) {
                taskFinished.setTextColor(requireContext().getColor(R.color.green_photo))
                "Trabalho resolvido"
            } else {
                taskFinished.setTextColor(requireContext().getColor(R.color.red_rating))
                "Trabalho não resolvido"
            }
        })
        taskModel.interventionState.observe(viewLifecycleOwner, Observer {
            taskRedo.visibility = if (it) View.VISIBLE else View.GONE
        })
        // The elapsed time is shown only from status 2 onward and only once the timer model has an
        // instant. The finish button is hidden above 3, e.g. status 4 hides it and status 3 keeps
        // it.
        taskModel.status.observe(viewLifecycleOwner, Observer<Int> { status ->
            timerModel.actualTimeInstant.value?.let {
                if (status >= 2) {
                    actualtimeTiming.text = it.actiontime.formatSeconds(false)
                }
            }
            finishButton.visibility = if (status > 3) View.GONE else View.VISIBLE
        })
        // Only true has an effect; false leaves the button hidden until the next status emission
        // sets visibility again.
        taskModel.loading.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                finishButton.visibility = View.GONE
            }
        })
    }

    override fun onDestroy() {
        // Stops pending updates so the callback cannot fire for a destroyed fragment.
        locationClient?.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked; when it is granted, the flow continues exactly as a
        // tap with permission does.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isLocationEnabled())
                startLocationUpdates()
            else askForLocationServices(DialogInterface.OnClickListener { _, _ -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
    }
}
