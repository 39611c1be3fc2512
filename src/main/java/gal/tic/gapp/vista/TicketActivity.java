/*
 * Displays one ticket in four bottom-navigation tabs (ticket data, items, processing and history),
 * each a fragment added once to the same container and afterwards hidden or shown rather than
 * replaced. Data arrives asynchronously: every request passes this activity as callback together
 * with a request code, and onResponse records each answer in a nullable Boolean flag, where null
 * means not answered yet. During startup maybeNavigateToStart waits until the flags its starting
 * point needs are set, then opens that tab or finishes the activity, while processing data goes
 * through sendPendingResults, which waits for its whole batch. A floating action menu on the
 * processing tab launches AddEventActivity, and a result code of 1 from it, like onResume and
 * onDone, starts a refresh that passes through the same flags.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.DialogTitle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapter.TicketStatusAdapter;
import app.core.common.fragments.HistoryFragment;
import app.ticket.TicketItemsFragment;
import app.ticket.TicketFragment;
import app.ticket.TicketProcessingFragment;
import app.callback.ApiCallback;
import app.callback.DoneCallback;
import app.actualtime.ActualtimeBottomFragment;
import app.actualtime.TaskViewModel;
import app.cyravia.util.AppActions;
import app.cyravia.util.CustomDialog;
import app.cyravia.util.GappDataCache;
import app.cyravia.util.GappSettings;
import app.cyravia.util.TicketApiLauncher;
import app.cyravia.util.AppUtils;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.HistoryEntry;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.TicketStatus;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TicketActivity extends BaseActivity implements ApiCallback, DoneCallback {
    /**
     * Request codes double as the responseType values onResponse dispatches on and as
     * startActivityForResult codes for AddEventActivity. The numeric order matters: onResponse
     * sends LOAD_FOLLOWUPS (6) through LOAD_DOCUMENT (10) to sendPendingResults with a range
     * check, so renumbering these five would change which answers advance the processing batch.
     */
    public static final int LOAD_TICKET_ID = 1,
            CREATE_DOCUMENT = 2,
            LOAD_TICKET_RELATIONS = 3,
            LOAD_TICKET_ACTORS = 4,
            LOAD_ITEMS = 5,
            LOAD_FOLLOWUPS = 6,
            LOAD_SOLUTIONS = 7,
            LOAD_TASKS = 8,
            LOAD_DOCUMENTS_LIST = 9,
            LOAD_DOCUMENT = 10,
            CREATE_SOLUTION = 11,
            REFRESH_PROCESSING = 12,
            TICKET_STATUS_CHANGED = 13,
            SHOW_HISTORY_TAB = 14,
            CREATE_TASK = 15,
            CREATE_FOLLOWUP = 16,
            TICKET_STATUS_UPDATE = 17;

    //region Variables
    public boolean screenUpdatable;
    public boolean eventOpened;
    /**
     * startupDone turns true only in openStartingTab and gates the startup requests in onStart and
     * the maybeNavigateToStart calls in onResponse. refreshPending is set by onDone so that
     * sendPendingResults refreshes the processing fragment in place instead of switching to it.
     */
    private boolean startupDone, refreshPending;
    /**
     * Status picked in the status dialog, kept until the TICKET_STATUS_UPDATE answer copies it
     * into the current ticket.
     */
    private int selectedStatus = 0;
    /**
     * Mirrors the loading overlay; onBackPressed ignores Back while it is true, and it starts
     * true, so Back does nothing until the first tab is shown.
     */
    private boolean isLoading = true;
    /**
     * Each flag records that its fragment has been added to the container, so the show methods add
     * it only once and later just hide and show it.
     */
    private boolean ticketFragmentAdded = false;
    private boolean itemsFragmentAdded = false;
    private boolean processingFragmentAdded = false;
    private boolean historyFragmentAdded = false;
    /**
     * Set by the first invalid-session answer; from then on onResponse drops every answer while
     * the activity finishes.
     */
    private boolean sessionErrorHandled = false;

    /**
     * Answer flags hold three values: null while the request is outstanding, then true or false
     * for its result. ticketLoaded is assigned only in onCreate, to true, so the checks on it pass
     * from then on.
     */
    private Boolean ticketLoaded = null;
    private Boolean followupsOk = null;
    private Boolean solutionsOk = null;
    private Boolean tasksOk = null;
    private Boolean documentListOk = null;
    private Boolean documentsOk = null;
    private Boolean statusChangeOk = null;
    private Boolean actorsOk = null;
    private Boolean relationsOk = null;
    private Boolean itemsOk = null;
    /**
     * Set to true by sendPendingResults when the processing batch completes before startup;
     * maybeNavigateToStart requires it only for starting point 3.
     */
    private Boolean pendingStart = null;
    /**
     * Whether the processing FAB menu is expanded; toggleFabMenu flips it only while the
     * processing fragment is current.
     */
    private boolean fabMenuOpen;

    /**
     * Error texts of the failed processing requests, appended by sendPendingResults after the
     * matching FAIL header.
     */
    private String documentListError = "";
    private String solutionsError = "";
    private String followupsError = "";
    private String tasksError = "";
    private String documentsError = "";

    private ConfigGapp config;
    /**
     * startingPoint chooses the requests sent in onStart and the tab opened by openStartingTab: 1
     * ticket, 2 items, 3 processing, 4 history; the intent default is 3.
     */
    private int startingPoint, ticketId;
    private GlpiUser user;

    public Toolbar toolbar;
    private FloatingActionButton processingFab, documentsFab, followupFab, solutionFab, taskFab;
    private MaterialCardView documentLabel, solutionLabel, taskLabel, followupLabel;
    private Animation fabOpenAnim, fabCloseAnim, fabRotateForwardAnim, fabRotateBackwardAnim, fadedInBackgroundAnim, fadedOutBackgroundAnim;
    private BottomNavigationView bottomNav;
    private FrameLayout backgroundFrame;
    private Window window;
    private TaskViewModel viewModel;
    /**
     * Navigation bar color captured in bindViews and restored when the FAB menu closes, after
     * opening darkened it.
     */
    private int originalNavigationBarColor;

    /**
     * History rows from the SHOW_HISTORY_TAB answer; the history menu item stays hidden until that
     * answer succeeds.
     */
    private ArrayList<HistoryEntry> historyEntries;
    private AlertDialog actionDialog;
    private ImageView statusIcon;
    private View progressView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView loadingText;
    private FrameLayout fragmentContainer;

    /**************************
     *    SETUP FRAGMENTS     *
     **************************/

    private Fragment currentFragment;
    /**
     * Fragments are created once with the activity and reused; openStartingTab and the show
     * methods add them under the tags "1" to "4" in this order.
     */
    private final Fragment ticketFragment = new TicketFragment();
    private final Fragment itemsFragment = new TicketItemsFragment();
    private final Fragment historyFragment = new HistoryFragment();
    private final Fragment processingFragment = new TicketProcessingFragment();

    /**
     * Obtained at construction and used for every add, hide and show transaction in this class.
     */
    private final FragmentManager fragmentManager = getSupportFragmentManager();
    //endregion

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before the history item is hidden, the ViewModel
        // exists before readIntentExtras publishes user and config into it, and the intent is read
        // before the title and subtitle use the current ticket.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_activity);
        viewModel = new ViewModelProvider(this).get(TaskViewModel.class);
        startupDone = false;
        refreshPending = false;
        screenUpdatable = false;
        fabMenuOpen = false;

        bindViews();
        // Oculta la pestaña del historial hasta recibir sus datos
        bottomNav.getMenu().getItem(3).setVisible(false);

        // Overlay and disabled navigation stay on until a show method, reached through
        // openStartingTab, clears them.
        showLoadingOverlay(true);

        readIntentExtras();

        // No request is made for the ticket itself; its data is read from the user passed in the
        // intent, so the flag is marked loaded at once for maybeNavigateToStart and
        // sendPendingResults.
        ticketLoaded = true;
        // user comes from the intent extra; if it or its current ticket is missing, this line
        // throws.
        subtitleView.setText(user.getCurrentTicket().getTitle());
        titleView.setText(getString(R.string.ticket)+" #"+ticketId);

        // History answers as SHOW_HISTORY_TAB whatever the starting point, and only reveals the
        // tab and its badge when it succeeds.
        AppActions.loadHistory(ticketId, this, SHOW_HISTORY_TAB, user, config);

        statusIcon.setBackgroundColor(Color.parseColor("#90FFFFFF"));

        loadFabAnimations();
        setupBackgroundListener();

        // All FABs start hidden; showProcessingFragment and the refresh paths show the main one
        // again only while the ticket status is below 5.
        processingFab.hide();
        documentsFab.hide();
        followupFab.hide();
        solutionFab.hide();
        taskFab.hide();

        setupFabListeners();

        // The toolbar was installed as action bar in bindViews, so requireNonNull throws only if
        // that step did not run.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Observamos las solicitudes de permisos
        viewModel.getLocationRequest().observe(this, this::requestLocationAccess);

    }

    /**
     * Reacts to each location request posted through the ViewModel. With permission and location
     * services on, it opens the actual time sheet; with services off it offers the system location
     * settings; without permission it asks for it, and onRequestPermissionsResult continues the
     * same choice once granted.
     */
    private void requestLocationAccess(Boolean isPrivileged) {
        if (
                hasLocationPermission(LOCATION_PERMISSION_REQUEST)
        ) {
            if (isLocationEnabled()) {
                showActualTimeDialog();
            } else {
                showLocationDialog(this::openLocationSettingsFromPrompt, (d, w) -> d.dismiss());
            }
        } else {
            requestLocationPermission(LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can be passed by method reference; the
     * dialog and button arguments are not needed to open the settings screen.
     */
    private void openLocationSettingsFromPrompt(
            DialogInterface dialog,
            int which
    ) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    /**
     * Startup requests are sent from onStart until openStartingTab sets startupDone, so a stop and
     * restart before that point sends them again.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (!startupDone) {
            // Ticket users answer as LOAD_TICKET_ACTORS and set actorsOk. Relations answer as
            // LOAD_TICKET_RELATIONS and set relationsOk. maybeNavigateToStart waits for both, and
            // for itemsOk when the start point is 2.
            switch (startingPoint) {
                // Start points 1, 4 and any unknown value load actors and relations and mark the
                // ticket fragment as current, the one the first show method hides.
                default:
                    currentFragment = ticketFragment;
                    TicketApiLauncher.fetchTicketUsers(ticketId, this, LOAD_TICKET_ACTORS, user, config);
                    TicketApiLauncher.fetchTicketRelations(ticketId, this, LOAD_TICKET_RELATIONS, user, config);
                    // The item is selected before the listener is attached below, so this
                    // selection does not run navigationListener and does not trigger its fetches.
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_ticket);
                    break;
                // Items start only needs the item list; maybeNavigateToStart checks itemsOk for
                // this case.
                case 2:
                    currentFragment = itemsFragment;
                    TicketApiLauncher.fetchTicketItems(ticketId, this, LOAD_ITEMS, user, config);
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_items);
                    break;
                // Processing start also needs the whole processing batch, which reaches
                // maybeNavigateToStart through sendPendingResults and pendingStart.
                case 3:
                    currentFragment = processingFragment;
                    TicketApiLauncher.fetchTicketUsers(ticketId, this, LOAD_TICKET_ACTORS, user, config);
                    TicketApiLauncher.fetchTicketRelations(ticketId, this, LOAD_TICKET_RELATIONS, user, config);
                    TicketApiLauncher.loadTicketDetails(ticketId, this, LOAD_FOLLOWUPS, LOAD_SOLUTIONS, LOAD_TASKS, LOAD_DOCUMENTS_LIST, user, config);
                    bottomNav.setSelectedItemId(R.id.ticket_ticket_menu_processing);
                    break;
            }

            bottomNav.setOnNavigationItemSelectedListener( navigationListener );
        }
    }

    /**
     * After the system restores saved state the activity closes instead of rebuilding its
     * fragments and answer flags.
     */
    @Override
    public void onRestoreInstanceState( @NotNull Bundle savedInstanceState ){
        super.onRestoreInstanceState(savedInstanceState);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // screenUpdatable stays false until a processing batch completes after startup, so
        // returning to the activity refreshes only then; onDone also reloads the processing batch
        // when that tab is current.
        if (screenUpdatable) {
            loadTicketDetail();
            onDone();
            updateStatusIcon();

            // An open FAB menu is closed on return so the backdrop and darkened navigation bar do
            // not stay up.
            if (fabMenuOpen) {
                toggleFabMenu();
            }

        }

    }

    /**
     * elementOrder is the menu position, not an item id; the badge is created on first use and
     * reused afterwards. It is called with 0 for the event count and 3 for the history count.
     */
    private void setBadgeCount(int elementOrder, int number) {

        com.google.android.material.badge.BadgeDrawable badge = bottomNav.getOrCreateBadge(bottomNav.getMenu().getItem(elementOrder).getItemId());

        badge.setNumber(number);
        badge.setBackgroundColor(getColor(R.color.ticket_bottomnav_badge_color));
        badge.setVisible(true);
    }

    /**
     * Tabs whose data is not loaded yet are fetched lazily: the first selection only sends the
     * request and shows the overlay, and the answer shows the fragment. For items, onResponse
     * calls showItemsFragment after startup; for processing, sendPendingResults calls
     * showProcessingFragment because refreshPending is false.
     */
    @SuppressLint("NonConstantResourceId")
    private final BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.ticket_ticket_menu_ticket:
                    showTicketFragment();
                    break;
                case R.id.ticket_ticket_menu_items:
                    if (!itemsFragmentAdded) {
                        TicketApiLauncher.fetchTicketItems(ticketId, TicketActivity.this, LOAD_ITEMS, user, config);
                        showLoadingOverlay(true);
                    } else {
                        showItemsFragment();
                     }

                    break;
                case R.id.ticket_ticket_menu_processing:
                    if (!processingFragmentAdded) {
                        TicketApiLauncher.loadTicketDetails(ticketId, TicketActivity.this, LOAD_FOLLOWUPS, LOAD_SOLUTIONS, LOAD_TASKS, LOAD_DOCUMENTS_LIST, user, config);
                        showLoadingOverlay(true);
                    } else {
                        showProcessingFragment();
                    }
                    break;
                case R.id.ticket_ticket_menu_historical:
                    showHistoryFragment();
                    break;
                // Returning false leaves the selection unchanged for unknown items.
                default:
                    return false;
            }

            return true;
        }
    };

    /**
     * Only the five processing flags are cleared, so the next batch waits again; ticketLoaded and
     * statusChangeOk keep their values, so later batches skip the fetchGlpiConfig step.
     */
    private void resetCallbackFlags() {
        followupsOk = null;
        solutionsOk = null;
        tasksOk = null;
        documentListOk = null;
        documentsOk = null;
    }

    /**
     * Once every processing request has answered, reports the failed ones, inserts the
     * current status into the events list and shows the processing data or continues the startup.
     */
    private void sendPendingResults() {

        /************** NEW Ticket Data sending pending operation *******************/
        if ( followupsOk == null ||
                solutionsOk == null ||
                tasksOk == null ||
                documentListOk == null ||
                documentsOk == null ||
                ticketLoaded == null){
            // Called after each processing answer, so every call but the one that completes the
            // batch returns here.
            return;
        }

        // The batch is complete but the configuration has not answered: it is requested as
        // TICKET_STATUS_CHANGED, whose answer sets statusChangeOk and calls this method again. A
        // failed answer still sets the flag, so the batch continues either way.
        if (statusChangeOk == null){
            TicketApiLauncher.fetchGlpiConfig(this, TICKET_STATUS_CHANGED, user, config);
            return;
        }

        String newStatus, status;
        StringBuilder builder;
        /******************* NEW Status LABEL assignation *********************/
        status = user.getCurrentTicket().getStatusLabel();

        // A status label of "0" is replaced by the fallback label; any other label is used as
        // given.
        if (status.equalsIgnoreCase("0")) {
            newStatus = user.getCurrentTicket().getFallbackStatusLabel();
        } else {
            newStatus = status;
        }

        // Builds one report from all failed requests: each failure adds its header and then its
        // stored error text. For example, with only tasks failing with error E, the report is the
        // tasks header line followed by E and a newline. The flags are known non-null here because
        // of the first check.
        builder = new StringBuilder();
        builder.append(followupsOk ? "" : "FOLLOWUPS: FAIL\n");

        if (!followupsOk){
            builder.append(followupsError);
            builder.append("\n");
        }

        builder.append(solutionsOk ? "" : "SOLUTIONS: FAIL\n");

        if (!solutionsOk){
            builder.append(solutionsError);
            builder.append("\n");
        }

        builder.append(tasksOk ? "" : "    TASKS: FAIL\n");

        if (!tasksOk){
            builder.append(tasksError);
            builder.append("\n");
        }

        builder.append(documentListOk ? "" : "DOCS LIST: FAIL\n");

        if (!documentListOk){
            builder.append(documentListError);
            builder.append("\n");
        }

        builder.append(documentsOk ? "" : "DOCUMENTS: FAIL");

        if (!documentsOk){
            builder.append(documentsError);
            builder.append("\n");
        }

        // Nothing is shown when every request succeeded, as the report stays empty.
        if (! builder.toString().equalsIgnoreCase("")){
            AppUtils.showError(this, builder.toString());
        }

        /**************************************
         * IF THE START UP IS FINISHED REFRESH THE TICKET
         * SHOW THE FRAGMENT
         **************************************/
        // Inserto el nuevo estado.
        setBadgeCount(0, GappDataCache.getEvents().size());
        // The badge on the first item was set before this insertion, so it shows the count without
        // the new entry: with 4 events it shows 4 and the list then holds 5. The entry goes to
        // index 0 of the list held by GappDataCache, so the newest status comes first.
        GappDataCache.getEvents().add(0, new Index(
                        user.getCurrentTicket().getUpdateDate(),
                        newStatus,
                        user.getCurrentTicket().getUpdateUser(),
                        user.getCurrentTicket().getUpdateType(),
                        user.getCurrentTicket().getUpdateDetail()
                )
        );

        // Cleared before branching so the next refresh waits for a full new batch.
        resetCallbackFlags();

        if (startupDone) {

            // refreshPending false means the processing tab was requested from the navigation and
            // is shown now; true means onDone refreshed the already visible fragment, so only its
            // FAB and contents are updated.
            if (!refreshPending) {
                showProcessingFragment();
            } else {
                updateProcessingFab();
            }
            updateStatusIcon();

            // Statuses 5 and 6 use the solved and closed icons in setStatusIcon; the FAB is hidden
            // for them and for any higher value.
            if (user.getCurrentTicket().getStatus() >= 5){
                processingFab.hide();
            } else {
                processingFab.show();
            }

            showLoadingOverlay(false);

            refreshPending = false;
            screenUpdatable = true;

        } else {
            // Before startup the batch only marks itself complete; maybeNavigateToStart decides
            // whether the start tab can open.
            pendingStart = true;
            maybeNavigateToStart();
        }
    }

    /**
     * Abre la pestaña inicial cuando han llegado las respuestas que necesita el punto de
     * partida; en algunos casos cierra la actividad si alguna de ellas ha fallado.
     */
    private void maybeNavigateToStart() {
        // Runs after each startup answer, so it returns without action until every flag of its
        // case is non-null; openStartingTab then sets startupDone, and the callers stop invoking
        // it.
        switch (startingPoint) {
            // Example: with start point 2, a failed LOAD_ITEMS answer sets itemsOk to false, and
            // this call finishes the activity.
            case 2:
                if (ticketLoaded != null && itemsOk != null) {
                    if (ticketLoaded && itemsOk) {
                        openStartingTab(startingPoint);
                    } else {
                        finish();
                    }
                }
                break;

            // pendingStart is set only once sendPendingResults has the whole processing batch and
            // the configuration answer; as in the default case, relationsOk must be present but
            // does not decide the outcome.
            case 3:
                if (ticketLoaded != null && pendingStart != null && actorsOk != null && relationsOk != null) {
                    if (ticketLoaded && actorsOk) {
                        openStartingTab(startingPoint);
                    } else {
                        finish();
                    }
                }
                break;

            default:
                // This covers every start point other than 2 and 3. relationsOk must be non-null,
                // but only ticketLoaded and actorsOk decide between opening the tab and
                // finishing.
                if (ticketLoaded != null && actorsOk != null && relationsOk != null) {
                    if (ticketLoaded && actorsOk) {
                        openStartingTab(startingPoint);
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Opens or closes the FAB menu.
     */
    private void onProcessingFabClick(View view) {
        toggleFabMenu();
    }

    /**
     * This method handles the click event of the followup label.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onFollowupLabelClick(View view) {
        // Event types sent to AddEventActivity are 1 for followups, 0 for documents, 2 for
        // solutions and 3 for tasks, each with its own request code; onActivityResult refreshes
        // when the activity returns result code 1.
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 1);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_FOLLOWUP);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the documents FAB button.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onDocumentsFabClick(View view) {
        // Same extras and request code as the document label, so the small FAB and its label
        // behave identically.
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 0);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_DOCUMENT);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the documents label.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onDocumentLabelClick(View view) {
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 0);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);

        startActivityForResult(intent, CREATE_DOCUMENT);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the solution FAB button.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onSolutionFabClick(View view) {
        // Solution entries are animated and made clickable by toggleFabMenu only when
        // AppUtils.isHelpdeskUser returns false for the user.
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 2);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_SOLUTION);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the solution label.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onSolutionLabelClick(View view) {
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 2);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_SOLUTION);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the task FAB button.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onTaskFabClick(View view) {
        // Same launch as the task label; task entries follow the same helpdesk rule as solution
        // entries in toggleFabMenu.
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 3);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_TASK);

        toggleFabMenu();
    }

    /**
     * This method handles the click event of the task label.
     * It starts the AddEventActivity with the necessary extras.
     */
    private void onTaskLabelClick(View view) {
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 3);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_TASK);

        toggleFabMenu();
    }

    /**
     * Tapping the dimmed backdrop closes the menu.
     */
    private void onBackgroundClick(View view) {
        toggleFabMenu();
    }

    /**
     * setOnClickListener also makes each view clickable; toggleFabMenu then switches clickability
     * with the menu state.
     */
    private void setupFabListeners() {
        //processingFab
        processingFab.setOnClickListener(this::onProcessingFabClick);

        //documentLabel
        documentLabel.setOnClickListener(this::onDocumentLabelClick);

        //documentsFab
        documentsFab.setOnClickListener(this::onDocumentsFabClick);

        //solutionFab
        solutionFab.setOnClickListener(this::onSolutionFabClick);

        //solutionLabel
        solutionLabel.setOnClickListener(this::onSolutionLabelClick);

        //taskFab
        taskFab.setOnClickListener(this::onTaskFabClick);

        //taskLabel
        taskLabel.setOnClickListener(this::onTaskLabelClick);

        //followupLabel
        followupLabel.setOnClickListener(this::onFollowupLabelClick);

        //followupFab
        followupFab.setOnClickListener(this::onFollowupFabClick);

    }

    /**
     * Followup FAB, with the same extras and request code as the followup label.
     */
    private void onFollowupFabClick(View view) {
        Intent intent = new Intent(view.getContext(), AddEventActivity.class);
        intent.putExtra("event_type", 1);
        intent.putExtra("status_ticket", user.getCurrentTicket().getStatus());
        intent.putExtra("ticket", ticketId);
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        startActivityForResult(intent, CREATE_FOLLOWUP);

        toggleFabMenu();
    }

    private void setupBackgroundListener() {
        backgroundFrame.setOnClickListener(this::onBackgroundClick);
    }

    // region FAB Animations
    private void loadFabAnimations() {
        // Loaded once in onCreate; the same open and close animations are started on several views
        // at once.
        fabOpenAnim = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabCloseAnim = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        fabRotateForwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
        fabRotateBackwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
        fadedInBackgroundAnim = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
        fadedOutBackgroundAnim = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);
    }

    private void updateStatusIcon() {
        // Sets the icon for the current status and attaches the status picker to a long press on
        // it.
        try{
            setStatusIcon(user.getCurrentTicket().getStatus());
            statusIcon.setOnLongClickListener(this::showStatusPicker);
        } catch (Exception ex) {
            // On failure the current ticket and the exception are sent to Crashlytics only when
            // GappSettings.isSoundOn() is true; in every case the icon then falls back to the
            // drawable used for status 0.
            if (GappSettings.isSoundOn()) {
                if (user.getCurrentTicket() != null) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(user.getCurrentTicket().toString());
                }
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            }
            setStatusIcon(0);
        }
    }

    /**
     * Used after a refresh started by onDone: the FAB is hidden while the processing fragment
     * redraws through its own onDone, then shown again only for statuses below 5.
     */
    private void updateProcessingFab() {
        processingFab.hide();

        FragmentManager fragManager = getSupportFragmentManager();
        List<Fragment> frags = fragManager.getFragments();

        // Only the first TicketProcessingFragment attached to the manager is notified.
        for (Fragment frag : frags) {
            if (frag instanceof TicketProcessingFragment) {
                ((TicketProcessingFragment) frag).onDone();
                break;
            }
        }

        if (user.getCurrentTicket().getStatus() < 5) {
            processingFab.show();
        }
    }

    /**
     * Maps the status to a drawable: 1 icon_status_new, 2 icon_status_assig, 3
     * icon_status_planned, 4 icon_status_pending, 5 icon_status_solved, 6 icon_status_closed; 0
     * and any other value get icon_solution_type. Example: status 4 shows icon_status_pending.
     */
    private void setStatusIcon(int statusNumber) {
        switch (statusNumber) {
            case 6:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_closed
                        )
                );
                break;
            case 5:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_solved
                        )
                );
                break;
            case 4:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_pending
                        )
                );
                break;
            case 3:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_planned
                        )
                );
                break;
            case 2:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_assig
                        )
                );
                break;
            case 1:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_status_new
                        )
                );
                break;
            default:
                statusIcon.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.icon_solution_type
                        )
                );
                break;
        }
    }

    private void toggleFabMenu() {
        // The menu only opens or closes while the processing fragment is current; on any other tab
        // this call changes nothing, fabMenuOpen included.
        if ( fabMenuOpen && currentFragment instanceof TicketProcessingFragment) {
            window.setNavigationBarColor(originalNavigationBarColor);
            backgroundFrame.startAnimation(fadedOutBackgroundAnim);
            backgroundFrame.setVisibility(View.INVISIBLE);

            processingFab.startAnimation(fabRotateBackwardAnim);
            processingFab.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(
                                    getApplicationContext(),
                                    R.color.ticket_fab_background_unselected
                            )
                    )
            );
            processingFab.setImageTintList(
                    ColorStateList.valueOf(
                            getColor(R.color.main_fab_tint)
                    )
            );

            documentLabel.startAnimation(fabCloseAnim);
            documentLabel.setClickable(false);
            documentsFab.startAnimation(fabCloseAnim);
            documentsFab.setClickable(false);

            // Solution and task entries take part only when AppUtils.isHelpdeskUser(user) is
            // false; otherwise only the followup and document entries open and close.
            if(!AppUtils.isHelpdeskUser(user)) {
                solutionFab.startAnimation(fabCloseAnim);
                solutionFab.setClickable(false);
                solutionLabel.startAnimation(fabCloseAnim);
                solutionLabel.setClickable(false);
                taskFab.startAnimation(fabCloseAnim);
                taskFab.setClickable(false);
                taskLabel.startAnimation(fabCloseAnim);
                taskLabel.setClickable(false);
            }

            followupLabel.startAnimation(fabCloseAnim);
            followupLabel.setClickable(false);

            followupFab.startAnimation(fabCloseAnim);
            followupFab.setClickable(false);

            fabMenuOpen = false;

        } else if (!fabMenuOpen && currentFragment instanceof TicketProcessingFragment) {
            // Opening darkens the navigation bar to match the backdrop; closing restores the color
            // captured in bindViews.
            window.setNavigationBarColor(
                    ContextCompat.getColor(
                            getApplicationContext(),
                            R.color.grey_background_T
                    )
            );
            backgroundFrame.startAnimation(fadedInBackgroundAnim);
            backgroundFrame.setVisibility(View.VISIBLE);

            processingFab.startAnimation(fabRotateForwardAnim);
            processingFab.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(
                                    getApplicationContext(),
                                    R.color.ticket_fab_background_selected
                            )
                    )
            );
            processingFab.setImageTintList(
                    ColorStateList.valueOf(
                            getColor(R.color.fab_tint)
                    )
            );

            followupLabel.startAnimation(fabOpenAnim);
            followupLabel.setClickable(true);

            followupFab.startAnimation(fabOpenAnim);
            followupFab.setClickable(true);

            if(!AppUtils.isHelpdeskUser(user)) {
                solutionFab.startAnimation(fabOpenAnim);
                solutionFab.setClickable(true);
                solutionLabel.startAnimation(fabOpenAnim);
                solutionLabel.setClickable(true);
                taskFab.startAnimation(fabOpenAnim);
                taskFab.setClickable(true);
                taskLabel.startAnimation(fabOpenAnim);
                taskLabel.setClickable(true);
            }
            documentLabel.startAnimation(fabOpenAnim);
            documentLabel.setClickable(true);
            documentsFab.startAnimation(fabOpenAnim);
            documentsFab.setClickable(true);

            fabMenuOpen = true;
        }
    }
    // endregion

    /**************************
     *       ON CLICKS        *
     **************************/

    /**
     * Shows the actual time bottom sheet.
     */
    private void showActualTimeDialog() {

        // Opens the bottom sheet under the tag bottom_actualtime with an empty argument bundle.
        ActualtimeBottomFragment modalBottomSheet = ActualtimeBottomFragment.newInstance(
                Bundle.EMPTY,
                true);
        modalBottomSheet.show(getSupportFragmentManager(), "bottom_actualtime");

    }

    /**
     * Shows a dialog listing the statuses the current ticket may change to.
     */
    private boolean showStatusPicker( View view ){

        // Builds the choices from user.isTransferAllowed(current, target) for targets 1 to 6 in
        // order, marking the entry equal to the current status. Example: current status 2 with
        // only 2 and 4 allowed gives the assigned entry, marked as current, and the pending entry.
        int currentStatus;
        /****************** Initialization of the variables ************************/
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(R.layout.language_window)
                .setTitle(R.string.change_status);

        ArrayList<TicketStatus> statusList = new ArrayList<>();

        currentStatus = user.getCurrentTicket().getStatus();
        // NEW STATUS
        if (user.isTransferAllowed(currentStatus, 1)) {
            statusList.add(
                    TicketStatus.createNew(
                            getString(R.string.ticket_status_no1),
                            currentStatus == 1
                    )
            );
        }
        // ASSIGNED STATUS
        if (user.isTransferAllowed(currentStatus, 2)) {
            statusList.add(
                    TicketStatus.createAssigned(
                            getString(R.string.ticket_status_no2),
                            currentStatus == 2
                    )
            );
        }

        // PLANNED STATUS
        if (user.isTransferAllowed(currentStatus, 3)) {
            statusList.add(
                    TicketStatus.createPlanned(
                            getString(R.string.ticket_status_no3),
                            currentStatus == 3
                    )
            );
        }

        // PENDING STATUS
        if (user.isTransferAllowed(currentStatus, 4)) {
            statusList.add(
                    TicketStatus.createPending(
                            getString(R.string.ticket_status_no4),
                            currentStatus == 4
                    )
            );
        }

        // SOLUTION STATUS
        if (user.isTransferAllowed(currentStatus, 5)) {
            statusList.add(
                    TicketStatus.createSolved(
                            getString(R.string.ticket_status_no5),
                            currentStatus == 5
                    )
            );
        }

        // CLOSED STATUS
        if (user.isTransferAllowed(currentStatus, 6)) {
            statusList.add(
                    TicketStatus.createClosed(
                            getString(R.string.ticket_status_no6),
                            currentStatus == 6
                    )
            );
        }

        final TicketStatusAdapter adapter = new TicketStatusAdapter(this, statusList);
        AlertDialog dialog = builder.create();

        // The dialog is shown before the findViewById calls because AlertDialog inflates its
        // content on show; the title is then restyled, the advertising text of the reused layout
        // hidden and its list filled.
        dialog.show();

        DialogTitle dialogTitle = dialog.findViewById(R.id.alertTitle);
        dialogTitle.setTypeface(null, Typeface.BOLD);
        dialogTitle.setPadding(0, 0, 0, 30);
        dialogTitle.setTextSize(24);
        dialogTitle.setTextColor(getColor(R.color.settings_language_header_text));

        TextView advertising = dialog.findViewById(R.id.language_advertising);
        advertising.setVisibility(View.GONE);

        ListView listView = dialog.findViewById(R.id.language_listview);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(
                (parent, view1, position, id) -> onStatusSelected(adapter, dialog, parent, view1, position, id)
        );

        // Returning true consumes the long press.
        return true;
    }

    private void onStatusSelected(
            TicketStatusAdapter adapter,
            AlertDialog dialog,
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        // Choosing the current status does nothing and leaves the dialog open; any other choice
        // closes it, shows a loading dialog and sends the update, whose answer dismisses that
        // dialog.
        selectedStatus = adapter.getItem(position).getValue();

       if (selectedStatus != user.getCurrentTicket().getStatus()) {
           dialog.cancel();
           actionDialog = CustomDialog.createLoadingDialog(this);
           actionDialog.show();
           TicketApiLauncher.updateTicketStatus(ticketId, selectedStatus, this, TICKET_STATUS_UPDATE, user, config);
       }
    }

    /**
     * Adds the start fragment visible, then its show method finds the added flag set and only
     * swaps visibility, updates the FAB and clears the overlay. A starting point outside 1 to 4
     * adds nothing but still ends startup.
     */
    private void openStartingTab(int startingPoint) {
        switch (startingPoint) {
            case 1:
                Log.d("Pruebesita", "Transacci\u00f3n Fragmento 1");
                // commitAllowingStateLoss is used because this runs from asynchronous answers,
                // possibly after the state was saved, when a plain commit would throw
                // IllegalStateException.
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, ticketFragment, "1")
                        .commitAllowingStateLoss();
                ticketFragmentAdded = true;
                showTicketFragment();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, itemsFragment, "2")
                        .commitAllowingStateLoss();
                itemsFragmentAdded = true;
                showItemsFragment();
                break;
            case 4:
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, historyFragment, "4")
                        .commitAllowingStateLoss();
                historyFragmentAdded = true;
                showHistoryFragment();
                break;
            case 3:
                Log.d("Pruebesita", "Transacci\u00f3n Fragmento 3");
                fragmentManager.beginTransaction()
                        .add(R.id.ticket_fragment_container, processingFragment, "3")
                        .commitAllowingStateLoss();
                processingFragmentAdded = true;
                showProcessingFragment();
                break;
        }
        startupDone = true;
    }

    /**
     * Back first closes an open FAB menu; while the loading overlay is up it is ignored.
     */
    @Override
    public void onBackPressed() {
        if (fabMenuOpen) {
            toggleFabMenu();
        } else if (!isLoading) {
            super.onBackPressed();
        }
    }

    /**
     * Updates the history data and shows the History Fragment.
     * If the History Fragment has not been added yet, it adds it.
     */
    private void showHistoryFragment() {

        // The history entries are handed over before the fragment is shown, also on the first
        // visit before it is added.
        processingFab.hide();

        ((HistoryFragment) historyFragment).updateItems(historyEntries);

        // The first visit adds the fragment hidden, so the following transaction hides the current
        // tab and shows history the same way on every visit.
        if (!historyFragmentAdded) {
            fragmentManager.beginTransaction()
                    .add(R.id.ticket_fragment_container, historyFragment, "4")
                    .hide(historyFragment)
                    .commitAllowingStateLoss();
            historyFragmentAdded = true;
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(historyFragment)
                .commitAllowingStateLoss();

        currentFragment = historyFragment;

        showLoadingOverlay(false);

    }

    /**
     * Re-fetches the ticket; its REFRESH_PROCESSING answer only refreshes the status icon in
     * onResponse.
     */
    private void loadTicketDetail(){
        TicketApiLauncher.fetchTicket(ticketId, TicketActivity.this, REFRESH_PROCESSING, user, config);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOAD_TICKET_ID ||
                requestCode == CREATE_DOCUMENT ||
                requestCode == CREATE_SOLUTION ||
                requestCode == CREATE_TASK ||
                requestCode == CREATE_FOLLOWUP ) {
            // Only result code 1 for the listed request codes triggers a refresh; other codes and
            // results are ignored. The icon is updated at once and again when the
            // REFRESH_PROCESSING answer arrives.
            if (resultCode == 1) {
                loadTicketDetail();
                updateStatusIcon();
                onDone();
            }
        }
    }

    /**
     * Reloads the ticket and the processing data when the processing tab is shown
     * after the startup has finished.
     */
    @Override
    public void onDone(){

        Log.d("GAPP", "screenIsUpdatable -> " + screenUpdatable);

        // Outside the processing tab, or before startup ends, this does nothing. Otherwise
        // screenUpdatable stays false until sendPendingResults finishes, so onResume does not
        // start a second refresh, and refreshPending makes that method update the visible fragment
        // instead of switching to it.
        if (startupDone && currentFragment == processingFragment) {
            screenUpdatable = false;
            processingFab.hide();
            refreshPending = true;
            loadTicketDetail();
            TicketApiLauncher.loadTicketDetails(
                    ticketId,
                    this,
                    LOAD_FOLLOWUPS,
                    LOAD_SOLUTIONS,
                    LOAD_TASKS,
                    LOAD_DOCUMENTS_LIST,
                    user,
                    this.config
            );
            showLoadingOverlay(true);
        }
    }

    /**
     * Wires fragments as they attach: the processing fragment gets this activity as its listener,
     * and the items fragment receives user and config, which readIntentExtras set in onCreate
     * before any fragment is added.
     */
    @Override
    public void onAttachFragment( @NotNull Fragment fragment) {

        if (fragment instanceof TicketProcessingFragment) {
            ((TicketProcessingFragment) fragment).setListener(this);
        } else if (fragment instanceof TicketItemsFragment) {
            ((TicketItemsFragment) itemsFragment).setUserAndConfig(user, config);
        }
    }

    /**
     * Every request made here answers through this method, with its request code as responseType,
     * result as success, resp as error or extra information and jsonResult as payload.
     */
    @Override
    public void onResponse(int responseType, boolean result, @NotNull GlpiApiError resp, Object jsonResult) {

        // Only the first invalid-session response redirects; later ones are ignored.
        if (sessionErrorHandled) {
            return;
        }

        // An invalid session token, whatever the request, expires the token through AppActions
        // with the user and ticket id, then closes the activity.
        if ( TextUtils.equals( "ERROR_SESSION_TOKEN_INVALID", resp.getErrorCode( "" ) ) ) {
            sessionErrorHandled = true;
            AppActions.expireToken(
                    this,
                    new TokenState(user, ticketId, 1)
            );
            finish();
            return;
        }

        switch (responseType) {
            case LOAD_ITEMS:

                if (result) {
                    itemsOk = true;
                } else {
                    itemsOk = false;
                    AppUtils.showError(this, resp.toString());
                }

                // After startup the items tab is shown whether the load succeeded or not; a
                // failure has already shown its error.
                if (!startupDone) {
                    maybeNavigateToStart();
                } else {
                    showItemsFragment();
                }

                break;
            case LOAD_TICKET_RELATIONS:
                // Relations are handed to the ticket fragment only on success; either way
                // relationsOk becomes non-null so startup can proceed.
                if (result) {
                    relationsOk = true;
                    ((TicketFragment) ticketFragment).setRelations((ArrayList) jsonResult);
                } else {
                    relationsOk = false;
                    AppUtils.showError(this, resp.toString());
                }

                Log.d("Pruebesita", "Petici\u00f3n relaciones");

                if (!startupDone) {
                    maybeNavigateToStart();
                }

                break;
            case LOAD_TICKET_ACTORS:
                if (result) {
                    actorsOk = true;
                } else {
                    actorsOk = false;
                    AppUtils.showError(this, resp.toString());
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }

                break;

            case SHOW_HISTORY_TAB:
                // A failure leaves the history tab hidden without an error message.
                if (result) {
                    historyEntries = (ArrayList<HistoryEntry>) jsonResult;
                    bottomNav.getMenu().getItem(3).setVisible(true);
                    setBadgeCount(
                            3,
                            historyEntries.size()
                    );
                }
                break;

            case REFRESH_PROCESSING:
                updateStatusIcon();
                break;

            case LOAD_FOLLOWUPS:
                followupsOk = result;
                if (!result){
                    followupsError = resp.toString();
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }
                break;

            case LOAD_SOLUTIONS:
                solutionsOk = result;
                if (!result){
                    solutionsError = resp.toString();
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }
                break;
            case LOAD_TASKS:
                tasksOk = result;
                if (!result){
                    tasksError = resp.toString();
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }
                break;
            case LOAD_DOCUMENTS_LIST:
                documentListOk = result;
                if (!result){
                    documentListError = resp.toString();
                }
                // documentsOk is settled at once when the list failed or resp reads as one of the
                // two values checked below; otherwise the documents are requested as LOAD_DOCUMENT
                // and documentsOk stays null until that answer, so sendPendingResults keeps
                // waiting.
                if (documentListOk) {
                    if (resp.toString().equalsIgnoreCase("0")){
                        documentsOk = true;
                    }else if (resp.toString().equalsIgnoreCase("2")){
                        documentsOk = true;
                    }else {
                        TicketApiLauncher.fetchJsonArray(this, LOAD_DOCUMENT, user, config);
                    }
                } else {
                    documentsOk = true;
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }

                break;
            case LOAD_DOCUMENT:
                documentsOk = result;
                if (!result){
                    documentsError = resp.toString();
                }

                if (!startupDone) {
                    maybeNavigateToStart();
                }

                break;
            // Any answer, success or not, unblocks sendPendingResults, which the check at the end
            // of this method then calls.
            case TICKET_STATUS_CHANGED:
                statusChangeOk = result;
                updateStatusIcon();
                break;

            case TICKET_STATUS_UPDATE:

                // On success the new status is applied locally, and statuses above 4 hide the FAB
                // as elsewhere. The loading dialog created in onStatusSelected is dismissed on
                // both paths.
                if (result) {
                    user.getCurrentTicket().setStatus(selectedStatus);
                    updateStatusIcon();
                    if (selectedStatus > 4) {
                        processingFab.hide();
                    }
                } else {
                    AppUtils.showError(this, resp.toString());

                }
                actionDialog.dismiss();
                break;
        }

        // Processing answers, LOAD_FOLLOWUPS (6) through LOAD_DOCUMENT (10), and the configuration
        // answer feed sendPendingResults, which returns early until the whole batch is in.
        if ((responseType >= LOAD_FOLLOWUPS && responseType <= LOAD_DOCUMENT)
                || responseType == TICKET_STATUS_CHANGED) {
            sendPendingResults();
        }

    }

    /**
     * Shows the actual time sheet, or asks to enable the location services,
     * once the location permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the location request is handled; a denial, or an empty result from an interrupted
        // request, does nothing.
        if (requestCode != LOCATION_PERMISSION_REQUEST) {
            return;
        }

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {

            if(isLocationEnabled()) { // Activar time
                showActualTimeDialog();
            } else { // Activar Location services

                showLocationDialog((dialog, which) -> {
                    openLocationSettings(dialog, which);
                }, (d, w) -> d.dismiss());
            }

        }
    }

    /**
     * Same action as openLocationSettingsFromPrompt, used by the prompt shown after permission is
     * granted.
     */
    private void openLocationSettings(
            DialogInterface dialog,
            int which
    ) {

        startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
    }

    /**
     * Reads the ticket id, starting point, user and configuration from the intent.
     */
    private void readIntentExtras() {
        // Missing extras fall back to ticket id 0 and starting point 3; a missing USER leaves user
        // null, and onCreate then fails when it reads the current ticket.
        ticketId = getIntent().getIntExtra("id",0);
        startingPoint = getIntent().getIntExtra("starting_point", 3);
        user = getIntent().getParcelableExtra("USER");
        config = getIntent().getParcelableExtra("CONFIG");

        /*************************************************************
         * USER SETTINGS
         *************************************************************/

        // Provide shared data to the fragments via ViewModel
        viewModel.getGlpiUser().setValue(user);
        // Both values are set from onCreate on the main thread, which LiveData.setValue requires.
        viewModel.getConfigGapp().setValue(config);
    }

    /**
     * Runs first in onCreate because every other setup step uses these fields. The navigation bar
     * color is captured before toggleFabMenu can change it, and the toolbar becomes the action bar
     * before onCreate asks for it.
     */
    private void bindViews() {
        window = getWindow();

        this.originalNavigationBarColor = window.getNavigationBarColor();
        titleView = findViewById(R.id.tam_title);
        subtitleView = findViewById(R.id.tam_subtitle);
        fragmentContainer = findViewById(R.id.ticket_fragment_container);
        bottomNav = findViewById(R.id.ticket_navigation);
        progressView = findViewById(R.id.ticket_progress);
        loadingText = findViewById(R.id.ticket_texto_carga);
        backgroundFrame = findViewById(R.id.ticket_frame_background);
        toolbar = (Toolbar) findViewById(R.id.ticket_toolbar);

        setSupportActionBar(toolbar);
        statusIcon = toolbar.findViewById(R.id.statusicon);
        processingFab = findViewById(R.id.processing_fab);
        documentsFab = findViewById(R.id.fab_documents);
        documentLabel = findViewById(R.id.fab_document_label);
        followupFab = findViewById(R.id.fab_followup);
        followupLabel = findViewById(R.id.fab_followup_label);
        solutionFab = findViewById(R.id.fab_solution);
        solutionLabel = findViewById(R.id.fab_solution_label);
        taskFab = findViewById(R.id.fab_task);
        taskLabel = findViewById(R.id.fab_task_label);
    }

    /**
     * Same pattern as showHistoryFragment: the main FAB is hidden on this tab, the fragment is
     * added hidden on the first visit, then swapped in.
     */
    private void showItemsFragment() {
        processingFab.hide();

        if (!itemsFragmentAdded) {
            fragmentManager.beginTransaction()
                    .add(R.id.ticket_fragment_container, itemsFragment, "2")
                    .hide(itemsFragment)
                    .commitAllowingStateLoss();
            itemsFragmentAdded = true;
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(itemsFragment)
                .commitAllowingStateLoss();

        currentFragment = itemsFragment;

        showLoadingOverlay(false);
    }

    /**
     * Shows the processing fragment, adding it first if needed, and shows the
     * processing FAB only while the ticket is not solved or closed.
     */
    private void showProcessingFragment() {

        if (!processingFragmentAdded) {
            fragmentManager.beginTransaction()
                    .add(R.id.ticket_fragment_container, processingFragment, "3")
                    .hide(processingFragment)
                    .commitAllowingStateLoss();
            processingFragmentAdded = true;
        }

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(processingFragment)
                .commitAllowingStateLoss();

        // This threshold matches the check for statuses above 4 in the status update answer and
        // the check for statuses below 5 in updateProcessingFab.
        if(user.getCurrentTicket().getStatus() >= 5) {
            processingFab.hide();
        } else {
            processingFab.show();
        }

        currentFragment = processingFragment;

        showLoadingOverlay(false);
    }

    /**
     * Handles the display of the Ticket Fragment.
     * If the ticket fragment has not been added yet, it adds and shows it.
     */
    private void showTicketFragment() {
        processingFab.hide();

        if (!ticketFragmentAdded) {
            fragmentManager.beginTransaction()
                    .add(R.id.ticket_fragment_container, ticketFragment, "1") // Ticket
                    .hide(ticketFragment)
                    .commitAllowingStateLoss();
            ticketFragmentAdded = true;
        }

        // The ticket tab refreshes the status icon and its long-press picker each time it is
        // shown.
        updateStatusIcon();

        fragmentManager.beginTransaction()
                .hide(currentFragment)
                .show(ticketFragment)
                .commitAllowingStateLoss();

        currentFragment = ticketFragment;

        showLoadingOverlay(false);
    }

    /**
     * The argument is inverted: true disables all four items and false enables them. Example:
     * showLoadingOverlay(true) calls this with true, and every tab becomes unselectable until the
     * overlay is cleared.
     */
    private void setBottomMenuEnabled(boolean enabled) {
        bottomNav.getMenu().getItem(0).setEnabled(!enabled);  // Ticket
        bottomNav.getMenu().getItem(1).setEnabled(!enabled);  // Items
        bottomNav.getMenu().getItem(2).setEnabled(!enabled);  // Dashboard
        bottomNav.getMenu().getItem(3).setEnabled(!enabled);  // History
    }

    /**
     * Switches between the fragment container and the progress views, and keeps isLoading and the
     * navigation in step so tabs and Back cannot act during a load.
     */
    private void showLoadingOverlay(boolean show) {
        if (!show) {
            isLoading = false;
            setBottomMenuEnabled(false);
            fragmentContainer.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            isLoading = true;
            setBottomMenuEnabled(true);
            fragmentContainer.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
    }

}
