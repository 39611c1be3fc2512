/*
 * Bottom sheet that runs two timed flows from one status code held in the activity-scoped view
 * model: a trip or round leg recorded with WaypointSender, and a work-time session recorded with
 * ActualtimeTask. When the view is created, refreshTimers works out the starting state and
 * chronometer values from the view model's waypoint and actualtime instants, and only then does
 * observeStatus begin repainting the buttons for each state. A click disables the buttons and
 * sends a request for the current state. The request's result writes a new status code, and the
 * observer then enables the buttons again. Fused location fixes arrive every two to three seconds
 * on the main looper. They keep the buttons greyed out until the first fix, and again whenever
 * accuracy is poor or a request is in flight. A separate loop checks every five seconds whether
 * location services are still on and closes the sheet if they are not.
 */
package app.actualtime

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.android.ext.isLocationEnabled
import app.android.ext.setLoadingMode
import app.android.ext.showToast
import app.callback.ApiCallback
import app.cyravia.helper.FORMATTER
import app.cyravia.task.ActualtimeTask
import app.cyravia.task.WaypointSender
import app.cyravia.util.BuildFlavor
import app.cyravia.util.NotificationHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ActualtimeInstant
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.WaypointInstant
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalDateTime
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panel inferior de tracking de mision (viaje/ronda) y jornada laboral (actualtime).
 *
 * @param endButtonEnabled true para mostrar botones separados de inicio y fin.
 */
class ActualtimeBottomFragment private constructor(
    private var endButtonEnabled: Boolean
) : BottomSheetDialogFragment(), View.OnClickListener, Chronometer.OnChronometerTickListener {

    /** The framework re-creates a shown sheet through this; onCreate takes the flag back from its saved state. */
    constructor() : this(true)

    /**
     * The numeric order of these codes matters: the observer tests the range
     * STATE_IDLE..STATE_WORK_PAUSED, so 0 to 4 count as actionable states and 5 (work ended) falls
     * outside that range.
     */
    companion object Factory {
        const val STATE_IDLE = 0
        const val STATE_TRIP_STARTED = 1
        const val STATE_ROUND_READY = 2
        const val STATE_WORK_RUNNING = 3
        const val STATE_WORK_PAUSED = 4
        const val STATE_WORK_ENDED = 5

        // The flag goes to the private constructor and is not put into the bundle, so after the
        // framework re-creates the sheet it comes back only through onSaveInstanceState and
        // onCreate.
        @JvmStatic
        fun newInstance(bundle: Bundle, endButtonEnabled: Boolean = true): ActualtimeBottomFragment =
            ActualtimeBottomFragment(endButtonEnabled).apply {
                arguments = bundle
            }
    }

    private lateinit var waypointChrono: Chronometer
    private lateinit var actualtimeChrono: Chronometer
    private lateinit var signalImage: ImageView
    private lateinit var locationLogo: ImageView
    private lateinit var waypointLayout: ConstraintLayout
    private lateinit var actualtimeLayout: ConstraintLayout
    private lateinit var buttonOnly: MaterialButton
    private lateinit var buttonStart: MaterialButton
    private lateinit var buttonEnd: MaterialButton
    /**
     * Lists all three buttons whether or not they are visible, so every enable, disable or
     * grey-out loop changes hidden buttons as well.
     */
    private lateinit var buttonCollection: ArrayList<MaterialButton>
    private lateinit var oneButtonLayout: ConstraintLayout
    private lateinit var twoButtonLayout: ConstraintLayout

    /**
     * Only set through setHostActivity and never saved, so on a sheet re-created by the framework
     * it stays null and onCancel does not call resumeScreen.
     */
    private var hostActivity: BaseActivity? = null
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Replaced on every fix and force-unwrapped by the first two click branches. It is assigned in
     * the same main-looper callback that first clears firstFixPending, before any click can reach
     * onClick.
     */
    private var currentLocation: Location? = null
    /**
     * Copied when the trip-return click happens. The work-start request that follows the server
     * reply sends this fix instead of whatever currentLocation holds by then.
     */
    private var savedLocation: Location? = null
    // Botones bloqueados hasta recibir la primera ubicacion
    private var firstFixPending = true
    /**
     * Set by onClick and cleared by enableButtons each time the status observer runs. While it is
     * true, every new fix counts as bad signal, so the buttons stay disabled until the request's
     * result posts a status.
     */
    private var locationPending = false

    /**
     * Shared with the host activity and any other fragment in it, so status, waypoint and
     * actualtime values survive the sheet being dismissed and shown again.
     */
    private val viewModel: TaskViewModel by activityViewModels()

    /**
     * Called on the main looper requested in onCreate, which is why it can touch views and
     * LiveData directly.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val accuracy = locationResult.lastLocation!!.accuracy
            // The first range that matches wins, and accuracy is in metres. For example, 20.0
            // gives four bars, 35 gives three, 80.0 gives two, and 80.1 (or NaN) gives one.
            val color = when (accuracy) {
                in 0f..20f -> R.drawable.icon_signal_4
                in 20f..40f -> R.drawable.icon_signal_3
                in 40f..80f -> R.drawable.icon_signal_2
                else -> R.drawable.icon_signal_1
            }
            signalImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), color))

            Log.d("ACCURACY", locationResult.lastLocation!!.accuracy.toString())
            // The cut-off is strict. A 40.0 m fix shows the three-bar icon but still counts as bad
            // signal and disables the buttons.
            val hasGoodSignal = locationResult.lastLocation!!.accuracy < 40f && !locationPending

            // On the first fix the flag drops, and the current status is posted again so the
            // observer runs without its final grey-out step.
            if (firstFixPending) {
                firstFixPending = !firstFixPending
                viewModel.statusCode.setValue(viewModel.statusCode.value)
            }

            // With good signal, the status is posted again once per button (three times per fix).
            // Each post makes the observer set the per-state colours and enabled flags again,
            // which overrides the blanket isEnabled set just above.
            buttonCollection.forEach {
                it.isEnabled = hasGoodSignal
                if (!hasGoodSignal) {
                    it.backgroundTintList = requireContext().getColorStateList(R.color.grey_dark)
                } else {
                    viewModel.statusCode.setValue(viewModel.statusCode.value)
                }
            }

            currentLocation = locationResult.lastLocation
        }
    }

    /**
     * Read once, in onCreateView, and cached for the life of this instance. Later changes to the
     * view model do not show or hide the badges again.
     */
    private val hasActualtime: Boolean by lazy { viewModel.actualTimeInstant.value != null }
    private val hasWaypoint: Boolean by lazy { viewModel.waypoint.value != null }

    fun setHostActivity(activity: BaseActivity) {
        hostActivity = activity
    }

    /**
     * The permission lint check is turned off here, so location permission must already be granted
     * before the sheet is created.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bundle.getBoolean returns false when the key is missing. With no saved state at all, the
        // value passed to the constructor is kept.
        endButtonEnabled = savedInstanceState?.getBoolean("endButtonEnabled") ?: endButtonEnabled
        // High-accuracy updates requested every 3 s but accepted as often as every 2 s. These
        // drive both the signal icon and the button gating.
        val locationOptions = LocationRequest().apply {
            setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            setInterval(3000)
            setFastestInterval(2000)
        }
        locationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        locationClient?.requestLocationUpdates(locationOptions, locationCallback, requireContext().mainLooper)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.actualtime_bottom_fragment, container, false)

        waypointChrono = view.findViewById(R.id.trip_chrono)
        actualtimeChrono = view.findViewById(R.id.actualtime_chrono)
        waypointLayout = view.findViewById(R.id.rcs_actualtime_trip)
        actualtimeLayout = view.findViewById(R.id.rcs_actualtime_work)
        oneButtonLayout = view.findViewById(R.id.one_button_layout)
        twoButtonLayout = view.findViewById(R.id.two_button_layout)
        buttonStart = view.findViewById(R.id.button_start)
        buttonEnd = view.findViewById(R.id.button_end)
        buttonOnly = view.findViewById(R.id.button)
        signalImage = view.findViewById(R.id.signal_image)
        locationLogo = view.findViewById(R.id.location_status)
        // The loops that enable, disable or grey out buttons all go through this list, so a new
        // button must be added here to follow the signal and loading rules.
        buttonCollection = arrayListOf(buttonOnly, buttonStart, buttonEnd)

        if (hasActualtime) actualtimeLayout.visibility = View.VISIBLE
        else actualtimeLayout.visibility = View.GONE
        if (hasWaypoint) waypointLayout.visibility = View.VISIBLE
        else waypointLayout.visibility = View.GONE

        // Blinks the location icon between two tints once a second. This runs in the fragment's
        // own lifecycle scope, suspends while the fragment is not resumed, and stops only when
        // that scope is cancelled.
        lifecycleScope.launchWhenResumed {
            locationLogo.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.black_generic)
            )
            while (true) {
                delay(1000)
                locationLogo.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.black_T)
                )
                delay(1000)
                locationLogo.imageTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), R.color.black_generic)
                )
            }
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or two-button mode is lost after
        // re-creation.
        outState.putBoolean("endButtonEnabled", endButtonEnabled)
    }

    override fun onDestroyView() {
        // Stops fixes once the views are gone, so the callback stops writing to signalImage and
        // the buttons.
        locationClient?.removeLocationUpdates(locationCallback)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Each start launches a loop that runs until the view lifecycle scope is cancelled. Every
        // 5 s it checks location services, and when they are off it shows a toast on Main and
        // dismisses the sheet.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            launch(Dispatchers.Default) {
                while (true) {
                    delay(5000)
                    if (!this@ActualtimeBottomFragment.isLocationEnabled()) {
                        withContext(Dispatchers.Main) {
                            this@ActualtimeBottomFragment.showToast(
                                getString(R.string.activate_location),
                                Toast.LENGTH_SHORT
                            )
                        }
                        dismissAllowingStateLoss()
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound first so that chronometers started by refreshTimers already have the
        // formatting tick listener. refreshTimers runs before observeStatus, and LiveData delivers
        // its latest value to a new observer, so the buttons are first drawn for the last state
        // refreshTimers set.
        bindListeners()
        refreshTimers()
        observeStatus()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Runs only when the user cancels the sheet (back press or a tap outside), not when
        // postStatus calls dismiss().
        hostActivity?.resumeScreen()
        super.onCancel(dialog)
    }

    /**
     * Replaces the chronometer's default text. With a base 90 s in the past, the text becomes "00h
     * : 01m : 30s".
     */
    override fun onChronometerTick(chronometer: Chronometer) {
        val elapsedMillis = SystemClock.elapsedRealtime() - chronometer.base
        chronometer.text = formatElapsedTime(elapsedMillis)
    }

    /**
     * Puts the clicked button into loading mode, disables the others, and sets locationPending so
     * the next fix cannot re-enable them. The buttons come back only when a status is posted.
     */
    override fun onClick(view: View) {
        locationPending = true
        buttonCollection.forEach { button ->
            if (button == view) button.setLoadingMode() else button.isEnabled = false
        }

        when (viewModel.statusCode.value) {
            STATE_IDLE -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    val result = withContext(Dispatchers.IO) {
                        // Server type code 0 gives ROUND_GO and 1 gives TRIP_GO. Any other code
                        // also falls back to ROUND_GO.
                        val waypointType = when ((viewModel.waypoint.value!!).waypointType.code) {
                            0 -> WaypointSender.WaypointType.ROUND_GO
                            1 -> WaypointSender.WaypointType.TRIP_GO
                            else -> WaypointSender.WaypointType.ROUND_GO
                        }
                        // Runs on the IO dispatcher. The reply is a JSON object with a boolean
                        // "result" and an "array" member whose shape depends on success.
                        WaypointSender.send(
                            currentLocation!!,
                            (viewModel.waypoint.value!!).glpiTaskId,
                            (viewModel.waypoint.value!!).gappTaskId,
                            waypointType,
                            viewModel.glpiUser.value!!,
                            viewModel.configGapp.value!!
                        )
                    }

                    // On success the trip chronometer starts from zero. The server's date_start is
                    // kept as offsetTime together with runningTimer, which is what refreshTimers
                    // uses to resume the count if the sheet is rebuilt.
                    if (result["result"].asBoolean) {
                        startChronometer(waypointChrono, 0)
                        viewModel.waypoint.value?.apply {
                            runningTimer = true
                            offsetTime = LocalDateTime.parse(
                                result["array"].asJsonObject["waypoint"].asJsonObject["date_start"].asString,
                                FORMATTER
                            )
                        }
                        // The notification needs the ticket id, and viewModel.ticketId is
                        // force-unwrapped here.
                        NotificationHelper.Notifier.showWaypoint(
                            requireContext(),
                            WaypointInstant(
                                (viewModel.waypoint.value!!).gappTaskId,
                                (viewModel.waypoint.value!!).glpiTaskId,
                                viewModel.ticketId.value!!,
                                0,
                                true,
                                LocalDateTime.now(),
                                WaypointInstant.WaypointType.WAYPOINT_GO,
                                false,
                                0
                            ),
                            (viewModel.waypoint.value!!).offsetTime,
                            viewModel.statusMessage.value!!
                        )
                        viewModel.statusCode.setValue(STATE_TRIP_STARTED)
                    } else {
                        // On failure the server message is the second entry of the array, cut at
                        // the first ";". For example, "a;b" shows as "a". Posting IDLE again ends
                        // the loading state.
                        val errorMsg = result["array"].asJsonArray[1].asString
                            .substringBefore(";")
                        this@ActualtimeBottomFragment.showToast(errorMsg, Toast.LENGTH_LONG)
                        viewModel.statusCode.setValue(STATE_IDLE)
                    }
                }
            }
            // Closes the trip leg. Depending on the leg type, it then either marks work as ended
            // or starts a work session straight away.
            STATE_TRIP_STARTED -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    savedLocation = currentLocation
                    val result = withContext(Dispatchers.IO) {
                        WaypointSender.send(
                            currentLocation!!,
                            (viewModel.waypoint.value!!).glpiTaskId,
                            (viewModel.waypoint.value!!).gappTaskId,
                            WaypointSender.WaypointType.TRIP_RETURN,
                            viewModel.glpiUser.value!!,
                            viewModel.configGapp.value!!
                        )
                    }

                    // The server returns the trip's total actiontime in seconds, which is frozen
                    // on the faded waypoint badge. The work badge shows the server's current
                    // actualtime "time".
                    if (result["result"].asBoolean) {
                        val resultData =
                            result["array"].asJsonObject["waypoint"].asJsonObject
                        waypointChrono.stop()
                        viewModel.waypoint.value?.apply {
                            actiontime = resultData["actiontime"].asInt
                        }
                        val waypointTime = resultData["actiontime"].asInt
                        applyRunningTimer(waypointChrono, waypointLayout, waypointTime)

                        val currentActualtimeData =
                            result["array"].asJsonObject["actualtime"].asJsonObject["time"]
                        showCurrentBadge(actualtimeChrono, actualtimeLayout, currentActualtimeData.asInt)
                        NotificationHelper.Notifier.clearWaypoint(requireContext())
                    } else {
                        val errorMsg = result["array"].asJsonArray[1].asString
                            .substringBefore(";")
                        this@ActualtimeBottomFragment.showToast(errorMsg, Toast.LENGTH_LONG)
                        // Posting the same state again only re-runs the observer, which re-enables
                        // the buttons so the user can try the return again.
                        viewModel.statusCode.setValue(STATE_TRIP_STARTED)
                    }

                    // On success no status is posted yet, so the buttons stay in loading mode
                    // until the chosen path below finishes.
                    if (result["result"].asBoolean) {
                        // Counts as a round only when the waypoint type is ROUND and both task ids
                        // are equal. That case ends without starting work. Any other successful
                        // return starts work at once.
                        val isRoundsAndActive =
                            (viewModel.waypoint.value?.waypointType == WaypointInstant.WaypointType.WAYPOINT_ROUND) &&
                                (viewModel.waypoint.value?.gappTaskId == viewModel.waypoint.value?.glpiTaskId)

                        if (isRoundsAndActive) {
                            applyPendingBadge(actualtimeChrono, actualtimeLayout)
                            viewModel.statusCode.setValue(STATE_WORK_ENDED)
                        } else {
                            // The application context is taken now, so the callback can show
                            // toasts and notifications without asking the fragment for a context.
                            val appContext = requireContext().applicationContext
                            // Command 0 is the same start request that sendStartRequest sends. It
                            // is repeated here so it can carry savedLocation. On failure the
                            // status falls to ROUND_READY, so the user can start work by hand.
                            ActualtimeTask(
                                command = 0,
                                taskId = viewModel.taskId.value ?: 0,
                                interfaz = object : ApiCallback {
                                    override fun onResponse(
                                        requestCode: Int,
                                        success: Boolean,
                                        error: GlpiApiError,
                                        result: Any?
                                    ) {
                                        if (success) {
                                            val instant = result as ActualtimeInstant
                                            viewModel.copyActualTime(instant)
                                            viewModel.ticketId.value?.let { instant.ticketId = it }
                                            startChronometer(actualtimeChrono, instant.actiontime)
                                            viewModel.statusCode.setValue(STATE_WORK_RUNNING)

                                            NotificationHelper.Notifier.showActualtime(
                                                appContext,
                                                instant,
                                                LocalDateTime.now(),
                                                viewModel.statusMessage.value ?: ""
                                            )
                                        } else {
                                            Toast.makeText(appContext, error.message, Toast.LENGTH_SHORT).show()
                                            viewModel.statusCode.setValue(STATE_ROUND_READY)
                                        }
                                    }
                                },
                                code = 0,
                                userGapp = viewModel.glpiUser.value!!,
                                configGapp = viewModel.configGapp.value!!,
                                location = savedLocation
                            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray<Void>())
                        }
                    }
                }
            }
            STATE_WORK_RUNNING -> {
                // In single-button mode this is always a pause. Only the end button in two-button
                // mode finishes the session.
                sendWaypointRequest(endButtonEnabled && view == buttonEnd)
            }
            STATE_ROUND_READY, STATE_WORK_PAUSED -> {
                // In ROUND_READY the observer has already disabled the end button, so in practice
                // only PAUSED can reach the finish path from here.
                if (endButtonEnabled && view == buttonEnd) {
                    sendWaypointRequest(endButtonEnabled && view == buttonEnd)
                } else {
                    sendStartRequest()
                }
            }
            // No request is sent, and locationPending stays set until the observer next runs.
            STATE_WORK_ENDED -> Unit
        }
    }

    /**
     * Command 1 finishes the session and command 2 pauses it. Both stop the work chronometer and
     * clear its notification before the result is stored.
     */
    private fun sendWaypointRequest(isFinish: Boolean = false) {
        val appContext = requireContext().applicationContext
        val actionType = if (isFinish) 1 else 2

        ActualtimeTask(
            command = actionType,
            taskId = viewModel.taskId.value ?: 0,
            interfaz = object : ApiCallback {
                override fun onResponse(
                    requestCode: Int,
                    success: Boolean,
                    error: GlpiApiError,
                    result: Any?
                ) {
                    if (success) {
                        val instant = result as ActualtimeInstant
                        actualtimeChrono.stop()

                        NotificationHelper.Notifier.clearActualtime(appContext)

                        viewModel.updateActualTime(instant)
                        if (isFinish) {
                            // The isAdded check keeps the faded final-time badge from being drawn
                            // after the sheet has been detached while the request was running.
                            if (isAdded) applyRunningTimer(actualtimeChrono, actualtimeLayout, instant.actiontime)
                            viewModel.statusCode.setValue(STATE_WORK_ENDED)
                        } else {
                            viewModel.statusCode.setValue(STATE_WORK_PAUSED)
                        }
                        // In two-button mode the sheet closes and reports step 2 for a finish or
                        // step 1 for a pause.
                        if (endButtonEnabled) {
                            postStatus(if (isFinish) 2 else 1)
                        }
                    } else {
                        Toast.makeText(appContext, error.message, Toast.LENGTH_SHORT).show()
                        // Only these three states are posted again. A failure in any other state
                        // leaves locationPending set and the buttons disabled until the next
                        // status post.
                        when (viewModel.statusCode.value) {
                            STATE_WORK_PAUSED -> viewModel.statusCode.setValue(STATE_WORK_PAUSED)
                            STATE_WORK_RUNNING -> viewModel.statusCode.setValue(STATE_WORK_RUNNING)
                            STATE_ROUND_READY -> viewModel.statusCode.setValue(STATE_ROUND_READY)
                        }
                    }
                }
            },
            code = 0,
            userGapp = viewModel.glpiUser.value!!,
            configGapp = viewModel.configGapp.value!!,
            location = currentLocation
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray<Void>())
    }

    /**
     * Command 0 serves both the first start and a resume. The chronometer is seeded with the
     * server's accumulated actiontime, so a resume continues from the seconds already worked.
     */
    private fun sendStartRequest() {
        val appContext = requireContext().applicationContext
        ActualtimeTask(
            command = 0,
            taskId = viewModel.taskId.value ?: 0,
            interfaz = object : ApiCallback {
                override fun onResponse(
                    requestCode: Int,
                    success: Boolean,
                    error: GlpiApiError,
                    result: Any?
                ) {
                    if (success) {
                        val instant = result as ActualtimeInstant
                        viewModel.copyActualTime(instant)
                        viewModel.ticketId.value?.let { instant.ticketId = it }

                        startChronometer(actualtimeChrono, instant.actiontime)
                        viewModel.statusCode.setValue(STATE_WORK_RUNNING)

                        // The build flavour decides whether the notification is labelled with the
                        // status message or with the user.
                        if (BuildFlavor.usesTicketTitle()) {
                            NotificationHelper.Notifier.showActualtime(
                                appContext,
                                instant,
                                LocalDateTime.now(),
                                viewModel.statusMessage.value ?: ""
                            )
                        } else {
                            NotificationHelper.Notifier.showActualtimeForUser(
                                appContext,
                                instant,
                                LocalDateTime.now(),
                                viewModel.glpiUser.value!!
                            )
                        }
                        // In two-button mode a successful start closes the sheet and reports step
                        // 0.
                        if (endButtonEnabled) postStatus(0)
                    } else {
                        Toast.makeText(appContext, error.message, Toast.LENGTH_SHORT).show()
                        // On failure only PAUSED and ROUND_READY are posted again to re-enable the
                        // buttons.
                        when (viewModel.statusCode.value) {
                            STATE_WORK_PAUSED -> viewModel.statusCode.setValue(STATE_WORK_PAUSED)
                            STATE_ROUND_READY -> viewModel.statusCode.setValue(STATE_ROUND_READY)
                        }
                    }
                }
            },
            code = 0,
            userGapp = viewModel.glpiUser.value!!,
            configGapp = viewModel.configGapp.value!!,
            location = currentLocation
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *emptyArray<Void>())
    }

    private fun observeStatus() {
        // Effects stack in order: range enable, enableButtons (which also clears locationPending),
        // then the per-state branch. The result is that ROUND_READY ends with only the end button
        // disabled, and WORK_ENDED ends with all three disabled.
        val statusObserver = Observer<Int> { state: Int ->
            if (state in STATE_IDLE..STATE_WORK_PAUSED) {
                buttonCollection.forEach { it.isEnabled = true }
                if (state == STATE_ROUND_READY) {
                    buttonEnd.isEnabled = false
                }
            }
            enableButtons()
            when (state) {
                STATE_IDLE -> {
                    // The trip steps always use the single button, whatever endButtonEnabled is.
                    updateButtonVisibility(false)
                    buttonOnly.text = requireContext().getString(R.string.start_travel)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.green_photo)
                }
                STATE_TRIP_STARTED -> {
                    updateButtonVisibility(false)
                    buttonOnly.text = requireContext().getString(R.string.end_travel)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.red_rating)
                }
                STATE_ROUND_READY -> {
                    updateButtonVisibility(endButtonEnabled)
                    buttonOnly.text = requireContext().getString(R.string.actualtime_start)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.green_photo)
                    buttonStart.text = requireContext().getString(R.string.actualtime_start)
                    buttonStart.backgroundTintList =
                        requireContext().getColorStateList(R.color.green_photo)
                    buttonEnd.text = requireContext().getString(R.string.actualtime_end)
                    buttonEnd.backgroundTintList =
                        requireContext().getColorStateList(R.color.grey_background)
                    buttonEnd.isEnabled = false
                }
                STATE_WORK_RUNNING -> {
                    updateButtonVisibility(endButtonEnabled)
                    buttonOnly.text = requireContext().getString(R.string.actualtime_pause)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.orange_incident_task)
                    buttonStart.text = requireContext().getString(R.string.actualtime_pause)
                    buttonStart.backgroundTintList =
                        requireContext().getColorStateList(R.color.orange_incident_task)
                    buttonEnd.text = requireContext().getString(R.string.actualtime_end)
                    buttonEnd.backgroundTintList =
                        requireContext().getColorStateList(R.color.red_rating)
                }
                STATE_WORK_PAUSED -> {
                    updateButtonVisibility(endButtonEnabled)
                    buttonOnly.text = requireContext().getString(R.string.actualtime_resume)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.green_photo)
                    buttonStart.text = requireContext().getString(R.string.actualtime_resume)
                    buttonStart.backgroundTintList =
                        requireContext().getColorStateList(R.color.green_photo)
                    buttonEnd.text = requireContext().getString(R.string.actualtime_end)
                    buttonEnd.backgroundTintList =
                        requireContext().getColorStateList(R.color.red_rating)
                }
                STATE_WORK_ENDED -> {
                    updateButtonVisibility(endButtonEnabled)
                    buttonOnly.text = requireContext().getString(R.string.actualtime_end)
                    buttonOnly.backgroundTintList =
                        requireContext().getColorStateList(R.color.grey_background)
                    buttonOnly.isEnabled = false
                    buttonStart.text = requireContext().getString(R.string.actualtime_start)
                    buttonStart.backgroundTintList =
                        requireContext().getColorStateList(R.color.grey_background)
                    buttonStart.isEnabled = false
                    buttonEnd.text = requireContext().getString(R.string.actualtime_end)
                    buttonEnd.backgroundTintList =
                        requireContext().getColorStateList(R.color.grey_background)
                    buttonEnd.isEnabled = false
                }
            }
            // This step runs last, so until the first fix arrives every button is grey and
            // disabled, whatever the per-state branch just set.
            if (firstFixPending) {
                buttonCollection.forEach { btn ->
                    btn.isEnabled = false
                    btn.backgroundTintList = requireContext().getColorStateList(R.color.grey_dark)
                }
            }
        }
        viewModel.statusCode.observe(viewLifecycleOwner, statusObserver)
    }

    private fun bindListeners() {
        // The fragment itself formats both chronometers and handles all three buttons, with
        // onClick telling them apart by the current state and by identity with buttonEnd.
        actualtimeChrono.onChronometerTickListener = this
        waypointChrono.onChronometerTickListener = this
        buttonStart.setOnClickListener(this)
        buttonOnly.setOnClickListener(this)
        buttonEnd.setOnClickListener(this)
    }

    /**
     * Rebuilds state from the view model, where the last setValue wins. A closed trip, meaning one
     * with a nonzero actiontime, sets ROUND_READY, which the actualtime branch below may then
     * override.
     */
    private fun refreshTimers() {
        // true mientras el viaje sigue abierto (sin tiempo final)
        val hasWaypointTimer = viewModel.waypoint.value?.let { waypoint ->
            if (waypoint.actiontime != 0) {
                applyRunningTimer(waypointChrono, waypointLayout, waypoint.actiontime)
                viewModel.statusCode.setValue(STATE_ROUND_READY)
                false
            } else {
                showCurrentBadge(waypointChrono, waypointLayout, waypoint.actiontime)
                if (waypoint.runningTimer) {
                    // between(now, offsetTime) is negative when offsetTime is in the past, hence
                    // abs. For a leg that started 125 s ago with actiontime 0, the chronometer
                    // resumes at 125 s, shown as "00h : 02m : 05s".
                    val diff = org.threeten.bp.temporal.ChronoUnit.SECONDS.between(LocalDateTime.now(), waypoint.offsetTime).toInt()
                    val newTime = waypoint.actiontime + abs(diff)
                    startChronometer(waypointChrono, newTime)
                    viewModel.statusCode.setValue(STATE_TRIP_STARTED)
                } else {
                    viewModel.statusCode.setValue(STATE_IDLE)
                }
                true
            }
        } ?: false

        // While the trip is still open, work time only shows as a pending badge and the status
        // stays as the trip set it.
        viewModel.actualTimeInstant.value?.let { actualtime ->
            if (hasWaypointTimer) {
                applyPendingBadge(actualtimeChrono, actualtimeLayout)
            } else {
                if (actualtime.finishTask) {
                    applyRunningTimer(actualtimeChrono, actualtimeLayout, actualtime.actiontime)
                    viewModel.statusCode.setValue(STATE_WORK_ENDED)
                } else {
                    showCurrentBadge(actualtimeChrono, actualtimeLayout, actualtime.actiontime)
                    if (actualtime.runningTimer) {
                        // Adds the seconds since offsetTime to the stored total. For actiontime
                        // 600 and an offsetTime 60 s ago, the chronometer resumes at 660 s, shown
                        // as "00h : 11m : 00s".
                        val diff = org.threeten.bp.temporal.ChronoUnit.SECONDS.between(LocalDateTime.now(), actualtime.offsetTime).toInt()
                        val kept = actualtime.actiontime + abs(diff)
                        startChronometer(actualtimeChrono, kept)
                        viewModel.statusCode.setValue(STATE_WORK_RUNNING)
                    } else {
                        // A stopped session with time already logged counts as paused. With zero
                        // seconds it has never started and counts as ready.
                        if (actualtime.actiontime != 0) {
                            viewModel.statusCode.setValue(STATE_WORK_PAUSED)
                        } else {
                            viewModel.statusCode.setValue(STATE_ROUND_READY)
                        }
                    }
                }
            }
        }
    }

    private fun postStatus(presentState: Int) {
        // dismiss() does not go through onCancel, so resumeScreen is not called on this path. The
        // step is then written to the shared view model's stepCount.
        dismiss()
        viewModel.stepCount.setValue(presentState)
    }

    private fun enableButtons() {
        // Runs on every status change, so any posted status ends a click's loading state.
        locationPending = false
        buttonCollection.forEach { it.isEnabled = true }
    }

    /**
     * The parameter shadows the field. Callers pass either the field or false.
     */
    private fun updateButtonVisibility(endButtonEnabled: Boolean) {
        if (endButtonEnabled) {
            buttonStart.visibility = View.VISIBLE
            buttonEnd.visibility = View.VISIBLE
            buttonOnly.visibility = View.GONE
        } else {
            buttonStart.visibility = View.GONE
            buttonEnd.visibility = View.GONE
            buttonOnly.visibility = View.VISIBLE
        }
    }

    private fun applyPendingBadge(target: Chronometer, targetLayout: ConstraintLayout) {
        targetLayout.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.background_badge_squared_actualtime_pending
        )
        // INVISIBLE keeps the chronometer's space in the badge layout while hiding its text.
        target.visibility = View.INVISIBLE
    }

    private fun applyRunningTimer(
        target: Chronometer,
        targetLayout: ConstraintLayout,
        timeSet: Int?
    ) {
        // Shows a closed total: the pending background, 30% alpha and fixed text in seconds. A
        // null time leaves the previous text as it was.
        targetLayout.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.background_badge_squared_actualtime_pending
        )
        targetLayout.alpha = 0.3f
        target.visibility = View.VISIBLE
        timeSet?.let { target.text = formatElapsedTime(it * 1000L) }
    }

    private fun showCurrentBadge(
        target: Chronometer,
        targetLayout: ConstraintLayout,
        timeSet: Int?
    ) {
        // Switches to the current background. The layout alpha is not touched, so an alpha set
        // earlier by applyRunningTimer stays in place.
        targetLayout.background = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.background_badge_squared_actualtime_current
        )
        target.visibility = View.VISIBLE
        timeSet?.let { target.text = formatElapsedTime(it * 1000L) }
    }

    private fun startChronometer(target: Chronometer, startingTime: Int) {
        // The text is set at once so the first second does not show stale text. The base is moved
        // back by startingTime seconds, so the ticks count on from there. The Int product wraps
        // above 2,147,483 s (about 596 h).
        target.text = formatElapsedTime(startingTime * 1000L)
        target.base = SystemClock.elapsedRealtime() - (startingTime * 1000)
        target.start()
    }

    /**
     * Splits milliseconds into hours, minutes and whole seconds, padding each to two digits, and
     * hours are not capped. For example, 3,725,000 ms gives 1 h, then 125,000 ms left gives 2 m,
     * then 5,000 ms gives 5 s, so the result is "01h : 02m : 05s".
     */
    private fun formatElapsedTime(startingTime: Long): String {
        val hours = startingTime / 3_600_000
        val remaining = startingTime - 3_600_000 * hours
        val minutes = remaining / 60_000
        val seconds = remaining - 60_000 * minutes
        val secondsWhole = seconds / 1000

        return "${if (hours < 10) "0$hours" else hours}h : ${
            if (minutes < 10) "0$minutes" else minutes
        }m : ${if (secondsWhole < 10) "0$secondsWhole" else secondsWhole}s"
    }
}
