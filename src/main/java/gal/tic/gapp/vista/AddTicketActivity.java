/*
 * Builds a new incident or request ticket on one screen, creates it on the server, then uploads
 * any attached files and photo to it. onCreate binds the views and reads the user, config, ticket
 * type and entity from the launching Intent. It then asks for categories, and replies to requests
 * made with this activity as callback come back to onResponse, keyed by request code. Attachments
 * collect in selectedFiles plus an optional photoFile from PhotoActivity. The flags for keyboard,
 * FAB menu, files panel and invalid token decide what the back key, send button and layout
 * listener do. Sending validates title and content, shows the upload overlay and creates the
 * ticket; only once the new id returns are the files handed to UploadManagerFragment, and the
 * activity finishes with RESULT_OK and that id.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;

import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.adapter.FileAdapter;
import app.callback.ApiCallback;
import app.callback.ResultCallback;
import app.config2.GappConfig;
import app.cyravia.helper.PickerTrees;
import app.cyravia.helper.FileUtils;
import app.ui.UploadManagerFragment;
import app.cyravia.util.AppActions;
import app.cyravia.util.AppUtils;
import app.cyravia.util.CustomDialog;
import app.cyravia.util.Strings;
import app.cyravia.util.TicketApiLauncher;
import app.actualtime.FormatActionModeCallback;
import app.actualtime.SearchableDialog;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.DefaultElement;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.SearchableCategory;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Activity for adding a new ticket.
 */
public class AddTicketActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener {

    /**
     * Request code passed to TicketApiLauncher.createTicket; onResponse matches it to read the new
     * ticket id from the reply data.
     */
    public static final int CREATE_TICKET_CODE = 3;
    /**
     * Code that onResponse handles by treating data as the Uri of an attached file to remove from
     * selectedFiles. It is public, unlike the private request codes below.
     */
    public static final int REMOVE_FILE_CODE = 20;
    /**
     * Ticket type values read from the "type" Intent extra; bindTicketInfo and onCreate switch on
     * them, and any other value gets neither a type icon nor a category load.
     */
    public static final int INCIDENT_TYPE = 1;
    public static final int REQUEST_TYPE = 2;

    /**
     * Private request codes: FILE_PICK_CODE and PHOTO_CAPTURE_CODE tag startActivityForResult
     * calls checked in onActivityResult, and the three permission codes tag requestPermissions
     * calls checked in onRequestPermissionsResult.
     */
    private static final int FILE_PICK_CODE = 4;
    private static final int STORAGE_PERMISSION_CODE = 5;
    private static final int PHOTO_PERMISSION_CODE = 6;
    private static final int CAMERA_PERMISSION_CODE = 7;
    private static final int PHOTO_CAPTURE_CODE = 9;
    /**
     * UI states accepted by setUploadState; any other value hides the loading overlay.
     */
    private static final int UPLOADING_STATE = 11;
    private static final int UPLOAD_STEP_2_STATE = 12;
    /**
     * Codes for the two ways onCreate loads categories; both replies end in setupCategoryChip.
     */
    private static final int LOAD_ITEMS_CODE = 13;
    private static final int LOAD_CATEGORIES_CODE = 14;
    /**
     * Kept so onCategorySelected can dismiss the dialog that delivered the selection; replaced
     * each time showCategoryPicker runs.
     */
    private SearchableDialog categoryDialog;
    private Window window;
    /**
     * True while the FAB menu is expanded; toggleFabMenu flips it, and keyboard opening or a tap
     * on the faded background closes the menu through that same method.
     */
    private boolean fabMenuOpen;
    /**
     * Latched by the first reply carrying the invalid session token code; from then on onResponse
     * ignores every reply, so token expiry and finish happen once.
     */
    private boolean tokenInvalid = false;
    /**
     * Set by onKeyboardVisibilityChanged from the measured keyboard height; while true, the send
     * button and the back key close the keyboard instead of acting normally.
     */
    private boolean keyboardOpen;
    /**
     * Tells onClick whether the dialog OK should close the activity; only showErrorDialog sets it,
     * and only to true.
     */
    private boolean closeOnDismiss = false;
    /**
     * Navigation bar color captured in initFromIntent and restored when the FAB menu closes, since
     * opening the menu repaints the bar.
     */
    private int savedNavigationBarColor;

    /**
     * Attachments picked by the user and shown by fileAdapter; uploadFiles also appends photoFile
     * here just before handing the list to UploadManagerFragment.
     */
    private ArrayList<GappFile> selectedFiles; // in-memory state
    /**
     * String form of the captured photo Uri, or null; toggleFilesTab treats a non-null value as an
     * attachment that allows opening the panel.
     */
    private String photoUri = null;
    /**
     * Id of the chosen category. It starts at 0 and resetCategoryChip sets it to -1. Only a
     * positive value preselects in showCategoryPicker, and submitTicket sends it only when
     * categorySelected is true.
     */
    private int categoryId;
    /**
     * Count seen by the last updateFileCount call, used to detect the drop from some attachments
     * to none.
     */
    private int previousFileCount;
    private String entityName;
    private ContentResolver contentResolver;
    private TextInputEditText titleEditText;
    private TextInputEditText contentEditText;
    private TextInputLayout titleBoxLayout;
    private TextInputLayout textBoxLayout;
    private Chip categoryChip;
    private Chip locationChip;
    private ConstraintLayout mainTreeLayout;
    private GlpiUser user;
    private ConfigGapp config;
    /**
     * True only between a category pick and a chip reset; submitTicket sends -1 as the category
     * while it is false.
     */
    private boolean categorySelected;
    private Intent intent;
    private FileAdapter fileAdapter;
    /**
     * True while the fab and files-tab MotionLayouts sit at their end state.
     */
    private boolean filesPanelOpen;
    /**
     * Photo attachment built by setPhotoUri and counted by getFileCount on top of selectedFiles;
     * clearPhoto sets it back to null.
     */
    private GappFile photoFile = null;
    private MaterialCardView fabFileLabel;
    private MaterialCardView fabPhotoLabel;
    private MotionLayout fabMotion;
    private MotionLayout filesTabVisible;
    private RecyclerView filesRecycler;
    private TextView eventTypeText;
    private TextView ticketNumberText;
    private TextView filesCounterText;
    private ImageView sendImage;
    private ImageView ticketTypeImage;
    private ImageView followupPhotoImage;
    private ImageView followupPhotoDelete;
    private FloatingActionButton fab;
    private FloatingActionButton fabFile;
    private FloatingActionButton fabPhoto;
    private FrameLayout backgroundFaded;
    private FrameLayout finalBackgroundFaded;
    private Toolbar toolbar;
    private MaterialCardView photoCard;
    private MaterialCardView filesTab;
    private MaterialCardView infoCard;
    private TextView entityNameText;
    private MaterialCardView loadingScreen;
    private TextView fileRowNameText;
    private TextView fileRowSizeText;
    private TextView maxFileSizeText;
    private TextView uploadedCountText;
    private TextView uploadedFileNameText;
    private ProgressBar loadingProgress;
    /**
     * New ticket id from the CREATE_TICKET_CODE reply, passed to the upload fragment and returned
     * in the result Intent.
     */
    private int ticketId;
    /**
     * Read from the "type" extra with 0 as default, which matches neither INCIDENT_TYPE nor
     * REQUEST_TYPE.
     */
    private int ticketType;
    private Animation fabOpen;
    private Animation fabClose;
    private Animation fabRotateForward;
    private Animation fabRotateBackward;
    private Animation fadedInBackground;
    private Animation fadedOutBackground;

    /**
     * Clears all current error messages from the input fields.
     * It ensures that when the user makes a new selection or action, any previous errors are removed.
     */
    private void clearErrors() {
        // Both the EditText and its surrounding TextInputLayout can hold an error, so each is
        // cleared; sendTicket sets its errors on the layouts.
        titleEditText.setError(null);
        contentEditText.setError(null);
        textBoxLayout.setError(null);
        titleBoxLayout.setError(null);
    }

    /**
     * Loads all the animations used in the activity.
     */
    private void loadAnimations() {
        // Loaded once in onCreate; toggleFabMenu reuses these same Animation objects on every open
        // and close.
        fabOpen = AnimationUtils.loadAnimation(this, R.anim.fab_open);
        fabClose = AnimationUtils.loadAnimation(this, R.anim.fab_close);
        fabRotateForward = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
        fabRotateBackward = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
        fadedInBackground = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
        fadedOutBackground = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);
    }



    /**
     * Handles what happens when the user clicks the "send" button.
     * It can either close the keyboard or validate the form to send the ticket.
     */
    private void sendTicket(View view) {
        // With the keyboard up, the send button only dismisses it: onBackPressed sees keyboardOpen
        // and calls toggleKeyboard, and nothing is submitted.
        if (keyboardOpen) {
            onBackPressed();
        } else {
            // Title is checked before content, and each failure returns at once, so at most one
            // field shows an error and the upload overlay never appears for an incomplete form.
            if (TextUtils.isEmpty(titleEditText.getText())) {
                titleBoxLayout.setError(getString(R.string.error_empty_field));
                titleEditText.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(contentEditText.getText())) {
                textBoxLayout.setError(getString(R.string.error_empty_field));
                contentEditText.requestFocus();
                return;
            }

            clearErrors();
            // Progress maximum is the attachment count including the photo, e.g. two picked files
            // plus a photo gives 3; the bar stays indeterminate until setUploadState switches to
            // step two.
            loadingProgress.setMax(getFileCount());

            // Extra check through isKeyboardVisible; when it reports a visible keyboard, the input
            // method is asked to hide it before the overlay appears.
            if (isKeyboardVisible()) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }

            // Overlay is shown before the request starts; the reply comes back in onResponse under
            // CREATE_TICKET_CODE.
            setUploadState(UPLOADING_STATE);
            submitTicket();
        }
    }

    /**
     * Opens or closes the floating action button (FAB) menu.
     */
    private void toggleFabMenu() {
        clearErrors();
        // Closing path: restores the saved navigation bar color, fades the background out and
        // returns the main FAB to its unselected tints.
        if (fabMenuOpen) {
            window.setNavigationBarColor(savedNavigationBarColor);
            backgroundFaded.startAnimation(fadedOutBackground);
            backgroundFaded.setVisibility(View.GONE);

            fab.startAnimation(fabRotateBackward);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.newticket_fab_background_unselected)));
            fab.setImageTintList(ColorStateList.valueOf(getColor(R.color.main_fab_tint)));

            fabPhoto.startAnimation(fabClose);
            // Each mini FAB and label is made unclickable while the menu is closed, so they only
            // react while the menu is open.
            fabPhoto.setClickable(false);
            fabPhotoLabel.startAnimation(fabClose);
            fabPhotoLabel.setClickable(false);

            fabFile.startAnimation(fabClose);
            fabFile.setClickable(false);
            fabFileLabel.startAnimation(fabClose);
            fabFileLabel.setClickable(false);

            fabMenuOpen = false;
        } else {
            // Opening path: tints the navigation bar to match the faded background shown behind
            // the menu.
            window.setNavigationBarColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_background_T));
            backgroundFaded.startAnimation(fadedInBackground);
            backgroundFaded.setVisibility(View.VISIBLE);

            fab.startAnimation(fabRotateForward);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.newticket_fab_background_selected)));
            fab.setImageTintList(ColorStateList.valueOf(getColor(R.color.fab_tint)));

            fabFile.startAnimation(fabOpen);
            // File controls animate before photo controls here, the reverse of the closing path,
            // but every view ends clickable.
            fabFile.setClickable(true);
            fabFileLabel.startAnimation(fabOpen);
            fabFileLabel.setClickable(true);

            fabPhoto.startAnimation(fabOpen);
            fabPhoto.setClickable(true);
            fabPhotoLabel.startAnimation(fabOpen);
            fabPhotoLabel.setClickable(true);

            fabMenuOpen = true;
        }
    }

    /**
     * Initializes all the UI fields by linking them to their XML layout counterparts.
     */
    private void bindViews() {
        // Every later setup step reads these fields, so onCreate calls this first after
        // setContentView.
        mainTreeLayout = findViewById(R.id.main_tree_layout);
        // Window is cached here; initFromIntent reads its navigation bar color and toggleFabMenu
        // changes it.
        window = getWindow();
        toolbar = findViewById(R.id.toolbar);
        eventTypeText = findViewById(R.id.event_type);
        ticketNumberText = findViewById(R.id.ticket_number);
        filesCounterText = findViewById(R.id.files_counter);
        sendImage = findViewById(R.id.send);
        followupPhotoImage = findViewById(R.id.followup_photo_image);
        photoCard = findViewById(R.id.photo_card);
        infoCard = findViewById(R.id.info_card);
        filesTab = findViewById(R.id.files_tab);
        ticketTypeImage = findViewById(R.id.ticket_type);
        filesTabVisible = findViewById(R.id.files_tab_visible);
        followupPhotoDelete = findViewById(R.id.followup_photo_delete);
        fab = findViewById(R.id.fab);
        fabFile = findViewById(R.id.fab_file);
        fabFileLabel = findViewById(R.id.fab_file_label);
        fabPhoto = findViewById(R.id.fab_photo);
        fabPhotoLabel = findViewById(R.id.fab_photo_label);

        backgroundFaded = findViewById(R.id.background_faded);
        finalBackgroundFaded = findViewById(R.id.final_background_faded);
        filesRecycler = findViewById(R.id.files_recycler);
        contentEditText = findViewById(R.id.contenido);
        titleEditText = findViewById(R.id.titulo);
        textBoxLayout = findViewById(R.id.text_box);
        titleBoxLayout = findViewById(R.id.titulo_box);
        categoryChip = findViewById(R.id.chip_category);
        locationChip = findViewById(R.id.chip_location);
        entityNameText = findViewById(R.id.entity_name);
        loadingScreen = findViewById(R.id.loading_screen);
        uploadedCountText = findViewById(R.id.number_of_files_uploaded);
        uploadedFileNameText = findViewById(R.id.file_name_uploaded);
        loadingProgress = findViewById(R.id.cargando_proceso);
        fileRowNameText = findViewById(R.id.file_row_name);
        fileRowSizeText = findViewById(R.id.file_row_size);
        maxFileSizeText = findViewById(R.id.files_max_size);
        fabMotion = findViewById(R.id.fab_motion);
    }

    /**
     * Closes the activity.
     */
    private void finishActivity(DialogInterface dialog, int which) {
        // Used as the Exit button handler in confirmExit; it finishes without setting a result.
        finish();
    }

    /**
     * Sets up the listener for the faded background that closes the FAB menu.
     */
    private void setupBackgroundClick() {
        backgroundFaded.setOnClickListener(this::onBackgroundClick);
    }

    /**
     * Opens the camera, but only after checking for permissions.
     */
    private void openCameraOrRequestPermission() {
        // Camera permission is checked apart from the storage permission the callers check; when
        // it is missing, the grant comes back under CAMERA_PERMISSION_CODE, which launches the
        // capture.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The snackbar only adds an explanation when the system says one should be shown; the
            // request is made either way.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        } else {
            launchPhotoCapture();
        }
    }

    /**
     * Enables rich text editing in the content field when the user selects text.
     */
    private void setupSelectionCallback() {
        contentEditText.setCustomSelectionActionModeCallback(new FormatActionModeCallback(contentEditText));
    }

    /**
     * Handles the result after the files have been uploaded.
     */
    private void onUploadFinished(int code, boolean result, GlpiApiError error, Object obj) {
        finishWithTicketId();
    }

    /**
     * Adds a file to the list, but only after checking its size and type.
     */
    private void addFile(Uri uri) {
        // FileUtils.fromUri may return null, in which case the Uri is skipped without a message.
        GappFile file = FileUtils.fromUri(this, uri);
        if (file != null) {
            // MIME type is taken from the content resolver for the file's own Uri.
            file.setMime(contentResolver.getType(file.getUri()));
            // Duplicate check uses GappFile equality, so picking the same file again shows a
            // snackbar instead of adding it twice.
            if (selectedFiles.contains(file)) {
                AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.already_selected));
                return;
            }
            // A maximum of 0 disables the size limit. Example: with a limit of 2,000,000 bytes a
            // 3,000,000 byte file is rejected, while with 0 any size passes.
            if (file.getFileSize() > config.getMaxUploadSize() && config.getMaxUploadSize() != 0) {
                AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.limit_exceeded));
                return;
            }
            // An empty extension list allows every type; otherwise the file's extension must be in
            // it, e.g. a list of jpg and pdf rejects a docx.
            if (!GLPIClass.Companion.getDocumentExtensions().contains(file.getExtension()) && !GLPIClass.Companion.getDocumentExtensions().isEmpty()) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.file_not_allowed));
                return;
            }
            // Counter is written here and again by updateFileCount, which also includes the photo
            // and records the previous count.
            selectedFiles.add(file);
            filesCounterText.setText(String.valueOf(selectedFiles.size()));
            fileAdapter.notifyDataSetChanged();
            updateFileCount();
        }
    }

    /**
     * Sets up the category chip based on whether there are any categories available.
     */
    private void setupCategoryChip(boolean result, String errorMessage) {
        if (result) {
            // On success the chip is disabled outright when the category tree has no children, so
            // an empty tree never opens the picker.
            if (GLPIClass.getCategoryRoot().getChildren().isEmpty()) {
                categoryChip.setEnabled(false);
                categoryChip.setFocusable(false);
                categoryChip.setClickable(false);
            } else {
                categoryChip.setOnClickListener(this::showCategoryPicker);
            }
        } else {
            // On failure the chip stays clickable but shows the error text with a link instead of
            // a picker.
            categoryChip.setOnClickListener(view -> showErrorSnackbar(errorMessage, view));
        }
    }

    /**
     * Sets up the listeners for the "files" tab (photo and the banner to open the file panel).
     */
    private void setupFilesTabListeners() {
        photoCard.setOnClickListener(this::showRenamePhotoDialog);
        filesTabVisible.setOnClickListener(this::onFilesTabClick);
    }

    /**
     * Sets up the listener for the main FAB button.
     */
    private void setupFabListener() {
        fab.setOnClickListener(this::onFabClick);
    }

    /**
     * Calculates and returns the total number of files.
     */
    private int getFileCount() {
        // Photo counts as one more attachment: three picked files plus a photo gives 4.
        return photoFile != null ? selectedFiles.size() + 1 : selectedFiles.size();
    }

    /**
     * Sets up the listeners for the file FAB and its label.
     */
    private void setupFileFabListeners() {
        fabFile.setOnClickListener(this::onAddFileClick);
        fabFileLabel.setOnClickListener(this::onFileLabelClick);
    }

    /**
     * Gets the data passed to this activity from the intent.
     */
    @SuppressLint("SetTextI18n")
    private void initFromIntent() {
        // Must run after bindViews because it uses window, maxFileSizeText and loadingProgress.
        savedNavigationBarColor = window.getNavigationBarColor();
        intent = getIntent();
        // USER and CONFIG are used without checks afterwards, so the launching Intent must supply
        // both.
        user = intent.getParcelableExtra("USER");
        config = intent.getParcelableExtra("CONFIG");
        contentResolver = getContentResolver();
        // The list is created here, before setupFileList hands it to the adapter.
        selectedFiles = new ArrayList<>();
        keyboardOpen = false;
        fabMenuOpen = false;
        previousFileCount = 0;
        loadingProgress.setIndeterminate(true);
        filesPanelOpen = false;
        // A maximum of 0 is shown as unknown rather than as a size, matching addFile treating 0 as
        // no limit.
        if (config.getMaxUploadSize() != 0) {
            maxFileSizeText.setText(getString(R.string.max_file_size) + " " + AppUtils.formatFileSize(config.getMaxUploadSize(), true));
        } else {
            maxFileSizeText.setText(getString(R.string.max_file_size) + " " + getString(R.string.unknown));
        }
    }

    /**
     * Sets up the listeners for the photo FAB and its label.
     */
    private void setupPhotoFab() {
        // Same empty-list rule as addFile: photos are blocked only when a non-empty extension list
        // lacks jpg. When blocked, the label gets no listener and the photo card is made inert.
        if (!GLPIClass.Companion.getDocumentExtensions().contains("jpg") && !GLPIClass.Companion.getDocumentExtensions().isEmpty()) {
            fabPhoto.setEnabled(false);
            fabPhoto.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.grey_background_T)));
            photoCard.setEnabled(false);
            photoCard.setClickable(false);
            photoCard.setFocusable(false);
        } else {
            fabPhoto.setOnClickListener(this::onCameraFabClick);
            fabPhotoLabel.setOnClickListener(this::onCameraClick);
        }
    }

    /**
     * Sets up the listeners for the focus of the text fields.
     */
    private void setupFocusListeners() {
        contentEditText.setOnFocusChangeListener(this::onFocusChanged);
        // Global layout listener runs on every layout pass, which is how keyboard opening and
        // closing is detected.
        mainTreeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::onKeyboardVisibilityChanged);
    }

    private void readTypeAndEntity() {
        // Must run before bindTicketInfo, which switches on ticketType and reads entityName.
        categorySelected = false;
        ticketType = intent.getIntExtra("type", 0);
        entityName = intent.getStringExtra("entity");
    }

    private void setupChipCloseListeners() {
        categoryChip.setOnCloseIconClickListener(this::onCategoryClose);
        locationChip.setOnCloseIconClickListener(this::onLocationClose);
    }

    private void setupFileList() {
        // Adapter is built on selectedFiles; addFile and the REMOVE_FILE_CODE branch call
        // notifyDataSetChanged after changing that list.
        fileAdapter = new FileAdapter(selectedFiles, this);
        filesRecycler.setHasFixedSize(true);
        filesRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        filesRecycler.setAdapter(fileAdapter);
        // Photo card stays hidden until onActivityResult receives a captured photo.
        photoCard.setVisibility(View.GONE);
    }

    /**
     * This method now just calls the other small setup methods.
     */
    private void setupListeners() {
        // Wires listeners only; each setup method stands alone, but all need the views bound by
        // bindViews.
        setupFabListener();
        setupSelectionCallback();
        setupChipCloseListeners();
        setupPhotoFab();
        setupFileFabListeners();
        setupRemovePhoto();
        setupBackgroundClick();
        setupSendListener();
        setupFilesTabListeners();
        setupFocusListeners();
    }

    /**
     * Places the UI layout in a specific state (UPLOADING or UPLOAD_STEP_2).
     */
    private void setUploadState(@SuppressWarnings("SameParameterValue") int state) {
        clearErrors();
        // Step one: indeterminate progress and no file name while the ticket itself is created.
        if (state == UPLOADING_STATE) {
            finalBackgroundFaded.setVisibility(View.VISIBLE);
            loadingScreen.setVisibility(View.VISIBLE);
            uploadedCountText.setText(getString(R.string.uploading));
            uploadedFileNameText.setVisibility(View.INVISIBLE);
            loadingProgress.setIndeterminate(true);
        } else if (state == UPLOAD_STEP_2_STATE) {
            finalBackgroundFaded.setVisibility(View.VISIBLE);
            loadingScreen.setVisibility(View.VISIBLE);
            uploadedCountText.setText(getString(R.string.upload_step_2));
            uploadedFileNameText.setVisibility(View.VISIBLE);
            loadingProgress.setIndeterminate(false);
        } else {
            // Any other state hides the overlay; uploadedCountText keeps its last text.
            finalBackgroundFaded.setVisibility(View.GONE);
            loadingScreen.setVisibility(View.GONE);
            uploadedFileNameText.setVisibility(View.GONE);
        }
    }

    private void onBackgroundClick(View view) {
        toggleFabMenu();
    }

    /**
     * Returns true if the user has entered any data or selected any files.
     */
    private boolean hasUnsavedData() {
        // Any one of title, content, picked files or photo counts as unsaved data and makes back
        // ask for confirmation.
        return !TextUtils.isEmpty(titleEditText.getText()) ||
                !TextUtils.isEmpty(contentEditText.getText()) ||
                !selectedFiles.isEmpty() ||
                photoFile != null;
    }

    /**
     * Opens the photo capture screen.
     */
    private void launchPhotoCapture() {
        // PhotoActivity's result comes back under PHOTO_CAPTURE_CODE with the image Uri in the
        // "uri" extra.
        startActivityForResult(new Intent(this, PhotoActivity.class), PHOTO_CAPTURE_CODE);
    }

    /**
     * Opens the file browser to let the user choose files.
     */
    private void launchFilePicker() {
        // This local intent shadows the field holding the launching Intent; only the picker intent
        // is used here.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Multiple selection means the result may arrive as ClipData instead of a single Uri;
        // onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, FILE_PICK_CODE);
    }

    /**
     * Handles the user's confirmation when renaming a photo.
     */
    private void onRenameConfirmed(EditText input, DialogInterface dialog, int which) {
        // Entered name gets .jpg appended: typing report gives report.jpg on both the row label
        // and the photo file.
        if (TextUtils.isEmpty(input.getText())) {
            input.setError(getString(R.string.error_empty_field));
        } else {
            fileRowNameText.setText(input.getText() + ".jpg");
            photoFile.setNewName(input.getText() + ".jpg");
            dialog.dismiss();
        }
    }

    private void setupRemovePhoto() {
        followupPhotoDelete.setOnClickListener(this::onPhotoDelete);
    }

    /**
     * Resets the category chip to its default "not selected" state.
     */
    private void resetCategoryChip() {
        clearErrors();
        categoryChip.setText(getString(R.string.category));
        categoryChip.setChipIconTintResource(R.color.newticket_chip_disabled);
        categoryChip.setTextColor(getColor(R.color.newticket_chip_disabled));
        categoryChip.setCloseIconVisible(false);
        categorySelected = false;
        categoryId = -1;
    }

    /**
     * Styles the Cancel button of a dialog.
     */
    private void styleCancelButton(androidx.appcompat.app.AlertDialog dialog, DialogInterface dialogInterface) {
        // Runs from the show listener because dialog buttons are only available after the dialog
        // is shown.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getColor(R.color.alertdialog_button_cancel));
    }

    /**
     * Resets the location chip to its default "not selected" state.
     */
    private void resetLocationChip() {
        clearErrors();
        locationChip.setText(getString(R.string.solution_type));
        locationChip.setChipIconTintResource(R.color.newticket_chip_disabled);
        locationChip.setTextColor(getColor(R.color.newticket_chip_disabled));
        locationChip.setCloseIconVisible(false);
    }

    /**
     * Deletes the selected photo.
     */
    private void clearPhoto() {
        // Clears both photo fields so getFileCount and toggleFilesTab stop counting it, then
        // refreshes the counter, which may collapse the panel.
        photoCard.setVisibility(View.GONE);
        photoUri = null;
        photoFile = null;
        fileRowNameText.setText(getString(R.string.touch_here_to_change_filename));
        fileRowSizeText.setText("");
        updateFileCount();
    }

    /**
     * Shows a dialog to rename the photo file.
     */
    private void showRenamePhotoDialog(View view) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.write_a_name))
                .setView(input)
                .setNeutralButton(getString(R.string.cancel), (d, which) -> d.dismiss())
                .setPositiveButton(getString(R.string.ok), (d, which) -> onRenameConfirmed(input, d, which)).create();
        dialog.setOnShowListener(d -> styleCancelButton(dialog, d));
        dialog.show();
    }

    /**
     * Gathers the ticket data and sends it to the server.
     */
    private void submitTicket() {
        Editable titleText = titleEditText.getText();
        // Title was checked non-empty in sendTicket, so getText is not expected to be null here.
        Objects.requireNonNull(titleText);
        String title = titleText.toString();

        // Content is sent as HTML from the formatted editor, and the category argument is -1
        // unless a category was picked. The reply arrives in onResponse under CREATE_TICKET_CODE.
        TicketApiLauncher.createTicket(
                title,
                AppUtils.getHtmlText(contentEditText),
                categorySelected ? categoryId : -1,
                -1,
                ticketType,
                config.getMaxRetries(),
                this,
                CREATE_TICKET_CODE,
                user,
                config
        );
    }

    /**
     * Opens or closes the file panel when the files tab is clicked.
     */
    private void onFilesTabClick(View view) {
        toggleFilesTab();
    }

    private void setupSendListener() {
        sendImage.setOnClickListener(this::sendTicket);
    }

    /**
     * Shows an error dialog; confirming it closes the activity.
     */
    private void showErrorDialog(String title, String message) {
        // Sets the flag so onClick finishes the activity after OK; the dialog cannot be cancelled,
        // so OK is the way out.
        closeOnDismiss = true;
        new CustomDialog()
                .setPositiveButton(getString(R.string.ok), this)
                .setCancelable(false, null)
                .show(this, title, message, 1);
    }

    /**
     * Handles the selection of a category from the dialog.
     */
    private void onCategorySelected(Object data) {
        // Selection arrives as a SearchableCategory and is wrapped in Category to read its full
        // name and id.
        DefaultElement category = new Category((SearchableCategory) data);
        categoryChip.setText(category.getCompleteName());
        categoryChip.setChipIconTintResource(R.color.black_generic);
        categoryChip.setTextColor(getColor(R.color.black_generic));
        categoryChip.setCloseIconVisible(true);
        categoryId = category.getElementId();
        categorySelected = true;
        // Dismisses through the field set by showCategoryPicker.
        categoryDialog.dismiss();
    }

    /**
     * Shows a confirmation dialog before leaving the screen.
     */
    private void confirmExit() {
        // Exit finishes without a result and Continue just closes the dialog; cancelling is
        // disabled, so one of the two must be chosen.
        new CustomDialog()
                .setNegativeButton(getString(R.string.exit), (dialog, which) -> finishActivity(dialog, which))
                .setPositiveButton(getString(R.string.continue_procedure), (dialog, which) -> dialog.dismiss())
                .setCancelable(false, null)
                .show(this, getString(R.string.exit_question), getString(R.string.exit_confirmation), 1);
    }

    /**
     * Closes the activity and returns the new ticket ID to the previous screen.
     */
    private void finishWithTicketId() {
        Intent resultIntent = new Intent();
        // Caller reads the new id from the ticket_id extra alongside RESULT_OK.
        resultIntent.putExtra("ticket_id", ticketId);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Shows the category selection dialog.
     */
    private void showCategoryPicker(View view) {
        clearErrors();
        ResultCallback callback = this::onCategorySelected;
        // Only a positive categoryId is looked up, so both the initial 0 and the reset value -1
        // open the dialog without a preselection.
        SearchableCategory startingItem = categoryId > 0 ? (SearchableCategory) SearchableItem.findById(categoryId, GLPIClass.getCategoryRoot()) : null;
        categoryDialog = new SearchableDialog.Builder(GLPIClass.getCategoryRoot())
                .setClickListener(callback)
                .setTitle("Categorias")
                .setLogoRes(R.drawable.icon_category)
                .setStartingItem(startingItem)
                .build();
        categoryDialog.show(getSupportFragmentManager(), "Category");
    }

    private void toggleFilesTab() {
        // Closing always works; opening needs at least one picked file or a photo, so tapping the
        // tab with nothing attached does nothing.
        if (filesPanelOpen) {
            clearErrors();
            fabMotion.transitionToStart();
            filesTabVisible.transitionToStart();
            filesPanelOpen = false;
        } else if (!selectedFiles.isEmpty() || photoUri != null) {
            clearErrors();
            fabMotion.transitionToEnd();
            filesTabVisible.transitionToEnd();
            filesPanelOpen = true;
        }
    }

    /**
     * Updates the file counter and closes the panel if all files have been removed.
     */
    private void updateFileCount() {
        filesCounterText.setText(String.valueOf(getFileCount()));
        // Collapses the panel only on the drop to zero: going from 2 to 0 closes it, while 0 to 0
        // at startup does nothing.
        if (previousFileCount > 0 && getFileCount() == 0) {
            fabMotion.transitionToStart();
            filesTabVisible.transitionToStart();
            filesPanelOpen = false;
        }
        // Stored after the check so the next call compares against this count.
        previousFileCount = getFileCount();
    }

    /**
     * Shows an error message at the bottom of the screen.
     */
    private void showErrorSnackbar(String message, View view) {
        clearErrors();
        Snackbar snackbar = Snackbar.make(fabMotion, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = layout.findViewById(R.id.snackbar_text);
        // Message and link text are joined with a space and parsed as HTML, so the link wrapper
        // becomes a clickable span.
        StringBuilder stringBuilder = new StringBuilder(message);
        stringBuilder.append(" ");
        stringBuilder.append(Strings.Links.wrapInPermissionLink(getString(R.string.fix_it)));
        textView.setText(HtmlCompat.fromHtml(stringBuilder.toString(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Bit mask passed to LinkifyCompat.addLinks to choose which kinds of plain text also
        // become links.
        int linkMask = 15;
        androidx.core.text.util.LinkifyCompat.addLinks(textView, linkMask);
        // LinkMovementMethod is needed for the links to respond to taps inside the snackbar.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        snackbar.show();
    }

    /**
     * Updates the header information (ticket type, number, entity, etc.).
     */
    private void bindTicketInfo() {
        eventTypeText.setText(R.string.add_ticket);
        // Both "0" and an empty name hide the entity row; any other name is shown with an entity
        // icon, tinted and padded 16 pixels from the text.
        if (entityName.equalsIgnoreCase("0") || entityName.isEmpty()) {
            entityNameText.setVisibility(View.GONE);
        } else {
            entityNameText.setText(entityName);
            entityNameText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_ticket_entity), null, null, null);
            TextViewCompat.setCompoundDrawableTintList(entityNameText, ColorStateList.valueOf(getColor(R.color.newticket_entity_text_icon)));
            entityNameText.setCompoundDrawablePadding(16);
        }
        // Other ticket types leave the type icon and number text as the layout defines them.
        switch (ticketType) {
            case INCIDENT_TYPE:
                ticketTypeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_incident_contrast));
                ticketNumberText.setText(getString(R.string.incident));
                break;
            case REQUEST_TYPE:
                ticketTypeImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_status_request_contrast));
                ticketNumberText.setText(getString(R.string.request));
                break;
        }
    }

    /**
     * Starts the upload of the selected or captured files.
     */
    private void uploadFiles() {
        // Photo is appended to selectedFiles so the upload fragment receives one list holding
        // every attachment.
        if (photoFile != null) {
            selectedFiles.add(photoFile);
        }
        if (!selectedFiles.isEmpty()) {
            // Fragment uploads to the new ticketId and calls onUploadFinished when done, which
            // finishes with the id.
            UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config, this::onUploadFinished)
                    .show(getSupportFragmentManager(), "UPLOAD");
        } else {
            // With nothing to upload, the activity finishes straight away with the id.
            finishWithTicketId();
        }
    }

    /**
     * Handles what happens when the main FAB button is clicked.
     */
    private void onFabClick(View view) {
        clearErrors();
        // Each main FAB tap calls toggleKeyboard and then toggles the menu.
        toggleKeyboard();
        toggleFabMenu();
    }

    /**
     * Handles what happens when the "add file" FAB is clicked.
     */
    private void onAddFileClick(View view) {
        clearErrors();
        // Storage permission is requested first; a grant arrives under STORAGE_PERMISSION_CODE and
        // opens the picker then.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        } else {
            launchFilePicker();
        }
        // Menu is toggled whether or not the picker opened; since the mini FAB is only clickable
        // while the menu is open, this closes it.
        toggleFabMenu();
    }

    /**
     * Handles the click on the "add file" label.
     */
    private void onFileLabelClick(View view) {
        // Same flow as onAddFileClick, for taps on the label beside the file FAB.
        clearErrors();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
        } else {
            launchFilePicker();
        }
        toggleFabMenu();
    }

    /**
     * Handles the click on the "take photo" label.
     */
    private void onCameraClick(View view) {
        clearErrors();
        // Photo capture first needs storage permission; its grant under PHOTO_PERMISSION_CODE
        // continues into the camera permission check, so two prompts may appear in turn.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PHOTO_PERMISSION_CODE);
        } else {
            openCameraOrRequestPermission();
        }
        toggleFabMenu();
    }

    /**
     * Handles what happens when the "take photo" FAB is clicked.
     */
    private void onCameraFabClick(View view) {
        clearErrors();
        // Same flow as onCameraClick, for the photo FAB itself.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
            }
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PHOTO_PERMISSION_CODE);
        } else {
            openCameraOrRequestPermission();
        }
        toggleFabMenu();
    }

    /**
     * Handles the change of focus in a text field to hide/show the title.
     */
    private void onFocusChanged(View view, boolean hasFocus) {
        // Title box is hidden only when the content field gains focus while the keyboard is open,
        // leaving more room to write; losing focus brings it back.
        if (hasFocus && keyboardOpen) {
            titleBoxLayout.setVisibility(View.GONE);
        } else {
            titleBoxLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detects when the virtual keyboard opens and closes to adjust the UI.
     */
    private void onKeyboardVisibilityChanged() {
        // Visible frame bottom compared with root view height gives the height covered by the
        // keyboard.
        Rect r = new Rect();
        mainTreeLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = mainTreeLayout.getRootView().getHeight();
        int keypadHeight = screenHeight - r.bottom;
        // More than 15% of the root height counts as a keyboard: with a 2000 px root and a visible
        // bottom of 1200, 800 exceeds 300, so it is open.
        if (keypadHeight > screenHeight * 0.15) {
            // Files tab visibility is set on every pass, before the guard below.
            filesTab.setVisibility(View.GONE);
            // Guard makes the remaining changes run once per opening instead of on each layout
            // pass.
            if (keyboardOpen) return;
            sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_arrow_down));
            infoCard.setVisibility(View.GONE);
            if (fabMenuOpen) {
                toggleFabMenu();
            }
            if (contentEditText.hasFocus()) {
                titleBoxLayout.setVisibility(View.GONE);
            }
            // An open menu is closed and the FAB hidden, so neither stays up behind the keyboard.
            fab.hide();
            keyboardOpen = true;
        } else {
            filesTab.setVisibility(View.VISIBLE);
            // Same once-per-transition guard for closing.
            if (!keyboardOpen) return;
            sendImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.button_send));
            infoCard.setVisibility(View.VISIBLE);
            fab.show();
            titleBoxLayout.setVisibility(View.VISIBLE);
            keyboardOpen = false;
        }
    }

    /**
     * Handles the click to delete the category chip.
     */
    private void onCategoryClose(View view) {
        resetCategoryChip();
    }

    /**
     * Handles the click to delete the location chip.
     */
    private void onLocationClose(View view) {
        resetLocationChip();
    }

    /**
     * Handles the click to delete the photo from the panel.
     */
    private void onPhotoDelete(View view) {
        clearPhoto();
    }

    public void setPhotoUri(Uri path) {
        // Last path segment becomes the name, e.g. a Uri ending in photo_1.jpg gives photo_1.jpg;
        // MIME is fixed to image/jpeg.
        photoFile = new GappFile(path.getLastPathSegment(), path, path, null, "image/jpeg");
        // Kept as a string so toggleFilesTab can test for a photo.
        photoUri = path.toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes, such as a cancelled pick or capture, are ignored.
        if (requestCode == FILE_PICK_CODE && resultCode == RESULT_OK) {
            // A single pick arrives through getData; several picks arrive in ClipData, each
            // checked by addFile.
            if (data.getData() != null) {
                addFile(data.getData());
            } else {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    addFile(data.getClipData().getItemAt(i).getUri());
                }
            }
        } else if (requestCode == PHOTO_CAPTURE_CODE && resultCode == RESULT_OK) {
            // PhotoActivity puts the captured image Uri under the "uri" extra.
            Uri uri = (Uri) data.getExtras().get("uri");
            setPhotoUri(uri);
            // Picasso loads the preview into the photo card image asynchronously.
            Picasso.get().load(uri).into(followupPhotoImage);
            if (photoFile != null) {
                photoCard.setVisibility(View.VISIBLE);
            }
            // Counter is refreshed so the photo shows in it right away.
            updateFileCount();
        }
    }

    @Override
    public void onBackPressed() {
        clearErrors();
        // Back handles one thing at a time, in order: keyboard, then the files panel, then unsaved
        // data, and only then leaves normally.
        if (keyboardOpen) {
            toggleKeyboard();
        } else {
            if (filesPanelOpen) {
                toggleFilesTab();
            } else if (hasUnsavedData()) {
                confirmExit();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Handles the click of the "OK" button in the error dialog.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Runs for the error dialog OK: the upload overlay is hidden and the photo dropped before
        // deciding whether to close.
        loadingScreen.setVisibility(View.GONE);
        finalBackgroundFaded.setVisibility(View.GONE);
        clearPhoto();
        if (closeOnDismiss) {
            // Result code 1 differs from the RESULT_OK that finishWithTicketId returns, so the
            // caller can tell this exit from success.
            setResult(1, new Intent());
            finish();
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Initializes the activity, sets up the UI, and loads the data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ticket_activity);
        // ThreeTen backport is initialised before any view setup.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        // Order matters: views are bound before initFromIntent uses them, and ticketType is read
        // before bindTicketInfo and the switch below.
        bindViews();
        loadAnimations();
        initFromIntent();
        readTypeAndEntity();
        bindTicketInfo();
        // Category source depends on the config: extended mode loads items under LOAD_ITEMS_CODE,
        // otherwise fetchItilCategories uses a filter for the ticket type under
        // LOAD_CATEGORIES_CODE. Any other type starts no load, so the category chip gets no click
        // listener.
        switch (ticketType) {
            case INCIDENT_TYPE:
                prepareIncident();
                if (GappConfig.isGappExtendedActive(config)) {
                    AppActions.INSTANCE.sendById(1, this, LOAD_ITEMS_CODE, user, config);
                } else {
                    TicketApiLauncher.fetchItilCategories(CategoryFilter.forIncident(), this, LOAD_CATEGORIES_CODE, user, config);
                }
                break;
            case REQUEST_TYPE:
                prepareRequest();
                if (GappConfig.isGappExtendedActive(config)) {
                    AppActions.INSTANCE.sendById(2, this, LOAD_ITEMS_CODE, user, config);
                } else {
                    TicketApiLauncher.fetchItilCategories(CategoryFilter.forRequest(), this, LOAD_CATEGORIES_CODE, user, config);
                }
                break;
        }
        prepareDefaults();
        // setupFileList must run after initFromIntent has created selectedFiles.
        setupFileList();
        setupListeners();
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Toolbar becomes the action bar, which must therefore exist; its home arrow is routed to
        // onBackPressed in onOptionsItemSelected.
        Objects.requireNonNull(actionBar)
                .setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Initial call writes 0 to the counter and records previousFileCount as 0.
        updateFileCount();
    }

    /**
     * Handles the click on the back arrow in the top bar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up arrow behaves like back, including the exit confirmation.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_CODE:
                // A denied or empty result does nothing; the user must tap again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchFilePicker();
                }
                break;
            case PHOTO_PERMISSION_CODE:
                // Storage grant for a photo continues into the camera permission check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCameraOrRequestPermission();
                }
                break;
            case CAMERA_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchPhotoCapture();
                }
                break;
        }
    }

    /**
     * Method called when the API responds (e.g. returns categories or creates a ticket).
     * It also prevents future errors with invalid tokens from other calls.
     */
    @Override
    public void onResponse(int code, boolean result, @NotNull GlpiApiError error, Object data) {
        // Once the token was found invalid, every later reply is dropped.
        if (!tokenInvalid) {
            // Invalid session token ends the screen whatever request code the reply carried: the
            // token is expired through AppActions and the activity finishes.
            if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", error.getErrorCode(""))) {
                tokenInvalid = true;
                AppActions.INSTANCE.expireToken(this, new TokenState(user, 0, 0));
                finish();
            } else {
                switch (code) {
                    case CREATE_TICKET_CODE:
                        if (result) {
                            // Reply data is the new ticket id as an Integer; the upload only
                            // starts after it is stored.
                            this.ticketId = (Integer) data;
                            // Overlay switches to step two before the upload fragment is shown.
                            setUploadState(UPLOAD_STEP_2_STATE);
                            uploadFiles();
                        } else {
                            // Failure shows a blocking dialog whose OK closes the activity with
                            // result 1.
                            showErrorDialog(getString(R.string.error_ticket), error.toString());
                        }
                        break;
                    case LOAD_ITEMS_CODE:
                        if (result) {
                            // The item list is read from the error object's string form, parsed as
                            // a JSON array and loaded into the picker trees.
                            PickerTrees.loadGappCategories(JsonParser.parseString(error.toString()).getAsJsonArray());
                        }
                        setupCategoryChip(result, error.toString());
                        break;
                    case LOAD_CATEGORIES_CODE:
                        setupCategoryChip(result, error.toString());
                        break;
                    case REMOVE_FILE_CODE:
                        // Data is the Uri of the file to drop; removal matches a GappFile with an
                        // empty name and that Uri, so it depends on GappFile equality.
                        Uri uri = (Uri) data;
                        if (selectedFiles.remove(new GappFile("", uri))) {
                            fileAdapter.notifyDataSetChanged();
                        }
                        // Counter is refreshed even when nothing was removed, and reaching zero
                        // collapses the panel.
                        updateFileCount();
                }
            }
        }
    }

    private void prepareIncident() {
    }

    private void prepareRequest() {
    }

    private void prepareDefaults() {
    }
}
