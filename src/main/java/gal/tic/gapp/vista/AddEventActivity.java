/*
 * Runs the screen where a user adds documents, a follow-up, a solution or a task to one ticket.
 * The "event_type" extra picks the mode, and configureForEventType hides the chips that mode does
 * not use and starts the template and category fetches. Those fetches, and every later API call,
 * answer through onResponse by request code. Sending can chain several steps: an optional location
 * fix, the event call, an optional status change, an optional actual-time call, then file upload
 * through UploadManagerFragment, then finish. selectedFiles plus the separate pendingFile photo,
 * newStatus against ticketStatus, and the two FAB flags are the state these steps share.
 */
package gal.tic.gapp.vista;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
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
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.actualtime.FormatActionModeCallback;
import app.actualtime.SearchableDialog;
import app.adapter.FileAdapter;
import app.callback.ApiCallback;
import app.callback.ResultCallback;
import app.cyravia.helper.FileUtils;
import app.cyravia.task.ActualtimeTask;
import app.cyravia.helper.HtmlUtils;
import app.cyravia.util.AppActions;
import app.cyravia.util.AppUtils;
import app.cyravia.util.CustomDialog;
import app.cyravia.util.SecretHolder;
import app.cyravia.util.Strings;
import app.cyravia.util.NotificationHelper;
import app.cyravia.util.TicketApiLauncher;
import app.ui.UploadManagerFragment;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ActualtimeInstant;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Plugin;
import gal.tic.gapp.elementos.SearchableItem;
import gal.tic.gapp.elementos.SearchableSolutionTemplate;
import gal.tic.gapp.elementos.SearchableTaskCategory;
import gal.tic.gapp.elementos.SearchableTaskTemplate;
import gal.tic.gapp.elementos.SolutionTemplate;
import gal.tic.gapp.elementos.TaskCategory;
import gal.tic.gapp.elementos.TaskTemplate;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Receives every asynchronous API answer through onResponse, keyed by request code. The same class
 * is the click listener for the error dialog's OK button, handled in onClick.
 */
public class AddEventActivity extends BaseActivity implements ApiCallback, DialogInterface.OnClickListener
{
  //---- CONSTANTES ---------------------------------------------------------------------------------------------- //
  public static final int EVENT_DOCUMENTS = 0;
  /**
   * The event values are read from the "event_type" extra, where a missing extra gives 0, the
   * documents mode. The add calls also reuse them as request codes, so onResponse handles them
   * beside the REQUEST_CODE values.
   */
  public static final int EVENT_FOLLOWUP = 1;
  public static final int EVENT_SOLUTION = 2;
  public static final int EVENT_TASK = 3;
  /**
   * Result code set on every finishing path that reports success or an acknowledged error. It is
   * also passed as the dialog id to CustomDialog.show.
   */
  private static final int EVENT_NONE_REQUEST = 1;
  /**
   * Status 4 is the wrap point in nextStatus. A follow-up from a non-helpdesk user on a ticket
   * that stays at 4 still sends a status update.
   */
  private static final int STATUS_SOLVED_STEP = 4;
  private static final int TASK_STATE_DONE = 5;
  private static final int STATUS_CLOSED = 6;
  private static final int STATUS_PENDING_STEP = 7;
  private static final int REQUEST_CODE_STATUS = 9;
  /**
   * Result code of the PhotoActivity capture; onActivityResult reads the picture Uri from its
   * "uri" extra.
   */
  private static final int REQUEST_CODE_PHOTO = 10;
  /**
   * A response with this code carries a file Uri in place of a list, and onResponse removes the
   * matching entry from selectedFiles.
   */
  public static final int REQUEST_CODE_FILES = 20;
  public static final int REQUEST_CODE_TASK = 13;
  public static final int REQUEST_CODE_FOLLOWUP = 14;
  public static final int REQUEST_CODE_ACTUAL_TIME = 15;
  public static final int REQUEST_CODE_SOLUTION = 16;

  //---- INTERFAZ GRÁFICA ---------------------------------------------------------------------------------------- //
  private ConstraintLayout mainTreeLayout;
  private Window window;
  private Toolbar toolbar;
  private TextView eventTypeText;
  private TextView ticketNumberText;
  private TextView filesCounterText;
  private ImageView ticketStatusIcon;
  private ImageView filesTabArrowUp;
  private MaterialCardView filesTab;
  private ImageView ticketStatusArrow;
  private ImageView ticketStatusDestinationIcon;
  private ImageView sendButtonImage;
  private ImageView followupPhotoImage;
  private MaterialCardView photoCard;
  private MaterialCardView infoCard;
  private ImageView ticketTypeIcon;
  private MotionLayout filesTabVisible;
  private ImageView followupPhotoDelete;
  private FloatingActionButton mainFab;
  private FloatingActionButton fileFab;
  private MaterialCardView fileFabLabel;
  private FloatingActionButton photoFab;
  private MaterialCardView photoFabLabel;
  private FloatingActionButton solutionTemplateFab;
  private MaterialCardView templateFabLabel;
  private FrameLayout backgroundFaded;
  private FrameLayout finalBackgroundFaded;
  private RecyclerView filesRecycler;
  private TextInputEditText contentInput;
  private TextInputLayout textBoxLayout;
  private Chip statusChip;
  private Chip timeChip;
  private Chip actualTimeChip;
  private Chip privateChip;
  private Chip typeChip;
  private Chip categoryChip;
  private Chip solutionTypeChip;
  private MaterialCardView loadingScreen;
  private TextView uploadCountText;
  private TextView uploadFileNameText;
  private ProgressBar loadingProgress;
  private MotionLayout titleMotion;
  private TextView fileRowNameText;
  private TextView fileRowSizeText;
  private TextView filesMaxSizeText;
  private MotionLayout fabMotion;

  //---- DATOS --------------------------------------------------------------------------------------------------- //
  private Intent intent;
  private ContentResolver contentResolver;
  /**
   * This same list instance is handed to FileAdapter, so every add or remove must be followed by
   * notifyDataSetChanged. The pending photo is appended to it only when an upload starts.
   */
  private ArrayList<GappFile> selectedFiles;
  private FileAdapter filesAdapter;
  private GlpiUser user;
  /**
   * Seconds sent with a task, set from the time picker or a template. For example, 01:30 gives 1 *
   * 3600 + 30 * 60 = 5400.
   */
  private int actualTimeSeconds;
  /**
   * -1 means no category chosen; clearCategory sets it and openCategoryDialog checks it.
   */
  private int taskCategoryId;
  /**
   * -1 means no solution type; that value is passed to addSolution when no template type is
   * chosen.
   */
  private int solutionType;
  private int ticketId;
  /**
   * Starts equal to ticketStatus and is moved by advanceStatus. A difference from ticketStatus is
   * what makes onResponse send a status update after the event is saved.
   */
  private int newStatus;
  private int ticketStatus;
  private int eventType;
  /**
   * Non-null while a captured photo is waiting; toggleFilesTab uses it to allow opening the tab
   * with only a photo attached.
   */
  private String photoUriString = null;
  private boolean keyboardVisible = false;
  /**
   * Toggled by the actual-time chip. When true for a task, sending may first take a location fix,
   * and onResponse sends the actual-time call before uploading files.
   */
  private boolean publicChecked = false;
  private FusedLocationProviderClient locationClient;
  private Location lastLocation;
  /**
   * Id parsed from the message of a successful task creation; sendActualTime passes it to
   * ActualtimeTask.
   */
  private int actualTimeId;
  /**
   * Once set by an invalid-token answer, onResponse ignores every later response while the
   * activity finishes.
   */
  private boolean sessionExpired = false;
  private ConfigGapp config;
  private Animation fabOpenAnim;
  private Animation fabCloseAnim;
  private Animation fabRotateForwardAnim;
  private Animation fabRotateBackwardAnim;
  private Animation fadedOutAnim;
  private Animation fadedInAnim;
  /**
   * Captured photo kept outside selectedFiles so it can be renamed or deleted on its own.
   * countFilesToUpload adds one for it, and each upload path appends it to the list just before
   * uploading.
   */
  private GappFile pendingFile = null;

  private TimePickerDialog timePickerDialog;
  private SearchableDialog searchDialog;
  /**
   * True while the speed-dial FAB menu is expanded with the dimmed background; fabMenuOpened
   * instead tracks the sliding files tab.
   */
  private boolean fabOpened;
  private int originalNavigationBarColor;
  /**
   * Task state cycled 0 → 1 → 2 → 0 by taskChipChecked and sent with addTicketTask; initState sets
   * it to 1.
   */
  private int taskState;
  /**
   * Written by whichever template fetch answers. It decides whether the template FAB and its label
   * animate in when the menu opens.
   */
  private boolean templatesEnabled;
  private boolean isPrivateEvent;
  private boolean fabMenuOpened;
  /**
   * Count from the previous updateUploadButtons call, used to notice the step from some files down
   * to none.
   */
  private int previousFilesCount;
  /**
   * Set by showErrorDialog and read by onClick to decide whether the OK button ends the activity
   * or only closes the dialog.
   */
  private boolean finishAfterDialog = false;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Order matters: views are bound before initState touches loadingProgress and
    // filesMaxSizeText, and animations are loaded before updateUploadButtons uses fadedOutAnim.
    // Extras are read before setupTitle and configureForEventType branch on eventType.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_event_activity);
    // Needed before onResponse calls org.threeten.bp.LocalDateTime.now for the actual-time
    // notification.
    com.jakewharton.threetenabp.AndroidThreeTen.init(this);

    bindViews();
    loadAnimations();
    initState();
    readTicketExtras();
    setupTitle();
    configureForEventType();

    disableChipsForUser();
    setupFilesList();
    updateStatusIcons();
    setupAllListeners();

    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar ab = getSupportActionBar();
    // requireNonNull throws if the theme supplies no action bar, instead of failing later on a
    // null.
    Objects.requireNonNull(ab).setDisplayHomeAsUpEnabled(true);
    ab.setDisplayShowTitleEnabled(false);

    // On start the count is 0, so in documents mode the send button is faded out and hidden until
    // a file is added.
    updateUploadButtons();
  }

  /**
   * Looks up every view once. Each later method relies on these fields being set, so this must run
   * before any other setup step.
   */
  private void bindViews()
  {
    this.mainTreeLayout = findViewById(R.id.main_tree_layout);
    this.window = getWindow();
    this.toolbar = findViewById(R.id.toolbar);
    this.eventTypeText = findViewById(R.id.event_type);
    this.ticketNumberText = findViewById(R.id.ticket_number);
    this.filesCounterText = findViewById(R.id.files_counter);
    this.ticketStatusIcon = findViewById(R.id.ticket_status);
    this.filesTabArrowUp = findViewById(R.id.files_tab_arrow_up);
    this.filesTab = findViewById(R.id.files_tab);
    this.ticketStatusArrow = findViewById(R.id.ticket_status_arrow);
    this.ticketStatusDestinationIcon = findViewById(R.id.ticket_status_destination);
    this.sendButtonImage = findViewById(R.id.send);
    this.followupPhotoImage = findViewById(R.id.followup_photo_image);
    this.photoCard = findViewById(R.id.photo_card);
    this.infoCard = findViewById(R.id.info_card);
    this.ticketTypeIcon = findViewById(R.id.ticket_type);
    this.filesTabVisible = findViewById(R.id.files_tab_visible);
    this.followupPhotoDelete = findViewById(R.id.followup_photo_delete);
    this.mainFab = findViewById(R.id.fab);
    this.fileFab = findViewById(R.id.fab_file);
    this.fileFabLabel = findViewById(R.id.fab_file_label);
    this.photoFab = findViewById(R.id.fab_photo);
    this.photoFabLabel = findViewById(R.id.fab_photo_label);
    this.solutionTemplateFab = findViewById(R.id.fab_solution_template);
    this.templateFabLabel = findViewById(R.id.fab_template_label);
    this.backgroundFaded = findViewById(R.id.background_faded);
    this.finalBackgroundFaded = findViewById(R.id.final_background_faded);
    this.filesRecycler = findViewById(R.id.files_recycler);
    this.contentInput = findViewById(R.id.contenido);
    this.textBoxLayout = findViewById(R.id.text_box);
    this.statusChip = findViewById(R.id.chip_status);
    this.timeChip = findViewById(R.id.chip_time);
    this.actualTimeChip = findViewById(R.id.chip_actualtime);
    this.privateChip = findViewById(R.id.chip_private);
    this.typeChip = findViewById(R.id.chip_type);
    this.categoryChip = findViewById(R.id.chip_category);
    this.solutionTypeChip = findViewById(R.id.chip_solution_type);
    this.loadingScreen = findViewById(R.id.loading_screen);
    this.uploadCountText = findViewById(R.id.number_of_files_uploaded);
    this.uploadFileNameText = findViewById(R.id.file_name_uploaded);
    this.loadingProgress = findViewById(R.id.cargando_proceso);
    this.titleMotion = findViewById(R.id.title_motion);
    this.fileRowNameText = findViewById(R.id.file_row_name);
    this.fileRowSizeText = findViewById(R.id.file_row_size);
    this.filesMaxSizeText = findViewById(R.id.files_max_size);
    this.fabMotion = findViewById(R.id.fab_motion);
  }

  /**
   * Gestiona la pulsación del botón de volver de la barra de herramientas
   *
   * @param item item del menú seleccionado
   * @return booleano que indica si el item ha sido gestionado
   */
  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Método que inicializa los listeners de todos los elementos de la interfaz de usuario
   */
  private void setupAllListeners()
  {

    // Each step only attaches handlers to views bound earlier, so the order among them does not
    // change behaviour.
    setupTextSelectionCallback();
    setMainFabListener();
    setupTimeChip();
    setupChipCloseListeners();
    setupFileFabs();
    setFileFabListeners();
    setupDeleteListener();
    setBackgroundClickListener();
    setupSendButton();
    setupPhotoListeners();
    addLayoutListener();

  }

  /**
   * Replaces the default text-selection action bar on the content box with
   * FormatActionModeCallback.
   */
  private void setupTextSelectionCallback()
  {

    // Inserta un CallBack que muestre opciones de formato al seleccionar texto
    contentInput.setCustomSelectionActionModeCallback(new FormatActionModeCallback(contentInput));

  }

  private void setMainFabListener()
  {
    // Inserta el listener del botón main fab
    mainFab.setOnClickListener(this::onFabClick);
  }

  private void onFabClick( View view )
  {

    toggleKeyboard();
    toggleFab();

  }

  private void setupTimeChip()
  {

    timeChip.setOnClickListener(this::openTimePicker);

  }

  private void setupChipCloseListeners()
  {

    categoryChip.setOnCloseIconClickListener(this::onCategoryCloseClick);
    solutionTypeChip.setOnCloseIconClickListener(this::onSolutionTypeCloseClick);

  }

  /**
   * The photo option is blocked only when the server's extension list is non-empty and lacks
   * "jpg"; an empty list allows every type. When blocked, no click listeners are attached, so the
   * FAB and card stay inert.
   */
  private void setupFileFabs()
  {

    // Desactiva la foto si el servidor no admite ficheros jpg
    GLPIClass.Companion glpi = GLPIClass.Companion;
    if (!glpi.getDocumentExtensions().contains("jpg") && !glpi.getDocumentExtensions().isEmpty())
    {

      photoFab.setEnabled(false);
      photoFab.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.addevent_fab_disabled)));
      photoCard.setEnabled(false);
      photoCard.setClickable(false);
      photoCard.setFocusable(false);

    } else
      {
        photoFab.setOnClickListener(this::onPhotoFabClick);
        photoFabLabel.setOnClickListener(this::onPhotoLabelClick);
      }

  }

  private void setFileFabListeners()
  {

    fileFab.setOnClickListener(this::onFileFabClick);
    fileFabLabel.setOnClickListener(this::onFileLabelClick);

  }

  /**
   * Clears any leftover error on the content box, then lets the delete icon drop the pending photo
   * through clearPhoto.
   */
  private void setupDeleteListener()
  {

    clearContentError();
    followupPhotoDelete.setOnClickListener(this::onFollowupPhotoDeleteClick);

  }

  private void setBackgroundClickListener()
  {

    backgroundFaded.setOnClickListener(this::onBackgroundClick);

  }

  private void setupSendButton()
  {

    sendButtonImage.setOnClickListener(this::onSendClicked);

  }

  private void setupPhotoListeners()
  {

    photoCard.setOnClickListener(this::showFileNameDialog);
    filesTabVisible.setOnClickListener(this::onFilesTabClick);

  }

  private void addLayoutListener()
  {
    // Fires on every layout pass, which is how onKeyboardVisibilityChanged learns that the soft
    // keyboard opened or closed.
    mainTreeLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::onKeyboardVisibilityChanged);
  }

  /**
   * Stores the navigation-bar colour so toggleFab can restore it after dimming. Reads the USER and
   * CONFIG extras, and config is used at once, so a missing CONFIG extra fails here.
   */
  @SuppressLint("SetTextI18n")
  private void initState()
  {

    originalNavigationBarColor = window.getNavigationBarColor();
    this.intent = getIntent();
    this.user = intent.getParcelableExtra("USER");
    this.config = intent.getParcelableExtra("CONFIG");
    this.contentResolver = getContentResolver();
    this.selectedFiles = new ArrayList<>();
    this.fabOpened = false;
    this.isPrivateEvent = false;
    this.previousFilesCount = 0;
    this.loadingProgress.setIndeterminate(true);
    this.taskState = 1;
    this.fabMenuOpened = false;

    // A maximum upload size of 0 is treated as unknown. addFileFromUri likewise skips the size
    // check when the limit is 0.
    if (config.getMaxUploadSize() != 0)
    {
      filesMaxSizeText.setText(getString(R.string.max_file_size) + " " + AppUtils.formatFileSize(config.getMaxUploadSize(), true));
    } else
      {
        filesMaxSizeText.setText(getString(R.string.max_file_size) + " " + getString(R.string.unknown));
      }

  }

  /**
   * Without storage permission this asks for it under code 5, and onRequestPermissionsResult opens
   * the picker once granted. The FAB menu is toggled in both branches, so it closes whichever way
   * the click goes.
   */
  private void onFileFabClick(View v)
  {

    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
    } else
      {
        openFilePicker();
      }
    toggleFab();

  }

  /**
   * The photo path asks for storage under code 6 and then for the camera under code 7 before
   * PhotoActivity is launched.
   */
  private void onPhotoFabClick(View v)
  {

    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
    } else
      {
        requestCameraPermissionAndOpen();
      }
    toggleFab();

  }

  /**
   * The label behaves exactly like the file FAB, so tapping either the icon or its text starts the
   * picker.
   */
  private void onFileLabelClick(View v)
  {

    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
    } else
      {
        openFilePicker();
      }
    toggleFab();

  }

  /**
   * Same flow as onPhotoFabClick, so the text label also starts the camera path.
   */
  private void onPhotoLabelClick(View v)
  {

    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
    } else
      {
        requestCameraPermissionAndOpen();
      }
    toggleFab();

  }

  private void onBackgroundClick(View v)
  {

    toggleFab();

  }

  private void onFollowupPhotoDeleteClick(View v)
  {

    clearPhoto();

  }

  /**
   * Both template handlers open the task-template dialog and then close the FAB menu.
   */
  private void onTemplateFabClick(View v)
  {

    clearContentError();
    openTemplateDialog();
    toggleFab();

  }

  private void onSolutionTemplateFabClick(View v)
  {

    clearContentError();
    openTemplateDialog();
    toggleFab();

  }

  private void onPublicChipClick(View v)
  {

    togglePublicChip();

  }

  private void onCategoryCloseClick(View v)
  {

    clearCategory();

  }

  private void onSolutionTypeCloseClick(View v)
  {

    clearSolutionType();

  }

  /**
   * In documents mode on Android O and later the files tab is left where configureForNewTicket
   * placed it, so taps on it do nothing.
   */
  private void onFilesTabClick(View v)
  {

    if (!(eventType == EVENT_DOCUMENTS && (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)))
    {
      toggleFilesTab();
    }

  }

  private int countFilesToUpload()
  {

    // Counts the pending photo as one extra file. For example, 2 picked files plus a photo gives
    // 3.
    return (pendingFile != null) ? selectedFiles.size() + 1 : selectedFiles.size();

  }

  /**
   * Refreshes the counter and, in documents mode only, shows the send button when at least one
   * file is queued. The other modes keep the send button visible for their text.
   */
  private void updateUploadButtons()
  {

    this.filesCounterText.setText(String.valueOf(countFilesToUpload()));

    // Mostrar/ocultar el botón de envío al subir documentos
    if (countFilesToUpload() == 0 && eventType == EVENT_DOCUMENTS)
    {

      sendButtonImage.startAnimation(fadedOutAnim);
      sendButtonImage.setVisibility(View.GONE);

    } else if (eventType == EVENT_DOCUMENTS)
      {

        sendButtonImage.startAnimation(fadedInAnim);
        sendButtonImage.setVisibility(View.VISIBLE);

      }

    // Cerrar la pestaña de ficheros si se ha quitado el último
    if (previousFilesCount > 0 && countFilesToUpload() == 0 &&
        !(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && eventType == EVENT_DOCUMENTS))
    {

      // The tab collapses only on the step from some files to none, and never in documents mode on
      // O and later where the tab stays fixed.
      fabMotion.transitionToStart();
      filesTabVisible.transitionToStart();
      fabMenuOpened = false;

    }

    // Must be stored after the check above so the next call can detect the change.
    previousFilesCount = countFilesToUpload();

  }

  /**
   * The tab opens only when there is something to show, meaning picked files or a photo; with
   * nothing attached, a tap on a closed tab is ignored.
   */
  private void toggleFilesTab()
  {

    if (fabMenuOpened)
    {

      clearContentError();
      fabMotion.transitionToStart();
      filesTabVisible.transitionToStart();
      fabMenuOpened = false;

    } else
      {
        if (!selectedFiles.isEmpty() || (photoUriString != null))
        {

          clearContentError();
          fabMotion.transitionToEnd();
          filesTabVisible.transitionToEnd();
          fabMenuOpened = true;

        }
      }

  }

  /**
   * Maps ticket statuses 1 to 6 to chip and header icons. Any other value, such as 0 from a
   * missing "status_ticket" extra, leaves the icons as the layout set them.
   */
  private void updateStatusIcons()
  {

    switch (ticketStatus)
    {

      case 1:
        statusChip.setChipIconResource(R.drawable.icon_status_new);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_new));
        break;

      case 2:
        statusChip.setChipIconResource(R.drawable.icon_status_assig);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_assig));
        break;

      case 3:
        statusChip.setChipIconResource(R.drawable.icon_status_planned);
        statusChip.setChipIconTintResource(R.color.blue_planned);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_planned));
        break;

      case 4:
        statusChip.setChipIconResource(R.drawable.icon_status_pending);
        statusChip.setChipIconTintResource(R.color.orange_pending);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_pending));
        break;

      case 5:
        statusChip.setChipIconResource(R.drawable.icon_status_solved);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_solved));
        break;

      case 6:
        statusChip.setChipIconResource(R.drawable.icon_status_closed);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_closed));
        break;

    }

  }

  /**
   * Actualiza la siguiente etapa del ticket después del botón de avanzar
   */
  private void updateDestinationStatus()
  {

    // Uses the same 1 to 6 mapping as updateStatusIcons but paints the destination icon, so the
    // chip always shows the status that will be sent.
    switch (newStatus)
    {

      case 1:
        statusChip.setChipIconResource(R.drawable.icon_status_new);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_new));
        break;

      case 2:
        statusChip.setChipIconResource(R.drawable.icon_status_assig);
        statusChip.setChipIconTintResource(R.color.green_assigned);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_assig));
        break;

      case 3:
        statusChip.setChipIconResource(R.drawable.icon_status_planned);
        statusChip.setChipIconTintResource(R.color.blue_planned);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_planned));
        break;

      case 4:
        statusChip.setChipIconResource(R.drawable.icon_status_pending);
        statusChip.setChipIconTintResource(R.color.orange_pending);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_pending));
        break;

      case 5:
        statusChip.setChipIconResource(R.drawable.icon_status_solved);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_solved));
        break;

      case 6:
        statusChip.setChipIconResource(R.drawable.icon_status_closed);
        statusChip.setChipIconTintResource(R.color.black);
        ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_closed));
        break;

    }

    // The title animates to its end state only while a change of status is pending, and back to
    // the start when the user cycles back to the current status.
    if (ticketStatus == newStatus)
    {
      titleMotion.transitionToStart();
    } else
      {
        titleMotion.transitionToEnd();
      }

  }

  /**
   * Restores the placeholder text and grey styling and sets the -1 sentinel, so the task is sent
   * without a category.
   */
  private void clearCategory()
  {

    clearContentError();
    categoryChip.setText(getString(R.string.task_category));
    categoryChip.setChipIconTintResource(R.color.addevent_chip_disabled);
    categoryChip.setTextColor(getColor(R.color.addevent_chip_disabled));
    categoryChip.setCloseIconVisible(false);
    taskCategoryId = -1;

  }

  /**
   * Hides the chip entirely and sets the -1 sentinel; only a chosen solution template makes the
   * chip visible again.
   */
  private void clearSolutionType()
  {

    clearContentError();
    solutionTypeChip.setVisibility(View.GONE);
    solutionTypeChip.setText(getString(R.string.solution_type));
    solutionTypeChip.setChipIconTintResource(R.color.addevent_chip_disabled);
    solutionTypeChip.setTextColor(getColor(R.color.addevent_chip_disabled));
    solutionTypeChip.setCloseIconVisible(false);
    solutionType = -1;

  }

  /**
   * Drops the pending photo and resets the row labels. updateUploadButtons then recounts, which
   * can collapse the files tab or hide the send button.
   */
  private void clearPhoto()
  {

    photoCard.setVisibility(View.GONE);
    photoUriString = null;
    pendingFile = null;
    fileRowNameText.setText(getString(R.string.touch_here_to_change_filename));
    fileRowSizeText.setText("");
    updateUploadButtons();

  }

  private void clearContentError()
  {

    contentInput.setError(null);

  }

  /**
   * Helpdesk users can neither toggle privacy nor change status. The chips stay visible but greyed
   * and unclickable.
   */
  private void disableChipsForUser()
  {

    if (AppUtils.isHelpdeskUser(user))
    {

      privateChip.setClickable(false);
      privateChip.setFocusable(false);
      privateChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);

      statusChip.setFocusable(false);
      statusChip.setClickable(false);
      statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);

    }

  }

  /**
   * Solution templates are fetched under REQUEST_CODE_TASK, so setupTemplateButtons handles the
   * answer. The header always shows solved as the destination, matching the status 5 that
   * onResponse stores after a successful solution.
   */
  private void configureForSolution()
  {

    TicketApiLauncher.fetchSolutionTemplates(AddEventActivity.this,
        REQUEST_CODE_TASK, user, config);

    this.timeChip.setVisibility(View.GONE);
    this.actualTimeChip.setVisibility(View.GONE);
    this.privateChip.setVisibility(View.GONE);
    this.typeChip.setVisibility(View.GONE);

    titleMotion.transitionToEnd();

    this.categoryChip.setVisibility(View.GONE);
    ticketStatusArrow.setVisibility(View.VISIBLE);
    this.ticketStatusDestinationIcon.setVisibility(View.VISIBLE);
    this.solutionTypeChip.setVisibility(View.GONE);
    ticketStatusDestinationIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_solved));
    // The status chip is locked because a solution has a fixed destination status.
    statusChip.setFocusable(false);
    statusChip.setClickable(false);
    statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);

    clearSolutionType();

  }

  private void configureForTask()
  {

    // Categories and task templates load in parallel; the answers come back under
    // REQUEST_CODE_FOLLOWUP and REQUEST_CODE_SOLUTION as wired here.
    TicketApiLauncher.fetchTaskCategories(AddEventActivity.this,
        REQUEST_CODE_FOLLOWUP, user, config);
    TicketApiLauncher.fetchTaskTemplates(AddEventActivity.this,
        REQUEST_CODE_SOLUTION, user, config);

    updateTaskIcon();
    updateTimeChipColor();

    solutionTemplateFab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
        R.color.addevent_fab_background_unselected)));

    // privateChipChecked flips isPrivateEvent, which initState left false, so with this setting a
    // task starts private.
    if (config.getNotificationsEnabled())
    {
      privateChipChecked(privateChip);
    }

    actualTimeSeconds = 0;

    solutionTypeChip.setVisibility(View.GONE);

    clearCategory();

    // The actual-time chip is styled and made clickable only when the plugin entry under 5 exists
    // and is active; in every other case it is hidden, and publicChecked can never become true.
    if (config.getPlugins().get(5) != null)
    {

      if (((Plugin) config.getPlugins().get(5)).isActive())
      {

        showActualTimeChip();

      } else
        {
          actualTimeChip.setVisibility(View.GONE);
        }

    } else
      {
        actualTimeChip.setVisibility(View.GONE);
      }

  }

  /**
   * Follow-ups keep the private and status chips. With debug mode on, the private toggle is
   * flipped once, so the follow-up starts private.
   */
  private void configureForFollowup()
  {

    this.timeChip.setVisibility(View.GONE);
    this.actualTimeChip.setVisibility(View.GONE);
    this.typeChip.setVisibility(View.GONE);

    if (config.getDebugMode())
    {

      privateChipChecked(privateChip);

    }

    this.categoryChip.setVisibility(View.GONE);
    this.solutionTypeChip.setVisibility(View.GONE);

  }

  /**
   * An eventType outside 0 to 3 matches no case and leaves every chip as the layout defines it.
   */
  private void configureForEventType()
  {

    switch (eventType)
    {

      case EVENT_DOCUMENTS:
        configureForNewTicket();
        break;

      case EVENT_FOLLOWUP:
        configureForFollowup();
        break;

      case EVENT_SOLUTION:
        configureForSolution();
        break;

      case EVENT_TASK:
        configureForTask();
        break;

    }

  }

  /**
   * The documents mode hides the text box and every chip except status. The send button stays
   * hidden until updateUploadButtons sees a file.
   */
  private void configureForNewTicket()
  {

    this.filesTabArrowUp.setVisibility(View.INVISIBLE);
    sendButtonImage.setVisibility(View.GONE);
    this.infoCard.setVisibility(View.GONE);
    this.textBoxLayout.setVisibility(View.GONE);
    this.timeChip.setVisibility(View.GONE);
    this.actualTimeChip.setVisibility(View.GONE);
    this.privateChip.setVisibility(View.GONE);
    this.typeChip.setVisibility(View.GONE);
    this.solutionTypeChip.setVisibility(View.GONE);
    this.categoryChip.setVisibility(View.GONE);
    statusChip.setFocusable(false);
    statusChip.setClickable(false);
    statusChip.setChipBackgroundColorResource(R.color.addevent_chip_deactivated_background);

    // On O and later the FAB motion is parked at 80% progress. onFilesTabClick, toggleFab and
    // updateUploadButtons all skip their transitions in this mode so it stays there.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      this.fabMotion.setInterpolatedProgress((float) 0.8);
    }

  }

  private void readTicketExtras()
  {

    // Every extra defaults to 0 when absent, which means no status icon and documents mode.
    ticketId = intent.getIntExtra("ticket", 0);
    this.ticketStatus = intent.getIntExtra("status_ticket", 0);
    this.newStatus = ticketStatus;
    eventType = intent.getIntExtra("event_type", 0);

  }

  @SuppressLint("SetTextI18n")
  private void setupTitle()
  {

    ticketNumberText.setText(getString(R.string.ticket) + " #" + ticketId);

    // A ticket of type 1 gets the incident icon, and any other type gets the request icon.
    if (user.getCurrentTicket().getType() == 1)
    {
      ticketTypeIcon.setImageDrawable(
          androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_incident_contrast));
    } else
      {
        ticketTypeIcon.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_status_request_contrast));
      }

    switch (eventType)
    {

      case EVENT_DOCUMENTS:
        eventTypeText.setText(getString(R.string.upload_documents));
        break;

      case EVENT_FOLLOWUP:
        eventTypeText.setText(getString(R.string.upload_followups));
        break;

      case EVENT_SOLUTION:
        eventTypeText.setText(getString(R.string.upload_solution));
        break;

      case EVENT_TASK:
        eventTypeText.setText(getString(R.string.upload_task));
        break;

    }

  }

  private void setupFilesList()
  {

    // The adapter receives the same selectedFiles list, not a copy of it.
    filesAdapter = new FileAdapter(selectedFiles, AddEventActivity.this);
    filesRecycler.setHasFixedSize(true);
    filesRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    filesRecycler.setAdapter(filesAdapter);

    photoCard.setVisibility(View.GONE);

  }

  @Override
  public void onDestroy()
  {

    // locationClient is created only when startLocating ran, so the updates are removed only in
    // that case.
    if (locationClient != null)
    {
      locationClient.removeLocationUpdates(locationCallback);
    }
    super.onDestroy();

  }

  /**
   * Expands or collapses the speed-dial menu, dims the background and the navigation bar, and
   * makes the child buttons clickable only while the menu is open.
   */
  private void toggleFab()
  {

    clearContentError();

    if (fabOpened)
    {

      window.setNavigationBarColor(originalNavigationBarColor);

      backgroundFaded.startAnimation(fadedOutAnim);
      backgroundFaded.setVisibility(View.GONE);

      mainFab.startAnimation(fabRotateBackwardAnim);
      mainFab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
          R.color.addevent_fab_background_unselected)));
      mainFab.setImageTintList(ColorStateList.valueOf(getColor(R.color.main_fab_tint)));

      photoFab.startAnimation(fabCloseAnim);
      photoFab.setClickable(false);
      photoFabLabel.startAnimation(fabCloseAnim);
      photoFabLabel.setClickable(false);

      fileFab.startAnimation(fabCloseAnim);
      fileFab.setClickable(false);
      fileFabLabel.startAnimation(fabCloseAnim);
      fileFabLabel.setClickable(false);

      // When closing, the template buttons animate out for any solution event, or for a task whose
      // templates are enabled.
      if ((eventType == EVENT_SOLUTION) || (eventType == EVENT_TASK && templatesEnabled))
      {

        solutionTemplateFab.startAnimation(fabCloseAnim);
        solutionTemplateFab.setClickable(false);
        templateFabLabel.startAnimation(fabCloseAnim);
        templateFabLabel.setClickable(false);

      }

      fabOpened = false;

    } else
      {
        // Opening the menu first collapses the files tab, except in documents mode on O and later
        // where that tab stays put.
        if ((!(eventType == EVENT_DOCUMENTS)) || (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
        {
          fabMotion.transitionToStart();
          filesTabVisible.transitionToStart();
          fabMenuOpened = false;
        }

        window.setNavigationBarColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
            R.color.grey_background_T));

        backgroundFaded.startAnimation(fadedInAnim);
        backgroundFaded.setVisibility(View.VISIBLE);

        mainFab.startAnimation(fabRotateForwardAnim);
        mainFab.setBackgroundTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getApplicationContext(),
            R.color.addevent_fab_background_selected)));
        mainFab.setImageTintList(ColorStateList.valueOf(getColor(R.color.fab_tint)));

        fileFab.startAnimation(fabOpenAnim);
        fileFab.setClickable(true);
        fileFabLabel.startAnimation(fabOpenAnim);
        fileFabLabel.setClickable(true);

        photoFab.startAnimation(fabOpenAnim);
        photoFab.setClickable(true);
        photoFabLabel.startAnimation(fabOpenAnim);
        photoFabLabel.setClickable(true);

        // When opening, the template buttons appear only if a template fetch set templatesEnabled.
        if (((eventType == EVENT_SOLUTION) || (eventType == EVENT_TASK)) && templatesEnabled)
        {

          solutionTemplateFab.startAnimation(fabOpenAnim);
          solutionTemplateFab.setClickable(true);
          templateFabLabel.startAnimation(fabOpenAnim);
          templateFabLabel.setClickable(true);

        }

        fabOpened = true;

      }

  }

  /**
   * Covers the form with the faded layer and the progress card; callers override the status text
   * to fit the step.
   */
  private void showLoadingScreen()
  {

    finalBackgroundFaded.setVisibility(View.VISIBLE);

    loadingScreen.setVisibility(View.VISIBLE);
    uploadCountText.setText(getString(R.string.upload_step_2));
    uploadFileNameText.setVisibility(View.VISIBLE);

  }

  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent data )
  {

    super.onActivityResult(requestCode, resultCode, data);

    // Code 4 is the document picker started by openFilePicker. A single pick arrives in getData,
    // while a multiple pick arrives in ClipData with getData left null.
    if ((requestCode == 4) && (resultCode == RESULT_OK))
    { // Se reciben ficheros de la pantalla de selección de ficheros

      if (data.getData() != null)
      {  // Se ha cargado un único archivo

        addFileFromUri(data.getData());

      } else
        { // Se han cargado varios archivos

          // Each Uri goes through addFileFromUri, so duplicate, size and extension checks apply to
          // every file picked.
          for (int i = 0; i < data.getClipData().getItemCount(); i++)
          {
            addFileFromUri(data.getClipData().getItemAt(i).getUri());
          }

        }

    } else if ((requestCode == REQUEST_CODE_PHOTO) && (resultCode == RESULT_OK))
      {  // Se vuelve de la pantalla de la captura de una foto

        // PhotoActivity returns the Uri under the "uri" extra; setPhotoUri turns it into
        // pendingFile before the preview loads.
        Uri photoUri = (Uri) data.getExtras().get("uri");
        setPhotoUri(photoUri);
        com.squareup.picasso.Picasso.get()
            .load(photoUri)
            .into(followupPhotoImage);

        // setPhotoUri has just assigned pendingFile, so the preview card is shown here.
        if (pendingFile != null)
        {
          photoCard.setVisibility(View.VISIBLE);
        }

        updateUploadButtons();

      }

  }

  @Override
  public void onBackPressed()
  {

    clearContentError();

    // Back works in priority order: hide the keyboard, then collapse the files tab, then ask
    // before discarding unsaved input, and only then leave.
    if (keyboardVisible)
    {

      toggleKeyboard();

    } else
      {

        // Subida de documentos en versiones anteriores a Android O
        if (eventType == EVENT_DOCUMENTS && !(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
        {
          // Documents mode before O skips the files-tab step because in that mode there is no text
          // to lose, only files.
          if (hasUnsavedContent())
          {

            confirmExit();

          } else
            {

              // Comportamiento estándar
              super.onBackPressed();

            }

        } else
          {
            // Resto de casos: primero se cierra la pestaña de ficheros
            if (fabMenuOpened)
            {

              toggleFilesTab();

            } else
              {

                if (hasUnsavedContent())
                {

                  confirmExit();

                } else
                  {

                    // Comportamiento por defecto
                    super.onBackPressed();

                  }

              }

          }
      }

  }

  private boolean hasUnsavedContent()
  {

    // Unsaved means typed text, at least one picked file, or a pending photo.
    return !TextUtils.isEmpty(contentInput.getText())
        || !selectedFiles.isEmpty()
        || pendingFile != null;

  }

  /**
   * Shows the loading card and asks for a location update every second. Upload starts only from
   * locationCallback, once a fix is accurate enough.
   */
  @SuppressLint("MissingPermission")
  public void startLocating()
  {

    showLoadingScreen();
    uploadCountText.setText(getString(R.string.tam_locating));
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setPriority(100);
    locationRequest.setInterval(1000L);
    locationRequest.setFastestInterval(1000L);
    locationClient = LocationServices.getFusedLocationProviderClient(AddEventActivity.this);
    locationClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());

  }

  /**
   * Discards fixes whose reported accuracy is 40 metres or worse and keeps waiting. The first
   * better fix is stored, updates are stopped, and startUpload runs.
   */
  private final LocationCallback locationCallback = new LocationCallback()
  {
    @Override
    public void onLocationResult( @NonNull LocationResult locationResult )
    {

      if ((locationResult.getLastLocation().getAccuracy() < 40.0F))
      {
        lastLocation = locationResult.getLastLocation();
        locationClient.removeLocationUpdates(locationCallback);
        startUpload();
      }

    }

  };

  /**
   * Sends the actual-time record for the created task along with the stored location; the answer
   * arrives under REQUEST_CODE_ACTUAL_TIME.
   */
  public void sendActualTime()
  {

    new ActualtimeTask(0,
        actualTimeId,
        AddEventActivity.this,
        REQUEST_CODE_ACTUAL_TIME,
        user, config,
        lastLocation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

  }

  private void onSendClicked( View view )
  {

    // While the keyboard is open the send icon shows a down arrow, so the tap only hides the
    // keyboard through onBackPressed.
    if (keyboardVisible)
    {
      onBackPressed();
    } else
      {
        // Empty text blocks sending for every mode except documents, which has no text box.
        if (TextUtils.isEmpty(contentInput.getText()))
        {

          if (eventType != EVENT_DOCUMENTS)
          {

            contentInput.setError(getString(R.string.error_empty_field));
            contentInput.requestFocus();
            return;

          }

        }

        clearContentError();
        // The progress maximum is the number of files including the photo; for example, 3 gives a
        // bar of 3 steps.
        loadingProgress.setMax(countFilesToUpload());

        if (isKeyboardVisible())
        {
          InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }

        // The location step runs only for a task with actual time switched on and a base URL that
        // SecretHolder allows. Every other case uploads at once.
        if ((eventType == EVENT_TASK) && publicChecked && (SecretHolder.COMPANION.isAllowed(config.getBaseUrl())))
        {
          // Permission and location-service checks come before startLocating; request code 50 is
          // used for the permission request.
          if (hasLocationPermission(50))
          {
            if (isLocationEnabled())
            {
              startLocating();
            } else
              {
                showLocationDialog(this::openLocationSettings, (dialog, which) -> dialog.dismiss());
              }
          } else
            {
              requestLocationPermission(50);
            }
        } else
          {
            startUpload();
          }

      }

  }

  /**
   * Opens the system location settings so the user can turn location on and send again.
   */
  private void openLocationSettings( DialogInterface dialog, int which )
  {
    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startActivity(locationIntent);
  }

  /**
   * The documents mode uploads straight away, and a solution with files uploads them before the
   * solution is sent. Follow-ups and tasks call the API first, and onResponse uploads their files
   * afterwards.
   */
  private void startUpload()
  {

    if (eventType == EVENT_DOCUMENTS)
    {

      // The photo joins the list only now, so renaming or deleting it earlier did not touch
      // selectedFiles.
      GappFile photoFile = pendingFile;
      if (photoFile != null)
      {
        selectedFiles.add(photoFile);
      }

      // When the fragment reports back, onSolutionUploadDone finishes the activity.
      UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
          this::onSolutionUploadDone)
          .show(getSupportFragmentManager(), "UPLOAD");

    } else if (eventType == EVENT_SOLUTION)
      {

        GappFile photoFile = pendingFile;
        if (photoFile != null)
        {
          selectedFiles.add(photoFile);
        }

        // A solution with no attachments goes straight to addSolution, with no upload dialog.
        if (selectedFiles.isEmpty())
        {

          showLoadingScreen();
          loadingProgress.setIndeterminate(true);
          uploadFileNameText.setVisibility(View.INVISIBLE);
          uploadCountText.setText(getString(R.string.uploading));

          TicketApiLauncher.addSolution(ticketId,
              AppUtils.getHtmlText(contentInput),
              solutionType, AddEventActivity.this,
              EVENT_SOLUTION, user, config);

        } else
          {

            // The files go first, and onUploadRetry sends the solution text once the fragment
            // reports back.
            UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
                this::onUploadRetry)
                .show(getSupportFragmentManager(), "UPLOAD");

          }

      } else
        {

          showLoadingScreen();
          loadingProgress.setIndeterminate(true);
          uploadFileNameText.setVisibility(View.INVISIBLE);
          uploadCountText.setText(getString(R.string.uploading));

          // Follow-up events call addFollowup and task events call addTicketTask. Their responses
          // come back under EVENT_FOLLOWUP and EVENT_TASK respectively.
          switch (eventType)
          {

            case EVENT_FOLLOWUP:
              TicketApiLauncher.addFollowup(AppUtils.getHtmlText(contentInput),
                  config.getMaxRetries(), isPrivateEvent, AddEventActivity.this,
                  EVENT_FOLLOWUP, user, config);
              break;

            case EVENT_TASK:
              TicketApiLauncher.addTicketTask(ticketId,
                  AppUtils.getHtmlText(contentInput),
                  isPrivateEvent, taskCategoryId, taskState,
                  actualTimeSeconds, AddEventActivity.this,
                  EVENT_TASK, user, config);
              break;

          }

        }

  }

  /**
   * These upload callbacks ignore their arguments and finish with success once the fragment
   * reports back.
   */
  private void onFollowupUploadDone( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    finishWithSuccess();

  }

  private void onTaskChangeUploadDone( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    finishWithSuccess();

  }

  private void onTaskUploadDone( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    finishWithSuccess();

  }

  private void onActualTimeUploadDone( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    finishWithSuccess();

  }

  /**
   * Ends the documents upload in the same way as finishWithSuccess.
   */
  private void onSolutionUploadDone( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    setResult(EVENT_NONE_REQUEST, new Intent());
    hideKeyboard();
    finish();

  }

  // Tras subir los ficheros se envía la solución
  private void onUploadRetry( int requestCode, boolean isCorrect, GlpiApiError error, Object response )
  {

    // Runs after the solution's files were uploaded. The answer comes back under EVENT_SOLUTION,
    // which stores status 5 and finishes.
    showLoadingScreen();
    loadingProgress.setIndeterminate(true);
    uploadFileNameText.setVisibility(View.INVISIBLE);
    uploadCountText.setText(getString(R.string.uploading));

    TicketApiLauncher.addSolution(ticketId,
        AppUtils.getHtmlText(contentInput),
        solutionType, AddEventActivity.this,
        EVENT_SOLUTION, user, config);

  }

  @Override
  public void onResponse( int requestCode, boolean isCorrect, @NotNull GlpiApiError error, Object responseList )
  {

    // After a token expiry the activity is finishing, so any late answers are dropped.
    if (sessionExpired)
    {
      return;
    }

    // An invalid session token sends the user through token renewal with the ticket id, instead of
    // showing an error dialog.
    if (TextUtils.equals(
        "ERROR_SESSION_TOKEN_INVALID", error.getMessage("")))
    {
      sessionExpired = true;
      AppActions.expireToken(AddEventActivity.this,
          new TokenState(user, ticketId, 3));
      finish();
      return;
    }

    // Request codes must stay distinct. EVENT_FOLLOWUP, EVENT_SOLUTION and EVENT_TASK (1, 2, 3)
    // are used as request codes here alongside 9, 13–16 and 20. REQUEST_CODE_TASK answers
    // fetchSolutionTemplates, REQUEST_CODE_SOLUTION answers fetchTaskTemplates, and
    // REQUEST_CODE_FOLLOWUP answers fetchTaskCategories, each one wired as the code shows.
    switch (requestCode)
    {

      case EVENT_TASK:
        if (isCorrect)
        {

          // On success the message carries the id of the new task, which sendActualTime needs.
          actualTimeId = Integer.parseInt(error.getMessage(""));

          // After a task, the steps run in this order: status change, then actual time, then
          // files, each started from the previous answer, so each step skips to the next when it
          // does not apply.
          if (ticketStatus != newStatus)
          {

            TicketApiLauncher.updateTicketStatus(
                ticketId, newStatus,
                AddEventActivity.this,
                REQUEST_CODE_STATUS, user, config);

          } else if (publicChecked)
              {

                sendActualTime();

              } else
                {

                  loadingScreen.setVisibility(View.GONE);
                  finalBackgroundFaded.setVisibility(View.GONE);

                  // Appends the photo before the emptiness check, so a lone photo still opens the
                  // upload dialog.
                  GappFile photoFile = pendingFile;
                  if (photoFile != null)
                  {
                    selectedFiles.add(photoFile);
                  }

                  if (selectedFiles.isEmpty())
                  {

                    finishWithSuccess();

                  } else
                    {

                      UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
                          this::onTaskUploadDone)
                          .show(getSupportFragmentManager(), "UPLOAD");

                    }

                }

        } else
          {
            showErrorDialog(getString(R.string.error_task), error.toString(), false);
          }
        break;

      case REQUEST_CODE_STATUS:
        if (isCorrect)
        {

          // Updates the local ticket copy to match the server.
          user.getCurrentTicket().setStatus(newStatus);

          // Follow-ups also land here after a status change. Their actual-time chip is hidden, so
          // publicChecked stays false and they go straight to files.
          if (publicChecked)
          {

            sendActualTime();

          } else
            {

              loadingScreen.setVisibility(View.GONE);
              finalBackgroundFaded.setVisibility(View.GONE);

              GappFile photoFile = pendingFile;
              if (photoFile != null)
              {
                selectedFiles.add(photoFile);
              }

              if (selectedFiles.isEmpty())
              {

                finishWithSuccess();

              } else
                {

                  UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
                      this::onTaskChangeUploadDone)
                      .show(getSupportFragmentManager(), "UPLOAD");

                }

            }

        } else
          {

            // true makes the dialog's OK finish the activity, because the event itself was already
            // saved before the status change failed.
            showErrorDialog(getString(R.string.error_ticket_status),
                error.toString(), true);

          }
        break;

      case REQUEST_CODE_ACTUAL_TIME:
      {
        if (isCorrect)
        {
          // Success shows a notification built from the returned ActualtimeInstant. Failure only
          // shows a toast, and in both cases the files still upload afterwards.
          NotificationHelper.showActualtimeForUser(AddEventActivity.this, (ActualtimeInstant) responseList,
              org.threeten.bp.LocalDateTime.now(), user);
        } else
          {
            // Double quotes are stripped from the error message before it is shown.
            AppUtils.showToast(AddEventActivity.this,
                "Actualtime -> " + error.getMessage().replaceAll("\"", ""));
          }

        loadingScreen.setVisibility(View.GONE);
        finalBackgroundFaded.setVisibility(View.GONE);

        GappFile photoFile = pendingFile;
        if (photoFile != null)
        {
          selectedFiles.add(photoFile);
        }

        if (selectedFiles.isEmpty())
        {

          finishWithSuccess();

        } else
          {

            UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
                this::onActualTimeUploadDone)
                .show(getSupportFragmentManager(), "UPLOAD");

          }
        break;
      }

      case EVENT_FOLLOWUP:
        if (isCorrect)
        {

          // Besides a real change, a non-helpdesk user's follow-up on a ticket at status 4 sends
          // the same status 4 again.
          if ((ticketStatus != newStatus) || (!user.isHelpdesk() && ticketStatus == STATUS_SOLVED_STEP &&
              newStatus == STATUS_SOLVED_STEP))
          {

            TicketApiLauncher.updateTicketStatus(
                ticketId, newStatus,
                AddEventActivity.this,
                REQUEST_CODE_STATUS, user, config);

          } else
            {

              loadingScreen.setVisibility(View.GONE);
              finalBackgroundFaded.setVisibility(View.GONE);

              GappFile photoFile = pendingFile;
              if (photoFile != null)
              {
                selectedFiles.add(photoFile);
              }

              if (selectedFiles.isEmpty())
              {

                finishWithSuccess();

              } else
                {

                  UploadManagerFragment.newInstance(selectedFiles, ticketId, user, config,
                      this::onFollowupUploadDone)
                      .show(getSupportFragmentManager(), "UPLOAD");

                }

            }

        } else
          {
            showErrorDialog(getString(R.string.error_followup), error.toString(), false);
          }
        break;

      // Builds a GappFile with an empty name and the given Uri, so that List.remove can find the
      // entry through equals. The adapter is refreshed only when something was removed, but the
      // counter is refreshed every time.
      case REQUEST_CODE_FILES:
        Uri fileUri = (Uri) responseList;
        if (selectedFiles.remove(new GappFile("", fileUri)))
        {
          filesAdapter.notifyDataSetChanged();
        }
        updateUploadButtons();
        break;

      case EVENT_SOLUTION:
        if (isCorrect)
        {

          // Status 5 is written locally to match the solved destination shown by
          // configureForSolution.
          user.getCurrentTicket().setStatus(5);
          setResult(EVENT_NONE_REQUEST, new Intent());
          hideKeyboard();
          finish();

        } else
          {
            showErrorDialog(getString(R.string.error_solution), error.toString(), false);
          }
        break;

      case REQUEST_CODE_TASK:
        setupTemplateButtons(isCorrect, error.toString());
        break;

      case REQUEST_CODE_SOLUTION:
        setupSolutionTemplateButtons(isCorrect, error.toString());
        break;

      case REQUEST_CODE_FOLLOWUP:
        setupCategoryButton(isCorrect, error.toString());
        break;

    }

  }

  /**
   * OK on the error dialog hides the loading layer and discards the pending photo. It then
   * finishes or closes the dialog depending on the flag set by showErrorDialog.
   */
  @Override
  public void onClick( DialogInterface dialog, int which )
  {

    loadingScreen.setVisibility(View.GONE);
    finalBackgroundFaded.setVisibility(View.GONE);

    clearPhoto();

    if (finishAfterDialog)
    {

      setResult(EVENT_NONE_REQUEST, new Intent());
      finish();

    } else
      {
        dialog.dismiss();
      }

  }

  /**
   * Shared end of every successful path: result EVENT_NONE_REQUEST, then the rating prompt check,
   * then finish.
   */
  private void finishWithSuccess()
  {

    setResult(EVENT_NONE_REQUEST, new Intent());
    hideKeyboard();
    finish();

  }

  private void hideKeyboard()
  {
    // Only asks AppUtils to show the rating prompt when due; the input method is not touched.
    AppUtils.showRatingPromptIfDue(AddEventActivity.this);
  }

  private void showErrorDialog( String title, String message, final boolean finish )
  {

    // The flag is stored on the activity and read by onClick, so a second error dialog overwrites
    // the first one's choice.
    finishAfterDialog = finish;
    new CustomDialog().setPositiveButton(getString(R.string.ok), (AddEventActivity.this)).setCancelable(false, null)
        .show(AddEventActivity.this, title, message, EVENT_NONE_REQUEST);

  }

  /**
   * Builds an indefinite-length snackbar whose text is the error followed by a permission link.
   * The text is parsed as HTML, then linkified and made clickable so the link can be followed.
   */
  private void showFabErrorSnackbar( String error, View v )
  {
    clearContentError();
    Snackbar snackbar = Snackbar.make(fabMotion, "", 0);
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
    String content = error + " " + Strings.Links.wrapInPermissionLink(
        getString(R.string.fix_it));
    textView.setText(androidx.core.text.HtmlCompat.fromHtml(content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
    androidx.core.text.util.LinkifyCompat.addLinks(textView, 15);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    snackbar.show();
  }

  /**
   * Same snackbar as showFabErrorSnackbar, used when the category fetch failed.
   */
  private void showCategoryErrorSnackbar( String error, View v )
  {
    clearContentError();
    Snackbar snackbar = Snackbar.make(fabMotion, "", 0);
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
    String content = error + " " + Strings.Links.wrapInPermissionLink(
        getString(R.string.fix_it));
    textView.setText(androidx.core.text.HtmlCompat.fromHtml(content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
    androidx.core.text.util.LinkifyCompat.addLinks(textView, 15);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    snackbar.show();
  }

  /**
   * Same snackbar, shown from the template label after the solution-template fetch failed.
   */
  private void showTemplateErrorSnackbar( String error, View v )
  {
    clearContentError();
    Snackbar snackbar = Snackbar.make(fabMotion, "", 0);
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
    String content = error + " " + Strings.Links.wrapInPermissionLink(
        getString(R.string.fix_it));
    textView.setText(androidx.core.text.HtmlCompat.fromHtml(content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
    androidx.core.text.util.LinkifyCompat.addLinks(textView, 15);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    snackbar.show();
  }

  /**
   * Same snackbar, shown from the template FAB after the task-template fetch failed.
   */
  private void showSolutionErrorSnackbar( String error, View v )
  {
    clearContentError();
    Snackbar snackbar = Snackbar.make(fabMotion, "", 0);
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
    String content = error + " " + Strings.Links.wrapInPermissionLink(
        getString(R.string.fix_it));
    textView.setText(androidx.core.text.HtmlCompat.fromHtml(content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
    androidx.core.text.util.LinkifyCompat.addLinks(textView, 15);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    snackbar.show();
  }

  /**
   * Same snackbar, shown from the template label after the task-template fetch failed.
   */
  private void showSolutionTemplateErrorSnackbar( String error, View v )
  {
    clearContentError();
    Snackbar snackbar = Snackbar.make(fabMotion, "", 0);
    Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
    TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
    String content = error + " " + Strings.Links.wrapInPermissionLink(
        getString(R.string.fix_it));
    textView.setText(androidx.core.text.HtmlCompat.fromHtml(content, androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT));
    androidx.core.text.util.LinkifyCompat.addLinks(textView, 15);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    snackbar.show();
  }

  /**
   * Flips isPrivateEvent and swaps the chip icon and tint to match the new value.
   */
  private void privateChipChecked()
  {

    if (isPrivateEvent)
    {

      privateChip.setChipIconResource(R.drawable.icon_processing_public);
      privateChip.setChipIconTintResource(R.color.addevent_public_icon);
      isPrivateEvent = false;

    } else
      {

        privateChip.setChipIconResource(R.drawable.icon_processing_private);
        privateChip.setChipIconTintResource(R.color.addevent_private_icon);
        isPrivateEvent = true;

      }

  }

  /**
   * The chip opens the category dialog only when the tree has children; an empty tree disables the
   * chip. A failed fetch leaves the chip clickable, and a click shows the error snackbar.
   */
  private void setupCategoryButton( boolean isCorrect, @androidx.annotation.Nullable final String error )
  {

    if (isCorrect)
    {

      if (!GLPIClass.Companion.getTaskCategoryRoot().getChildren().isEmpty())
      {

        categoryChip.setOnClickListener(this::openCategoryDialog);

      } else
        {
          categoryChip.setEnabled(false);
        }

    } else
      {
        categoryChip.setOnClickListener(view -> showCategoryErrorSnackbar(error, view));
      }

  }

  /**
   * Answers the solution-template fetch. A selection from this dialog fills the text and solution
   * type through onSolutionTemplateSelected.
   */
  private void setupTemplateButtons( boolean isCorrect, final String error )
  {

    if (isCorrect)
    {

      if (!GLPIClass.Companion.getSolutionTemplateRoot().getChildren().isEmpty())
      {

        templatesEnabled = true;

        ResultCallback callback = this::onSolutionTemplateSelected;
        View.OnClickListener clickListener = v -> openTemplatesDialog(callback, v);
        solutionTemplateFab.setOnClickListener(clickListener);
        templateFabLabel.setOnClickListener(clickListener);

      } else
        {
          templatesEnabled = false;
        }

    } else
      {

        solutionTemplateFab.setOnClickListener(view ->
            showFabErrorSnackbar(error, view));
        templateFabLabel.setOnClickListener(view ->
            showTemplateErrorSnackbar(error, view));

      }

  }

  /**
   * Answers the task-template fetch. These buttons open the task-template dialog and fill the form
   * through onTemplateSelected.
   */
  private void setupSolutionTemplateButtons( boolean isCorrect, final String error )
  {

    if (isCorrect)
    {

      if (!GLPIClass.Companion.getTaskTemplateRoot().getChildren().isEmpty())
      {

        templatesEnabled = true;
        solutionTemplateFab.setOnClickListener(this::onTemplateFabClick);
        templateFabLabel.setOnClickListener(this::onSolutionTemplateFabClick);

      } else
        {
          templatesEnabled = false;
        }

    } else
      {

        solutionTemplateFab.setOnClickListener(view ->
            showSolutionErrorSnackbar(error, view));
        templateFabLabel.setOnClickListener(view ->
            showSolutionTemplateErrorSnackbar(error, view));

      }

  }

  @SuppressLint("SetTextI18n")
  public void setPhotoUri( Uri pictureUri )
  {

    // The photo is named after the last path segment of its Uri and always typed image/jpeg;
    // showFileNameDialog can rename it later.
    pendingFile = new GappFile(pictureUri.getLastPathSegment(), pictureUri,
        pictureUri, null, "image/jpeg");

    photoUriString = pictureUri.toString();

  }

  /**
   * Método que se ejecuta cuando se cambia la visibilidad del layout principal
   */
  private void onKeyboardVisibilityChanged()
  {

    Rect rect = new Rect();
    mainTreeLayout.getWindowVisibleDisplayFrame(rect);
    int screenHeight = mainTreeLayout.getRootView().getHeight();

    // Whatever the visible frame does not cover is taken as keyboard height. For example, a screen
    // 2000 px tall whose visible area ends at 1400 gives 600 px, above the 300 px threshold, so
    // the keyboard counts as visible.
    int keypadHeight = screenHeight - rect.bottom;

    // Se considera que el teclado está visible si ocupa más del 15% de la pantalla
    if (keypadHeight > screenHeight * 0.15)
    {

      // The FAB menu closes because the main FAB is hidden while typing.
      if (fabOpened)
      {
        toggleFab();
      }

      sendButtonImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.icon_arrow_down));
      infoCard.setVisibility(View.GONE);
      mainFab.hide();

      keyboardVisible = true;

      filesTab.setVisibility(View.GONE);
    } else
      {

        infoCard.setVisibility(View.VISIBLE);
        sendButtonImage.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(AddEventActivity.this, R.drawable.button_send));
        mainFab.show();

        keyboardVisible = false;

        filesTab.setVisibility(View.VISIBLE);

      }

  }

  private void confirmExit()
  {

    new CustomDialog().setNegativeButton(getString(R.string.exit),
        (dialog, which) -> onExitConfirmed(dialog, which))
        .setPositiveButton(getString(R.string.continue_procedure), (dialog, which) -> dialog.dismiss()).setCancelable(false, null)
        .show(AddEventActivity.this, getString(R.string.exit_question),
            getString(R.string.exit_confirmation), EVENT_NONE_REQUEST);

  }

  private void onExitConfirmed( DialogInterface dialog, int which )
  {

    finish();

  }

  /**
   * Loaded once and reused. toggleFab and updateUploadButtons start these shared instances on
   * several views.
   */
  private void loadAnimations()
  {

    fabOpenAnim = AnimationUtils.loadAnimation(this, R.anim.fab_open);
    fabCloseAnim = AnimationUtils.loadAnimation(this, R.anim.fab_close);
    fabRotateForwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_forward);
    fabRotateBackwardAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_backward);
    fadedInAnim = AnimationUtils.loadAnimation(this, R.anim.faded_in_background);
    fadedOutAnim = AnimationUtils.loadAnimation(this, R.anim.faded_out_background);

  }

  /**
   * Rellena el formulario con la plantilla de tarea seleccionada
   *
   * @param item plantilla de tarea seleccionada
   */
  private void onTemplateSelected( Object item )
  {

    TaskTemplate task = new TaskTemplate((SearchableTaskTemplate) item);
    contentInput.setText(HtmlUtils.fromHtml(task.getContent().trim()), TextView.BufferType.SPANNABLE);
    setPrivate(task.isPrivate());
    setTaskState(task.getState());

    // A category name of "0" marks a template without a category, which clears the chip instead.
    if (!(task.getCategory().getCategoryName().equalsIgnoreCase("0")))
    {

      categoryChip.setText(task.getCategory().getCategoryName());
      categoryChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
      categoryChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
      categoryChip.setCloseIconVisible(true);
      taskCategoryId = task.getCategory().getCategoryId();

    } else
      {
        clearCategory();
      }

    actualTimeSeconds = task.getActualTime();
    // Splits the seconds into hours and minutes and pads each to two digits. For example, 5400
    // gives 1 and 30, shown as "01:30h".
    int hours = actualTimeSeconds / 3600;
    int minutes = (actualTimeSeconds - (3600 * hours)) / 60;

    timeChip.setText((String.valueOf(hours).length() < 2 ? "0" + hours : String.valueOf(hours))
        + ":" + (String.valueOf(minutes).length() < 2 ? "0" + minutes : String.valueOf(minutes)) + "h");
    updateTimeChipColor();
    // searchDialog is the dialog that openTemplateDialog just showed, so it must be set before
    // this callback runs.
    searchDialog.dismiss();
  }

  private void onSolutionTemplateSelected( Object item )
  {

    SolutionTemplate solutionTemplate = new SolutionTemplate((SearchableSolutionTemplate) item);

    contentInput.setText(HtmlUtils.fromHtml(solutionTemplate.getContent().trim()), TextView.BufferType.SPANNABLE);

    // A type name of "0" marks a template without a solution type, which hides the chip and sets
    // -1.
    if (solutionTemplate.getSolutionTypeName().equalsIgnoreCase("0"))
    {

      clearSolutionType();

    } else
      {

        solutionTypeChip.setVisibility(View.VISIBLE);
        solutionTypeChip.setText(solutionTemplate.getSolutionTypeName());
        solutionTypeChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
        solutionTypeChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
        solutionTypeChip.setCloseIconVisible(true);
        solutionType = solutionTemplate.getSolutionType();

      }

    searchDialog.dismiss();

  }

  private void addFileFromUri( Uri fileUri )
  {

    // A null result from FileUtils means the Uri could not be read, and the file is skipped
    // without a message.
    GappFile data = FileUtils.fromUri(this, fileUri);
    if (data != null)
    {
      data.setMime(contentResolver.getType(data.getUri()));

      // Checks run in order: duplicate, then size, then extension. The first failure shows its own
      // snackbar and the file is not added.
      if (selectedFiles.contains(data))
      {

        AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.already_selected));

      } else
        {
          // A limit of 0 skips the size check. With a 10 MB limit, a 12 MB file is rejected.
          if (data.getFileSize() > config.getMaxUploadSize() && config.getMaxUploadSize() != 0)
          {

            AppUtils.showSnackbar(fabMotion, getApplicationContext().getString(R.string.limit_exceeded));

          } else
            {
              GLPIClass.Companion glpi = GLPIClass.Companion;
              // As in setupFileFabs, an empty extension list lets every file through.
              if (!glpi.getDocumentExtensions().contains(data.getExtension()) && !glpi.getDocumentExtensions().isEmpty())
              {

                AppUtils.showSnackbar(fabMotion, getString(R.string.file_not_allowed));

              } else
                {
                  selectedFiles.add(data);
                  // This sets the counter without the photo, but updateUploadButtons right after
                  // rewrites it with the photo included.
                  filesCounterText.setText(String.valueOf(selectedFiles.size()));
                  filesAdapter.notifyDataSetChanged();

                  updateUploadButtons();
                }

            }

        }

    }

  }

  /**
   * Sets privacy to the given value instead of toggling it, keeping the chip icon in step with
   * isPrivateEvent.
   */
  private void setPrivate( @NotNull Boolean isPrivate )
  {

    if (isPrivate)
    {

      privateChip.setChipIconResource(R.drawable.icon_processing_private);
      privateChip.setChipIconTintResource(R.color.addevent_private_icon);

    } else
      {

        privateChip.setChipIconResource(R.drawable.icon_processing_public);
        privateChip.setChipIconTintResource(R.color.addevent_public_icon);

      }

    isPrivateEvent = isPrivate;

  }

  private void openCategoryDialog( View view )
  {

    clearContentError();

    ResultCallback callback = this::onTaskCategorySelected;
    // With a category already chosen, the dialog opens at that item, found by id in the category
    // tree.
    SearchableTaskCategory startingPoint = taskCategoryId != -1 ?
        (SearchableTaskCategory) SearchableItem.findById(taskCategoryId,
            GLPIClass.Companion.getTaskCategoryRoot()) :
        null;

    searchDialog = new SearchableDialog.Builder(GLPIClass.Companion.getTaskCategoryRoot())
        .setTitle(getString(R.string.task_category))
        .setLogoRes(R.drawable.icon_category)
        .setClickListener(callback).setStartingItem(startingPoint).build();

    searchDialog.show(getSupportFragmentManager(), "Categorias");

  }

  private void onTaskCategorySelected( Object item )
  {

    TaskCategory category = new TaskCategory((SearchableTaskCategory) item);
    categoryChip.setText(category.getName());
    categoryChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
    categoryChip.setTextColor(getColor(R.color.addevent_chip_text_icon));
    categoryChip.setCloseIconVisible(true);
    taskCategoryId = category.getCategoryId();
    searchDialog.dismiss();

  }

  @SuppressLint("SetTextI18n")
  private void openTemplateDialog()
  {

    ResultCallback callback = this::onTemplateSelected;

    searchDialog = new SearchableDialog.Builder(GLPIClass.Companion.getTaskTemplateRoot())
        .setTitle(getString(R.string.template))
        .setLogoRes(R.drawable.icon_template)
        .setClickListener(callback).build();

    searchDialog.show(getSupportFragmentManager(), "Template");

  }

  /**
   * The picker starts at 00:00 in 24-hour mode. The buttons are coloured after show because an
   * AlertDialog creates them only then.
   */
  private void openTimePicker( View view )
  {

    clearContentError();
    timePickerDialog = new android.app.TimePickerDialog(
        AddEventActivity.this, this::onTimePicked, 0, 0, true);
    timePickerDialog.show();
    timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setTextColor(getColor(R.color.alertdialog_button_accept));
    timePickerDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        .setTextColor(getColor(R.color.alertdialog_button_cancel));

  }

  private void onTimePicked( TimePicker view, int hours, int minutes )
  {

    timeChip.setText((String.valueOf(hours).length() < 2 ? "0" + hours : String.valueOf(hours))
        + ":" + (String.valueOf(minutes).length() < 2 ? "0" + minutes : String.valueOf(minutes)) + "h");
    updateTimeChipColor();
    // For example, 2 hours and 5 minutes gives "02:05h" and 7200 + 300 = 7500 seconds.
    actualTimeSeconds = (hours * 3600) + ((minutes) * 60);

  }

  /**
   * Opened by tapping the photo card. The name typed here replaces the photo's file name.
   */
  private void showFileNameDialog( View v )
  {

    final EditText editText = new EditText(this);
    editText.setInputType(InputType.TYPE_CLASS_TEXT);
    androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(AddEventActivity.this)
        .setTitle(getString(R.string.write_a_name))
        .setView(editText)
        .setNeutralButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
        .setPositiveButton(getString(R.string.ok), (dialog, which) ->
            onPhotoNameEntered(editText, dialog, which)).create();
    alertDialog.setOnShowListener(dialog -> setCancelButtonColor(alertDialog, dialog));
    alertDialog.show();

  }

  private void onPhotoNameEntered( EditText editText, DialogInterface dialog, int which )
  {

    if (TextUtils.isEmpty(editText.getText()))
    {

      editText.setError(getString(R.string.error_empty_field));

    } else
      {
        // ".jpg" is always appended, so typing "plan" gives "plan.jpg" both in the row and on
        // pendingFile.
        fileRowNameText.setText(editText.getText() + ".jpg");
        pendingFile.setNewName(editText.getText() + ".jpg");
        dialog.dismiss();
      }

  }

  private void setCancelButtonColor( androidx.appcompat.app.AlertDialog alertDialog, DialogInterface dialog )
  {

    alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        .setTextColor(getColor(R.color.alertdialog_button_cancel));

  }

  /**
   * Called after storage permission is granted. Camera permission is asked under code 7, and
   * onRequestPermissionsResult then launches PhotoActivity.
   */
  private void requestCameraPermissionAndOpen()
  {

    if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    {
      if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
      {
        AppUtils.showSnackbar(fabMotion, getString(R.string.permissions));
      }
      androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 7);
    } else
      {
        launchPhotoActivity();
      }

  }

  private void launchPhotoActivity()
  {

    Intent intent = new Intent(AddEventActivity.this, PhotoActivity.class);
    startActivityForResult(intent, REQUEST_CODE_PHOTO);

  }

  /**
   * Lets the user pick several openable documents of any type; the result comes back under code 4.
   */
  private void openFilePicker()
  {

    Intent intent;
    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, 4);

  }

  /**
   * Shows the solution-template tree and then closes the FAB menu.
   */
  private void openTemplatesDialog( ResultCallback callback, View view )
  {

    clearContentError();

    searchDialog = new SearchableDialog.Builder(GLPIClass.Companion.getSolutionTemplateRoot())
        .setTitle(getString(R.string.template))
        .setLogoRes(R.drawable.icon_template)
        .setClickListener(callback).build();

    searchDialog.show(getSupportFragmentManager(), "Templates");
    toggleFab();

  }

  /**
   * Only styles the chip and attaches the toggle; its visibility is left as it is.
   */
  private void showActualTimeChip()
  {

    actualTimeChip.setChipIconTintResource(R.color.addevent_public_icon);
    actualTimeChip.setTextColor(getResources().getColor(R.color.addevent_public_icon, null));
    actualTimeChip.setOnClickListener(this::onPublicChipClick);

  }

  /**
   * Values outside 0 to 2 are stored but leave the previous icon.
   */
  private void setTaskState( int newState )
  {

    typeChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.addevent_chip_text_icon)));

    taskState = newState;

    switch (taskState)
    {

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

  }

  private void updateTaskIcon()
  {

    typeChip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.addevent_chip_text_icon)));

    switch (taskState)
    {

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

  }

  private void updateTimeChipColor()
  {

    // "00:00h" is shown greyed out as an unset time; any other text uses the active colour.
    if (timeChip.getText().toString().equalsIgnoreCase("00:00h"))
    {

      timeChip.setChipIconTintResource(R.color.addevent_chip_disabled);
      timeChip.setTextColor(getResources().getColor(R.color.addevent_chip_disabled, null));

    } else
      {

        timeChip.setChipIconTintResource(R.color.addevent_chip_text_icon);
        timeChip.setTextColor(getResources().getColor(R.color.addevent_chip_text_icon, null));

      }

  }

  /**
   * Cycles the task state 0 → 1 → 2 → 0 and updates the icon to match.
   */
  public void taskChipChecked( View v )
  {

    clearContentError();

    switch (taskState)
    {

      case 0:
        taskState = 1;
        updateTaskIcon();
        break;

      case 1:
        taskState = 2;
        updateTaskIcon();
        break;

      case 2:
        taskState = 0;
        updateTaskIcon();
        break;

    }

  }

  public void privateChipChecked( View v )
  {

    clearContentError();
    privateChipChecked();

  }

  /**
   * Clears any error on the text box, then steps the destination status.
   */
  public void chipStatusPressed( View v )
  {

    clearContentError();
    advanceStatus();

  }

  /**
   * Pasa al siguiente estado del ticket, siempre y cuando cuente con los permisos pertinentes
   */
  private void advanceStatus()
  {

    // Skips statuses the user may not move the ticket to. For example, from ticket 2, if only 2 →
    // 4 is allowed, it tries 3, rejects it, then stops at 4.
    do
    {
      newStatus = nextStatus(newStatus);
    } while (!user.isTransferAllowed(ticketStatus, newStatus));
    updateDestinationStatus();

  }

  /**
   * Devuelve el estado posterior al actual
   *
   * @param newStatus estado actual
   * @return estado posterior al actual
   */
  private int nextStatus( int newStatus )
  {

    // Status 4 is the wrap point of the cycle. From 4 or any higher value it goes back to 1 if the
    // ticket started at 1, to the ticket's own status if that is above 4, otherwise to 2; every
    // lower value just goes up by one. For example, a ticket at 3 cycles 3 → 4 → 2 → 3, one at 1
    // cycles 1 → 2 → 3 → 4 → 1, and one at 6 cycles 6 → 2 → 3 → 4 → 6.
    if (newStatus >= STATUS_SOLVED_STEP)
    {

      if (ticketStatus == 1)
      {

        return 1;

      } else if (newStatus < ticketStatus)
        {

          return ticketStatus;

        } else
        {

          return 2;

        }

    } else
      {
        return newStatus + 1;
      }

  }

  /**
   * Updates the colours first, then flips the flag, so the colours chosen here are those of the
   * state being left.
   */
  private void togglePublicChip()
  {

    if (publicChecked)
    {

      actualTimeChip.setChipIconTintResource(R.color.addevent_public_icon);
      actualTimeChip.setTextColor(getResources().getColor(R.color.addevent_public_icon, null));

    } else
      {

        actualTimeChip.setChipIconTintResource(R.color.ticgal_logo_darkblue);
        actualTimeChip.setTextColor(getResources().getColor(R.color.black, null));

      }

    publicChecked = !publicChecked;

  }

  //---- RESPUESTAS ---------------------------------------------------------------------------------------------- //
  @Override
  public void onRequestPermissionsResult( int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults )
  {

    // receiving permissions back
    switch (requestCode)
    {

      // Codes 7, 5 and 6 continue the photo, file and photo flows started by the FAB handlers. An
      // empty or denied result does nothing.
      case 7:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          launchPhotoActivity();
        }
        break;

      case 5:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          openFilePicker();
        }
        break;

      case 6:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          requestCameraPermissionAndOpen();
        }
        break;

    }

  }

}
