/*
 * Shows the current ticket's sorted events in a RecyclerView, with an "Actualtime" placeholder on
 * top while the timer saved in the "perfil" preferences belongs to this ticket. On each view
 * creation it consumes at most one pending redirect from those preferences and opens
 * ViewEventActivity for the matching task or refused solution. A swipe or a value posted to the
 * shared TaskViewModel calls showList, which delegates the reload to the DoneCallback given
 * through setListener. As a DoneCallback itself, onDone rebuilds the adapter. As an ApiCallback,
 * onResponse branches on request codes to start a timer, scroll to a task, or show a user's
 * contact dialog.
 */
package app.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.app.AlertDialog;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.actualtime.TaskViewModel;
import app.adapter.TicketProcessingAdapter;
import app.android.ext.PhoneCallKt;
import app.callback.ApiCallback;
import app.callback.DoneCallback;
import app.cyravia.task.ActualtimeTask;
import app.cyravia.util.AppActions;
import app.cyravia.util.GappDataCache;
import app.html.CircleTransform;

import gal.tic.gapp.customItems.RecyclerSmoothManager;
import gal.tic.gapp.elementos.ActualtimeInstant;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.FollowUp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Solution;
import gal.tic.gapp.elementos.Task;
import gal.tic.gapp.elementos.UserInfo;
import gal.tic.gapp.full.WhiteLabel.R;
import gal.tic.gapp.vista.TicketActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TicketProcessingFragment extends Fragment implements DoneCallback, ApiCallback {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TicketProcessingAdapter adapter;
    private GlpiUser user;
    private ConfigGapp config;
    private DoneCallback listener;
    private TextView emptyText;
    private ImageView logoView;
    private FloatingActionButton fab;
    /**
     * These values match the literal cases 0, 2 and 3 in onResponse. Value 1 has no case there and
     * falls to default.
     */
    public static final int CODE_START = 0;
    public static final int CODE_RELOAD = 1;
    public static final int CODE_SCROLL_TO_TASK = 2;
    public static final int CODE_SCROLL_TO_ITEM = 3;
    /**
     * A value of 0 means no pending scroll. When it is nonzero, onDone runs the case-3 scroll
     * after rebuilding the list and then resets it to 0.
     */
    private int redirectTaskId = 0;
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity that
     * asks for TaskViewModel shares this instance.
     */
    private TaskViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ticket_fragment_processing, container, false);


        // Scoped to the activity rather than the fragment, so the timer state survives recreation
        // of this view.
        viewModel = new ViewModelProvider(requireActivity()).get(TaskViewModel.class);

        // USER and CONFIG are read from the TicketActivity intent. The scroll listener and the
        // placeholder check below call user.getCurrentTicket(), so the intent must carry USER.
        user = requireActivity().getIntent().getParcelableExtra("USER");
        // Config is passed to the adapter and to every ViewEventActivity intent, and supplies the
        // base URL for user pictures.
        config = requireActivity().getIntent().getParcelableExtra("CONFIG");
        logoView = v.findViewById(R.id.no_ticket_logo);
        emptyText = v.findViewById(R.id.no_ticket_text);
        recyclerView = v.findViewById(R.id.ticket_processing_recyclerview);
        refreshLayout = v.findViewById(R.id.processing_swipe);
        // The button is looked up in the activity's layout, not in this fragment's view, so the
        // hosting activity must contain processing_fab.
        fab = requireActivity().findViewById(R.id.processing_fab);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@org.jetbrains.annotations.NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down by more than 2 calls hide(). Any upward scroll calls show(), but only
                // while the ticket status is below 5. Downward moves of 1 or 2 do nothing.
                if (dy > 2) {
                    fab.hide();
                }
                else if (dy < 0) {
                    if (user.getCurrentTicket().getStatus() < 5)
                        fab.show();
                }
            }
        });
        // A swipe reloads through showList, which calls listener.onDone and then stops the refresh
        // spinner.
        refreshLayout.setOnRefreshListener(this::showList);
        refreshLayout.setColorSchemeResources(R.color.ticket_swipe);


        // The placeholder below is inserted into the very list returned here, and the redirect
        // loops search that same list.
        ArrayList<Event> sortedEventsCopy;
        sortedEventsCopy = GappDataCache.getSortedEvents();
        // Placeholder entry for the ticket whose Actualtime timer is running
        if (requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("actualtime_ticket",0) == user.getCurrentTicket().getId()) {
            // Inserted at index 0 so it is shown first. It uses the current time, the text
            // "Actualtime", empty content and -1 ids.
            sortedEventsCopy.add(0,new FollowUp(LocalDateTime.now(),"Actualtime",new SpannableString(""),0,-1,"",-1));
        }
        // The adapter receives this fragment as its callback object.
        adapter = new TicketProcessingAdapter(sortedEventsCopy, getContext(), user, config, this);

        recyclerView.setLayoutManager(new RecyclerSmoothManager(requireContext()));
        recyclerView.setAdapter(adapter);


        // While the placeholder is present the count is at least 1, so the empty logo and text
        // appear only when there are no events and no timer runs on this ticket.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            logoView.setVisibility(View.INVISIBLE);
        }

        // Open the event a pending redirect points to; embedded base64 images are removed from its description
        SharedPreferences sharedPreferences = requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE);
        // The redirects are checked in a fixed priority: actualtime_redirect first, then
        // REDIRECT_TYPE, then REDIRECT_TASK. Only one branch runs per view creation.
        boolean status = sharedPreferences.getBoolean("actualtime_redirect", false);

        if (status) {
            // The flag is cleared before the search, so it is consumed even when no task matches.
            sharedPreferences.edit().putBoolean("actualtime_redirect", false).apply();
            // A stored task id of 0 means no task to open.
            int taskKey = sharedPreferences.getInt("actualtime_task", 0);
            if (taskKey != 0) {
                for (Event e : sortedEventsCopy) {
                    // Matching requires both the id and the Task type, so the FollowUp placeholder
                    // can never match.
                    if ((taskKey == e.getEventId()) && (e instanceof Task)) {
                        Task task = (Task) e;
                        Intent intent = new Intent(requireContext(), ViewEventActivity.class);
                        intent.putExtra("creator", task.getCreatorName());
                        try {
                            // A null event date makes format throw, and the extra then becomes
                            // "Error!".
                            intent.putExtra("creation_time", e.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                        } catch (NullPointerException err) {
                            intent.putExtra("creation_time", "Error!");
                        }
                        // The spans are collected into an array first, so deleting text inside the
                        // loop does not disturb the iteration.
                        ImageSpan[] imgList = task.getDescription().getSpans(0, task.getDescription().length(), ImageSpan.class);
                        for (ImageSpan img : imgList) {
                            try {
                                int spanStart;
                                int spanEnd;
                                if (Objects.requireNonNull(img.getSource()).contains("data:image")) {
                                    // Positions are queried after any earlier deletions, so each
                                    // deletion uses the span's current range. Any exception, such
                                    // as a null source or a description that is not a
                                    // SpannableStringBuilder, is swallowed and that span is left
                                    // in place.
                                    spanStart = task.getDescription().getSpanStart(img);
                                    spanEnd = task.getDescription().getSpanEnd(img);
                                    ((SpannableStringBuilder) task.getDescription()).delete(spanStart, spanEnd);
                                }
                            } catch (Exception err) {

                            }
                        }
                        // The description, now without inline data-image spans, is sent as HTML
                        // with each line as its own paragraph.
                        intent.putExtra("desc", androidx.core.text.HtmlCompat.toHtml(task.getDescription(), androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                        // This code uses type 2 for task intents and type 1 in the solution
                        // branch.
                        intent.putExtra("type", 2);
                        intent.putExtra("status", task.getTaskType());
                        intent.putExtra("private", task.isPrivate());
                        intent.putExtra("duration", task.getDuration());
                        intent.putExtra("tech", task.getAssignedTech());
                        intent.putExtra("id", task.getEventId());
                        intent.putExtra("categories_id", task.getTaskCategory());
                        intent.putExtra("USER", user);
                        intent.putExtra("CONFIG", config);
                        // Started through the activity, so request 1's result goes to the
                        // activity, not to this fragment. The next line's cast requires the host
                        // to be a TicketActivity.
                        requireActivity().startActivityForResult(intent, 1);
                        ((TicketActivity) requireActivity()).eventOpened = true;
                        break;
                    }
                }
            }
        } else {
            // Read only when no actualtime redirect was pending.
            boolean redirecttype = sharedPreferences.getBoolean("REDIRECT_TYPE", false);
            if (redirecttype) {
                // Cleared before the search, so a single redirect request is consumed once.
                sharedPreferences.edit().putBoolean("REDIRECT_TYPE", false).apply();
                for (Event event : sortedEventsCopy) {
                    // Only the first Solution in the list is examined, because the break below
                    // runs whether or not it was refused. For example, if the first solution is
                    // accepted and a later one is refused, nothing opens.
                    if (event instanceof Solution) {
                        Solution solution = (Solution) event;
                        if (solution.isRefused()) {
                            Intent intent2 = new Intent(requireContext(), ViewEventActivity.class);
                            intent2.putExtra("creator", solution.getCreatorName());
                            intent2.putExtra("creator_id", solution.getUserId());
                            // Unlike the actualtime branch, this format call has no null guard on
                            // the date.
                            intent2.putExtra("creation_time", solution.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                            ImageSpan[] solutionImages = solution.getDescription().getSpans(0, solution.getDescription().length(), ImageSpan.class);
                            for (ImageSpan img : solutionImages) {
                                try {
                                    int spanStart;
                                    int spanEnd;
                                    if (Objects.requireNonNull(img.getSource()).contains("data:image")) {
                                        spanStart = solution.getDescription().getSpanStart(img);
                                        spanEnd = solution.getDescription().getSpanEnd(img);
                                        ((SpannableStringBuilder) solution.getDescription()).delete(spanStart, spanEnd);
                                    }
                                } catch (Exception err) {

                                }
                            }
                            intent2.putExtra("desc", androidx.core.text.HtmlCompat.toHtml(solution.getDescription(), androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                            intent2.putExtra("type", 1);
                            intent2.putExtra("solution_status", solution.getStatus());
                            intent2.putExtra("solutiontypes_id", solution.getCategory());
                            intent2.putExtra("solution_user", solution.getApprovalUser());
                            intent2.putExtra("solution_user_id", solution.getApprovalUserId());
                            // When there is no approval date, the string "0" is sent in its place.
                            if (solution.getApprovalDate() != null) {
                                intent2.putExtra("approval_date", solution.getApprovalDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                            } else {
                                intent2.putExtra("approval_date", "0");
                            }
                            intent2.putExtra("id", solution.getEventId());
                            intent2.putExtra("USER", user);
                            intent2.putExtra("CONFIG", config);
                            // Started from the fragment, so the result for request 1 comes back to
                            // this fragment.
                            startActivityForResult(intent2, 1);
                        }
                        break;
                    }
                }
            } else {
                // A value of 0 means no redirect, and the key is cleared only when it holds an id.
                int taskRedirectId = sharedPreferences.getInt("REDIRECT_TASK", 0);
                if (taskRedirectId != 0) {
                    sharedPreferences.edit().putInt("REDIRECT_TASK", 0).apply();
                    for (Event event : sortedEventsCopy) {
                        if (event instanceof Task) {
                            if (event.getEventId() == taskRedirectId) {
                                Task task = (Task) event;
                                Intent intent3 = new Intent(requireContext(), ViewEventActivity.class);
                                intent3.putExtra("creator", task.getCreatorName());
                                intent3.putExtra("creation_time", task.getDate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                                ImageSpan[] taskImages = task.getDescription().getSpans(0, task.getDescription().length(), ImageSpan.class);
                                for (ImageSpan img : taskImages) {
                                    try {
                                        int spanStart;
                                        int spanEnd;
                                        if (Objects.requireNonNull(img.getSource()).contains("data:image")) {
                                            spanStart = task.getDescription().getSpanStart(img);
                                            spanEnd = task.getDescription().getSpanEnd(img);
                                            ((SpannableStringBuilder) task.getDescription()).delete(spanStart, spanEnd);
                                        }
                                    } catch (Exception err) {

                                    }
                                }
                                // The planning text is added only when the task has a planning
                                // start.
                                if (task.getPlanningStart() != null) {
                                    intent3.putExtra("planning_text", task.getPlanningText());
                                }
                                // This branch also sends creator_id and tech_id, which the
                                // actualtime branch does not.
                                intent3.putExtra("creator_id", task.getUserId());
                                intent3.putExtra("desc", androidx.core.text.HtmlCompat.toHtml(task.getDescription(), androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                                intent3.putExtra("type", 2);
                                intent3.putExtra("status", task.getTaskType());
                                intent3.putExtra("private", task.isPrivate());
                                intent3.putExtra("duration", task.getDuration());
                                intent3.putExtra("tech", task.getAssignedTech());
                                intent3.putExtra("tech_id", task.getTechId());
                                intent3.putExtra("id", task.getEventId());
                                intent3.putExtra("categories_id", task.getTaskCategory());
                                intent3.putExtra("USER", user);
                                intent3.putExtra("CONFIG", config);
                                // The break stops at the first task with the matching id.
                                startActivityForResult(intent3, 1);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A fresh live value is made on each view creation and observed for getViewLifecycleOwner(). Any value posted
        // to it reloads the list through showList.
        viewModel.setStepCount(new MutableLiveData<>());
        // A new MutableLiveData holds no value, so observing it does not trigger an immediate
        // reload. Only later posts call onDataChanged.
        viewModel.getStepCount().observe(getViewLifecycleOwner(), this::onDataChanged);

        return v;
    }

    /**
     * The posted value is ignored, and any change simply reloads.
     */
    private void onDataChanged(Integer data) {
        showList();
    }

    private void dialPhone(UserInfo userInfo, View v) {
        // Each dial helper passes this fragment and one of the user's three numbers to
        // makePhoneCall. They are wired in case 78 only for numbers that are not blank.
        PhoneCallKt.makePhoneCall(TicketProcessingFragment.this, userInfo.getPhoneValue());
    }

    private void dialSecondPhone(UserInfo userInfo, View v) {
        PhoneCallKt.makePhoneCall(TicketProcessingFragment.this, userInfo.getPhone2Value());
    }

    private void dialMobile(UserInfo userInfo, View v) {
        PhoneCallKt.makePhoneCall(TicketProcessingFragment.this, userInfo.getMobilePhoneValue());
    }


    @Override
    public void onDone() {
        // Rebuilds the list the same way onCreateView does, including the Actualtime placeholder
        // check.
        ArrayList<Event> sortedEventsCopy = GappDataCache.getSortedEvents();
        try {
            // requireContext throws IllegalStateException once the fragment is detached. The catch
            // below then skips the whole reload.
            if (requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("actualtime_ticket", 0) == user.getCurrentTicket().getId()) {
                sortedEventsCopy.add(0, new FollowUp(LocalDateTime.now(), "Actualtime", new SpannableString(""), 0, -1, "", -1));
            }
            adapter = new TicketProcessingAdapter(sortedEventsCopy, getContext(), user, config, this);
            // Set only on reloads here, not in onCreateView.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new RecyclerSmoothManager(requireContext()));
            recyclerView.setAdapter(adapter);
            // Keeps the same rule as onCreateView: the empty logo and text show only when the
            // adapter has no rows, placeholder included.
            if (adapter.getItemCount() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                logoView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.INVISIBLE);
                logoView.setVisibility(View.INVISIBLE);
            }
            if (redirectTaskId != 0) {
                // Reuses the case-3 branch with an empty GlpiApiError and no object to scroll to
                // redirectTaskId.
                onResponse(3, true, new GlpiApiError(), null);
                redirectTaskId = 0;
            }
        }catch(IllegalStateException err){

        }
    }

    @Override
    public void onResponse(int code, boolean result, @NonNull GlpiApiError error, @Nullable Object obj) {
        switch (code) {
            case 0:
                // obj must be a non-null Integer id. The task is given request code 999 and this
                // fragment as its callback, so its result returns through case 999.
                new ActualtimeTask(5, (int) obj, this, 999, user, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 2:
                ArrayList<Event> sortedEventsCopy = GappDataCache.getSortedEvents();
                for (Event event : sortedEventsCopy) {
                    // The target is the task whose id is saved under actualtime_task.
                    if ((event instanceof Task) && (event.getEventId() == requireContext().getSharedPreferences("perfil", Context.MODE_PRIVATE).getInt("actualtime_task", 0))) {
                        // The position is the event's index in a fresh getSortedEvents() result.
                        recyclerView.smoothScrollToPosition(GappDataCache.getSortedEvents().indexOf(event));
                        break;
                    }
                }
                break;
            case 3:
                ArrayList<Event> events = GappDataCache.getSortedEvents();
                for (Event event : events) {
                    // Scrolls to the task whose id is held in redirectTaskId, and only the first
                    // match is used.
                    if ((event instanceof Task) && (event.getEventId() == redirectTaskId)) {
                        recyclerView.smoothScrollToPosition(GappDataCache.getSortedEvents().indexOf(event));
                        break;
                    }
                }
                break;
            case 77:
                // obj must be an Integer, and a value of 0 leads to no request.
                Integer e = (Integer) obj;
                if (e != 0)
                    AppActions.INSTANCE.openRelation(e, this, 78, user, config);
                break;
            case 78:
                if (result) {
                    // The dialog is shown first so its layout exists before the findViewById
                    // lookups below.
                    final AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(R.layout.user_info).create();
                    dialog.show();
                    final UserInfo userInfo = (UserInfo) obj;
                    // The picture is loaded only for a non-blank file name, from the base URL plus
                    // the document.send path. It is drawn in a circle, with logo_user shown until
                    // it loads.
                    if (!userInfo.getPictureValue().trim().equalsIgnoreCase("")) {
                        Picasso.get().load((TicketProcessingFragment.this).config.getBaseUrl() + "/front/document.send.php?file=_pictures/" + userInfo.getPictureValue())
                                .placeholder(R.drawable.logo_user).transform(new CircleTransform()).into((ImageView) dialog.findViewById(R.id.user_row_image));
                    }
                    ((TextView) dialog.findViewById(R.id.user_row_username_text)).setText(userInfo.getUserNameValue());
                    ((TextView) dialog.findViewById(R.id.user_row_realname_text)).
                            setText(userInfo.getUserRealNameValue() + " (" + userInfo.getUserIdValue() + ")");
                    TextView tlf = dialog.findViewById(R.id.user_row_tlf_text);
                    ImageView tlfImage = (ImageView) dialog.findViewById(R.id.user_row_tlf_image);
                    // Each contact row follows the same rule: a blank value hides both the text
                    // and its icon, and otherwise a tap on the text starts the matching action.
                    if (!userInfo.getPhoneValue().trim().equalsIgnoreCase("")) {
                        tlf.setText(userInfo.getPhoneValue());
                        tlf.setOnClickListener(v -> dialPhone(userInfo, v));
                    } else {
                        tlf.setVisibility(View.GONE);
                        tlfImage.setVisibility(View.GONE);
                    }
                    TextView tlf2 = dialog.findViewById(R.id.user_row_tlf2_text);
                    ImageView tlf2Image = (ImageView) dialog.findViewById(R.id.user_row_tlf2_image);
                    if (!userInfo.getPhone2Value().trim().equalsIgnoreCase("")) {
                        tlf2.setText(userInfo.getPhone2Value());
                        tlf2.setOnClickListener(v -> dialSecondPhone(userInfo, v));
                    } else {
                        tlf2.setVisibility(View.GONE);
                        tlf2Image.setVisibility(View.GONE);
                    }
                    TextView tlfMobile = dialog.findViewById(R.id.user_row_mobile_text);
                    ImageView tlfMobileImage = (ImageView) dialog.findViewById(R.id.user_row_mobile_image);
                    if (!userInfo.getMobilePhoneValue().trim().equalsIgnoreCase("")) {
                        tlfMobile.setText(userInfo.getMobilePhoneValue());
                        tlfMobile.setOnClickListener(v -> dialMobile(userInfo, v));
                    } else {
                        tlfMobile.setVisibility(View.GONE);
                        tlfMobileImage.setVisibility(View.GONE);
                    }
                    TextView tvMail = dialog.findViewById(R.id.user_row_mail_text);
                    ImageView imgMail = (ImageView) dialog.findViewById(R.id.user_row_mail_image);
                    // The user name serves as the mail address, and that row is shown only when
                    // the name matches the standard e-mail pattern.
                    if (isValidEmail(userInfo.getUserNameValue())) {
                        tvMail.setText(userInfo.getUserNameValue());
                        tvMail.setOnClickListener(v -> sendEmail(userInfo, v));
                    } else {
                        tvMail.setVisibility(View.GONE);
                        imgMail.setVisibility(View.GONE);
                    }
                    TextView lastLoginTv = dialog.findViewById(R.id.user_row_lastlogin_text);
                    ImageView lastLoginImg = (ImageView) dialog.findViewById(R.id.user_row_lastlogin_image);
                    // A value of LocalDateTime.MIN means there is no last login, and then both the
                    // icon and the text are hidden.
                    if (userInfo.getLastLoginValue().isEqual(LocalDateTime.MIN)) {
                        lastLoginImg.setVisibility(View.GONE);
                        lastLoginTv.setVisibility(View.GONE);
                    } else {
                        lastLoginTv.setText(userInfo.getLastLoginValue().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                    }
                }
                break;
            // Receives the ActualtimeTask started in case 0. On success, the task id and instant
            // are set before updateStatusCode is called, and timerRunning is set true last.
            case 999:
                if (result) {
                    ActualtimeInstant actualtimeInstant = (ActualtimeInstant) obj;
                    viewModel.getTaskId().setValue(actualtimeInstant.getGlpiTaskId());
                    viewModel.getActualTimeInstant().setValue(actualtimeInstant);
                    viewModel.updateStatusCode();
                    viewModel.getTimerRunning().setValue(true);
                }
                break;
            default:
        }
    }

    private boolean isValidEmail(CharSequence target) {
        // Returns true only when the whole text matches PatternsCompat.EMAIL_ADDRESS.
        return androidx.core.util.PatternsCompat.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void sendEmail(UserInfo userInfo, View v) {
        // ACTION_SENDTO with a mailto URI opens a mail app addressed to the user name.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + userInfo.getUserNameValue()));
        startActivity(intent);
    }

    /**
     * Forces the list visible before the reload. When the listener is this fragment, onDone then
     * restores the empty-state rule.
     */
    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.INVISIBLE);
        logoView.setVisibility(View.INVISIBLE);
        // Requires setListener to have been called, because the listener field has no other
        // assignment.
        listener.onDone();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Sets the DoneCallback that showList uses to reload, for both swipes and view-model posts.
     */
    public void setListener(DoneCallback interfaz) {
        listener = interfaz;
    }


}
