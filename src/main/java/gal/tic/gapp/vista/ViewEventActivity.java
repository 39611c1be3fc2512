/*
 * Shows one ticket event (a followup, a solution or a task) from intent extras and lets the user
 * act on it. onCreate finds the views, reads the extras into fields and the shared TaskViewModel,
 * binds the ticket data, then attaches listeners; each step reads what the one before it set. Task
 * edits keep an original and a pending copy of each value (task state, duration, category,
 * privacy, ticket status), and the chips and edit button are recoloured by comparing the two.
 * Server calls carry a request code, and every reply returns to onResponse, which chains further
 * requests or finishes with result 1.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.core.widget.TextViewCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.actualtime.ActualtimeBottomFragment;
import app.actualtime.FormatActionModeCallback;
import app.actualtime.SearchableDialog;
import app.actualtime.TaskViewModel;
import app.callback.ApiCallback;
import app.callback.ResultCallback;
import app.cyravia.helper.DurationFormatter;
import app.cyravia.helper.VersionUtils;
import app.cyravia.task.ActualtimeTask;
import app.cyravia.util.ActualtimeDialog;
import app.cyravia.util.AppActions;
import app.cyravia.util.AppUtils;
import app.cyravia.util.CustomDialog;
import app.cyravia.util.NotificationHelper;
import app.cyravia.util.Strings;
import app.cyravia.util.TicketApiLauncher;
import app.html.HtmlImageGetter;
import app.html.ImageSpanConverter;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ActualtimeInstant;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Plugin;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.SearchableTaskCategory;
import gal.tic.gapp.elementos.TaskCategory;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.elementos.UserGroupRelation;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.Duration;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback for every server request it starts and as the OK listener of its error
 * dialog, so replies end in onResponse and error dialogs end in onClick below.
 */
public class ViewEventActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener {

    /**
     * The REQUEST_* values are the request codes handed to TicketApiLauncher and AppActions and
     * switched on in onResponse.
     */
    private static final int REQUEST_UPDATE_STATUS = 0;
    private static final int REQUEST_TASK_CATEGORIES = 1;
    private static final int REQUEST_UPDATE_TASK = 2;
    private static final int REQUEST_APPROVAL = 3;
    private static final int REQUEST_SURVEY_AFTER_APPROVAL = 4;
    private static final int REQUEST_UPDATE_SATISFACTION = 5;
    private static final int REQUEST_SATISFACTION = 6;
    private static final int REQUEST_ACTUALTIME = 7;
    /**
     * Values of the "type" extra. Any other value, including the default 9 used when the extra is
     * absent, matches none of the switches, so no type-specific data or views are set up.
     */
    public static final int TYPE_FOLLOWUP = 0;
    public static final int TYPE_SOLUTION = 1;
    public static final int TYPE_TASK = 2;

    //View type: 0 for followups, 1 for solutions, 2 for tasks
    private int type;
    private GlpiUser user;
    private ConfigGapp config;
    private TaskViewModel viewModel;
    private ImageView editButton;
    /**
     * duration and originalDuration are in seconds. newCategoryId stays -1 while the category is
     * unchanged. newTaskStatus and status are the pending copies of taskStatus and originalStatus.
     * ticketId holds the event id from the "id" extra, while ticketNumber holds the current
     * ticket's own id.
     */
    private int ticketId, duration, originalDuration, newTaskStatus, newCategoryId, ticketNumber, surveyId, creatorId, solutionStatus, solutionUserId, status, originalStatus;

    /**
     * categoryId is the category text from the extras and is not changed afterwards;
     * currentCategoryId follows the picker. A value of "0" in creator, tech, sourceId, categoryId
     * or solutionTypeId is treated as unset by the code below.
     */
    private String
            creator, tech, sourceId, categoryId, currentCategoryId, originalTimeText, solutionComment, solutionUser, approvalDate, creationTime, description, solutionTypeId, planningText;
    private int techId, taskStatus;
    /**
     * privateModified is copied from isPrivate once and then left alone, so it keeps the starting
     * privacy flag while isPrivate follows the chip. tokenInvalid makes onResponse drop later
     * replies; errorShown makes onClick finish the screen.
     */
    private boolean isPrivate, privateModified, editing, loading, tokenInvalid = false, errorShown = false;
    private TextView
            eventTypeView, ticketNumberView, entityNameView, actualtimeView, fileNameView, filesCountView, fixedContentView, satisfactionText;
    private ChipGroup chipGroupSolution, chipGroupCategory, chipGroupPlanning;
    private Chip techChip, categoryChip, userChip, timeChip, typeChip, creationDateChip, privateChip, statusChip, sourceChip, userApprovalChip, dateApprovalChip, refuseChip, acceptChip, planningDateChip, ratingChip;
    private TextInputLayout textBox;
    private TextInputEditText contentEdit;
    private ScrollView contentScroll;
    private ProgressBar loadingProgress;
    private MaterialCardView loadingScreen;
    private FrameLayout finalBackground;
    private Intent callingIntent;
    private RatingBar ratingBar;
    private Toolbar toolbar;
    private ConstraintLayout solutionText, satisfactionLayout, actualtimeFrame, solutionGroup, solutionDetails;
    private ImageView ticketStatusImage;
    private ImageView ticketTypeImage;
    private ImageView solutionImage;
    /**
     * Last duration written by setDuration; the running display adds its ticked seconds on screen
     * without changing this value.
     */
    private Duration elapsedTime;
    /**
     * Null until startActualtimeTimer runs; each start replaces it with a new Timer.
     */
    private Timer timer;
    private SearchableDialog categoryDialog;
    private TimePickerDialog timePickerDialog;
    /**
     * Created only by showActualtimeFrame; the timer methods skip their state updates while it is
     * null.
     */
    private ActualtimeDialog actualtimeNotifier;

    private void bindAcceptClick() {
        acceptChip.setOnClickListener(v -> showApproveDialog(v));
    }

    /**
     * Static accessors that the anonymous TimerTask in startActualtimeTimer uses to read this
     * activity's current duration and label on each tick.
     */
    public static Duration getDuration(ViewEventActivity activity) {
        return activity.elapsedTime;
    }

    public static TextView getActualtimeView(ViewEventActivity activity) {
        return activity.actualtimeView;
    }

    /**
     * The timing bottom sheet opens only with location permission granted and location turned on.
     * Without permission it asks for it, and onRequestPermissionsResult resumes at the location
     * check; with location off it offers the system settings instead.
     */
    private void onActualtimeClick(View view) {
        if (hasLocationPermission(LOCATION_PERMISSION_REQUEST)) {
            if (isLocationEnabled()) {
                showActualtimeDialog();
            } else {
                showLocationDialog((dialogInterface, i) -> onLocationSettingsDialogClick(dialogInterface, i), (dialogInterface, i) -> dialogInterface.dismiss());
            }
        } else {
            requestLocationPermission(LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Category listeners are not bound here; they wait for the REQUEST_TASK_CATEGORIES reply. The
     * time chip starts inert and only setEditable makes it clickable.
     */
    private void setupListeners() {
        bindEditClick();
        bindTimeClick();
        setupCustomSelection();
        bindTimeClose();
        bindAcceptClick();
        bindRefuseClick();
        timeChip.setClickable(false);
        timeChip.setFocusable(false);
    }

    /**
     * Must run before readIntentExtras, which reads callingIntent and hides actualtimeFrame.
     */
    private void findViews() {
        callingIntent = getIntent();
        toolbar = findViewById(R.id.toolbar);
        eventTypeView = findViewById(R.id.event_type);
        ticketNumberView = findViewById(R.id.ticket_number);
        entityNameView = findViewById(R.id.entity_name);
        fileNameView = findViewById(R.id.file_name_uploaded);
        filesCountView = findViewById(R.id.number_of_files_uploaded);
        actualtimeView = findViewById(R.id.actualtime_text);
        ticketStatusImage = findViewById(R.id.ticket_status);
        ticketTypeImage = findViewById(R.id.ticket_type);
        editButton = findViewById(R.id.edit);
        solutionGroup = findViewById(R.id.solution_group);
        solutionDetails = findViewById(R.id.solution_details);
        refuseChip = findViewById(R.id.chip_refuse);
        acceptChip = findViewById(R.id.chip_accept);
        userApprovalChip = findViewById(R.id.chip_user_approval);
        dateApprovalChip = findViewById(R.id.chip_date_approval);
        solutionImage = findViewById(R.id.solution_image);
        solutionText = findViewById(R.id.solution_text);
        satisfactionText = findViewById(R.id.satisfaction_text);
        satisfactionLayout = findViewById(R.id.satisfaction_layout);
        actualtimeFrame = findViewById(R.id.actualtime_frame);
        chipGroupSolution = findViewById(R.id.chip_group_3b);
        chipGroupCategory = findViewById(R.id.chip_group_4);
        chipGroupPlanning = findViewById(R.id.chip_group_5);
        techChip = findViewById(R.id.chip_tech);
        categoryChip = findViewById(R.id.chip_category);
        timeChip = findViewById(R.id.chip_time);
        creationDateChip = findViewById(R.id.chip_creation_date);
        typeChip = findViewById(R.id.chip_type);
        privateChip = findViewById(R.id.chip_private);
        statusChip = findViewById(R.id.chip_status);
        userChip = findViewById(R.id.chip_user);
        planningDateChip = findViewById(R.id.chip_planning_date);
        ratingChip = findViewById(R.id.rating_chip);
        sourceChip = findViewById(R.id.chip_source);
        ratingBar = findViewById(R.id.rating);
        contentScroll = findViewById(R.id.content_scroll);
        fixedContentView = findViewById(R.id.contenido_fijo);
        textBox = findViewById(R.id.text_box);
        contentEdit = findViewById(R.id.contenido);
        loadingProgress = findViewById(R.id.cargando_proceso);
        finalBackground = findViewById(R.id.final_background_faded);
        loadingScreen = findViewById(R.id.loading_screen);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Sets both the status chip and the header image for statuses 1 to 6; any other value leaves
     * both unchanged. Used for the loaded status, while refreshStatusChip handles later taps.
     */
    private void updateTicketStatus(int statusId) {
        switch (statusId) {
            case 1:
                statusChip.setChipIconResource(R.drawable.icon_status_new);
                statusChip.setChipIconTintResource(R.color.green_assigned);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_new));
                break;
            case 2:
                statusChip.setChipIconResource(R.drawable.icon_status_assig);
                statusChip.setChipIconTintResource(R.color.green_assigned);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_assig));
                break;
            case 3:
                statusChip.setChipIconResource(R.drawable.icon_status_planned);
                statusChip.setChipIconTintResource(R.color.blue_planned);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_planned));
                break;
            case 4:
                statusChip.setChipIconResource(R.drawable.icon_status_pending);
                statusChip.setChipIconTintResource(R.color.orange_pending);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_pending));
                break;
            case 5:
                statusChip.setChipIconResource(R.drawable.icon_status_solved);
                statusChip.setChipIconTintResource(R.color.black);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_solved));

                break;
            case 6:
                statusChip.setChipIconResource(R.drawable.icon_status_closed);
                statusChip.setChipIconTintResource(R.color.black);
                ticketStatusImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_closed));
                break;
        }
    }

    /**
     * Bound from the categories reply; the close icon undoes a category choice through
     * onCategoryCleared.
     */
    private void bindCategoryClose() {
        categoryChip.setOnCloseIconClickListener(v -> onCategoryCleared(v));
    }

    /**
     * Redraws the status chip for the pending status and marks it modified while it differs from
     * the loaded one; the header image keeps showing the loaded status.
     */
    private void refreshStatusChip() {
        switch (status) {
            case 1:
                statusChip.setChipIconResource(R.drawable.icon_status_new);
                statusChip.setChipIconTintResource(R.color.green_assigned);
                break;
            case 2:
                statusChip.setChipIconResource(R.drawable.icon_status_assig);
                statusChip.setChipIconTintResource(R.color.green_assigned);
                break;
            case 3:
                statusChip.setChipIconResource(R.drawable.icon_status_planned);
                statusChip.setChipIconTintResource(R.color.blue_planned);
                break;
            case 4:
                statusChip.setChipIconResource(R.drawable.icon_status_pending);
                statusChip.setChipIconTintResource(R.color.orange_pending);
                break;
            case 5:
                statusChip.setChipIconResource(R.drawable.icon_status_solved);
                statusChip.setChipIconTintResource(R.color.black);
                break;
            case 6:
                statusChip.setChipIconResource(R.drawable.icon_status_closed);
                statusChip.setChipIconTintResource(R.color.black);
                break;
        }

        if (status == originalStatus) {
            statusChip.setChipBackgroundColorResource(R.color.viewevent_chip_activated_background);
        } else {
            statusChip.setChipBackgroundColorResource(R.color.viewevent_chip_modified);
        }
        updateEditButton();
    }

    /**
     * Zero-pads both fields and stores seconds: 9 h 5 min shows "09:05h" and sets duration to
     * 9*3600 + 5*60 = 32700.
     */
    private void onTimePicked(TimePicker timePicker, int hourOfDay, int minute) {
        String h = String.valueOf(hourOfDay).length() < 2 ? "0" + hourOfDay : hourOfDay + "",
                m = String.valueOf(minute).length() < 2 ? "0" + minute : minute + "";
        timeChip.setText(h + ":" + m + "h");
        duration = hourOfDay * 3600 + minute * 60;
        // updateTimeChip decides the modified state by comparing the chip's text, not duration,
        // with originalTimeText.
        updateTimeChip();
    }

    /**
     * True only when every pending value equals its original and the editor text is empty.
     * updateEditButton dims the button on true, and onBackPressed skips the exit prompt.
     */
    private boolean hasNoChanges() {
        return (Objects.requireNonNull(contentEdit.getText()).toString().equalsIgnoreCase("")) &&
                (originalDuration == duration) &&
                (newCategoryId == -1) &&
                (privateModified == isPrivate) &&
                (taskStatus == newTaskStatus) &&
                (originalStatus == status);
    }


    /**
     * Fills the header and chips from the fields set by readIntentExtras, then shows or hides chip
     * groups by event type. For tasks it also decides whether the edit button and the timing frame
     * appear.
     */
    @SuppressLint("SetTextI18n")
    private void bindTicketData() {

        entityNameView.setText(user.getCurrentTicket().getEntityName());
        entityNameView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_ticket_entity), null, null, null);
        TextViewCompat.setCompoundDrawableTintList(entityNameView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.viewevent_entity_text_icon)));
        entityNameView.setCompoundDrawablePadding(16);

        // Ticket type 1 gets the incident icon; every other value gets the request icon.
        if (user.getCurrentTicket().getType() == 1) {
            ticketTypeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_incident_contrast));
        } else
            ticketTypeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_request_contrast));

        ticketNumber = user.getCurrentTicket().getId();
        // status starts equal to originalStatus; chipStatus moves only status, and the two are
        // compared to detect a change.
        originalStatus = status = user.getCurrentTicket().getStatus();
        ticketNumberView.setText(getString(R.string.ticket) + " #" + ticketNumber);

        updateTicketStatus(originalStatus);

        // A creator of "0" shows an empty chip with the nobody icon. The sizes convert dp to
        // pixels with a rounding offset, e.g. at density 2 the icon is 2*20 + 0.5 = 40.5 px.
        if (creator.equalsIgnoreCase("0")) {
            userChip.setText("");
            userChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.chip_task_nobody));
            userChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));
            userChip.setChipIconSize(getResources().getDisplayMetrics().density * 20 + 0.5f);
            userChip.setChipStartPadding(getResources().getDisplayMetrics().density * 8 + 0.5f);
        } else {
            // A name found in GLPIClass's status-name map under creatorId is preferred over the
            // creator extra.
            if (GLPIClass.Companion.getStatusNames().get(creatorId) != null)
                userChip.setText(GLPIClass.Companion.getStatusNames().get(creatorId));
            else userChip.setText(creator);
        }

        creationDateChip.setText(creationTime);

        // Relative image sources are made absolute before parsing: src="/front..." becomes src="
        // followed by the base URL and "front...", with the leading slash dropped. HtmlImageGetter
        // loads the images through Picasso into fixedContentView.
        Spannable spannable = (Spannable) HtmlCompat.fromHtml(
                description.replaceAll("src=\"/front", "src=\"" + config.getBaseUrl() + "front"),
                HtmlCompat.FROM_HTML_MODE_COMPACT,
                new HtmlImageGetter(com.squareup.picasso.Picasso.get(), fixedContentView),
                null);

        // ImageSpanConverter turns images into links built from the config, and LinkMovementMethod
        // makes every link in the text tappable.
        fixedContentView.setText(new ImageSpanConverter(this, spannable)
                .linkifyImages(config));
        fixedContentView.setMovementMethod(LinkMovementMethod.getInstance());

        switch (type) {
            case TYPE_FOLLOWUP:
                eventTypeView.setText(getString(R.string.followup) + " #" + ticketId);
                // For followups and tasks the privacy icon reflects the starting flag.
                if (privateModified) {
                    privateChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.icon_processing_private));
                    privateChip.setChipIconTintResource(R.color.viewevent_private_icon);
                } else {
                    privateChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.icon_processing_public));
                    privateChip.setChipIconTintResource(R.color.viewevent_public_icon);
                }
                // The source chip is shown only when the source extra is not "0"; otherwise it
                // keeps its layout visibility.
                if (!sourceId.equalsIgnoreCase("0")) {
                    sourceChip.setVisibility(View.VISIBLE);
                    sourceChip.setText(sourceId);
                }
                solutionGroup.setVisibility(View.GONE);
                chipGroupPlanning.setVisibility(View.GONE);
                chipGroupCategory.setVisibility(View.GONE);
                chipGroupSolution.setVisibility(View.GONE);
                statusChip.setVisibility(View.GONE);
                typeChip.setVisibility(View.GONE);
                timeChip.setVisibility(View.GONE);
                textBox.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                break;
            case TYPE_SOLUTION:
                eventTypeView.setText(getString(R.string.solution) + " #" + ticketId);
                chipGroupPlanning.setVisibility(View.GONE);
                chipGroupCategory.setVisibility(View.VISIBLE);
                chipGroupSolution.setVisibility(View.GONE);
                statusChip.setVisibility(View.GONE);
                typeChip.setVisibility(View.GONE);
                timeChip.setVisibility(View.GONE);
                textBox.setVisibility(View.GONE);
                privateChip.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.GONE);
                acceptChip.setVisibility(View.GONE);
                refuseChip.setVisibility(View.GONE);

                // isTech is true when any user-group relation has a glpiId equal to the user's id;
                // it gates the approve and refuse chips and the satisfaction fetch below.
                boolean isTech = false;

                for (UserGroupRelation ug : GLPIClass.Companion.getUserGroupRelations()) {
                    if (ug.getGlpiId() == user.getUserId()) {
                        isTech = true;
                        break;
                    }
                }

                // solutionStatus 2, 3 and 4 select pending, approved and refused styling; other
                // values leave the solution block as laid out.
                switch (solutionStatus) {
                    case 2: //Estado pendiente
                        solutionDetails.setVisibility(View.INVISIBLE);
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_pending_background));

                        // The approve and refuse chips appear only when isTech is true and the
                        // ticket's cached status is 5; otherwise the pending solution shows
                        // without them.
                        if (isTech && user.getCurrentTicket().getStatus() == 5) {
                            acceptChip.setVisibility(View.VISIBLE);
                            refuseChip.setVisibility(View.VISIBLE);
                            solutionText.setVisibility(View.GONE);
                        }
                        break;
                    case 3: //Estado aprobada
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_approved_background));
                        userApprovalChip.setChipBackgroundColorResource(R.color.viewevent_solution_approved_background);

                        // The approver name comes from the status-name map under solutionUserId
                        // and falls back to the solution_user extra; the refused case below uses
                        // the extra directly.
                        if (GLPIClass.Companion.getStatusNames().get(solutionUserId) != null)
                            userApprovalChip.setText(GLPIClass.Companion.getStatusNames().get(solutionUserId));
                        else userApprovalChip.setText(solutionUser);

                        dateApprovalChip.setText(approvalDate);
                        dateApprovalChip.setChipBackgroundColorResource(R.color.viewevent_solution_approved_background);
                        solutionImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_solution_approved));
                        solutionImage.setImageTintList(getColorStateList(R.color.viewevent_solution_approved_logo));
                        solutionText.setVisibility(View.GONE);

                        // Approvals are fetched only for technicians on servers at version 9.4.0
                        // or later, and handled in REQUEST_SATISFACTION.
                        if (VersionUtils.isServerAtLeast("9.4.0", config) && isTech)
                            TicketApiLauncher.fetchTicketSatisfaction(ticketNumber, this, REQUEST_SATISFACTION, user, config);
                        break;
                    case 4: //Estado rechazada
                        solutionGroup.setBackgroundColor(getColor(R.color.viewevent_solution_refused_background));
                        userApprovalChip.setChipBackgroundColorResource(R.color.viewevent_solution_refused_background);
                        userApprovalChip.setText(solutionUser);
                        dateApprovalChip.setText(approvalDate);
                        dateApprovalChip.setChipBackgroundColorResource(R.color.viewevent_solution_refused_background);
                        solutionImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_solution_rejected));
                        solutionImage.setImageTintList(getColorStateList(R.color.viewevent_solution_refused_logo));
                        solutionText.setVisibility(View.GONE);
                        break;
                }

                // A solution type of "0" hides the category group after its text is set.
                categoryChip.setText(solutionTypeId);

                if (solutionTypeId.equalsIgnoreCase("0"))
                    chipGroupCategory.setVisibility(View.GONE);
                break;
            case TYPE_TASK:
                // editing starts true so that the first tap on the edit button enters edit mode
                // rather than submitting; see onEditClick.
                editing = true;

                eventTypeView.setText(getString(R.string.task) + " #" + ticketId);

                if (privateModified) {
                    privateChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.icon_processing_private));
                    privateChip.setChipIconTintResource(R.color.viewevent_private_icon);
                } else {
                    privateChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.icon_processing_public));
                    privateChip.setChipIconTintResource(R.color.viewevent_public_icon);
                }

                typeChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));

                // Task states 1 and 2 get their own chip icons; 0 and any other value get the
                // information icon.
                switch (taskStatus) {
                    case 1:
                        typeChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.chip_task_unchecked));
                        break;
                    case 2:
                        typeChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.chip_task_uncheck));
                        break;
                    default:
                        typeChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.icon_task_information));
                        break;
                }

                // originalTimeText is the baseline that updateTimeChip and onTimeChipClosed
                // compare against.
                originalTimeText = DurationFormatter.formatClock(originalDuration);
                timeChip.setText(originalTimeText);

                // planning_text is read only when the extra exists, so null means no planning and
                // hides that chip group.
                if (planningText != null) {
                    chipGroupSolution.setVisibility(View.VISIBLE);
                    planningDateChip.setText(planningText);
                } else
                    chipGroupSolution.setVisibility(View.GONE);

                categoryChip.setText(categoryId);

                // With no category the group is hidden, and updateCategoryChip swaps the chip's
                // text for the placeholder label.
                if (categoryId.equalsIgnoreCase("0")) {
                    chipGroupCategory.setVisibility(View.GONE);
                    updateCategoryChip();
                }

                solutionGroup.setVisibility(View.GONE);

                if (tech.equalsIgnoreCase("0")) {
                    techChip.setText("");
                    techChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.chip_task_nobody));
                    techChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.viewevent_chip_text_icon)));
                } else {
                    if (GLPIClass.Companion.getStatusNames().get(techId) != null)
                        techChip.setText(GLPIClass.Companion.getStatusNames().get(techId));
                    else techChip.setText(tech);
                }

                statusChip.setVisibility(View.GONE);
                textBox.setVisibility(View.GONE);

                // The edit button shows only while the cached ticket status is 4 or lower and the
                // user's name matches the technician or the creator, compared without case.
                if (user.getCurrentTicket().getStatus() <= 4 &&
                        (tech.equalsIgnoreCase(user.getName()) || creator.equalsIgnoreCase(user.getName())))
                    editButton.setVisibility(View.VISIBLE);
                else editButton.setVisibility(View.GONE);

                // The timing frame needs the same status limit, the user as technician, a task
                // state other than 0 and an active plugin at entry 5; every other combination
                // hides it.
                if (user.getCurrentTicket().getStatus() <= 4 && tech.equalsIgnoreCase(user.getName()) && taskStatus != 0) {
                    if (config.getPlugins().get(5) != null) {
                        if (((Plugin) config.getPlugins().get(5)).isActive()) {
                            actualtimeFrame.setVisibility(View.VISIBLE);

                            showActualtimeFrame();
                        } else actualtimeFrame.setVisibility(View.GONE);
                    } else actualtimeFrame.setVisibility(View.GONE);
                } else actualtimeFrame.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Builds a new 24-hour picker starting at 00:00 on each tap. Its buttons exist only after
     * show(), so they are coloured afterwards.
     */
    private void showTimePicker(View v) {
        timePickerDialog = new TimePickerDialog(this, (timePicker, hour, minute) -> onTimePicked(timePicker, hour, minute), 0, 0, true);
        timePickerDialog.show();
        timePickerDialog.getButton(TimePickerDialog.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
        timePickerDialog.getButton(TimePickerDialog.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
    }


    /**
     * Bound only when the satisfaction reply carries a survey id; tapping opens the survey for
     * surveyId.
     */
    private void bindRatingChip() {
        ratingChip.setOnClickListener(view -> onRatingClick(view));
    }

    private void bindTimeClose() {
        timeChip.setOnCloseIconClickListener(v -> onTimeChipClosed(v));
    }


    /**
     * Needs viewModel and the views already set, as onCreate arranges, and a non-null user because
     * its current ticket is read here. Values shared with other components are pushed into the
     * TaskViewModel.
     */
    private void readIntentExtras() {

        // The default 9 matches no type, so the switch below and the one in bindTicketData do
        // nothing for it.
        type = callingIntent.getIntExtra("type", 9);
        creator = callingIntent.getStringExtra("creator");
        user = callingIntent.getParcelableExtra("USER");
        config = callingIntent.getParcelableExtra("CONFIG");
        isPrivate = callingIntent.getBooleanExtra("private", false);
        privateModified = isPrivate;
        viewModel.getGlpiUser().setValue(user);
        viewModel.getConfigGapp().setValue(config);
        viewModel.getStatusMessage().setValue(user.getCurrentTicket().getEntityName());
        creationTime = callingIntent.getStringExtra("creation_time");
        description = callingIntent.getStringExtra("desc");
        ticketId = callingIntent.getIntExtra("id", 0);
        viewModel.getTaskId().setValue(ticketId);

        switch (type) {
            case TYPE_FOLLOWUP:
                actualtimeFrame.setVisibility(View.GONE);
                creatorId = callingIntent.getIntExtra("creator_id", 0);
                sourceId = callingIntent.getStringExtra("source_id");
                break;
            case TYPE_SOLUTION:
                actualtimeFrame.setVisibility(View.GONE);
                creatorId = callingIntent.getIntExtra("creator_id", 0);
                solutionStatus = callingIntent.getIntExtra("solution_status", 0);
                solutionUser = callingIntent.getStringExtra("solution_user");
                solutionUserId = callingIntent.getIntExtra("solution_user_id", 0);
                approvalDate = callingIntent.getStringExtra("approval_date");
                solutionTypeId = callingIntent.getStringExtra("solutiontypes_id");
                break;
            case TYPE_TASK:
                actualtimeFrame.setVisibility(View.GONE);
                taskStatus = callingIntent.getIntExtra("status", 0);
                if (callingIntent.hasExtra("planning_text"))
                    planningText = callingIntent.getStringExtra("planning_text");

                newTaskStatus = taskStatus;

                boolean isPlugin = false;

                // A missing or unreadable plugin entry 5 leaves isPlugin false instead of ending
                // the screen.
                try {
                    isPlugin = ((Plugin) config.getPlugins().get(5)).isActive();
                } catch (Exception ignored) {}

                // The running-time state is requested only for tasks in state 1 or 2, with plugin
                // entry 5 active and a user that is not helpdesk. The reply arrives as
                // REQUEST_ACTUALTIME.
                if ((taskStatus == 1 || taskStatus == 2) && isPlugin && !user.isHelpdesk())
                    new ActualtimeTask(5, ticketId, this, REQUEST_ACTUALTIME, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                newCategoryId = -1;
                // duration starts equal to originalDuration; submitEdit sends -1 while the two
                // match.
                duration = originalDuration = callingIntent.getIntExtra("duration", 0);
                tech = callingIntent.getStringExtra("tech");
                creatorId = callingIntent.getIntExtra("creator_id", 0);
                techId = callingIntent.getIntExtra("tech_id", 0);
                // currentCategoryId starts at the loaded category; onCategorySelected and
                // onCategoryCleared move it.
                currentCategoryId = categoryId = callingIntent.getStringExtra("categories_id");
                break;
        }


    }

    /**
     * Adds the formatting actions to the editor's text-selection menu.
     */
    private void setupCustomSelection() {
        contentEdit.setCustomSelectionActionModeCallback(new FormatActionModeCallback(contentEdit));
    }

    /**
     * Showing the overlay also sets loading, which blocks back navigation. Hiding it leaves
     * loading as it is, so the failure branches in onResponse clear that flag themselves.
     */
    private void setLoading(boolean load) {
        if (load) {
            loading = true;
            loadingProgress.setIndeterminate(true);
            fileNameView.setVisibility(View.GONE);
            filesCountView.setText(getString(R.string.uploading));
            loadingScreen.setVisibility(View.VISIBLE);
            finalBackground.setVisibility(View.VISIBLE);
        } else {
            loadingScreen.setVisibility(View.GONE);
            finalBackground.setVisibility(View.GONE);
        }
    }

    private void bindEditClick() {
        editButton.setOnClickListener(v -> onEditClick(v));
    }

    /**
     * Non-cancelable survey dialog whose Add button is meant to submit the rating and comment for
     * survey qId through submitSurvey.
     */
    private void showSurveyDialog(final int qId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ViewEventActivity.this);

        View v = getLayoutInflater().inflate(R.layout.survey_dialog, null);
        EditText editText = v.findViewById(R.id.solution_survey_text);
        RatingBar ratingBar = v.findViewById(R.id.solution_survey_rating);

        builder.setView(v);

        builder.setCancelable(false).setPositiveButton(getString(R.string.add), (dialogInterface, i) -> {
        });
        final AlertDialog alertDialog = builder.create();

        // Dialog buttons exist only once the dialog is shown, so styling and the custom listener
        // come after show().
        try {
            alertDialog.show();
            alertDialog.setCancelable(false);
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> submitSurvey(ratingBar, editText, qId, alertDialog, v1));
        } catch (Exception ignored) {}
    }

    /**
     * editing is flipped whatever the argument. onEditClick passes editing itself, so entering
     * edit mode leaves editing false and the next tap submits. The status chip and text box appear
     * only while enabled, and the fixed content view is swapped for the editor.
     */
    private void setEditable(boolean enable) {
        editing = !editing;
        privateChip.setClickable(enable);
        privateChip.setFocusable(enable);
        privateChip.setChipBackgroundColorResource(enable ? R.color.viewevent_chip_activated_background : R.color.viewevent_chip_deactivated_background);
        timeChip.setClickable(enable);
        timeChip.setFocusable(enable);
        timeChip.setChipBackgroundColorResource(enable ? R.color.viewevent_chip_activated_background : R.color.viewevent_task_assignedtech_background);
        statusChip.setVisibility(enable ? View.VISIBLE : View.GONE);
        typeChip.setClickable(enable);
        typeChip.setFocusable(enable);
        typeChip.setChipBackgroundColorResource(
                enable ? R.color.viewevent_chip_activated_background : R.color.viewevent_chip_deactivated_background
        );

        categoryChip.setClickable(enable);
        categoryChip.setFocusable(enable);
        categoryChip.setChipBackgroundColorResource(
                enable ? R.color.viewevent_chip_activated_background : R.color.viewevent_chip_deactivated_background
        );

        chipGroupCategory.setVisibility(enable ? View.VISIBLE : View.GONE);

        if (!TextUtils.isEmpty(fixedContentView.getText())) {
            // Se descartan los saltos de línea finales
            int i;
            // Walks back from the end: "abc\n\n" stops at i = 3 and copies "abc"; text made only
            // of newlines copies nothing.
            for (i = fixedContentView.length(); i > 0; i--) {
                if (fixedContentView.getText().charAt(i - 1) != '\n') {
                    break;
                }
            }
            contentEdit.setText(fixedContentView.getText().subSequence(0, i));
        }
        textBox.setVisibility(enable ? View.VISIBLE : View.GONE);
        contentScroll.setVisibility(enable ? View.GONE : View.VISIBLE);

        // The timing frame stays hidden while editing.
        if (enable)
            actualtimeFrame.setVisibility(View.GONE);
    }

    private void bindRefuseClick() {
        refuseChip.setOnClickListener(v -> showRejectDialog(v));
    }

    /**
     * Runs from the REQUEST_TASK_CATEGORIES reply. On success, the chip is disabled when no categories exist.
     * On failure, tapping it shows the error instead of the picker.
     */
    private void bindCategoryClick(boolean correct, final String error) {
        if (correct) {
            if (GLPIClass.getTaskCategoryRoot().getChildren().isEmpty())
                categoryChip.setEnabled(false);
            else categoryChip.setOnClickListener(v -> showCategoryPicker(v));
        } else categoryChip.setOnClickListener(v -> showSnackbar(error, v));
    }

    /**
     * Values that did not change are sent as -1: the task state, the duration in seconds, and the
     * category. The privacy flag goes with a second flag telling whether it changed. The reply
     * comes back as REQUEST_UPDATE_TASK.
     */
    private void submitEdit() {
        setLoading(true);
        toggleKeyboard();
        TicketApiLauncher.updateTicketTask(
                ticketId,
                AppUtils.getHtmlText(contentEdit),
                isPrivate,
                privateModified != isPrivate,
                newCategoryId,
                taskStatus == newTaskStatus ? -1 : newTaskStatus,
                duration == originalDuration ? -1 : duration,
                this,
                REQUEST_UPDATE_TASK,
                user,
                config
        );
    }

    /**
     * Task state 1 gets the strong background and any other state is greyed. The notifier created
     * here receives the running and stopped states from the timer methods.
     */
    private void showActualtimeFrame() {
        actualtimeFrame.setVisibility(View.VISIBLE);
        actualtimeNotifier = new ActualtimeDialog(this);

        if (taskStatus != 1)
            actualtimeFrame.setBackgroundColor(getColor(R.color.grey_background));
        else
            actualtimeFrame.setBackgroundColor(getColor(R.color.strong_task));
    }

    private void showActualtimeDialog() {
        ActualtimeBottomFragment.newInstance(Bundle.EMPTY, true)
                .show(getSupportFragmentManager(), "bottom_actualtime");
    }

    /**
     * An empty approval comment is replaced by the default approval text. The reply comes back
     * as REQUEST_APPROVAL.
     */
    private void onApprovalConfirmed(EditText editText, DialogInterface dialogInterface, int i) {
        solutionComment = editText.getText().toString();

        if (TextUtils.isEmpty(solutionComment)) {
            solutionComment = getString(R.string.solution_approved);
        }

        setLoading(true);

        TicketApiLauncher.sendApproval(true, solutionComment, this, ticketNumber, REQUEST_APPROVAL, user, config);
    }

    /**
     * errorShown is never cleared, so closing this dialog through onClick ends the screen with
     * result 1.
     */
    private void showErrorDialog(String titulo, String mensaje) {
        errorShown = true;
        new CustomDialog()
                .setPositiveButton(getString(R.string.ok), this)
                .setCancelable(false, null)
                .show(this, titulo, mensaje, 1);
    }

    /**
     * Exit finishes without saving; continue only closes the dialog.
     */
    private void showExitDialog() {
        new CustomDialog()
                .setNegativeButton(getString(R.string.exit), (dialogInterface, i) -> onExitConfirmed(dialogInterface, i))
                .setPositiveButton(getString(R.string.continue_procedure), (dialogInterface, i) -> dialogInterface.dismiss())
                .setCancelable(false, null)
                .show(this, getString(R.string.exit_question), getString(R.string.exit_confirmation), 1);
    }


    /**
     * Bold text marks the running display. The task runs every 1000 ms with no initial delay and
     * shows elapsedTime plus the ticks so far: with 90 s stored, the first tick shows 90 s, the
     * next 91 s.
     */
    private void startActualtimeTimer() {
        actualtimeView.setTypeface(null, Typeface.BOLD);

        if (actualtimeNotifier != null)
            actualtimeNotifier.setState(3);

        // A one-element array lets the anonymous task change the count it captures.
        final int[] elapsed = {0};
        timer = new Timer();
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    private void updateElapsed(final int[] elapsed) {
                        getActualtimeView(ViewEventActivity.this).setText(
                                DurationFormatter.formatPeriod(getDuration(ViewEventActivity.this).plusSeconds(elapsed[0])));

                        elapsed[0]++;
                    }

                    @Override
                    public void run() {
                        // Timer threads must not touch views, so each tick posts the update to the
                        // UI thread.
                        runOnUiThread(() -> updateElapsed(elapsed));
                    }
                },
                0,
                1000
        );
    }

    /**
     * The OK button uses the builder's listener, so it closes the dialog even with an empty
     * comment, which onApprovalConfirmed replaces with the default text.
     */
    private void showApproveDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
        alert.setTitle(getString(R.string.comments_approved));
        final EditText input = new EditText(v.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> onApprovalConfirmed(input, dialog, whichButton));
        alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.cancel());
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
    }

    private void stopActualtimeTimer() {
        //Detenemos el contador y mostramos la duración guardada
        if (actualtimeNotifier != null)
            actualtimeNotifier.setState(5);

        // timer is null when no display was started; the catch absorbs that.
        try {
            timer.cancel();
        } catch (Exception ignored) {}

        actualtimeView.setTypeface(null, Typeface.NORMAL);
        // Redisplays the stored duration, dropping the seconds that were only added on screen.
        setDuration(elapsedTime);
    }

    @SuppressLint("SetTextI18n")
    private void bindTimeClick() {
        timeChip.setOnClickListener(v -> showTimePicker(v));
    }

    /**
     * Resets the category to the loaded one and marks the category as unchanged.
     */
    private void onCategoryCleared(View v) {
        newCategoryId = -1;
        currentCategoryId = categoryId;
        categoryChip.setText(currentCategoryId);
        updateEditButton();
        updateCategoryChip();
    }

    /**
     * Half alpha and no clicks while nothing has changed; any difference, including typed text,
     * restores the button.
     */
    private void updateEditButton() {
        if (hasNoChanges()) {
            editButton.setAlpha(0.5f);
            editButton.setClickable(false);
            editButton.setFocusable(false);
        } else {
            editButton.setAlpha(1.0f);
            editButton.setClickable(true);
            editButton.setFocusable(true);
        }
    }

    /**
     * A current value of "0" shows the placeholder label in the disabled colour. The close icon
     * and the modified background appear while the current category differs from the loaded one,
     * compared without case.
     */
    private void updateCategoryChip() {
        if (currentCategoryId.equalsIgnoreCase("0")) {
            categoryChip.setText(getString(R.string.task_category));
            categoryChip.setChipIconTintResource(R.color.viewevent_chip_disabled);
            categoryChip.setTextColor(getColor(R.color.viewevent_chip_disabled));
        } else {
            categoryChip.setChipIconTintResource(R.color.viewevent_chip_text_icon);
            categoryChip.setTextColor(getColor(R.color.viewevent_chip_text_icon));
        }

        categoryChip.setCloseIconVisible(!categoryId.equalsIgnoreCase(currentCategoryId));

        categoryChip.setChipBackgroundColorResource(
                categoryId.equalsIgnoreCase(currentCategoryId) ? R.color.viewevent_chip_activated_background : R.color.viewevent_chip_modified
        );
    }

    private void onRatingClick(View v) {
        showSurveyDialog(surveyId);
    }

    /**
     * Keeps elapsedTime and the label in step; the timer reads elapsedTime as its base.
     */
    private void setDuration(Duration duration) {
        elapsedTime = duration;
        actualtimeView.setText(DurationFormatter.formatPeriod(duration));
    }

    /**
     * Same icon choice as bindTicketData but for the pending state; the background shows modified
     * while it differs from taskStatus.
     */
    private void updateTaskChip() {
        switch (newTaskStatus) {
            case 0:
                typeChip.setChipIconResource(R.drawable.icon_task_information);
                break;
            case 1:
                typeChip.setChipIconResource(R.drawable.chip_task_unchecked);
                break;
            case 2:
                typeChip.setChipIconResource(R.drawable.chip_task_uncheck);
                break;
        }

        if (newTaskStatus == taskStatus) {
            typeChip.setChipBackgroundColorResource(R.color.viewevent_chip_activated_background);
        } else {
            typeChip.setChipBackgroundColorResource(R.color.viewevent_chip_modified);
        }
        updateEditButton();
    }

    /**
     * Restores the loaded duration and text, so updateTimeChip then hides the close icon.
     */
    private void onTimeChipClosed(View v) {
        duration = originalDuration;
        timeChip.setText(originalTimeText);
        updateTimeChip();
    }

    /**
     * A picked time whose text equals originalTimeText counts as unchanged even if duration
     * differs.
     */
    private void updateTimeChip() {

        if (!timeChip.getText().toString().equalsIgnoreCase(originalTimeText)) {
            timeChip.setChipBackgroundColorResource(R.color.viewevent_chip_modified);
            timeChip.setCloseIconVisible(true);
        } else {
            timeChip.setChipBackgroundColorResource(R.color.viewevent_chip_activated_background);
            timeChip.setCloseIconVisible(false);
        }
        updateEditButton();
    }

    /**
     * The first tap fetches categories for the picker, unlocks the chips and turns the button into
     * send; with no change yet, updateEditButton leaves it dimmed. The next tap calls submitEdit.
     */
    private void onEditClick(View v) {
        if (editing) {
            TicketApiLauncher.fetchTaskCategories(this, REQUEST_TASK_CATEGORIES, user, config);
            setEditable(editing);
            editButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_send));
            updateEditButton();
        } else {
            submitEdit();
        }
    }

    /**
     * The picker opens on the tree item whose name matches currentCategoryId, cast to a
     * task-category item.
     */
    private void showCategoryPicker(View v) {
        ResultCallback callback = this::onCategorySelected;

        SearchableTaskCategory current = (SearchableTaskCategory) SearchableItem.findByName(
                currentCategoryId,
                GLPIClass.getTaskCategoryRoot()
        );

        categoryDialog = new SearchableDialog.Builder(GLPIClass.getTaskCategoryRoot())
                .setTitle(getString(R.string.task_category))
                .setLogoRes(R.drawable.icon_category)
                .setStartingItem(current)
                .setClickListener(callback)
                .build();

        categoryDialog.show(getSupportFragmentManager(), "Categorias");
    }

    /**
     * The snackbar is created empty and its text view is filled with HTML: the error followed by a
     * permission link built from a string resource. Linkify then adds any plain links found in the
     * text.
     */
    private void showSnackbar(String error, View v) {
        Snackbar snackbar = Snackbar.make(categoryChip, "", Snackbar.LENGTH_LONG);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setText(HtmlCompat.fromHtml(error + " " + Strings.Links.wrapInPermissionLink(getString(R.string.fix_it)), HtmlCompat.FROM_HTML_MODE_COMPACT));
        LinkifyCompat.addLinks(textView, Linkify.ALL);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        snackbar.show();
    }

    /**
     * Categories are compared by complete name: choosing the loaded one again sets newCategoryId
     * back to -1, and anything else stores the chosen id.
     */
    private void onCategorySelected(Object obj) {
        TaskCategory category = new TaskCategory((SearchableTaskCategory) obj);
        categoryChip.setText(category.getCompleteName());
        currentCategoryId = category.getCompleteName();

        if (currentCategoryId.equalsIgnoreCase(categoryId))
            newCategoryId = -1;
        else newCategoryId = category.getCategoryId();

        updateEditButton();
        updateCategoryChip();
        categoryDialog.dismiss();
    }

    /**
     * Opens the system location settings.
     */
    private void onLocationSettingsClick(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * A rating of 0 only shows a warning and leaves the survey open, because this listener
     * replaces the button's default close. Backslashes and quotes are escaped for JSON, then each
     * run of CR/LF characters is collapsed into a backslash followed by n: "a\r\n\nb" is sent as
     * a, backslash, n, b.
     */
    private void submitSurvey(RatingBar ratingBar, EditText editText, int qId, AlertDialog alertDialog, View v) {
        if (ratingBar.getRating() == 0) {
            AlertDialog.Builder ad = new AlertDialog.Builder(ViewEventActivity.this);
            ad.setTitle(getString(R.string.warning)).setMessage(getString(R.string.select_rating)).setNeutralButton("OK", (dialogInterface, i) -> dialogInterface.dismiss());
            ad.show();
        } else {
            TicketApiLauncher.updateSatisfaction(
                    ratingBar.getRating(),
                    editText.getText().toString().replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("(\\r|\\n|\\r\\n)+", "\\\\n"),
                    qId,
                    this,
                    REQUEST_UPDATE_SATISFACTION,
                    user,
                    config
            );
            // The dialog closes only after a rating is sent; the reply comes back as
            // REQUEST_UPDATE_SATISFACTION.
            alertDialog.dismiss();
        }
    }

    /**
     * Unlike an approval, a refusal needs a comment. The reply comes back as REQUEST_APPROVAL,
     * with false marking a refusal.
     */
    private void submitComment(EditText editText, AlertDialog alertDialog, View v) {
        solutionComment = editText.getText().toString();
        if (TextUtils.isEmpty(solutionComment))
            editText.setError(getString(R.string.error_empty_field));
        else {
            setLoading(true);
            TicketApiLauncher.sendApproval(false, solutionComment, this, ticketNumber, REQUEST_APPROVAL, user, config);
            alertDialog.dismiss();
        }
    }

    /**
     * The OK listener is replaced after show() with submitComment, which keeps the dialog open
     * until a comment is typed.
     */
    private void showRejectDialog(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
        alert.setTitle(getString(R.string.comments_rejected));
        final EditText input = new EditText(v.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {});
        alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> dialog.cancel());
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_accept)));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ColorStateList.valueOf(getColor(R.color.alertdialog_button_cancel)));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v1 -> submitComment(input, alertDialog, v1));
    }


    /**
     * State 0 starts the per-second display, 1 stops it, and 2 stops it and marks the task done.
     * The instant read here is always set in REQUEST_ACTUALTIME before this observer is registered.
     */
    private void onActualtimeStateChanged(Integer state) {

        switch (state) {
            case 0:
                // A stored action time of zero is shown as one nanosecond, so elapsedTime is not
                // zero when the display starts.
                if (Duration.ofSeconds(viewModel.getActualTimeInstant().getValue().getActiontime()).isZero())
                    setDuration(Duration.ofNanos(1L));
                else
                    setDuration(Duration.ofSeconds(viewModel.getActualTimeInstant().getValue().getActiontime()));

                //Empezamos el contador temporal
                startActualtimeTimer();
                break;
            case 1:
                setDuration(Duration.ofSeconds(viewModel.getActualTimeInstant().getValue().getActiontime()));
                stopActualtimeTimer();
                break;
            case 2:
                setDuration(Duration.ofSeconds(viewModel.getActualTimeInstant().getValue().getActiontime()));
                stopActualtimeTimer();

                //Actualizamos la duración en el chip
                int currentDuration = viewModel.getActualTimeInstant().getValue().getFinalTimer();

                //Ahora, movemos la tarea al siguiente estado
                viewModel.getStatusCode().setValue(5);

                // Both the loaded and pending task state become 2, so the task chip shows no
                // pending change and the frame is greyed.
                taskStatus = 2;
                newTaskStatus = 2;
                typeChip.setChipIcon(ContextCompat.getDrawable(this, R.drawable.chip_task_uncheck));
                actualtimeFrame.setBackgroundColor(getColor(R.color.grey_background));

                // The final timer value becomes the new baseline for the time chip, so a later
                // edit compares against it.
                originalDuration = currentDuration;
                duration = currentDuration;
                originalTimeText = DurationFormatter.formatClock(currentDuration);
                timeChip.setText(originalTimeText);
                break;
        }
    }


    private void onLocationSettingsDialogClick(DialogInterface dialogInterface, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Cycles the pending ticket status through the values the user may pick. Starting from 1: 1,
     * 2, 3, 4, 1. Starting from 2: 2, 3, 4, 2. Starting from 3: 3, 4, 2, 3. Statuses 5 and 6 do
     * not move.
     */
    public void chipStatus(View view) {

        switch (status) {
            case 1:
                if (originalStatus == 1)
                    status = 2;
                else
                    status = 3;

                refreshStatusChip();
                break;
            case 2:
                status = 3;

                refreshStatusChip();
                break;
            case 3:
                status = 4;
                refreshStatusChip();
                break;
            case 4:
                if (originalStatus == 1)
                    status = 1;
                else
                    status = 2;

                refreshStatusChip();
                break;
        }
    }

    /**
     * For tasks with pending changes the exit dialog asks first; otherwise back is ignored while a
     * request is running.
     */
    @Override
    public void onBackPressed() {
        if (!hasNoChanges() && type == TYPE_TASK) {
            showExitDialog();
        } else if (!loading)
            super.onBackPressed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The overlay is hidden in both cases, since the error dialog follows a request that
        // showed it.
        loadingScreen.setVisibility(View.GONE);
        finalBackground.setVisibility(View.GONE);

        if (errorShown) {
            setResult(1, new Intent());
            finish();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_event_activity);

        loading = false;
        // The TaskViewModel is scoped to this activity and must exist before readIntentExtras
        // writes into it.
        viewModel = new ViewModelProvider(this).get(TaskViewModel.class);
        // The threetenabp time library is set up before any Duration is built.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);

        findViews();
        readIntentExtras();
        bindTicketData();
        setupListeners();
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Cancelling stops the timer from posting updates after the screen is gone; when it was never
     * started, timer is null and the catch absorbs that.
     */
    @Override
    public void onDestroy() {
        try {
            timer.cancel();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow hides the keyboard and then follows the same path as back,
        // including the exit prompt.
        if (item.getItemId() == android.R.id.home) {
            toggleKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // Only the first result is checked. On grant it resumes the path of onActualtimeClick at
        // the location check; a denial does nothing.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0) {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (isLocationEnabled())
                        showActualtimeDialog();
                    else showLocationDialog(
                            (dialogInterface, i) -> onLocationSettingsClick(dialogInterface, i),
                            (dialogInterface, i) -> dialogInterface.dismiss()
                    );

                }
            }
        }
    }

    /**
     * Flips the privacy flag with its icon; the background shows modified while it differs from
     * the starting flag kept in privateModified.
     */
    public void privateChip(View view) {
        if (isPrivate) {
            privateChip.setChipIconResource(R.drawable.icon_processing_public);
            privateChip.setChipIconTintResource(R.color.viewevent_public_icon);
            isPrivate = false;
        } else {
            privateChip.setChipIconResource(R.drawable.icon_processing_private);
            privateChip.setChipIconTintResource(R.color.viewevent_private_icon);
            isPrivate = true;
        }

        if (isPrivate == privateModified) {
            privateChip.setChipBackgroundColorResource(R.color.viewevent_chip_activated_background);
        } else {
            privateChip.setChipBackgroundColorResource(R.color.viewevent_chip_modified);
        }

        updateEditButton();
    }

    @Override
    public void onResponse(int action, boolean success, @NotNull GlpiApiError error, Object obj) {

        // After a rejected session the login screen is already starting, so later replies are
        // ignored.
        if (tokenInvalid)
            return;

        // An invalid session token sends the user to login with the task stack cleared, passing a
        // TokenState built from the user, the ticket number and 3.
        if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", error.getErrorCode(""))) {
            tokenInvalid = true;

            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("token_state", new TokenState(user, ticketNumber, 3));
            startActivity(intent);
            finish();
        } else {

            switch (action) {
                // Last step of a task save that changed the ticket status: success caches the new
                // status and finishes.
                case REQUEST_UPDATE_STATUS:
                    if (!success)
                        showErrorDialog(getString(R.string.error_ticket_status), error.toString());
                    else {
                        user.getCurrentTicket().setStatus(status);
                        setResult(1, new Intent());
                        finish();
                    }
                    break;
                // Category listeners are bound only now, so the picker never opens before
                // categories are loaded.
                case REQUEST_TASK_CATEGORIES:
                    bindCategoryClose();
                    bindCategoryClick(success, error.toString());
                    break;
                case REQUEST_UPDATE_TASK:
                    if (success) {
                        // A task moving into state 2 clears the timing notification when the
                        // stored "actualtime_task" preference holds this event's id.
                        if(taskStatus != 2 &&
                        newTaskStatus == 2){
                            SharedPreferences pref = getSharedPreferences("perfil", MODE_PRIVATE);
                            if(pref.getInt("actualtime_task", 0) == ticketId)
                                NotificationHelper.clearActualtime(this);
                        }

                        // A changed ticket status is sent as a second request only after the task
                        // is saved. Its reply comes back as REQUEST_UPDATE_STATUS, which finishes the
                        // screen.
                        if (originalStatus != status)
                            TicketApiLauncher.updateTicketStatus(ticketNumber, status, this, REQUEST_UPDATE_STATUS, user, config);
                        else {
                            setResult(1, new Intent());
                            finish();
                        }
                    } else {
                        showErrorDialog(getString(R.string.error_edit), error.toString());
                    }
                    break;
                case REQUEST_APPROVAL:
                    if (success) {
                        // obj carries the flag sent with sendApproval: true for approve, false for
                        // refuse. Approval caches ticket status 6 and refusal caches 2.
                        boolean approval = (Boolean) obj;

                        if (approval) {
                            user.getCurrentTicket().setStatus(6);

                            // For servers at version 9.4.0 or later, the history is loaded to
                            // find a pending survey, which comes back in REQUEST_SURVEY_AFTER_APPROVAL.
                            if (VersionUtils.isServerAtLeast("9.4.0", config))
                                TicketApiLauncher.fetchTicketSatisfaction(ticketNumber, this, REQUEST_SURVEY_AFTER_APPROVAL, user, config);
                            else {
                                setResult(1, new Intent());
                                finish();
                            }
                        } else {
                            user.getCurrentTicket().setStatus(2);
                            setResult(1, new Intent());
                            finish();

                        }
                    } else {
                        loading = false;
                        setLoading(false);
                        AppUtils.showToast(this, error.toString());
                    }
                    break;
                case REQUEST_SURVEY_AFTER_APPROVAL:
                    // A non-null obj is the id of a pending survey, which the survey dialog
                    // submits; null means no survey and the screen finishes.
                    if (success) {
                        if (obj != null)
                            showSurveyDialog((int) obj);
                        else {
                            setResult(1, new Intent());
                            finish();
                        }
                    } else {
                        loading = false;
                        setLoading(false);
                        AppUtils.showToast(this, error.toString());
                    }
                    break;
                case REQUEST_UPDATE_SATISFACTION:
                    // loading is cleared first so back works again if the update fails.
                    loading = false;

                    if (success) {
                        setResult(1, new Intent());
                        AppUtils.showRatingPromptIfDue(this);
                        finish();
                    } else {
                        setLoading(false);
                        AppUtils.showToast(this, error.toString());
                    }
                    break;
                case REQUEST_SATISFACTION:
                    // This reply carries two cases. When the error text is not "0" it is parsed as
                    // the rating shown in the rating bar, and obj is read as the comment, shown
                    // unless it is "null" or empty. When it is "0", obj is read as a survey id and
                    // the rating chip appears. A failed reply changes nothing.
                    if (success) {
                        if (obj != null) {
                            if (!error.toString().equalsIgnoreCase("0")) {
                                ratingBar.setVisibility(View.VISIBLE);
                                ratingBar.setRating(Float.parseFloat(error.toString()));

                                String sat = (String) obj;

                                if (!sat.equalsIgnoreCase("null") && !sat.equalsIgnoreCase("")) {
                                    satisfactionLayout.setVisibility(View.VISIBLE);
                                    satisfactionText.setText(sat);
                                }
                            } else {
                                surveyId = (int) obj;
                                ratingChip.setVisibility(View.VISIBLE);
                                bindRatingChip();
                            }

                        }
                    }
                    break;
                case REQUEST_ACTUALTIME:
                    // The instant is stored in the view model before the step-count observer is
                    // registered, so onActualtimeStateChanged always finds it. finishTask is set
                    // when the task is already in state 2.
                    ActualtimeInstant instant = (ActualtimeInstant) obj;

                    setDuration(Duration.ofSeconds(instant.getActiontime()));

                    instant.setFinishTask((taskStatus == 2));

                    viewModel.getTaskId().setValue(instant.getGlpiTaskId());
                    viewModel.getActualTimeInstant().setValue(instant);
                    viewModel.updateStatusCode();

                    // Task state 1 gets the strong background, and the display starts ticking only
                    // when the stored "actualtime_task" preference holds this event's id.
                    if (taskStatus != 1)
                        actualtimeFrame.setBackgroundColor(getColor(R.color.grey_background));
                    else {
                        actualtimeFrame.setBackgroundColor(getColor(R.color.strong_task));

                        SharedPreferences preferences = getSharedPreferences("perfil", MODE_PRIVATE);

                        if (preferences.getInt("actualtime_task", 0) == ticketId)
                            startActualtimeTimer();
                    }

                    viewModel.getStepCount().observe(this, this::onActualtimeStateChanged);
                    actualtimeFrame.setOnClickListener(v -> onActualtimeClick(v));
                    break;
            }
        }
    }

    /**
     * Cycles the pending task state. Starting from 1: 1, 2, 1. Starting from 0: 0, 1, 2, 0.
     * Starting from 2: 2, 1, 2. Any other value does not move, though updateTaskChip still runs.
     */
    public void taskChip(View v) {
        switch (newTaskStatus) {
            case 0:
                newTaskStatus = 1;
                break;
            case 1:
                newTaskStatus = 2;
                break;
            case 2:
                newTaskStatus = (taskStatus == 0) ? 0 : 1;
                break;
        }
        updateTaskChip();
    }

}
