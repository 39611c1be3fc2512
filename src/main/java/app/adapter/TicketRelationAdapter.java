/*
 * Binds the relations of a ticket, with their header rows, into list_ticket_relation_row cards.
 * Each row's id selects its style: 1 is a user, 2 a group, 3 a row with the suppliers icon, and
 * the three UserGroupRelation header ids mark headers. For users who are not helpdesk, tapping a
 * user row opens that relation. The assigned and watcher headers can offer a button that adds the
 * current user to the ticket through AssignUserTask. Both actions first hand the user and config
 * to the listener, and results come back to it under TicketFragment codes.
 */
package app.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.html.CircleTransform;
import app.cyravia.task.AssignUserTask;
import app.cyravia.util.AppActions;
import app.ticket.TicketFragment;

import com.squareup.picasso.Picasso;

import gal.tic.gapp.controlador.GLPIClass;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.UserGroupRelation;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class TicketRelationAdapter extends RecyclerView.Adapter<TicketRelationAdapter.RelationViewHolder> {
    /**
     * The caller's list, read live by every bind and by getItemCount.
     */
    private ArrayList<UserGroupRelation> relations;
    private final app.callback.ApiCallback listener;
    private GlpiUser user;
    private ConfigGapp config;

    public TicketRelationAdapter(ArrayList<UserGroupRelation> listdata, app.callback.ApiCallback interfaz, GlpiUser userGapp, ConfigGapp configGapp) {
        this.relations = listdata;
        this.user = userGapp;
        this.config =configGapp;
        this.listener = interfaz;
    }

    /**
     * Handles a click on a user relation row.
     */
    private void onRelationClick(UserGroupRelation relation, View view) {
        // Helpdesk users get no action on tap. For everyone else, the user and config go to the
        // listener under CODE_USER and CODE_CONFIG. After that, openRelation is called with the
        // relation's GLPI id and CODE_USER_INFO.
        if (!user.isHelpdesk()) {
            listener.onResponse(TicketFragment.CODE_USER, true, new GlpiApiError(), user);
            listener.onResponse(TicketFragment.CODE_CONFIG, true, new GlpiApiError(), config);
            AppActions.INSTANCE.openRelation(relation.getGlpiId(), listener, TicketFragment.CODE_USER_INFO, user, config);
        }

    }

    /**
     * Starts the task that adds the current user to the relation.
     */
    private void startAddRelation(UserGroupRelation relation, View view) {
        // The listener gets CODE_LOADING with a null payload first, then the user, then the
        // config, and only after that does the task start.
        listener.onResponse(TicketFragment.CODE_LOADING, true, new GlpiApiError(), null);
        listener.onResponse(TicketFragment.CODE_USER, true, new GlpiApiError(), user);
        listener.onResponse(TicketFragment.CODE_CONFIG, true, new GlpiApiError(), config);

        // The task puts the current user on the ticket the user has open. A row whose id is the
        // watcher header adds them as observer, and any other row as assigned. Its result reaches
        // the listener under CODE_ACTION.
        AsyncTask<Void, Void, GlpiApiError> task = new AssignUserTask(
                user.getCurrentTicket().getId(),
                user.getUserId(),
                (relation.getId() == UserGroupRelation.WATCHER_HEADER_ID) ? AssignUserTask.TYPE_OBSERVER : AssignUserTask.TYPE_ASSIGNED,
                listener,
                TicketFragment.CODE_ACTION,
                user,
                config
        );
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @NotNull
    @Override
    public RelationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ticket_relation_row, parent, false);
        return new RelationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull final RelationViewHolder holder, int position) {
        final UserGroupRelation relation = relations.get(position);
        //Name
        if (!TextUtils.equals(relations.get(position).getName(), "0")) {
            holder.relationText.setText(relations.get(position).getName());
            holder.relationText.setAlpha(1f);
        } else if (!TextUtils.isEmpty(relations.get(position).getAlternativeEmail())) {
            holder.relationText.setText(relations.get(position).getAlternativeEmail());
            holder.relationText.setAlpha(0.6f);
        } else {
            holder.relationText.setText(holder.relationText.getContext().getString(R.string.unknown));
            holder.relationText.setAlpha(0.6f);

        }
        //Populate style and icon


        holder.addIcon.setVisibility(View.GONE);
        // Both icons are reset to hidden on every bind because holders are recycled. Only the
        // header cases may show selfIcon again.
        holder.selfIcon.setVisibility(View.GONE);

        switch (relations.get(position).getId()) {

            case 1:
                holder.relationIcon.setVisibility(View.VISIBLE);
                // The tint is cleared so the loaded picture keeps its own colors, undoing any tint
                // left from an earlier bind as a group row or a row with id 3.
                holder.relationIcon.setImageTintList(null);
                holder.relationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.relationText.setTypeface(null, Typeface.NORMAL);
                holder.relationText.setTextColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_text));
                holder.colorLayout.setBackgroundColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_background));
                // If GLPIClass has a path for this GLPI id, the picture is loaded from the
                // config's base URL plus that path. Otherwise the bundled user logo is used.
                // Either image is cut to a circle by CircleTransform.
                if (GLPIClass.Companion.getTypeNames().get(relation.getGlpiId()) != null) {
                    Picasso.get().load(this.config.getBaseUrl()  + GLPIClass.Companion.getTypeNames().get(relation.getGlpiId())).transform(new CircleTransform()).into(holder.relationIcon);
                } else {
                    Picasso.get().load(R.drawable.logo_user).transform(new CircleTransform()).into(holder.relationIcon);
                }
                //If the user is the own user change his color.
                if (relation.getGlpiId() == user.getUserId()) {
                    // The row of the signed-in user replaces the default colors set above with the
                    // own-row colors.
                    holder.colorLayout.setBackgroundColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_ownrow_background));
                    holder.relationText.setTextColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_ownrow_text));
                }
                // Only user rows get a click listener. The group row, the row with id 3 and the
                // header rows clear theirs, so a recycled holder loses the old one.
                holder.relationLayout.setOnClickListener(view -> onRelationClick(relation, view));

                break;
            case 3:
                holder.relationIcon.setVisibility(View.VISIBLE);
                holder.relationIcon.setImageTintList(ColorStateList.valueOf(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_icon)));

                // Cancelling any pending Picasso load for this view keeps a picture from an
                // earlier user-row bind from arriving later and replacing the fixed icon.
                Picasso.get().cancelRequest(holder.relationIcon);
                holder.relationIcon.setImageResource(R.drawable.icon_suppliers);
                holder.relationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.relationText.setTypeface(null, Typeface.NORMAL);
                holder.relationText.setTextColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_text));
                holder.colorLayout.setBackgroundColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_background));
                holder.relationLayout.setOnClickListener(null);
                break;
            case 2: //Grupo
                holder.relationIcon.setVisibility(View.VISIBLE);
                holder.relationIcon.setImageTintList(ColorStateList.valueOf(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_text)));
                holder.relationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                holder.relationText.setTypeface(null, Typeface.NORMAL);
                holder.relationText.setTextColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_text));
                holder.colorLayout.setBackgroundColor(holder.relationLayout.getContext().getColor(R.color.ticket_relation_row_background));
                Picasso.get().cancelRequest(holder.relationIcon);
                holder.relationIcon.setImageResource(R.drawable.icon_group);
                // This second tint wins, so group icons end up in the row icon color.
                holder.relationIcon.setImageTintList(ColorStateList.valueOf(holder.relationIcon.getContext().getColor(R.color.ticket_relation_row_icon)));
                holder.relationLayout.setOnClickListener(null);
                break;
            case UserGroupRelation.ASSIGNED_HEADER_ID:
            case UserGroupRelation.WATCHER_HEADER_ID:
                //Common features
                holder.applyHeaderStyle();
                //Add icon
                if ((relation.getStatus() == 0) && (GLPIClass.Companion.hasPermission(user, 32768))) { //Can add
                    holder.selfIcon.setVisibility(View.VISIBLE);
                    holder.selfIcon.setOnClickListener(view -> startAddRelation(relation, view));

                } else {
                    holder.selfIcon.setVisibility(View.INVISIBLE);

                }
                holder.relationLayout.setOnClickListener(null);
                break;
            case UserGroupRelation.REQUESTER_HEADER_ID:
                holder.applyHeaderStyle();
                // The requester header never offers the self button.
                holder.selfIcon.setVisibility(View.INVISIBLE);
                holder.relationLayout.setOnClickListener(null);
                break;
            // Unknown ids change nothing beyond the name and the hidden icons set above. The rest
            // of the styling and any click listener stay from the holder's last bind.
            default:
                break;

        }

    }

    @Override
    public int getItemCount() {
        return (relations.size());
    }

    public static class RelationViewHolder extends RecyclerView.ViewHolder {
        public TextView relationText;
        public ImageView relationIcon, selfIcon, addIcon;
        public FrameLayout colorLayout;
        public CardView relationLayout;

        public RelationViewHolder(View itemView) {
            super(itemView);
            relationText = itemView.findViewById(R.id.ticket_relation_user_text);
            relationIcon = itemView.findViewById(R.id.ticket_relation_user_icon);
            selfIcon = itemView.findViewById(R.id.ticket_relation_user_self);
            addIcon = itemView.findViewById(R.id.ticket_relation_user_add);
            colorLayout = itemView.findViewById(R.id.ticket_relation_color_layout);
            relationLayout = itemView.findViewById(R.id.ticket_relation_user_layout);

        }

        /**
         * Gives the shared header look: header colors, bold centered text, and no relation icon or
         * add icon. The caller then sets selfIcon and the click listener itself.
         */
        public void applyHeaderStyle() {
            colorLayout.setBackgroundColor(relationLayout.getContext().getColor(R.color.ticket_relation_header_background));
            relationIcon.setVisibility(View.GONE);
            relationText.setTypeface(null, Typeface.BOLD);
            relationText.setTextColor(relationLayout.getContext().getColor(R.color.ticket_relation_header_text));
            relationText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addIcon.setVisibility(View.GONE);
        }
    }
}
