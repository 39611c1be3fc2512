/*
 * Binds a ticket's timeline of events into a RecyclerView using two row layouts: a header row for
 * the entry whose event id is -1 and a detail row for every other entry. For detail rows,
 * onBindViewHolder first fills the shared parts (description or ticket content, date, owner name,
 * avatar). It then switches on the event's runtime class simple name to style the row as a Task,
 * FollowUp, Solution, Document or Index entry. Holders are recycled across these types, so each
 * case sets the visibility of the optional views it controls before filling them. Taps either
 * start ViewEventActivity or ImageViewerActivity, passing the event's fields plus the shared user
 * and config as extras, or are reported to the ApiCallback with a numeric code.
 */
package app.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;

import app.callback.ApiCallback;
import app.html.CircleTransform;
import app.html.HtmlImageGetter;
import app.html.ImageSpanConverter;

import app.cyravia.util.AppUtils;
import app.cyravia.helper.DurationFormatter;
import app.cyravia.helper.HtmlUtils;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.Event;
import gal.tic.gapp.elementos.FollowUp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Index;
import gal.tic.gapp.elementos.Solution;
import gal.tic.gapp.elementos.Task;
import gal.tic.gapp.full.WhiteLabel.R;
import gal.tic.gapp.vista.ImageViewerActivity;
import gal.tic.gapp.vista.ViewEventActivity;

import org.threeten.bp.ZoneId;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class TicketProcessingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed together with this class's simple name to AppUtils.buildErrorMessage for every error
     * toast this adapter raises.
     */
    private static final String errorCode = "026";

    /**
     * View type ids returned by getItemViewType and read back in onCreateViewHolder, where any
     * value other than VIEW_TYPE_ITEM inflates the header layout.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private final Context context;
    /**
     * The caller's list itself, stored without copying, so edits made elsewhere reach this adapter
     * and the RecyclerView must be notified of them. An entry with event id -1 becomes the header
     * row.
     */
    private final ArrayList<Event> events;
    /**
     * Current user: its name decides the own/other styling of tasks, follow-ups and documents, its
     * current ticket supplies the Index row's content, and it is sent as the "USER" extra to every
     * activity started here.
     */
    private final GlpiUser user;
    /**
     * Supplies the base URL prefixed to relative image and avatar paths, the plugin list checked
     * for the running-timer badge, and the "CONFIG" extra for started activities.
     */
    private final ConfigGapp config;
    /**
     * Receives taps on the header, on an avatar and on the running-timer badge, each with its own
     * integer code as the first argument to onResponse.
     */
    private final ApiCallback callback;

    /**
     * Looks up every view of list_ticket_processing_row once per inflation; onBindViewHolder then
     * only toggles and fills them, because one holder is reused for all detail event types.
     */
    public static class ProcessingViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frame;
        public CardView card;
        public ImageView logo, ellipsis, preview, statusColor;
        public ImageView lock, todo;
        public TextView title, desc, owner, size;
        public TextView techName, planningPeriod, planningDuration, duration, date, actualtimeText;
        public ConstraintLayout techConstraint, actualtimeFrame;
        public ImageView tech;
        public CardView documentPreview, documentCardFile, documentCardUrl;
        public TextView documentFile, documentUrl;
        public ProcessingViewHolder(@NonNull View processingView) {
            super(processingView);
            card = processingView.findViewById(R.id.ticket_processing_card);
            frame = processingView.findViewById(R.id.ticket_processing_frame);
            date = processingView.findViewById(R.id.ticket_processing_date);
            owner = processingView.findViewById(R.id.ticket_processing_owner);
            techName = processingView.findViewById(R.id.ticket_processing_tech_name);
            title = processingView.findViewById(R.id.ticket_processing_title);
            ellipsis = processingView.findViewById(R.id.ticket_processing_ellipsis);
            size = processingView.findViewById(R.id.ticket_processing_size);
            actualtimeFrame = processingView.findViewById(R.id.actualtime_frame);
            actualtimeText = processingView.findViewById(R.id.actualtime_text);
            desc = processingView.findViewById(R.id.ticket_processing_desc);
            logo = processingView.findViewById(R.id.ticket_processing_logo);
            lock = processingView.findViewById(R.id.ticket_processing_lock);
            todo = processingView.findViewById(R.id.ticket_processing_todo);
            statusColor = processingView.findViewById(R.id.ticket_processing_status_color);
            tech = processingView.findViewById(R.id.ticket_processing_tech);
            techConstraint = processingView.findViewById(R.id.ticket_processing_tech_constraint);
            duration = processingView.findViewById(R.id.ticket_processing_duration);
            planningPeriod = processingView.findViewById(R.id.ticket_planning1);
            planningDuration = processingView.findViewById(R.id.ticket_planning2);
            preview = processingView.findViewById(R.id.processing_preview);
            documentPreview = processingView.findViewById(R.id.processing_document_preview);
            documentCardFile = processingView.findViewById(R.id.processing_document_card_file);
            documentCardUrl = processingView.findViewById(R.id.processing_document_card_url);
            documentFile = processingView.findViewById(R.id.processing_document_file);
            documentUrl = processingView.findViewById(R.id.processing_document_url);
        }
    }


    /**
     * Only the frame is looked up, since the header row's sole behaviour is its click handler.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frame;
        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            frame = itemView.findViewById(R.id.ticket_processing_frame);
        }
    }


    /**
     * Stores the arguments as given; nothing is loaded or copied here, so the list and user must
     * already be filled when the RecyclerView starts binding.
     */
    public TicketProcessingAdapter(ArrayList<Event> listdata, Context context, final GlpiUser user, ConfigGapp config, ApiCallback callback) {
        this.events = listdata;
        this.context = context;
        this.user = user;
        this.config = config;
        this.callback = callback;
    }

    @Override
    @NotNull
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params while leaving attachment to the RecyclerView itself.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if(viewType==VIEW_TYPE_ITEM) {
            View listItem = layoutInflater.inflate(R.layout.list_ticket_processing_row, parent, false);
            return new ProcessingViewHolder(listItem);
        }else{
            View itemView = layoutInflater.inflate(R.layout.list_ticket_processing_header_row, parent, false);
            return new HeaderViewHolder(itemView);
        }
    }

    @Override
    public int getItemCount() {
        // The header entry is part of this count, since it lives in the same list as the events.
        return events.size();
    }

    @Override
    public int getItemViewType(int position) {
        // An event id of -1 marks the header; every other id, including that of the Index entry,
        // uses the detail row.
        if(events.get(position).getEventId() == -1) {
            return VIEW_TYPE_HEADER;
        }else{
            return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(@NotNull final RecyclerView.ViewHolder holder, final int position) {

        // Header rows need only a click handler; none of the detail binding below applies to them.
        if(getItemViewType(position) == VIEW_TYPE_HEADER) {
            HeaderViewHolder processingHolderH = (HeaderViewHolder) holder;
            processingHolderH.frame.setOnClickListener(this::onHeaderClicked);
        }else {
            // Matched by runtime class simple name, as the switch below also is, so only an
            // instance whose class is named Index takes the ticket-content branch.
            if (!events.get(position).getClass().getSimpleName().equalsIgnoreCase("Index")) {

                ProcessingViewHolder processingHolder = (ProcessingViewHolder) holder;

                // Titles appear only on the Index row, so a holder recycled from one must hide its
                // title again here.
                processingHolder.title.setVisibility(View.GONE);
                // Runs after layout, just before drawing, when the TextView finally knows how many
                // lines the full description wraps to; that count decides whether the text is cut
                // and the ellipsis shown.
                processingHolder.desc.getViewTreeObserver().
                        addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Removed before anything else so the check runs once for this
                                // bind instead of on every later frame.
                                processingHolder.desc.getViewTreeObserver().removeOnPreDrawListener(this);
                                // A description of 10 lines or more is cut to 9 with the ellipsis
                                // shown; for example 12 lines become 9 plus ellipsis, while 9
                                // lines stay whole and hide it.
                                if (processingHolder.desc.getLineCount() < 10) {
                                    processingHolder.ellipsis.setVisibility(View.GONE);
                                } else {
                                    processingHolder.ellipsis.setVisibility(View.VISIBLE);
                                    processingHolder.desc.setMaxLines(9);
                                }
                                // Returning true lets this frame draw; the changed max lines then
                                // trigger a new layout.
                                return true;
                            }
                        });

                // Reset to unlimited before setText so the pre-draw check counts every line rather
                // than the 9-line cap left from an earlier bind of this holder.
                processingHolder.desc.setMaxLines(Integer.MAX_VALUE);
                processingHolder.desc.setText(events.get(position).getDescription());

            } else {
                // Index entry: shows the ticket content

                ProcessingViewHolder processingHolder = (ProcessingViewHolder) holder;
                // Index row: the title is shown, the row itself gets no click, and the content is
                // never cut, so no pre-draw check is added.
                processingHolder.title.setVisibility(View.VISIBLE);
                processingHolder.frame.setOnClickListener(null);
                processingHolder.desc.setMaxLines(Integer.MAX_VALUE);
                processingHolder.title.setText(((Index) events.get(position)).getTitle());
                // The ticket content is parsed, written back to HTML one paragraph per line, and
                // every image source beginning with "/front" is rewritten onto the base URL before
                // parsing again with HtmlImageGetter; for a base URL B, src="/front/x" becomes
                // src="Bfront/x", giving Picasso an absolute address.
                Spannable desc = (Spannable) HtmlCompat.fromHtml(
                        HtmlCompat.toHtml(HtmlUtils.fromHtml(user.getCurrentTicket().getContent()), HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL).replace("src=\"/front", "src=\"" + config.getBaseUrl() + "front"),
                        HtmlCompat.FROM_HTML_MODE_COMPACT,
                        new HtmlImageGetter(Picasso.get(), processingHolder.desc),
                        null);
                // The parsed spannable is passed through ImageSpanConverter with config before
                // being shown; the ellipsis is hidden because this branch never truncates.
                processingHolder.desc.setText(new ImageSpanConverter(processingHolder.desc.getContext(), desc).linkifyImages(config));
                processingHolder.ellipsis.setVisibility(View.GONE);

            }

            // Dates use the default locale with a medium date and short time in the device's zone;
            // a missing date makes format throw NullPointerException, which shows "Error!" and a
            // toast instead of crashing the bind.
            try {
                ((ProcessingViewHolder) holder).date.setText(events.get(position).getDate().format(                        org.threeten.bp.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
            } catch (NullPointerException e) {
                ((ProcessingViewHolder) holder).date.setText("Error!");
                AppUtils.showToast(((ProcessingViewHolder) holder).desc.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
            }

            // A creator name of "0" is replaced by the localized requester label.
            if (events.get(position).getCreatorName().equalsIgnoreCase("0")) {
                ((ProcessingViewHolder) holder).owner.setText(((ProcessingViewHolder) holder).owner.getContext().getString(R.string.requester));
            } else {
                // When the status-names map holds an entry for the event's user id, that value is
                // shown in place of the creator name stored on the event.
                if (GLPIClass.Companion.getStatusNames().get(events.get(position).getUserId()) != null) {
                    ((ProcessingViewHolder) holder).owner.setText(GLPIClass.Companion.getStatusNames().get(events.get(position).getUserId()));
                } else {
                    ((ProcessingViewHolder) holder).owner.setText(events.get(position).getCreatorName());
                }
            }

            // The avatar path comes from the type-names map keyed by the same user id; no entry
            // gives null.
            String url = GLPIClass.Companion.getTypeNames().get(events.get(position).getUserId());

            // This path is treated like a missing entry, so the bundled default avatar is used
            // instead of loading it from the server.
            if (TextUtils.equals(url, "/pics/picture.png")) {
                url = null;
            }

            // A server path is appended to the base URL, shows the default avatar while loading,
            // and is cropped to a circle like the fallback below.
            if (url != null) {
                Picasso.get()
                        .load(config.getBaseUrl() + url)
                        .placeholder(R.drawable.logo_user)
                        .transform(new CircleTransform())
                        .into(((ProcessingViewHolder) holder).logo);
            } else {
                Picasso.get()
                        .load(R.drawable.logo_user)
                        .transform(new CircleTransform())
                        .into(((ProcessingViewHolder) holder).logo);
            }

            ((ProcessingViewHolder) holder).logo.setOnClickListener(view -> onUserClicked(position, view));


            // The document preview card is hidden for every detail row before the switch; only the
            // image-document case turns it back on.
            ProcessingViewHolder processingHolder = (ProcessingViewHolder) holder;
            processingHolder.documentPreview.setVisibility(View.GONE);

            // Each case below sets the optional views' visibility itself, since the holder may
            // last have shown another event type.
            switch (events.get(position).getClass().getSimpleName()) {

                case "Task":

                    // Task rows show the assignee, status icon, privacy lock, duration and
                    // planning period.
                    final Task task = (Task) events.get(position);

                    // The timer badge starts hidden and is shown further down only for an
                    // unfinished task whose id matches the stored running timer.
                    processingHolder.actualtimeFrame.setVisibility(View.GONE);
                    processingHolder.todo.setVisibility(View.VISIBLE);
                    processingHolder.techConstraint.setVisibility(View.VISIBLE);
                    processingHolder.planningPeriod.setVisibility(View.VISIBLE);
                    processingHolder.planningDuration.setVisibility(View.VISIBLE);
                    processingHolder.duration.setVisibility(View.VISIBLE);
                    processingHolder.desc.setVisibility(View.VISIBLE);
                    processingHolder.size.setVisibility(View.GONE);
                    processingHolder.statusColor.setVisibility(View.GONE);
                    processingHolder.documentCardFile.setVisibility(View.GONE);
                    processingHolder.documentCardUrl.setVisibility(View.GONE);


                        // Base task styling; the own-task check below may replace the name,
                        // background and icon set here.
                        processingHolder.techName.setText(task.getAssignedTech());
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_task_background));
                        processingHolder.owner.setTypeface(null, Typeface.NORMAL);
                        processingHolder.date.setTypeface(null, Typeface.NORMAL);


                    // Case-insensitive match of the assigned technician against the current user's
                    // name marks the task as the user's own.
                    if (task.getAssignedTech().equalsIgnoreCase(user.getName())) {
                        processingHolder.techName.setTypeface(null, Typeface.BOLD);
                        // For an own task the name shown is the status-names map value for the
                        // current user's id rather than the stored technician name.
                        processingHolder.techName.setText(GLPIClass.Companion.getStatusNames().get(user.getUserId()));
                        processingHolder.tech.setImageResource(R.drawable.icon_task_own);
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_task_own_background));
                    } else {
                        processingHolder.techName.setTypeface(null, Typeface.NORMAL);
                        processingHolder.tech.setImageResource(R.drawable.icon_task_alien);
                    }

                    // Made visible first because a previous bind may have hidden it for an
                    // unassigned task.
                    processingHolder.techName.setVisibility(View.VISIBLE);
                    // An assignee of "0" means nobody; INVISIBLE rather than GONE keeps the name's
                    // space in the layout.
                    if (task.getAssignedTech().equalsIgnoreCase("0")) {
                        processingHolder.tech.setImageResource(R.drawable.icon_task_nobody);
                        processingHolder.techName.setVisibility(View.INVISIBLE);
                    }

                    // Task type 2 shows the checked icon, 1 the unchecked icon, and any other
                    // value the information icon.
                    if (task.getTaskType() == 2) {
                        processingHolder.todo.setImageResource(R.drawable.icon_task_checked);
                    } else if (task.getTaskType() == 1) {
                        processingHolder.todo.setImageResource(R.drawable.icon_task_unchecked);

                        // The id of the task with a running timer is read from the "perfil"
                        // preferences, with 0 when none is stored.
                        SharedPreferences perfil = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
                        int actualtimeTask = perfil.getInt("actualtime_task", 0);
                        // The badge appears only when that stored id equals this task's event id
                        // and the entry at index 5 of the config's plugin list is active; with the
                        // default 0, only a task whose id is 0 would match.
                        if (task.getEventId() == actualtimeTask &&
                                config.getPlugins().get(5).isActive()
                        ) {

                            processingHolder.actualtimeFrame.setVisibility(View.VISIBLE);
                            processingHolder.actualtimeText.setText(context.getString(R.string.actualtime_timer_started));

                        }
                    } else {
                        processingHolder.todo.setImageResource(R.drawable.icon_task_information);
                    }

                    // Set in both branches because a recycled holder may still show the lock from
                    // a private event.
                    if (task.isPrivate()) {
                        processingHolder.lock.setVisibility(View.VISIBLE);
                    } else {
                        processingHolder.lock.setVisibility(View.GONE);
                    }


                    // A duration of 0 hides the field; otherwise DurationFormatter builds the text
                    // from the task and the lock view.
                    if (task.getDuration() == 0) {
                        processingHolder.duration.setVisibility(View.GONE);
                    } else {
                        processingHolder.duration.setText(DurationFormatter.formatTaskDuration(task, processingHolder.lock));
                    }

                    // With a planning start, the pair from getPlanningAndDuration fills the period
                    // and length fields; without one both are hidden.
                    if (task.getPlanningStart() != null) {

                        processingHolder.planningPeriod.setText(task.getPlanningAndDuration().getFirst());
                        processingHolder.planningDuration.setText(task.getPlanningAndDuration().getSecond());
                    } else {
                        processingHolder.planningPeriod.setVisibility(View.GONE);
                        processingHolder.planningDuration.setVisibility(View.GONE);
                    }

                    // Opens the task in ViewEventActivity, sending every field it shows or edits
                    // as extras, with type 2 marking a task.
                    processingHolder.frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ViewEventActivity.class);
                            intent.putExtra("creator", task.getCreatorName());

                            try {
                                // Same format and fallback as the row's date, so the detail screen
                                // shows the time exactly as the list does.
                                intent.putExtra("creation_time", task.getDate().format(                                        org.threeten.bp.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                            } catch (NullPointerException e) {
                                intent.putExtra("creation_time", "Error!");
                                AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));

                            }

                            // Ticket descriptions may embed images already loaded or in raw base-64.
                            Spanned description = task.getDescription();
                            int length = task.getDescription().length();
                            // Every ImageSpan whose source contains "data:image" has its text
                            // range deleted from the description, so inline base-64 image data is
                            // not carried into the "desc" extra; spans with other sources are
                            // kept.
                            for (ImageSpan img : description.getSpans(0, length, ImageSpan.class)) {
                                try {
                                    String source = img.getSource();
                                    // A null source throws here and is swallowed by the catch
                                    // below, skipping that span; a description that is not a
                                    // SpannableStringBuilder fails the cast the same way and is
                                    // left unchanged.
                                    Objects.requireNonNull(source);
                                    if (source.contains("data:image")) {
                                        // Span bounds are read from the description just before
                                        // deleting, so each span's own range is cut.
                                        int start = task.getDescription().getSpanStart(img);
                                        int end = task.getDescription().getSpanEnd(img);
                                        ((SpannableStringBuilder) task.getDescription()).delete(start, end);
                                    }
                                } catch (Exception ignored) {
                                }
                            }


                            // The planning text is sent only when a planning start exists,
                            // matching what the row itself displays.
                            if (task.getPlanningStart() != null) {
                                intent.putExtra("planning_text", task.getPlanningText());
                            }

                            intent.putExtra("creator_id", task.getUserId());
                            // The description is converted back to HTML only after the inline
                            // images are removed.
                            intent.putExtra("desc", HtmlCompat.toHtml(task.getDescription(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                            // The "type" extra tells ViewEventActivity which event kind it
                            // received: 2 for tasks, 0 for follow-ups, 1 for solutions.
                            intent.putExtra("type", 2);
                            intent.putExtra("status", task.getTaskType());
                            intent.putExtra("private", task.isPrivate());
                            intent.putExtra("duration", task.getDuration());
                            intent.putExtra("tech", task.getAssignedTech());
                            intent.putExtra("tech_id", task.getTechId());
                            intent.putExtra("id", task.getEventId());
                            intent.putExtra("categories_id", task.getTaskCategory());
                            intent.putExtra("USER", user);
                            // After the extras, the view's context is cast to Activity and the
                            // detail screen is started with request code 1, so the result returns
                            // to that activity; a non-Activity context would make the cast throw.
                            intent.putExtra("CONFIG", config);
                            ((Activity) v.getContext()).startActivityForResult(intent, 1);
                        }
                    });

                    // Tapping the running-timer badge reports the task's event id to the callback.
                    processingHolder.actualtimeFrame.setOnClickListener(view -> onTaskActionClicked(task, view));

                    break;


                case "FollowUp":
                    // Follow-up rows show only owner, date, description and an optional lock.
                    final FollowUp followUP = (FollowUp) events.get(position);

                    processingHolder.actualtimeFrame.setVisibility(View.GONE);
                    processingHolder.todo.setVisibility(View.GONE);
                    processingHolder.techConstraint.setVisibility(View.GONE);
                    // Hidden first, then shown below only for private follow-ups.
                    processingHolder.lock.setVisibility(View.GONE);
                    processingHolder.size.setVisibility(View.GONE);
                    processingHolder.desc.setVisibility(View.VISIBLE);
                    processingHolder.planningPeriod.setVisibility(View.GONE);
                    processingHolder.planningDuration.setVisibility(View.GONE);
                    processingHolder.duration.setVisibility(View.GONE);
                    processingHolder.statusColor.setVisibility(View.GONE);
                    processingHolder.documentCardFile.setVisibility(View.GONE);
                    processingHolder.documentCardUrl.setVisibility(View.GONE);

                    // Follow-ups by others get this background with a bold owner and date; the
                    // own-author check below replaces them with the own background and normal
                    // weight.
                    processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_followup_background));
                    processingHolder.owner.setTypeface(null, Typeface.BOLD);
                    processingHolder.date.setTypeface(null, Typeface.BOLD);

                    // Authorship is decided by a case-insensitive match of creator name against
                    // the current user's name.
                    if (followUP.getCreatorName().equalsIgnoreCase(user.getName())) {
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_followup_own_background));
                        processingHolder.owner.setTypeface(null, Typeface.NORMAL);
                        processingHolder.date.setTypeface(null, Typeface.NORMAL);
                    }

                    if (followUP.isPrivate()) {
                        processingHolder.lock.setVisibility(View.VISIBLE);
                    }

                    // Opens the follow-up in ViewEventActivity with type 0 and its source id.
                    processingHolder.frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ViewEventActivity.class);
                            intent.putExtra("creator", followUP.getCreatorName());
                            intent.putExtra("creator_id", followUP.getUserId());
                            intent.putExtra("private", followUP.isPrivate());
                            try {
                                intent.putExtra("creation_time", followUP.getDate().format(                                        org.threeten.bp.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                            } catch (NullPointerException e) {
                                intent.putExtra("creation_time", "Error!");
                                AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));

                            }

                            // Ticket descriptions may embed images already loaded or in raw base-64.
                            Spanned desc = followUP.getDescription();
                            int k = followUP.getDescription().length();
                            // Same inline base-64 image stripping as for tasks, applied before the
                            // description is turned into the "desc" extra.
                            for (ImageSpan img : desc.getSpans(0, k, ImageSpan.class)) {
                                try {
                                    String source = img.getSource();
                                    Objects.requireNonNull(source);
                                    if (source.contains("data:image")) {
                                        int start = followUP.getDescription().getSpanStart(img);
                                        int end = followUP.getDescription().getSpanEnd(img);
                                        ((SpannableStringBuilder) followUP.getDescription()).delete(start, end);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            intent.putExtra("desc", HtmlCompat.toHtml(followUP.getDescription(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                            intent.putExtra("type", 0);
                            intent.putExtra("id", followUP.getEventId());
                            // Passes the follow-up's source id on to the detail screen.
                            intent.putExtra("source_id", followUP.getSource());
                            intent.putExtra("USER", user);
                            intent.putExtra("CONFIG", config);
                            ((Activity) v.getContext()).startActivityForResult(intent, 1);
                        }
                    });


                    break;

                case "Solution":

                    // Solution rows add a colored status strip whose color and row background
                    // follow the approval state.
                    final Solution solution = (Solution) events.get(position);

                    processingHolder.actualtimeFrame.setVisibility(View.GONE);
                    processingHolder.todo.setVisibility(View.GONE);
                    processingHolder.techConstraint.setVisibility(View.GONE);
                    processingHolder.lock.setVisibility(View.GONE);
                    processingHolder.planningPeriod.setVisibility(View.GONE);
                    processingHolder.planningDuration.setVisibility(View.GONE);
                    processingHolder.duration.setVisibility(View.GONE);
                    processingHolder.desc.setVisibility(View.VISIBLE);
                    processingHolder.size.setVisibility(View.GONE);
                    processingHolder.statusColor.setVisibility(View.VISIBLE);
                    processingHolder.documentCardFile.setVisibility(View.GONE);
                    processingHolder.documentCardUrl.setVisibility(View.GONE);

                    // Normal weight by default; only an approved solution switches owner and date
                    // to bold.
                    processingHolder.owner.setTypeface(null, Typeface.NORMAL);
                    processingHolder.date.setTypeface(null, Typeface.NORMAL);

                    // Approved: accepted strip color, bold text and the accepted background.
                    if (solution.isApproved()) {
                        processingHolder.statusColor.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_accepted));
                        processingHolder.owner.setTypeface(null, Typeface.BOLD);
                        processingHolder.date.setTypeface(null, Typeface.BOLD);
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_accepted_background));
                    }

                    // The three state checks are independent, so if more than one is true the last
                    // matching one sets the strip and background.
                    if (solution.isRefused()) {
                        processingHolder.statusColor.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_rejected));
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_background));
                    }

                    // Pending: pending strip color over the plain solution background.
                    if (solution.isPending()) {
                        processingHolder.statusColor.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_pending));
                        processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.ticket_solution_background));
                    }

                    // Opens the solution in ViewEventActivity with type 1 plus its status,
                    // category and approval details.
                    processingHolder.frame.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(v.getContext(), ViewEventActivity.class);
                            intent.putExtra("creator", solution.getCreatorName());
                            intent.putExtra("creator_id", solution.getUserId());
                            try {
                                intent.putExtra("creation_time", solution.getDate().format(                                        org.threeten.bp.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                            } catch (NullPointerException e) {
                                intent.putExtra("creation_time", "Error!");
                                AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                            }

                            // Ticket descriptions may embed images already loaded or in raw base-64.
                            Spanned description = solution.getDescription();
                            int length = solution.getDescription().length();
                            // Same inline base-64 image stripping as for tasks and follow-ups.
                            for (ImageSpan img : description.getSpans(0, length, ImageSpan.class)) {
                                try {
                                    String source = img.getSource();
                                    Objects.requireNonNull(source);
                                    if (source.contains("data:image")) {
                                        int start = solution.getDescription().getSpanStart(img);
                                        int end = solution.getDescription().getSpanEnd(img);
                                        ((SpannableStringBuilder) solution.getDescription()).delete(start, end);
                                    }
                                } catch (Exception ignored) {
                                }
                            }

                            intent.putExtra("desc", HtmlCompat.toHtml(solution.getDescription(), HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL));
                            intent.putExtra("type", 1);
                            // Status, category and approving user are passed so the detail screen
                            // can show the approval state.
                            intent.putExtra("solution_status", solution.getStatus());
                            intent.putExtra("solutiontypes_id", solution.getCategory());
                            intent.putExtra("solution_user", solution.getApprovalUser());
                            intent.putExtra("solution_user_id", solution.getApprovalUserId());
                            // Only a present approval date is formatted; a formatting
                            // NullPointerException still falls back to "Error!" with a toast.
                            if (solution.getApprovalDate() != null) {
                                try {
                                    intent.putExtra("approval_date", solution.getApprovalDate().format(                                            org.threeten.bp.format.DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault())));
                                } catch (NullPointerException e) {
                                    intent.putExtra("approval_date", "Error!");
                                    AppUtils.showToast(((ProcessingViewHolder) holder).frame.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                                }
                            } else {
                                // "0" is sent when there is no approval date.
                                intent.putExtra("approval_date", "0");
                            }
                            intent.putExtra("id", solution.getEventId());
                            intent.putExtra("USER", user);
                            intent.putExtra("CONFIG", config);
                            ((Activity) v.getContext()).startActivityForResult(intent, 1);

                        }
                    });

                    break;

                case "Document":

                    // Document rows hide the description and instead show cards for a file, a link
                    // and, for images, a preview.
                    final Document document = (Document) events.get(position);

                    processingHolder.actualtimeFrame.setVisibility(View.GONE);
                    processingHolder.todo.setVisibility(View.GONE);
                    processingHolder.techConstraint.setVisibility(View.GONE);
                    processingHolder.planningPeriod.setVisibility(View.GONE);
                    processingHolder.planningDuration.setVisibility(View.GONE);
                    processingHolder.duration.setVisibility(View.GONE);
                    processingHolder.size.setVisibility(View.GONE);
                    processingHolder.statusColor.setVisibility(View.GONE);
                    processingHolder.lock.setVisibility(View.GONE);
                    processingHolder.desc.setVisibility(View.GONE);

                    // Every document row gets this background, whoever uploaded it.
                    processingHolder.frame.setBackgroundColor(context.getColor(R.color.ticket_file_own_background));


                    // Documents by others stay bold; the check below returns the current user's
                    // own uploads to normal weight.
                    processingHolder.owner.setTypeface(null, Typeface.BOLD);
                    processingHolder.date.setTypeface(null, Typeface.BOLD);

                    if (document.getCreatorName().equalsIgnoreCase(user.getName())) {
                        processingHolder.owner.setTypeface(null, Typeface.NORMAL);
                        processingHolder.date.setTypeface(null, Typeface.NORMAL);
                    }

                    // Any MIME type containing "image/" gets the preview card; other documents
                    // keep it hidden from the reset above.
                    if (document.getMimeType().contains("image/")) {

                        SharedPreferences perfil = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
                        // The "image_preview" preference decides whether the image loads with the
                        // row; it defaults to true when never set.
                        boolean imagePreview = perfil.getBoolean("image_preview", true);

                        // With previews on, the image loads right away and a tap on the card opens
                        // the full viewer.
                        if (imagePreview) {

                            processingHolder.documentPreview.setVisibility(View.VISIBLE);
                            Picasso.get().load(document.getHref()).into(processingHolder.preview);
                            processingHolder.documentPreview.setOnClickListener(view -> openImageViewer(document, view));

                        }else{
                        // With previews off, any request still loading into this recycled
                        // ImageView is cancelled and its old picture cleared, so the card shows
                        // empty until tapped; the first tap then loads the image.
                        Picasso.get().cancelRequest(processingHolder.preview);
                        processingHolder.preview.setImageDrawable(null);
                        processingHolder.documentPreview.setVisibility(View.VISIBLE);
                        processingHolder.documentPreview.setOnClickListener(view -> loadPreviewImage(document, holder, view));}
                    }


                    // The link card is shown only when the URL is neither null nor the literal
                    // string "null".
                    if(document.getUrl() != null && !document.getUrl().equalsIgnoreCase("null")) {

                        processingHolder.documentUrl.setText(document.getUrlName());
                        processingHolder.documentCardUrl.setVisibility(View.VISIBLE);

                    }else{

                        processingHolder.documentCardUrl.setVisibility(View.GONE);
                    }

                    // The file card follows the same null and "null" rule for the file name.
                    if(document.getFileName() != null && !document.getFileName().equalsIgnoreCase("null")) {

                        processingHolder.documentFile.setText(document.getFileName());
                        processingHolder.documentCardFile.setVisibility(View.VISIBLE);

                        // A size of 0 leaves the size label hidden; otherwise the formatted size
                        // is shown.
                        if(document.getSize() != 0) {
                            processingHolder.size.setText(document.getSizeFormatted());
                            processingHolder.size.setVisibility(View.VISIBLE);
                        }

                    }else{

                        processingHolder.documentCardFile.setVisibility(View.GONE);
                    }

                    // The row itself is not clickable for documents; only the cards are.
                    processingHolder.frame.setOnClickListener(null);

                    // The link opens in whatever app handles ACTION_VIEW for its URI; when none
                    // exists the ActivityNotFoundException becomes an error toast instead of a
                    // crash.
                    processingHolder.documentCardUrl.setOnClickListener(view -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(document.getUrl()));
                        try {
                            ((ProcessingViewHolder) holder).documentCardUrl.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AppUtils.showToast(view.getContext(), AppUtils.buildErrorMessage(e, errorCode, getClass().getSimpleName()));
                        }
                    });

                    // Tapping the file card starts a download of the document.
                    processingHolder.documentCardFile.setOnClickListener(view -> downloadDocument(document, view));

                    break;

                // The Index row's text and title were already filled above; this case only sets
                // visibility and its documents-colored background.
                case "Index":
                    processingHolder.actualtimeFrame.setVisibility(View.GONE);
                    processingHolder.todo.setVisibility(View.GONE);
                    processingHolder.techConstraint.setVisibility(View.GONE);
                    processingHolder.lock.setVisibility(View.GONE);
                    processingHolder.size.setVisibility(View.GONE);
                    processingHolder.desc.setVisibility(View.VISIBLE);
                    processingHolder.planningPeriod.setVisibility(View.GONE);
                    processingHolder.planningDuration.setVisibility(View.GONE);
                    processingHolder.duration.setVisibility(View.GONE);
                    processingHolder.statusColor.setVisibility(View.GONE);
                    processingHolder.documentCardFile.setVisibility(View.GONE);
                    processingHolder.documentCardUrl.setVisibility(View.GONE);

                    processingHolder.frame.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.strong_documents));

                    processingHolder.owner.setTypeface(null, Typeface.BOLD);
                    processingHolder.date.setTypeface(null, Typeface.BOLD);


                    break;

            }
        }

    }

    /**
     * Reports a header tap to the callback with code 2, a success flag, an empty error and no
     * payload.
     */
    private void onHeaderClicked(View view) {
        callback.onResponse(2, true, new GlpiApiError(), null);
    }

    /**
     * Reports an avatar tap with code 77 and the user id of the event at the bound position.
     */
    private void onUserClicked(int position, View view) {
        callback.onResponse(77, true, new GlpiApiError(), events.get(position).getUserId());
    }

    /**
     * Reports a timer-badge tap with code 0 and the task's event id as payload.
     */
    private void onTaskActionClicked(Task task, View view) {
        callback.onResponse(0, true, new GlpiApiError(), task.getEventId());
    }

    /**
     * Used when previews are off: the first tap loads the image into the card, then replaces this
     * handler so the next tap opens the full viewer.
     */
    private void loadPreviewImage(Document document, RecyclerView.ViewHolder holder, View view) {
        RequestCreator requestCreator = Picasso.get().load(document.getHref());
        ProcessingViewHolder processingHolder = (ProcessingViewHolder) holder;
        requestCreator.into(processingHolder.preview);
        processingHolder.documentPreview.setOnClickListener(view1 -> openDocumentPreview(document, view1));
    }

    /**
     * Hands the file name and link, together with the current user and config, to
     * AppUtils.startDownloadTask using the adapter's context.
     */
    private void downloadDocument(Document document, View view) {
        AppUtils.startDownloadTask(context, document.getFileName(), document.getHref(), user, config);
    }

    /**
     * Opens the image at the document's link in ImageViewerActivity, passing the file name plus
     * the current user and config.
     */
    private void openImageViewer(Document document, View view) {
        Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
        intent.putExtra("URL", document.getHref());
        intent.putExtra("FILE", document.getFileName());
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        view.getContext().startActivity(intent);
    }
    /**
     * Builds the same ImageViewerActivity intent as openImageViewer; it is reached only after a
     * deferred preview has been loaded.
     */
    private void openDocumentPreview(Document document, View view) {
        Intent intent = new Intent(view.getContext(), ImageViewerActivity.class);
        intent.putExtra("URL", document.getHref());
        intent.putExtra("FILE", document.getFileName());
        intent.putExtra("USER", user);
        intent.putExtra("CONFIG", config);
        view.getContext().startActivity(intent);
    }

}
