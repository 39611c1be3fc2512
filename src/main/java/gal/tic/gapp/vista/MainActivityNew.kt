/*
 * Drives the main screen: a navigation drawer that switches between four ticket lists and a
 * planning calendar, a second drawer that edits the status, sort and date filter of the current
 * list, and buttons for new tickets, jumping to a ticket by number and plugin shortcuts. Each
 * server call goes through TicketApiLauncher or AppActions with this activity as ApiCallback and a
 * REQUEST_ code, and onResponse dispatches each reply by that code, often starting the next call
 * of a chain. The user and config read from the intent in onCreate are passed to every call and
 * changed in place as profile, entity and recursion change. Each ticket section keeps its own
 * FilterStatus; actualFilter points at the current one, the filter widgets are synced from it
 * before each load and written back into it when the filter is applied. The helper classes above
 * the activity hold click and observer logic that reaches back into its public members.
 */
package gal.tic.gapp.vista

import android.content.DialogInterface
import android.view.View
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import app.cyravia.util.CustomDialog
import app.cyravia.util.TicketApiLauncher
import androidx.lifecycle.whenResumed
import com.google.android.material.textfield.TextInputLayout
import gal.tic.gapp.full.WhiteLabel.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.IdRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.gson.JsonParser
import com.squareup.picasso.Picasso
import app.adapter.TicketAdapter
import app.auth.GoogleSignInHelper
import app.calendar.CalendarActivityPresenter
import app.callback.ApiCallback
import app.callback.ResultCallback
import app.config.AppConfig
import gal.tic.gapp.controlador.GLPIClass
import gal.tic.gapp.customItems.BaseActivity
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.Entity
import gal.tic.gapp.elementos.FilterStatus
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.elementos.Plugin
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.elementos.SearchableProfile
import gal.tic.gapp.elementos.TamInstant
import gal.tic.gapp.elementos.Ticket
import gal.tic.gapp.elementos.TokenState
import app.html.CircleTransform
import app.html.SessionImageLoader
import app.cyravia.helper.DateFormats
import app.cyravia.helper.PickerTrees
import app.cyravia.helper.VersionUtils
import app.actualtime.ActualtimeBottomFragment
import gal.tic.gapp.ui.MainViewModel
import app.actualtime.SearchableDialog
import app.cyravia.util.AppActions
import app.cyravia.util.AppUtils
import app.cyravia.util.BuildFlavor
import app.cyravia.util.GappSettings
import app.cyravia.util.TicketSearchUrlBuilder
import gal.tic.gapp.utils.NotificationSync
import gal.tic.gapp.utils.TicketLauncher
import java.util.Timer
import java.util.TimerTask
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

private val dialogDismissListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
private val calendarProvider: () -> Calendar = { Calendar.getInstance() }

/**
 * Dismisses the dialog it belongs to; used as the cancel button of the go-to-ticket dialog.
 */
class CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}

/**
 * Opens a numeric input dialog asking for a ticket number and, once a whole number is entered,
 * loads that ticket through the activity. It holds the activity to reach its drawers, its loading
 * dialog and its user and config.
 */
class TicketDialogClickListener(val activity: MainActivityNew) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // A fresh CustomDialog is made on every click, and SubmitClickListener later reads the
        // input view back from this same instance.
        val customDialog = CustomDialog()
        val dialog: AlertDialog = customDialog
            .setCancelable(false,null)
            .setNegativeButton(activity.getString(R.string.cancel), CancelClickListener())
            .setPositiveButton(activity.getString(R.string.go),null)
            .showInputDialog(activity,activity.getString(R.string.gototicket),null, 3)

        // The positive button gets its listener after showInputDialog, so an entry that is empty or
        // not a whole number keeps the dialog open with an error. The dialog closes only when a
        // number has been entered.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SubmitClickListener(customDialog, dialog))
    }

    // Valida el número introducido y carga el ticket correspondiente.
    inner class SubmitClickListener(val customDialog: CustomDialog, val dialog: AlertDialog) : View.OnClickListener {
        /**
         * Runs each time the positive button is pressed; a rejected entry only sets an error on
         * the input field and leaves the dialog up for another try.
         */
        override fun onClick(v: View?) {
            val textInput = customDialog.getView()?.findViewById<TextInputLayout>(R.id.numeric_textinput)
            val editText = textInput?.editText

            // Text that is empty or not a valid Int is rejected here. The text is turned into an
            // Int with toInt later, inside the coroutine.
            if (editText?.text.toString().toIntOrNull() == null) {
                textInput?.error = activity.getString(R.string.error_empty_field)
            } else {
                // Before leaving for the ticket, unapplied edits in the filter drawer are thrown
                // away and both drawers are closed, so the main screen is tidy when the user comes
                // back.
                activity.restoreFilterViews()
                if (activity.drawerLayout.isDrawerOpen(GravityCompat.START))
                    activity.drawerLayout.closeDrawer(GravityCompat.START)
                if (activity.drawerLayout.isDrawerOpen(GravityCompat.END))
                    activity.drawerLayout.closeDrawer(GravityCompat.END)

                // The loading dialog is made once and kept on the activity; the
                // REQUEST_TICKET_BY_ID branch of onResponse hides it and onDestroy dismisses it.
                if (activity.progressDialog == null)
                    activity.progressDialog = CustomDialog.createLoadingDialog(activity)
                activity.progressDialog?.show()

                // The coroutine is tied to the activity's lifecycle and whenResumed suspends the
                // block while the activity is not resumed, so the request is only sent while the
                // screen is in the foreground; the one-second delay runs inside that window.
                activity.lifecycleScope.launch {
                    activity.whenResumed {
                        delay(1000)
                        // The number is read from the field again here, after the delay, and
                        // stored on the activity so a failed reply can still name it when asking
                        // for the missing right; the reply comes back to onResponse as
                        // REQUEST_TICKET_BY_ID.
                        activity.searchedTicketId = editText?.text.toString().toInt()
                        TicketApiLauncher.fetchTicket(
                            activity.searchedTicketId,
                            activity,
                            MainActivityNew.REQUEST_TICKET_BY_ID,
                            activity.userGapp,
                            activity.configGapp
                        )
                    }
                }
                // The input dialog closes right away, before the coroutine has run, while the
                // loading dialog stays up until the reply arrives.
                dialog.dismiss()
            }
        }
    }
}

/**
 * Turns a loading state into shrinking or extending the activity's actualtime button. invoke casts
 * its argument to Boolean, so it must be called with a non-null Boolean; anything else throws.
 */
class ActualtimeFabBusy(val owner: MainActivityNew) : Function1<Any?, Unit> {

    override operator fun invoke(boolean: Any?): Unit = setBusy(boolean as Boolean)

    /**
     * true shrinks the button to its icon, false extends it again; the button is reached through
     * the owner's public actualtimeFab.
     */
    fun setBusy(busy: Boolean) {
        if (busy)
            owner.actualtimeFab.shrink()
        else
            owner.actualtimeFab.extend()
    }
}

/**
 * Watches the view model's loading status: only the value 2 counts as busy and shrinks the button,
 * while null and every other value extend it. For example 2 gives setBusy(true) and 0 gives
 * setBusy(false).
 */
class LoadingStateObserver(val owner: ActualtimeFabBusy) : Observer<Int?> {
    override fun onChanged(state: Int?) {
        owner.setBusy(state != null && state == 2)
    }
}

class DefaultFactoryProvider(val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}

class ViewModelStoreProvider(val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}

class MainActivityNew :
    BaseActivity(),
    ApiCallback,
    NavigationView.OnNavigationItemSelectedListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Request codes tie each API call to its branch in onResponse, so each code must stay distinct
     * among the calls this activity makes; TYPE_INCIDENT and TYPE_REQUEST go to AddTicketActivity
     * as its type extra.
     */
    companion object {
        const val REQUEST_COUNTER = 1
        const val REQUEST_OPEN_TICKET = 2
        const val REQUEST_TICKETS = 3
        const val REQUEST_RECURSIVE = 4
        const val REQUEST_PROFILE = 5
        const val REQUEST_ACTIVE_ENTITY = 6
        const val REQUEST_ALERT = 7
        const val REQUEST_ENTITY_LIST = 8
        const val REQUEST_PROFILE_CHANGED = 9
        const val REQUEST_TICKET_ACTIVITY = 10
        const val REQUEST_ADD_TICKET = 11
        const val REQUEST_TICKET_BY_ID = 12
        const val REQUEST_TAM = 13
        const val REQUEST_ACTUALTIME = 14
        const val TYPE_INCIDENT = 1
        const val TYPE_REQUEST = 2
        const val ZERO = "0"
    }

    // ─────────────────────────────────────────────────────────
    // ViewModel
    // ─────────────────────────────────────────────────────────
    val viewModel: MainViewModel by viewModels()

    /**
     * Loading dialog shared with TicketDialogClickListener; it stays null until the go-to-ticket
     * dialog first submits, so the planning-mode calls on it in showLoading do nothing before
     * that.
     */
    var progressDialog: AlertDialog? = null

    /**
     * Both are read from the intent in readIntentExtras before any other step of onCreate uses
     * them, and are passed to every API call and started activity; userGapp is changed in place as
     * entity, recursion and profile change.
     */
    lateinit var configGapp: ConfigGapp
    lateinit var userGapp: GlpiUser

    /**
     * Selectable trees: entitiesList is parsed from the intent and replaced after a profile
     * change, profilesList comes only from the intent, and activeSEntity is the entry matching the
     * user's current entity, set in setupSelectors and refreshed after a recursion change.
     */
    private lateinit var entitiesList: SearchableEntity
    private lateinit var profilesList: SearchableProfile
    private lateinit var activeSEntity: SearchableEntity
    /**
     * Points at one of the four section filters below and is first assigned when updatePluginMenu
     * selects the starting section in onCreate; loadTickets, showLoading and restoreFilterViews
     * read it and throw if it is still unset.
     */
    private lateinit var actualFilter: FilterStatus
    /**
     * Assigned each time a selector is clicked, just before it is shown, so the result callbacks
     * can dismiss the dialog they came from.
     */
    private lateinit var selectorDialog: SearchableDialog
    /**
     * Dates picked in the filter drawer, the start at 00:00:00 and the end at 23:59:00 of the
     * chosen day; null means no date. They only reach the filter through applyFilter.
     */
    private var startDateCache: LocalDateTime? = null
    private var endDateCache: LocalDateTime? = null

    // ─────────────────────────────────────────────────────────
    // Estado mínimo del Activity
    // ─────────────────────────────────────────────────────────
    private var planningMode: Boolean = false
    /**
     * Set when the intent carries a TICKET extra, and cleared in onCreate once that ticket has
     * been requested.
     */
    private var openStartingPoint: Boolean = false
    /**
     * Once a reply reports an invalid session token this stays true and every later reply is
     * dropped, so the login flow is started only once.
     */
    private var tokenExpired: Boolean = false
    private var isFabMenuOpen: Boolean = false
    /**
     * Set in setupSelectors when more than one profile exists; it also keeps the entity selector
     * visible even with a single entity.
     */
    private var multipleProfiles: Boolean = false
    private var multipleEntities: Boolean = false
    /**
     * Whether the TAM warning banner is showing; setWarningHidden keeps it in step so the slide
     * animations only run on a real change.
     */
    private var warningVisible: Boolean = false
    /**
     * Statuses of the filter last loaded through updateSelectedFilterItem; restoreFilterViews puts
     * the checkboxes back to these, and onItemSelected uses savedStatus4 when status 4 is enabled
     * again.
     */
    private var savedStatus1: Boolean = false
    private var savedStatus2: Boolean = false
    private var savedStatus3: Boolean = false
    private var savedStatus4: Boolean = false
    private var savedStatus5: Boolean = false
    private var savedStatus6: Boolean = false
    /**
     * The first onResume follows onCreate, which has already loaded the starting section, so that
     * one resume only flips this to false instead of loading again.
     */
    private var firstResume: Boolean = true
    /**
     * openTicketId and pendingTicketId come from the TICKET and SCREEN extras, SCREEN defaulting
     * to 3, and are sent to TicketActivity as id and starting_point.
     */
    private var openTicketId: Int = 0
    private var pendingTicketId: Int = 0
    /**
     * Ticket number typed into the go-to-ticket dialog; kept for the missing-right request and
     * reset to 0 when the lookup fails.
     */
    var searchedTicketId: Int = 0
    /**
     * Sort direction chosen with the sort icon but not yet applied; applyFilter copies it into
     * actualFilter.
     */
    private var sortAscending: Boolean = true

    // ─────────────────────────────────────────────────────────
    // Vistas
    // ─────────────────────────────────────────────────────────
    private val planningPresenter by lazy { CalendarActivityPresenter(this) }
    /**
     * Each view below is looked up lazily on first use, and every first use here comes after
     * setContentView in onCreate; a lookup before the layout is set would not find the view.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.ticket_toolbar) }
    private val openFilter by lazy { toolbar.findViewById<ImageView>(R.id.openfilter) }
    /**
     * Because the value is cached on first read, this is the colour toggleFilterPanel puts back on
     * the navigation bar each time the FAB menu closes.
     */
    private val defaultNavigationBarColor by lazy { window.navigationBarColor }
    /**
     * Public so TicketDialogClickListener can close either drawer.
     */
    val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout) }
    private val fabBackground by lazy { findViewById<FrameLayout>(R.id.main_frame_background) }
    private val swipeRefresh by lazy { findViewById<SwipeRefreshLayout>(R.id.main_swipe) }
    private val ticketRecyclerView by lazy { findViewById<RecyclerView>(R.id.vista_reciclada) }
    private val motionLayout by lazy { findViewById<MotionLayout>(R.id.main_motion_layout) }
    private val mainCoordinatorLayout by lazy { findViewById<CoordinatorLayout>(R.id.main_coordinator) }
    private val warningLayout by lazy { findViewById<ConstraintLayout>(R.id.warning) }
    private val noTicketLogo by lazy { findViewById<ImageView>(R.id.no_ticket_logo) }
    private val noTicketLogoText by lazy { findViewById<TextView>(R.id.no_ticket_text) }
    private val processingFab by lazy { findViewById<FloatingActionButton>(R.id.processing_fab) }
    /**
     * Public so ActualtimeFabBusy can shrink and extend it.
     */
    val actualtimeFab by lazy { findViewById<ExtendedFloatingActionButton>(R.id.alternative_fab) }
    private val requestFab by lazy { findViewById<FloatingActionButton>(R.id.fab_request) }
    private val incidentFab by lazy { findViewById<FloatingActionButton>(R.id.fab_incident) }
    private val incidentLabel by lazy { findViewById<MaterialCardView>(R.id.fab_incident_label) }
    private val requestLabel by lazy { findViewById<MaterialCardView>(R.id.fab_request_label) }
    private val fabOpen: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_open) }
    private val fabClose: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_close) }
    private val rotateForward: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward) }
    private val rotateBackward: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward) }
    private val fadeIn: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.faded_in_background) }
    private val fadeOut: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.faded_out_background) }
    private val swipeUpAnim: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.swipe_up) }
    private val swipeDownAnim: Animation by lazy { AnimationUtils.loadAnimation(this, R.anim.swipe_down) }
    private val navigationView by lazy { findViewById<NavigationView>(R.id.nav_view) }
    private val headerView: View by lazy { navigationView.getHeaderView(0) }
    private val navMenu: Menu by lazy { navigationView.menu }
    /**
     * These badges are the action views of drawer menu items cast to ConstraintLayout, so the
     * menu's action layouts must use that type or the first access throws.
     */
    private val ticketCountView by lazy {
        navMenu.findItem(R.id.drawer_approval_pending).actionView as ConstraintLayout
    }
    private val tamBadge by lazy {
        navMenu.findItem(R.id.drawer_plugins_tam).actionView as ConstraintLayout
    }
    private val tamAdviceText by lazy { tamBadge.findViewById<TextView>(R.id.tam_text) }
    private val actualtimeBadge by lazy {
        navMenu.findItem(R.id.drawer_plugins_actualtime).actionView as ConstraintLayout
    }
    private val actualtimeText by lazy { actualtimeBadge.findViewById<TextView>(R.id.actualtime_text) }
    private val counterText by lazy { ticketCountView.findViewById<TextView>(R.id.counter) }
    private val switchRecursive by lazy { headerView.findViewById<SwitchMaterial>(R.id.entity_switch) }
    private val profileSelector by lazy { headerView.findViewById<ConstraintLayout>(R.id.profile_selector) }
    private val profileSelectorText by lazy { headerView.findViewById<TextView>(R.id.profile_selector_text) }
    private val entitySelector by lazy { headerView.findViewById<ConstraintLayout>(R.id.entity_selector) }
    private val entitySelectorText by lazy { headerView.findViewById<TextView>(R.id.entity_selector_text) }
    private val recursiveLogo by lazy { headerView.findViewById<ImageView>(R.id.recursive_logo) }
    /**
     * Drives the hamburger icon and, added as a drawer listener, hears both drawers; closing
     * either one resets the filter widgets to the last applied filter, dropping unapplied edits.
     * runCatching swallows any failure there, such as actualFilter not being set yet.
     */
    private val drawerToggle by lazy {
        object : ActionBarDrawerToggle(
            this@MainActivityNew, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                runCatching { restoreFilterViews() }
            }
        }
    }
    private val filterNavigationView by lazy { findViewById<NavigationView>(R.id.filter_nav_view) }
    private val filterView: View by lazy { filterNavigationView.getHeaderView(0) }
    private val sortingSpinner by lazy { filterView.findViewById<Spinner>(R.id.spinner_sort) }
    private val sortingIcon by lazy { filterView.findViewById<ImageView>(R.id.sort_order) }
    private val applyFilterButton by lazy { filterView.findViewById<ImageView>(R.id.filter_apply) }
    private val resetFilterButton by lazy { filterView.findViewById<ImageView>(R.id.filter_reset) }
    private val startFilterDateLayout by lazy { filterView.findViewById<LinearLayout>(R.id.start_date_layout) }
    private val endFilterDateLayout by lazy { filterView.findViewById<LinearLayout>(R.id.end_date_layout) }
    private val startDateDeleteButton by lazy { filterView.findViewById<ImageView>(R.id.start_date_delete) }
    private val endDateDeleteButton by lazy { filterView.findViewById<ImageView>(R.id.end_date_delete) }
    private val startDateText by lazy { filterView.findViewById<TextView>(R.id.start_date_text) }
    private val endDateText by lazy { filterView.findViewById<TextView>(R.id.end_date_text) }
    private val filterStatus1 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb1) }
    private val filterStatus2 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb2) }
    private val filterStatus3 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb3) }
    private val filterStatus4 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb4) }
    private val filterStatus5 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb5) }
    private val filterStatus6 by lazy { filterView.findViewById<MaterialCheckBox>(R.id.status_cb6) }
    /**
     * Spinner positions follow this order: 0 last update, 1 priority, 2 ttr; the position is
     * stored as the filter's sortOrder, and position 2 also limits the status boxes in
     * onItemSelected.
     */
    private val sortOptions by lazy {
        arrayListOf(
            getString(R.string.last_update),
            getString(R.string.priority),
            getString(R.string.ttr)
        )
    }

    // ─────────────────────────────────────────────────────────
    // Calendario para los pickers de fecha
    // ─────────────────────────────────────────────────────────
    private val calendar: Calendar by lazy { Calendar.getInstance() }

    /**
     * Today's date taken from one Calendar the first time a picker opens; both pickers start on it
     * and it stays fixed for the life of the activity.
     */
    private val minYear: Int by lazy { calendar.get(Calendar.YEAR) }
    private val minMonth: Int by lazy { calendar.get(Calendar.MONTH) }
    private val minDay: Int by lazy { calendar.get(Calendar.DAY_OF_MONTH) }

    /**
     * One filter per ticket section, so switching sections keeps each section's own statuses, sort
     * and dates; applyFilter changes the object actualFilter points at and resetFilter replaces it
     * with a fresh default.
     */
    private var assignedFilter: FilterStatus = FilterStatus.assignedFilter()
    private var myFilter: FilterStatus = FilterStatus.requesterFilter()
    private var techFilter: FilterStatus = FilterStatus.technicianFilter()
    private var approvalFilter: FilterStatus = FilterStatus.approvalFilter()

    // A long click leaves only the pressed status checked
    private val singleStatusListener = View.OnLongClickListener { view ->
        filterStatus1.isChecked = view == filterStatus1
        filterStatus2.isChecked = view == filterStatus2
        filterStatus3.isChecked = view == filterStatus3
        filterStatus4.isChecked = view == filterStatus4
        filterStatus5.isChecked = view == filterStatus5
        filterStatus6.isChecked = view == filterStatus6
        // Returning true consumes the long press, so no normal click follows to toggle the pressed
        // box again.
        true
    }

    // ─────────────────────────────────────────────────────────
    // onCreate
    // ─────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_drawer)

        // Must run first: every following step reads configGapp, userGapp or the entity and
        // profile lists it fills.
        readIntentExtras()
        SessionImageLoader.init(this, configGapp, userGapp)
        setupSortSpinner()
        // Needs the lists from readIntentExtras and sets activeSEntity, which the new-ticket
        // buttons read.
        setupSelectors()
        setupListeners()
        // The view model's loading status shrinks the actualtime button while it equals 2 and
        // extends it otherwise.
        viewModel.loadingStatus.observe(this, LoadingStateObserver(ActualtimeFabBusy(this)))
        updateUserHeader()
        // With firstRun the starting section is selected here, which goes through
        // onNavigationItemSelected and selectSection, sets actualFilter and starts the first
        // ticket load; the first onResume then skips its own reload.
        updatePluginMenu(firstRun = true)

        // The flag is cleared so this runs once per creation, and an id of 0 fetches nothing.
        if (openStartingPoint) {
            openStartingPoint = false
            if (openTicketId != 0) {
                GLPIClass.reset()
                // TicketActivity needs the ticket loaded first; REQUEST_OPEN_TICKET opens it.
                TicketApiLauncher.fetchTicket(openTicketId, this, REQUEST_OPEN_TICKET, userGapp, configGapp)
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // onResume
    // ─────────────────────────────────────────────────────────
    @SuppressLint("SetTextI18n")
    override fun onResume() {
        // Any open FAB menu is closed first, for instance when coming back from AddTicketActivity.
        if (isFabMenuOpen) toggleFilterPanel()

        // The TAM status is asked for on every resume, so the banner and badge follow changes made
        // elsewhere.
        checkTam()

        // In planning mode only the calendar reloads, and only when the checked item of the
        // drawer's first submenu has the planning title; in ticket mode the list and notifications
        // reload. Either way the first resume after onCreate is skipped.
        if (planningMode) {
            if (!firstResume) {
                val subMenu = navMenu.getItem(0).subMenu
                for (i in 0 until subMenu.size()) {
                    val item = subMenu.getItem(i)
                    // Items are matched by their visible title against the planning string, not by
                    // id.
                    val isPlanning = item.toString() == getString(R.string.planning)
                    if (item.isChecked and isPlanning) {
                        planningPresenter.reloadCalendar()
                    }
                }
            } else {
                firstResume = !firstResume
            }
        } else {
            if (!firstResume) {
                loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
                NotificationSync.refresh()
            } else {
                firstResume = !firstResume
            }
        }

        // Actualtime
        val ticketId = getSharedPrefs().getInt("actualtime_ticket", 0)
        // The actualtime entry shows only for non-helpdesk users on the full flavor with a stored
        // actualtime ticket and the plugin active; any exception from the plugin lookup counts as
        // inactive. A stored ticket of 0 hides it whatever the plugin says.
        val actualtimeActive = runCatching {
            (ticketId != 0) and configGapp.plugins[Plugin.ACTUALTIME_ID].isActive
        }.getOrDefault(false)
        val full = BuildFlavor.isFull()
        val showActualtime = userGapp.isNotHelpdesk and full and actualtimeActive
        navMenu.findItem(R.id.drawer_plugins_actualtime).isVisible = showActualtime
        if (showActualtime) {
            // The badge shows the stored ticket, so ticket 42 is shown as "#42".
            actualtimeText.text = "#$ticketId"
        }

        // Swipe-to-refresh calls onResume directly, so the spinner is stopped here once the reload
        // has been requested, not when it finishes.
        if (swipeRefresh.isRefreshing) swipeRefresh.isRefreshing = false

        super.onResume()
    }

    // ─────────────────────────────────────────────────────────
    // ApiCallback
    // ─────────────────────────────────────────────────────────
    override fun onResponse(requestCode: Int, valid: Boolean, glpiApiError: GlpiApiError, result: Any?) {
        // After a token expiry has been handled the activity is finishing, so every later reply is
        // ignored.
        if (tokenExpired) return

        // Errores de token → vuelta al login
        if ("ERROR_SESSION_TOKEN_INVALID" == glpiApiError.getCode("")) {
            // An invalid session token on any request ends the session: the error is shown only in
            // debug builds, the token is expired and this activity finishes.
            if (BuildFlavor.isDebug()) AppUtils.showError(this, glpiApiError.message)
            tokenExpired = true
            AppActions.expireToken(this, TokenState(userGapp, 0, 0))
            finish()
            return
        }

        // Several branches chain: a profile change goes REQUEST_PROFILE, then
        // REQUEST_PROFILE_CHANGED, then REQUEST_ENTITY_LIST, then REQUEST_ACTIVE_ENTITY, which
        // rebuilds the selectors and reloads; each failure along the way shows the error with its
        // code and ends the loading state.
        when (requestCode) {
            REQUEST_COUNTER -> {
                if (valid) {
                    // On success result must be the pending count as an Int; the badge is shown
                    // for 1 or more and hidden for 0.
                    val count = result as Int
                    ticketCountView.visibility = if (count >= 1) View.VISIBLE else View.GONE
                    counterText.text = count.toString()
                } else {
                    ticketCountView.visibility = View.GONE
                    // A host lookup failure is recognised by this text in the message and gets a
                    // connection snackbar instead of the error dialog.
                    if (glpiApiError.message.contains("No address associated with hostname")) {
                        AppUtils.showSnackbar(motionLayout, getString(R.string.check_connection))
                    } else {
                        AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    }
                }
            }
            REQUEST_OPEN_TICKET -> {
                // On failure the error is shown and nothing opens; on success the ticket from the
                // intent opens at the screen given by the SCREEN extra.
                if (!valid) return AppUtils.showError(this, "$glpiApiError [$requestCode]")
                val intent = Intent(this, TicketActivity::class.java)
                intent.putExtra("id", openTicketId)
                intent.putExtra("starting_point", pendingTicketId)
                intent.putExtra("CONFIG", configGapp)
                intent.putExtra("USER", userGapp)
                startActivityForResult(intent, REQUEST_TICKET_ACTIVITY)
            }
            REQUEST_TICKETS -> {
                // Every ticket reply, good or bad, ends the loading state, which in ticket mode
                // also rebuilds the list from GLPIClass.tickets.
                showLoading(false)
                if (!valid) {
                    if (glpiApiError.message.contains("No address associated with hostname")) {
                        AppUtils.showSnackbar(motionLayout, getString(R.string.check_connection))
                    } else {
                        AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    }
                }
            }
            REQUEST_RECURSIVE -> {
                // result must be the requested recursion as a Boolean, even on failure. The switch
                // is set back to the user's current recursion; its listener only reacts when the
                // value differs from that, so this sends no new request.
                val recursive = result as Boolean
                switchRecursive.isChecked = userGapp.isRecursive
                if (valid) {
                    recursiveLogo.visibility = if (userGapp.isRecursive) View.VISIBLE else View.GONE
                    // After a successful change the active entry is looked up again by the user's
                    // entity id and the user's entity rebuilt from it, complete name first, before
                    // the list reloads.
                    activeSEntity = SearchableItem.findById(
                        userGapp.entity.id, entitiesList
                    ) as SearchableEntity
                    userGapp.entity = Entity(
                        activeSEntity.id!!,
                        activeSEntity.completeName ?: activeSEntity.name
                    )
                    loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
                } else if (recursive) {
                    recursiveLogo.visibility = View.GONE
                    AppUtils.showError(this, getString(R.string.recursivity_not_allowed))
                    showLoading(false)
                } else {
                    // Any other failure puts the entity label back to the entity that was active
                    // before the selector callback changed it.
                    entitySelectorText.text = activeSEntity.name
                    AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    showLoading(false)
                }
            }
            REQUEST_PROFILE -> {
                if (valid) {
                    // A successful profile switch is followed by a new full session, whose reply
                    // lands in REQUEST_PROFILE_CHANGED.
                    TicketApiLauncher.fetchFullSession(this, REQUEST_PROFILE_CHANGED, userGapp, configGapp)
                } else {
                    AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    showLoading(false)
                }
            }
            REQUEST_ACTIVE_ENTITY -> {
                if (valid) {
                    // The reply carries the recursion flag as text in the message, so only "true"
                    // in any letter case makes the user recursive, and the new entity in result.
                    userGapp.isRecursive = glpiApiError.message.toBoolean()
                    userGapp.entity = result as Entity
                    // Rebuilds both selectors against the refreshed lists and user before the
                    // plugin menu and the data reload.
                    setupSelectors()
                    switchRecursive.isChecked = userGapp.isRecursive
                    recursiveLogo.visibility = if (userGapp.isRecursive) View.VISIBLE else View.GONE
                    updatePluginMenu(firstRun = false)
                    // In planning mode onResume is called directly to reload the calendar;
                    // otherwise the ticket list reloads.
                    if (planningMode) {
                        onResume()
                    } else {
                        loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
                    }
                } else {
                    AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    showLoading(false)
                }
            }
            REQUEST_ALERT -> {
                // Shows the received error in a dialog with a fixed title and an ok button.
                CustomDialog().setPositiveButton("ok", null).show(this, "Titulaso", glpiApiError, 1)
            }
            REQUEST_ENTITY_LIST -> {
                if (valid) {
                    // The new list is also written into this activity's intent under the key
                    // readIntentExtras parses, then the active entities are fetched.
                    val newEntityList = result as String
                    intent.putExtra("ENTITYLIST", newEntityList)
                    entitiesList = PickerTrees.toEntities(JsonParser.parseString(newEntityList).asJsonArray)
                    TicketApiLauncher.fetchActiveEntities(this, REQUEST_ACTIVE_ENTITY, userGapp, configGapp)
                } else {
                    AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    showLoading(false)
                }
            }
            REQUEST_PROFILE_CHANGED -> {
                // The plugin menu is refreshed first in both cases, since a new profile may change
                // which entries the user gets.
                updatePluginMenu(firstRun = false)
                if (valid) {
                    TicketApiLauncher.fetchEntities(this, REQUEST_ENTITY_LIST, userGapp, configGapp)
                } else {
                    AppUtils.showError(this, "$glpiApiError [$requestCode]")
                    showLoading(false)
                }
            }
            REQUEST_TICKET_BY_ID -> {
                if (valid) {
                    GLPIClass.reset()
                    val intent = Intent(this, TicketActivity::class.java)
                    // On success the found ticket's id arrives as text in the message and must
                    // parse as an Int; the ticket opens with starting_point 3.
                    intent.putExtra("id", glpiApiError.message.toInt())
                    intent.putExtra("starting_point", 3)
                    intent.putExtra("USER", userGapp)
                    intent.putExtra("CONFIG", configGapp)
                    startActivity(intent)
                } else {
                    // A missing right in the full flavor leads to a request for access to the
                    // searched ticket; any other failure is shown in a dialog that can't be
                    // cancelled.
                    if (glpiApiError.getCode("") == "ERROR_RIGHT_MISSING" && BuildFlavor.isFull()) {
                        AppActions.requestRight(this, searchedTicketId)
                    } else {
                        CustomDialog()
                            .setPositiveButton(getString(R.string.ok), null)
                            .setCancelable(false, null)
                            .show(this, getString(R.string.error), glpiApiError, 1)
                    }
                    searchedTicketId = 0
                }
                // hide, not dismiss, keeps the loading dialog for the next lookup.
                progressDialog?.hide()
            }
            REQUEST_TAM -> {
                if (valid) {
                    val warningText = findViewById<TextView>(R.id.warning_text)
                    // result must be a TamInstant. On a working day, a total work time at least as
                    // large as the active time, unless both are 0, gives the red extra-time
                    // banner, otherwise the yellow timer banner; for example total 500 and active
                    // 400 gives red, while 0 and 0 gives yellow.
                    val tam = result as TamInstant
                    if (tam.workingDay) {
                        if (tam.totalWorkTime >= tam.activeTime &&
                            (tam.totalWorkTime != 0L || tam.activeTime != 0L)
                        ) {
                            warningText.setText(R.string.tam_extratime)
                            warningText.setTextColor(getColor(R.color.black_generic))
                            warningLayout.setBackgroundColor(getColor(R.color.red_not_found_T))
                            warningLayout.setOnClickListener {
                                AppActions.openTam(this, userGapp, configGapp)
                            }
                            // In the red case the banner is shown while TAM is active and hidden
                            // otherwise; warningVisible keeps the animation from replaying.
                            setTamStatus(tam.active)
                            if (tam.active) {
                                if (!warningVisible) setWarningHidden(false)
                            } else if (warningVisible) {
                                setWarningHidden(true)
                            }
                        } else {
                            warningText.setText(R.string.tam_timer)
                            warningText.setTextColor(getColor(R.color.link_to_app))
                            warningLayout.setBackgroundColor(getColor(R.color.yellow_warning))
                            warningLayout.setOnClickListener {
                                AppActions.openTam(this, userGapp, configGapp)
                            }
                            setTamStatus(tam.active)
                            if (tam.active) {
                                // In the yellow case it is the other way round: the banner is
                                // shown while TAM is not active and hidden while it is.
                                if (warningVisible) setWarningHidden(true)
                            } else if (!warningVisible) {
                                setWarningHidden(false)
                            }
                        }
                    } else {
                        // Outside working days only the drawer badge is hidden; the banner is left
                        // as it was.
                        tamBadge.visibility = View.GONE
                    }
                }
            }
            REQUEST_ACTUALTIME -> {
                if (valid) {
                    // result must be non-null on success; the found actualtime is resumed from the
                    // current time.
                    AppActions.resumeActualtime(this, result!!, LocalDateTime.now(), userGapp)
                }
                // checkActualtime is false so the menu refresh doesn't search again, which would
                // bring the reply straight back to this branch.
                updatePluginMenu(firstRun = false, checkActualtime = false)
            }
            else -> {}
        }
    }

    // ─────────────────────────────────────────────────────────
    // Intent extras
    // ─────────────────────────────────────────────────────────
    private fun readIntentExtras() {
        // Both list extras must hold JSON arrays, since asJsonArray throws otherwise; the parsed
        // trees feed the selectors.
        val entityJson = JsonParser.parseString(intent.getStringExtra("ENTITYLIST"))
        entitiesList = PickerTrees.toEntities(entityJson.asJsonArray)

        val profileJson = JsonParser.parseString(intent.getStringExtra("PROFILELIST"))
        profilesList = PickerTrees.toProfiles(profileJson.asJsonArray)

        // CONFIG and USER are required; a missing one throws here.
        configGapp = intent.getParcelableExtra<ConfigGapp>("CONFIG")!!
        userGapp = intent.getParcelableExtra<GlpiUser>("USER")!!

        // A TICKET extra marks a start that should open that ticket; SCREEN is handed on as its
        // starting point.
        openStartingPoint = intent.hasExtra("TICKET")
        if (openStartingPoint) {
            openTicketId = intent.getIntExtra("TICKET", 0)
            pendingTicketId = intent.getIntExtra("SCREEN", 3)
        }

        isFabMenuOpen = false
        multipleProfiles = false
        // Keeps the original navigation bar colour before the FAB menu changes it
        defaultNavigationBarColor

        // Non-helpdesk users on a server of at least 9.4.0 get an actualtime search whose reply
        // lands in REQUEST_ACTUALTIME.
        if (!userGapp.isHelpdesk and VersionUtils.isServerAtLeast("9.4.0", configGapp)) {
            AppActions.searchActualtime(
                4, callback = this, requestCode = REQUEST_ACTUALTIME,
                user = userGapp, config = configGapp
            )
        }
    }

    // ─────────────────────────────────────────────────────────
    // Setup de selectores
    // ─────────────────────────────────────────────────────────
    private fun setupSelectors() {
        // The profile selector is shown only with two or more profiles.
        if (profilesList.childs.size <= 1) {
            profileSelector.visibility = View.GONE
        } else {
            profileSelector.visibility = View.VISIBLE
            multipleProfiles = true
            var activeProfile: SearchableProfile? = null
            // The loop doesn't stop at a match, so with duplicate ids the last matching profile
            // wins; no match leaves the label empty.
            for (item in profilesList.childs) {
                val id = item.id
                if (id != null && id == userGapp.activeProfileId) {
                    activeProfile = item as SearchableProfile
                }
            }
            profileSelectorText.text = activeProfile?.name
            // activeProfile is captured when setupSelectors runs, so the dialog opens on that
            // profile until setupSelectors runs again after an entity refresh.
            profileSelector.setOnClickListener {
                val callback = object : ResultCallback {
                    override fun onResult(obj: Any) {
                        val item = obj as SearchableProfile
                        // The change is requested only when the pick differs, by equals, from a
                        // profile built from the label's current text; the label is then updated
                        // right away.
                        if (obj != SearchableProfile(profileSelectorText.text.toString())) {
                            item.id?.let { changeProfile(it) }
                            profileSelectorText.text = item.name
                        }
                        selectorDialog.dismiss()
                    }
                }
                selectorDialog = SearchableDialog.Builder(profilesList)
                    .setTitle(getString(R.string.profiles_list))
                    .setLogoRes(R.drawable.icon_relation_user)
                    .setStartingItem(activeProfile)
                    .setClickListener(callback)
                    .build()
                selectorDialog.show(supportFragmentManager, "Profiles")
            }
        }

        // The entity selector is hidden only when there is at most one entity and multipleProfiles
        // is false; with several profiles it stays visible even for one entity.
        if (entitiesList.childs.size <= 1 && !multipleProfiles) {
            entitySelector.visibility = View.GONE
            multipleEntities = false
            val entity = userGapp.entity
            // With the selector hidden, the active entity is still looked up in the list (the
            // user's own entity comes without a name) and built from that entity only if absent.
            activeSEntity = SearchableItem.findById(entity.id, entitiesList) as? SearchableEntity
                ?: SearchableEntity(entity.name).apply { id = entity.id }
        } else {
            entitySelector.visibility = View.VISIBLE
            multipleEntities = true
            // Here the user's entity must be in the list, since the cast to SearchableEntity
            // throws when the lookup finds nothing.
            activeSEntity = SearchableItem.findById(
                userGapp.entity.id, entitiesList
            ) as SearchableEntity
            entitySelectorText.text = activeSEntity.name
            entitySelector.setOnClickListener {
                val callback = object : ResultCallback {
                    override fun onResult(obj: Any) {
                        val entity = obj as SearchableEntity
                        // Picking another entity, or any entity with isSelected set, asks for the
                        // change with isSelected passed as both recursion flags; both sides of or
                        // are evaluated. The label changes at once and a failed REQUEST_RECURSIVE
                        // reply puts it back.
                        if ((entity != activeSEntity) or entity.isSelected) {
                            changeEntity(
                                Entity(entity.id!!, entity.completeName ?: entity.name),
                                entity.isSelected, entity.isSelected
                            )
                            entitySelectorText.text = entity.name
                        }
                        selectorDialog.dismiss()
                    }
                }
                selectorDialog = SearchableDialog.Builder(entitiesList)
                    .setTitle(getString(R.string.entities_list))
                    .setLogoRes(R.drawable.icon_ticket_entity)
                    .setClickListener(callback)
                    .setStartingItem(activeSEntity)
                    .build()
                selectorDialog.show(supportFragmentManager, "Entities")
            }
        }

        // The user's entity name is taken from the active entry, complete name first, so code
        // reading userGapp.entity afterwards sees the list's name.
        userGapp.entity.name = activeSEntity.completeName ?: activeSEntity.name
    }

    private fun setupSortSpinner() {
        // The spinner reports selections to this activity's onItemSelected, which can also run
        // after setSelection is called in code.
        val ad = ArrayAdapter(this, android.R.layout.simple_list_item_1, sortOptions)
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sortingSpinner.adapter = ad
        sortingSpinner.onItemSelectedListener = this

        // The icon only flips the pending direction; it takes effect when the filter is applied.
        sortingIcon.setOnClickListener {
            setSortOrder(!sortAscending)
        }
    }

    // ─────────────────────────────────────────────────────────
    // Listeners
    // ─────────────────────────────────────────────────────────
    private fun setupListeners() {
        // The actualtime button is visible only while the view model reports a running actualtime.
        val actualtimeObserver: (Boolean) -> Unit = { running ->
            actualtimeFab.visibility = if (running) View.VISIBLE else View.GONE
        }
        // The view model gets the same user and config objects, so changes made to userGapp here
        // are seen through it too.
        viewModel.user.value = userGapp
        viewModel.config.value = configGapp

        // The actualtime button shrinks again three seconds after being extended
        var shrinkTask: TimerTask? = null
        var shrinkTimer: Timer? = null
        // Pressing the extended button shrinks it, cancels any pending auto-shrink and opens the
        // actualtime bottom sheet; pressing it while shrunk only extends it and schedules a
        // shrink. The task and timer are captured variables shared by all clicks.
        actualtimeFab.setOnClickListener { view ->
            val button = view as ExtendedFloatingActionButton
            if (button.isExtended) {
                button.shrink()
                shrinkTask?.cancel()
                shrinkTimer?.cancel()
                val bottomSheet = ActualtimeBottomFragment.newInstance(Bundle.EMPTY, false)
                bottomSheet.setHostActivity(this)
                bottomSheet.show(supportFragmentManager, "bottom_actualtime")
            } else {
                button.extend()
                // A new non-daemon timer per extension; its task cancels the timer when it fires
                // and shrinks the button through runOnUiThread, since a TimerTask runs on the
                // timer's own thread.
                val timer = Timer("ShrinkButton", false)
                val task = object : TimerTask() {
                    override fun run() {
                        timer.cancel()
                        runOnUiThread { (view as ExtendedFloatingActionButton).shrink() }
                    }
                }
                timer.schedule(task, 3000L)
                shrinkTask = task
                shrinkTimer = timer
            }
        }
        viewModel.actualtime.observe(this, actualtimeObserver)
        // The button starts shrunk until it is pressed.
        actualtimeFab.shrink()

        // Tapping the dimmed background or the main button toggles the FAB menu.
        fabBackground.setOnClickListener { toggleFilterPanel() }
        processingFab.setOnClickListener { toggleFilterPanel() }
        filterView.findViewById<MaterialButton>(R.id.filter_close).setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END, true)
        }
        // Each button and its label open AddTicketActivity with the same type, 2 for requests and
        // 1 for incidents.
        requestFab.setOnClickListener(newTicketListener(TYPE_REQUEST))
        requestLabel.setOnClickListener(newTicketListener(TYPE_REQUEST))
        incidentFab.setOnClickListener(newTicketListener(TYPE_INCIDENT))
        incidentLabel.setOnClickListener(newTicketListener(TYPE_INCIDENT))

        ticketRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // No hiding while the toolbar title is the plugins string. Scrolling down more
                // than 2 pixels hides the main button and any upward scroll shows it; a scroll of
                // 1 or 2 pixels down changes nothing.
                if (toolbar.title.toString() == getString(R.string.plugins)) {
                    return
                }
                super.onScrolled(recyclerView, dx, dy)
                if (dy > 2) {
                    processingFab.hide()
                } else if (dy < 0) {
                    processingFab.show()
                }
            }
        })

        // syncState after adding the toggle makes the hamburger icon match the drawer's current
        // state.
        drawerLayout.addDrawerListener(drawerToggle)
        drawerToggle.syncState()

        swipeRefresh.setOnRefreshListener {
            // Refreshing reuses onResume, which reloads the current section.
            onResume()
        }
        swipeRefresh.setColorSchemeResources(R.color.main_swipe)

        recursiveLogo.visibility = if (!userGapp.isRecursive) View.GONE else View.VISIBLE
        switchRecursive.isChecked = userGapp.isRecursive
        // Toggling the switch asks for the same entity with the new recursion. Setting isChecked
        // in code to the user's recursion sends nothing.
        switchRecursive.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != userGapp.isRecursive) changeEntity(userGapp.entity, isChecked, true)
        }

        // Clearing the start date also clears the end date, since an end date only counts with a
        // start date.
        startDateDeleteButton.setOnClickListener { clearStartDate() }
        endDateDeleteButton.setOnClickListener { clearEndDate() }
        startFilterDateLayout.setOnClickListener { showStartDatePicker() }
        endFilterDateLayout.setOnClickListener { showEndDatePicker() }

        filterStatus1.setOnLongClickListener(singleStatusListener)
        filterStatus2.setOnLongClickListener(singleStatusListener)
        filterStatus3.setOnLongClickListener(singleStatusListener)
        filterStatus4.setOnLongClickListener(singleStatusListener)
        filterStatus5.setOnLongClickListener(singleStatusListener)
        filterStatus6.setOnLongClickListener(singleStatusListener)

        openFilter.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.END, true)
        }
        // The go-to-ticket icon sits in the toolbar and opens the numeric dialog.
        toolbar.findViewById<ImageView>(R.id.gototicket).setOnClickListener(TicketDialogClickListener(this))

        // Applying closes the filter drawer first; the reload from applyFilter follows.
        applyFilterButton.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END, true)
            applyFilter()
            Snackbar.make(mainCoordinatorLayout, getString(R.string.filter_applied), Snackbar.LENGTH_SHORT).show()
        }

        resetFilterButton.setOnClickListener {
            drawerLayout.closeDrawer(GravityCompat.END, true)
            resetFilter()
            Snackbar.make(mainCoordinatorLayout, getString(R.string.filter_reset), Snackbar.LENGTH_SHORT).show()
        }

        // Both the main and the filter drawer send item picks to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this)
        filterNavigationView.setNavigationItemSelectedListener(this)
    }

    /**
     * Builds a new listener per call. The new-ticket screen gets the active entity's complete
     * name, or its name when there is none, and toggleFilterPanel then flips the FAB menu, closing
     * it when it was open.
     */
    private fun newTicketListener(type: Int) = View.OnClickListener {
        val intent = Intent(this, AddTicketActivity::class.java)
        intent.putExtra("type", type)
        intent.putExtra("entity", activeSEntity.completeName ?: activeSEntity.name)
        intent.putExtra("CONFIG", configGapp)
        intent.putExtra("USER", userGapp)
        // The result, carrying the new ticket's id, comes back in onActivityResult.
        startActivityForResult(intent, REQUEST_ADD_TICKET)
        toggleFilterPanel()
    }

    // ─────────────────────────────────────────────────────────
    // Setup del header del usuario
    // ─────────────────────────────────────────────────────────
    private fun updateUserHeader() {
        val avatar = headerView.findViewById<ImageView>(R.id.user_image)
        val nombre = headerView.findViewById<TextView>(R.id.real_name)
        val login = headerView.findViewById<TextView>(R.id.login_name)

        // A blank real name puts the login name in the main field and leaves the login field as it
        // is.
        if (userGapp.realName.isNullOrBlank()) {
            nombre.text = userGapp.name
        } else {
            nombre.text = userGapp.realName
            login.text = userGapp.name
        }

        if (BuildFlavor.isFull()) {
            val photoUrl = userGapp.imageUrl
            // In the full flavor a real photo URL, not the default picture path, is remembered per
            // user id and used again when a later login brings no photo; with neither, the default
            // logo is shown. Other flavors always show the app logo.
            if (!photoUrl.isNullOrBlank() && !userGapp.imageUrl.contains("pics/picture.png")) {
                getSharedPrefs().edit().putString("USER_PHOTO_" + userGapp.userId, userGapp.imageUrl).apply()
                Picasso.get().load(userGapp.imageUrl)
                    .placeholder(R.drawable.logo_user)
                    .transform(CircleTransform())
                    .into(avatar)
            } else {
                val savedPhoto = getSharedPrefs().getString("USER_PHOTO_" + userGapp.userId, "")
                if (savedPhoto.isNullOrBlank()) {
                    Picasso.get().load(R.drawable.logo_user)
                        .placeholder(R.drawable.logo_user)
                        .transform(CircleTransform())
                        .into(avatar)
                } else {
                    Picasso.get().load(savedPhoto)
                        .placeholder(R.drawable.logo_user)
                        .transform(CircleTransform())
                        .into(avatar)
                }
            }
        } else {
            avatar.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.logo_svg))
        }

        // Debug: forzar token caducado
        if (BuildFlavor.isDebug()) {
            // Debug builds kill the session on a long press of the avatar, so the next reply goes
            // through the token-expiry path in onResponse.
            avatar.setOnLongClickListener {
                TicketApiLauncher.killSession(userGapp, configGapp)
                AppUtils.showToast(this, "Debug action: Token expired")
                true
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Configuración del menú
    // ─────────────────────────────────────────────────────────
    private fun updatePluginMenu(firstRun: Boolean, checkActualtime: Boolean = true) {
        // Plugins
        navMenu.findItem(R.id.drawer_plugins).isVisible = userGapp.isNotHelpdesk

        // TAM
        val tamActive = runCatching {
            configGapp.plugins[Plugin.TAM_ID].isActive
        }.getOrDefault(false)
        // Each plugin entry needs its plugin active, with any lookup error treated as inactive;
        // all three plugin entries also need the full flavor and a server of at least 9.4.0, and
        // TAM further needs a non-helpdesk user who can sign.
        navMenu.findItem(R.id.drawer_plugins_tam).isVisible =
            tamActive and BuildFlavor.isFull() and userGapp.isNotHelpdesk and
                    userGapp.isCanSign and VersionUtils.isServerAtLeast("9.4.0", configGapp)

        // Fusion Inventory
        val fusionActive = runCatching {
            configGapp.plugins[Plugin.FUSION_ID].isActive
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_fusion).isVisible =
            fusionActive and BuildFlavor.isFull() and VersionUtils.isServerAtLeast("9.4.0", configGapp)

        // Credit tracking
        val creditActive = runCatching {
            configGapp.plugins[Plugin.CREDIT_ID].isActive
        }.getOrDefault(false)
        navMenu.findItem(R.id.drawer_plugins_credit).isVisible =
            creditActive and BuildFlavor.isFull() and VersionUtils.isServerAtLeast("9.4.0", configGapp)

        // Notification log
        navMenu.findItem(R.id.drawer_notification_log).isVisible =
            BuildFlavor.isFull() and VersionUtils.isServerAtLeast("9.4.0", configGapp)

        // Planning
        navMenu.findItem(R.id.drawer_task_planning).isVisible =
            BuildFlavor.isFull() and userGapp.isNotHelpdesk

        // Items de ticket
        navMenu.findItem(R.id.drawer_tech_tickets).isVisible = userGapp.isNotHelpdesk

        // On first run the starting section follows the user kind: non-helpdesk users give 1 and
        // get the technician tickets, others give 0 and get their own tickets.
        if (firstRun) {
            when (if (userGapp.isNotHelpdesk) 1 else 0) {
                0 -> selectDrawerItem(navMenu.findItem(R.id.drawer_my_tickets))
                1 -> selectDrawerItem(navMenu.findItem(R.id.drawer_tech_tickets))
                2 -> selectDrawerItem(navMenu.findItem(R.id.drawer_assigned_tickets))
                3 -> selectDrawerItem(navMenu.findItem(R.id.drawer_approval_pending))
                4 -> {
                    selectDrawerItem(navMenu.findItem(R.id.drawer_task_planning))
                    ticketCountView.visibility = View.GONE
                }
            }
        } else {
            // On later runs actualtime is searched again when allowed unless the caller says not
            // to, and a helpdesk user left on the now hidden technician list is moved to their own
            // tickets.
            val actualtimeAllowed = userGapp.isNotHelpdesk and BuildFlavor.isFull() and
                    VersionUtils.isServerAtLeast("9.4.0", configGapp)
            if (actualtimeAllowed && checkActualtime) {
                AppActions.searchActualtime(
                    4, callback = this, requestCode = REQUEST_ACTUALTIME,
                    user = userGapp, config = configGapp
                )
            }

            val selfService = userGapp.isHelpdesk
            if (selfService and navMenu.findItem(R.id.drawer_tech_tickets).isChecked) {
                selectDrawerItem(navMenu.findItem(R.id.drawer_my_tickets))
            }
        }
    }

    private fun selectDrawerItem(menuItem: MenuItem) {
        // Setting the checked item does not fire the navigation listener, so it is called
        // directly. A hidden item falls back to the user's own tickets.
        if (menuItem.isVisible) {
            navigationView.setCheckedItem(menuItem)
            onNavigationItemSelected(menuItem)
        } else {
            navMenu.findItem(R.id.drawer_my_tickets)
                .also { navigationView.setCheckedItem(it) }
                .also { onNavigationItemSelected(it) }
        }
    }

    /**
     * Unchecks whichever of the two ticket items isn't the given one; selectSection calls it
     * together with uncheckOtherItems, which does the same for the first submenu, so the previous
     * item loses its check.
     */
    private fun uncheckTicketItems(@IdRes item: Int) {
        if (item != R.id.drawer_tech_tickets) {
            navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
        }
        if (item != R.id.drawer_my_tickets) {
            navMenu.findItem(R.id.drawer_my_tickets).isChecked = false
        }
    }

    private fun uncheckOtherItems(item: MenuItem) {
        val subMenu = navMenu.getItem(0).subMenu
        for (i in 0 until subMenu.size()) {
            val other = subMenu.getItem(i)
            if (item != other) {
                other.isChecked = false
            }
        }
    }

    /**
     * planningMode is set from isTicket first, because showLoading and onResume branch on it. For
     * ticket items actualFilter is pointed at that section's filter before it is handed to
     * TicketSearchUrlBuilder and loadTickets, which read it.
     */
    private fun selectSection(isTicket: Boolean, button: MenuItem) {
        planningMode = !isTicket
        if (isTicket) {
            actualtimeFab.visibility = View.GONE
        }
        swipeRefresh.isEnabled = isTicket
        uncheckTicketItems(button.itemId)
        uncheckOtherItems(button)
        if (isTicket) {
            // Going to a ticket list clears the calendar's events.
            planningPresenter.clearEvents()
            when (button.itemId) {
                // The approval list can't be sorted or filtered by status, so the spinner and
                // status boxes are disabled.
                R.id.drawer_approval_pending -> {
                    navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
                    setTicketView(true)
                    sortingSpinner.isEnabled = false
                    actualFilter = approvalFilter
                    toolbar.title = getString(R.string.drawer_tab_no3)
                    enableStatusBoxes(false)
                }
                R.id.drawer_assigned_tickets -> {
                    navMenu.findItem(R.id.drawer_tech_tickets).isChecked = false
                    setTicketView(true)
                    sortingSpinner.isEnabled = true
                    actualFilter = assignedFilter
                    toolbar.title = getString(R.string.drawer_tab_no2)
                    enableStatusBoxes(true)
                }
                R.id.drawer_my_tickets -> {
                    setTicketView(true)
                    sortingSpinner.isEnabled = true
                    actualFilter = myFilter
                    toolbar.title = getString(R.string.drawer_tab_no1)
                    enableStatusBoxes(true)
                }
                R.id.drawer_tech_tickets -> {
                    button.isChecked = true
                    setTicketView(true)
                    sortingSpinner.isEnabled = true
                    actualFilter = techFilter
                    toolbar.title = getString(R.string.drawer_tab_no4)
                    enableStatusBoxes(true)
                }
                else -> {}
            }
            openFilter.visibility = View.VISIBLE
            TicketSearchUrlBuilder.applyFilter(actualFilter)
            loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
            // The filter drawer is unlocked for ticket lists and locked closed for planning.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END)
        } else if (button.itemId == R.id.drawer_task_planning) {
            // This branch runs only for the planning item; any other non-ticket item passed to
            // selectSection changes only the mode flag, refresh state and checks.
            setTicketView(false)
            openFilter.visibility = View.GONE
            processingFab.hide()
            toolbar.title = getString(R.string.planning)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END)
            showEmpty(false)
            planningPresenter.setupWeekView()
        }
    }

    /**
     * The same flag goes to the presenter's setWeekViewVisible, and the ticket list's motion
     * layout is visible only when it is true.
     */
    private fun setTicketView(ticketView: Boolean) {
        planningPresenter.setWeekViewVisible(ticketView)
        motionLayout.visibility = if (ticketView) View.VISIBLE else View.GONE
    }

    /**
     * Shows loading and asks for the entity change; the reply comes back as REQUEST_RECURSIVE.
     */
    private fun changeEntity(entidad: Entity, recur: Boolean, onlyRecur: Boolean) {
        showLoading(true)
        TicketApiLauncher.changeEntity(entidad, recur, onlyRecur, this, REQUEST_RECURSIVE, userGapp, configGapp)
    }

    /**
     * The reply comes back as REQUEST_PROFILE and starts the chain that reloads the session and
     * entities.
     */
    private fun changeProfile(profile: Int) {
        showLoading(true)
        TicketApiLauncher.changeProfile(profile, this, REQUEST_PROFILE, userGapp, configGapp)
    }

    /**
     * Asks for the TAM status only when the plugin is known in the config and the user can sign;
     * the reply lands in REQUEST_TAM.
     */
    private fun checkTam() {
        if (configGapp.plugins.indexOfKey(Plugin.TAM_ID) >= 0) {
            if (userGapp.isCanSign) {
                AppActions.getTamStatus(null, 0, this, REQUEST_TAM, userGapp, configGapp)
            }
        }
    }

    // ─────────────────────────────────────────────────────────
    // Carga de tickets
    // ─────────────────────────────────────────────────────────
    private fun loadTickets(filter: String) {
        // Loading while the plugins item is checked puts the screen back in ticket mode first.
        val checkedItem = navigationView.checkedItem
        if (checkedItem != null && checkedItem.itemId == R.id.drawer_plugins) {
            openFilter.visibility = View.VISIBLE
            planningMode = false
            swipeRefresh.isEnabled = true
        }
        // The counter and the list are fetched side by side; only the REQUEST_TICKETS reply ends
        // the loading state. The filter drawer is synced with actualFilter before the search is
        // sent.
        showLoading(true)
        TicketApiLauncher.fetchTicketCount(REQUEST_COUNTER, this, userGapp, configGapp)
        updateSelectedFilterItem(actualFilter)
        TicketApiLauncher.fetchFilteredTickets(filter, this, REQUEST_TICKETS, userGapp, configGapp)
    }

    private fun showLoading(mostrar: Boolean) {
        if (mostrar) {
            // In planning mode loading is only the progress dialog, which may still be null.
            if (planningMode) {
                progressDialog?.show()
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                // In ticket mode both drawers are locked closed, the filter icon is dimmed to 0.2
                // alpha and the drawer arrow to 51 of 255, the same 20 percent, and the list moves
                // to its start state.
                noTicketLogoText.visibility = View.INVISIBLE
                noTicketLogo.visibility = View.INVISIBLE
                ticketRecyclerView.visibility = View.VISIBLE
                openFilter.isEnabled = false
                openFilter.alpha = 0.2f
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                drawerToggle.drawerArrowDrawable.alpha = 51
                drawerToggle.syncState()
                processingFab.hide()
                motionLayout.transitionToStart()
            }
        } else if (planningMode) {
            progressDialog?.hide()
        } else {
            openFilter.isEnabled = true
            openFilter.alpha = 1.0f
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            drawerToggle.drawerArrowDrawable.alpha = 255
            drawerToggle.syncState()
            processingFab.show()
            motionLayout.transitionToEnd()
            // When loading ends the list is rebuilt from GLPIClass.tickets with the filter's sort
            // order; swapAdapter with true recycles the old item views. An empty result shows the
            // placeholder and keeps the main button visible.
            val adapter = TicketAdapter(actualFilter.sortOrder, GLPIClass.tickets, this, userGapp, configGapp)
            ticketRecyclerView.setHasFixedSize(true)
            ticketRecyclerView.layoutManager = LinearLayoutManager(this)
            ticketRecyclerView.swapAdapter(adapter, true)
            showEmpty(adapter.itemCount == 0)
            if (adapter.itemCount == 0) {
                ticketRecyclerView.scrollBy(0, 0)
                processingFab.show()
            }
        }
    }

    /**
     * cond true shows the no-ticket logo and text and hides the list; false does the opposite.
     */
    private fun showEmpty(cond: Boolean) {
        ticketRecyclerView.visibility = if (cond) View.GONE else View.VISIBLE
        noTicketLogo.visibility = if (!cond) View.GONE else View.VISIBLE
        noTicketLogoText.visibility = if (cond) View.VISIBLE else View.GONE
    }

    // ─────────────────────────────────────────────────────────
    // Filtro
    // ─────────────────────────────────────────────────────────
    private fun applyFilter() {
        // Writes the drawer's checkboxes, spinner position and pending direction into the current
        // section's filter object, so that section keeps them.
        actualFilter.isShowNew = filterStatus1.isChecked
        actualFilter.isShowAssigned = filterStatus2.isChecked
        actualFilter.isShowPlanned = filterStatus3.isChecked
        actualFilter.isShowPending = filterStatus4.isChecked
        actualFilter.isShowSolved = filterStatus5.isChecked
        actualFilter.isShowClosed = filterStatus6.isChecked
        actualFilter.sortOrder = sortingSpinner.selectedItemPosition
        actualFilter.isAscending = sortAscending
        // Which dates apply is decided from the label text, not from the caches. dateFilterMode 0
        // means no dates, 2 means a start date only, 1 means both a start and an end date. An end
        // date counts only when a start date is set, because its row is hidden otherwise.
        if (!startDateText.text.toString().equals(getString(R.string.anytime), ignoreCase = true)) {
            actualFilter.startDate = startDateCache
            actualFilter.dateFilterMode = 2
            if (!endDateText.text.toString().equals(getString(R.string.now), ignoreCase = true)) {
                actualFilter.endDate = endDateCache
                actualFilter.dateFilterMode = 1
            } else {
                actualFilter.endDate = null
            }
        } else {
            actualFilter.startDate = null
            actualFilter.endDate = null
            actualFilter.dateFilterMode = 0
        }
        // After the URL builder gets the filter, loadTickets sends the search and writes the same
        // values back into the saved statuses.
        TicketSearchUrlBuilder.applyFilter(actualFilter)
        loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
    }

    private fun resetFilter() {
        // Replaces the current section's filter with its default; with no ticket item checked
        // actualFilter stays as it was and is just reloaded.
        when (navigationView.checkedItem?.itemId) {
            R.id.drawer_my_tickets -> {
                myFilter = FilterStatus.requesterFilter()
                actualFilter = myFilter
                enableStatusBoxes(true)
            }
            R.id.drawer_assigned_tickets -> {
                assignedFilter = FilterStatus.assignedFilter()
                actualFilter = assignedFilter
                enableStatusBoxes(true)
            }
            R.id.drawer_approval_pending -> {
                approvalFilter = FilterStatus.approvalFilter()
                actualFilter = approvalFilter
                enableStatusBoxes(false)
            }
            R.id.drawer_tech_tickets -> {
                techFilter = FilterStatus.technicianFilter()
                actualFilter = techFilter
                enableStatusBoxes(true)
            }
        }
        TicketSearchUrlBuilder.applyFilter(actualFilter)
        loadTickets(TicketSearchUrlBuilder.buildSearchUrl(userGapp))
    }

    /**
     * Status boxes are disabled only for the approval list.
     */
    private fun enableStatusBoxes(cond: Boolean) {
        filterStatus1.isEnabled = cond
        filterStatus2.isEnabled = cond
        filterStatus3.isEnabled = cond
        filterStatus4.isEnabled = cond
        filterStatus5.isEnabled = cond
        filterStatus6.isEnabled = cond
    }

    // ─────────────────────────────────────────────────────────
    // Sort order
    // ─────────────────────────────────────────────────────────
    private fun setSortOrder(order: Boolean) {
        // true shows the up icon and means ascending.
        if (order) {
            sortingIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sort_up_number))
        } else {
            sortingIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sort_down_number))
        }
        sortAscending = order
    }

    /**
     * This can also run after setSelection is called in code, which happens after the checkboxes
     * have been restored. So position 2 clears restored statuses 4 to 6, and any other position
     * puts status 4 back to its saved state. Statuses 5 and 6 are enabled again but their checked
     * state is left as it is.
     */
    override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
        // Sorting by time to resolve only keeps the first three statuses
        if (pos == 2) {
            filterStatus4.isChecked = false
            filterStatus5.isChecked = false
            filterStatus6.isChecked = false
            filterStatus4.isEnabled = false
            filterStatus5.isEnabled = false
            filterStatus6.isEnabled = false
        } else {
            // For example, with saved statuses 4 and 5 checked, moving from position 2 to 0 checks
            // status 4 again, but status 5 stays unchecked until restoreFilterViews runs.
            filterStatus4.isChecked = savedStatus4
            filterStatus4.isEnabled = true
            filterStatus5.isEnabled = true
            filterStatus6.isEnabled = true
        }
    }
    override fun onNothingSelected(p0: AdapterView<*>?) {}

    // ─────────────────────────────────────────────────────────
    // Pickers de fecha
    // ─────────────────────────────────────────────────────────
    private fun showStartDatePicker() {
        // The picker opens on the date taken when the calendar was first read. Its month is
        // 0-based, so both parts are padded to two digits: month index 8 becomes "09" and day 5
        // becomes "05".
        val dlg = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                val dStr = if (d < 10) "0$d" else d.toString()
                val mStr = if (m < 9) "0${m + 1}" else (m + 1).toString()
                // The start is taken at 00:00:00, and the built text must match
                // DateFormats.dateTimeFormatter or parse throws.
                startDateCache = LocalDateTime.parse("$y-$mStr-$dStr 00:00:00", DateFormats.dateTimeFormatter())
                showStartDateLabel()
            }, minYear, minMonth, minDay)
        // The start date can't go past the chosen end date
        dlg.datePicker.maxDate = endDateCache?.atZone(ZoneId.systemDefault())?.toInstant()?.toEpochMilli()
            ?: System.currentTimeMillis()
        // The dialog's buttons exist only after show, so they are coloured afterwards.
        dlg.show()
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.alertdialog_button_accept))
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(getColor(R.color.alertdialog_button_cancel))
    }

    private fun showEndDatePicker() {
        val dlg = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { _, y, m, d ->
                val dStr = if (d < 10) "0$d" else d.toString()
                val mStr = if (m < 9) "0${m + 1}" else (m + 1).toString()
                // The end is taken at 23:59:00 so the chosen day is included up to that minute.
                endDateCache = LocalDateTime.parse("$y-$mStr-$dStr 23:59:00", DateFormats.dateTimeFormatter())
                showEndDateLabel()
            }, minYear, minMonth, minDay)
        // The end can't be later than now.
        dlg.datePicker.maxDate = System.currentTimeMillis()
        val minInstant = startDateCache?.atZone(ZoneId.systemDefault())?.toInstant()
            ?: LocalDateTime.MIN.atZone(ZoneId.systemDefault()).toInstant()
        dlg.datePicker.minDate = minInstant.toEpochMilli()
        dlg.show()
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(getColor(R.color.alertdialog_button_accept))
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(getColor(R.color.alertdialog_button_cancel))
    }

    /**
     * Showing a start date also reveals the end-date row, which stays hidden while no start date
     * is set.
     */
    private fun showStartDateLabel() {
        startDateText.text = startDateCache?.format(DateFormats.display())
        startDateText.setTextColor(ContextCompat.getColor(this, R.color.main_filter_date_selected))
        endFilterDateLayout.visibility = View.VISIBLE
        startDateDeleteButton.visibility = View.VISIBLE
    }

    private fun showEndDateLabel() {
        endDateText.text = endDateCache?.format(DateFormats.display())
        endDateText.setTextColor(ContextCompat.getColor(this, R.color.main_filter_date_selected))
        endDateDeleteButton.visibility = View.VISIBLE
    }

    /**
     * Clears the end date first; applyFilter treats the anytime label text as no start date, so
     * the text set here decides the filter.
     */
    private fun clearStartDate() {
        clearEndDate()
        endFilterDateLayout.visibility = View.GONE
        startDateCache = null
        startDateDeleteButton.visibility = View.GONE
        startDateText.text = getString(R.string.anytime)
        startDateText.setTextColor(ContextCompat.getColor(this, R.color.main_filter_date_unselected))
    }

    /**
     * The now label is what applyFilter reads as no end date.
     */
    private fun clearEndDate() {
        endDateText.text = getString(R.string.now)
        endDateText.setTextColor(ContextCompat.getColor(this, R.color.main_filter_date_unselected))
        endDateCache = null
        endDateDeleteButton.visibility = View.GONE
    }

    // ─────────────────────────────────────────────────────────
    // Animación del menú de los FAB
    // ─────────────────────────────────────────────────────────
    private fun toggleFilterPanel() {
        // Closing puts back the navigation bar colour cached at start, fades the background out,
        // turns the main button back and makes the four new-ticket views unclickable; opening does
        // the reverse with a grey bar.
        if (isFabMenuOpen) {
            window.navigationBarColor = defaultNavigationBarColor
            fabBackground.startAnimation(fadeOut)
            fabBackground.visibility = View.GONE
            val button = processingFab
            button.startAnimation(rotateBackward)
            button.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.main_fab_main_background_selected)
            )
            button.imageTintList = ColorStateList.valueOf(getColor(R.color.main_fab_tint))
            requestFab.startAnimation(fabClose)
            requestFab.isClickable = false
            requestLabel.startAnimation(fabClose)
            requestLabel.isClickable = false
            incidentFab.startAnimation(fabClose)
            incidentFab.isClickable = false
            incidentLabel.startAnimation(fabClose)
            incidentLabel.isClickable = false
        } else {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.grey_background_T)
            fabBackground.startAnimation(fadeIn)
            fabBackground.visibility = View.VISIBLE
            val button = processingFab
            button.startAnimation(rotateForward)
            button.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.main_fab_main_background_unselected)
            )
            button.imageTintList = ColorStateList.valueOf(getColor(R.color.fab_tint))
            requestFab.startAnimation(fabOpen)
            requestFab.isClickable = true
            requestLabel.startAnimation(fabOpen)
            requestLabel.isClickable = true
            incidentFab.startAnimation(fabOpen)
            incidentFab.isClickable = true
            incidentLabel.startAnimation(fabOpen)
            incidentLabel.isClickable = true
        }
        // The flag flips last, so each call reverses whatever state it started from.
        isFabMenuOpen = !isFabMenuOpen
    }

    // ─────────────────────────────────────────────────────────
    // Actualización de vistas tras cambio de filtro
    // ─────────────────────────────────────────────────────────
    private fun updateSelectedFilterItem(filter: FilterStatus) {
        // Statuses are set before setSelection so that, if the selection changes and
        // onItemSelected runs, position 2 can still clear statuses 4 to 6.
        filterStatus1.isChecked = filter.isShowNew
        filterStatus2.isChecked = filter.isShowAssigned
        filterStatus3.isChecked = filter.isShowPlanned
        filterStatus4.isChecked = filter.isShowPending
        filterStatus5.isChecked = filter.isShowSolved
        filterStatus6.isChecked = filter.isShowClosed
        // These copies are what restoreFilterViews and onItemSelected fall back on.
        savedStatus1 = filter.isShowNew
        savedStatus2 = filter.isShowAssigned
        savedStatus3 = filter.isShowPlanned
        savedStatus4 = filter.isShowPending
        savedStatus5 = filter.isShowSolved
        savedStatus6 = filter.isShowClosed
        sortingSpinner.setSelection(filter.sortOrder)
        setSortOrder(filter.isAscending)

        // Dates are restored through the same helpers the pickers use, so labels and delete
        // buttons match; clearing the start also clears the end, which is then set again from the
        // filter when it has one.
        if (filter.startDate == null) {
            clearStartDate()
        } else {
            startDateCache = filter.startDate
            showStartDateLabel()
        }
        if (filter.endDate == null) {
            clearEndDate()
        } else {
            endDateCache = filter.endDate
            showEndDateLabel()
        }
    }

    /** Restaura los checkboxes, el orden y las fechas al último filtro aplicado */
    fun restoreFilterViews() {
        // Unlike updateSelectedFilterItem, statuses come from the saved copies while sort and
        // dates come from actualFilter, dropping any unapplied edits.
        filterStatus1.isChecked = savedStatus1
        filterStatus2.isChecked = savedStatus2
        filterStatus3.isChecked = savedStatus3
        filterStatus4.isChecked = savedStatus4
        filterStatus5.isChecked = savedStatus5
        filterStatus6.isChecked = savedStatus6
        sortingSpinner.setSelection(actualFilter.sortOrder)
        setSortOrder(actualFilter.isAscending)

        if (actualFilter.startDate == null) {
            clearStartDate()
        } else {
            startDateCache = actualFilter.startDate
            showStartDateLabel()
        }
        if (actualFilter.endDate == null) {
            clearEndDate()
        } else {
            endDateCache = actualFilter.endDate
            showEndDateLabel()
        }
    }

    // ─────────────────────────────────────────────────────────
    // Acciones de menú
    // ─────────────────────────────────────────────────────────
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Ticket items load a list and the planning item shows the calendar, both through
        // selectSection; the other items start other screens. The start drawer is closed and true
        // returned for every item.
        when (item.itemId) {
            // Logout
            R.id.drawer_logout -> handleLogout()

            // Tickets
            R.id.drawer_approval_pending,
            R.id.drawer_assigned_tickets,
            R.id.drawer_my_tickets,
            R.id.drawer_tech_tickets -> {
                selectSection(true, item)
            }

            // Logs / notificaciones
            R.id.drawer_notification_log -> {
                AppActions.openNotificationLog(this, userGapp, configGapp)
            }

            // Ajustes
            R.id.drawer_options -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                settingsIntent.putExtra("logged", true)
                startActivity(settingsIntent)
            }

            R.id.drawer_plugins -> {
                startActivity(Intent(this, PluginActivity::class.java).apply {
                    putExtra("CONFIG", configGapp)
                    putExtra("USER", userGapp)
                })
            }

            R.id.drawer_plugins_actualtime -> {
                // Opens the ticket stored for actualtime in the preferences, or shows a toast when
                // none is stored.
                if (getSharedPrefs().getInt("actualtime_ticket", 0) == 0) {
                    AppUtils.showToast(this, "Ticket not found")
                } else {
                    TicketLauncher.open(
                        this,
                        getSharedPrefs().getInt("actualtime_ticket", 0),
                        configGapp,
                        userGapp
                    )
                }
            }
            R.id.drawer_plugins_credit -> {
                AppActions.openCredit(this, userGapp, configGapp)
            }
            R.id.drawer_plugins_fusion -> {
                AppActions.openInventory(this, "Fusion Inventory", userGapp, configGapp)
            }
            R.id.drawer_plugins_tam -> {
                AppActions.openTam(this, userGapp, configGapp)
            }

            // Planning
            R.id.drawer_task_planning -> {
                selectSection(false, item)
            }
            else -> selectSection(false, item)
        }

        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    private fun handleLogout() {
        // Ends the server session, clears the stored user, password and logged flag, signs out of
        // Google when a client id is set, then starts the login screen flagged as a logout and
        // finishes.
        TicketApiLauncher.killSession(userGapp, configGapp)
        val editor = getSharedPrefs().edit()
        editor.putString("user", "")
        editor.putString("pass", "")
        editor.putBoolean("logged", false)
        if (AppConfig.GOOGLE_CLIENT_ID != "") {
            editor.putBoolean("googleSignIn", false)
            GoogleSignInHelper().signOut(this)
        }
        editor.apply()
        startActivity(Intent(this, LoginActivity::class.java).apply {
            putExtra("logout", true)
        })
        finish()
    }

    // ─────────────────────────────────────────────────────────
    // TAM
    // ─────────────────────────────────────────────────────────
    private fun setWarningHidden(hide: Boolean) {
        // The flag tracks the banner so the TAM branch only animates real changes.
        if (hide) {
            warningLayout.startAnimation(swipeUpAnim)
            warningLayout.visibility = View.GONE
        } else {
            warningLayout.startAnimation(swipeDownAnim)
            warningLayout.visibility = View.VISIBLE
        }
        warningVisible = !hide
    }

    /**
     * Green badge with the working text for true, red with the off text for false.
     */
    private fun setTamStatus(status: Boolean) {
        tamBadge.background = ContextCompat.getDrawable(
            this,
            if (status) R.drawable.background_badge_squared_green
            else R.drawable.background_badge_squared_red
        )
        tamAdviceText.text = getString(if (status) R.string.working else R.string.off)
    }

    // ═════════════════════════════════════════════════════════
    // Lifecycle
    // ═════════════════════════════════════════════════════════
    override fun onBackPressed() {
        // Back closes the FAB menu first, then the filter drawer, then the main drawer, and only
        // leaves the screen when none is open.
        if (isFabMenuOpen) {
            toggleFilterPanel()
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Dismissing keeps the dialog's window from leaking when the activity goes away with it
        // still shown.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    override fun onStart() {
        // The request timeout is read from the preferences each time the screen starts, 5 when
        // unset.
        configGapp.timeout = getSharedPrefs().getInt("timeout_value", 5)
        // When both settings are on, the rating dialog is shown and a due day two days ahead is
        // stored as text.
        if (GappSettings.isVibrationOn() && getSharedPrefs().getBoolean("rating_ask", false)) {
            val ratingDay = LocalDateTime.now().plusDays(2L)
            getSharedPrefs().edit().putString("rating_due_day", ratingDay.toString()).apply()
            CustomDialog.showRating(this)
        }
        super.onStart()
    }

    // ═════════════════════════════════════════════════════════
    // SharedPreferences del perfil
    // ═════════════════════════════════════════════════════════
    private fun getSharedPrefs(): SharedPreferences =
        getSharedPreferences("perfil", MODE_PRIVATE)

    // ═════════════════════════════════════════════════════════
    // Resultado de actividades
    // ═════════════════════════════════════════════════════════
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a ticket is created the new ticket opens; a missing ticket_id gives 0.
        if (requestCode == REQUEST_ADD_TICKET && resultCode == RESULT_OK) {
            TicketLauncher.open(this, data?.getIntExtra("ticket_id", 0) ?: 0, configGapp, userGapp)
        }
    }
}
