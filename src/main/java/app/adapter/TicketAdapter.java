/*
 * Binds tickets into main_ticket_row_new cards: title and id, a date area, a TTR badge, an entity
 * chip, type and status icons, and a side bar colored by priority. Tapping a card opens its
 * ticket. The sortType fixed at construction decides which date is shown and how its area looks: 2
 * selects time to resolve, and any other value the last update. The user and config are shared by
 * all rows. The user's entity hides the chip, the helpdesk flag hides the badge in restricted
 * builds, and the config supplies the priority colors.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cyravia.util.AppUtils;
import app.cyravia.util.BuildFlavor;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.Ticket;
import gal.tic.gapp.full.WhiteLabel.R;
import gal.tic.gapp.utils.TicketLauncher;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adaptador del RecyclerView del listado de tickets.
 */
public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_TICKET = 1;
    /**
     * Passed into the error toast built when a row's date cannot be formatted.
     */
    private static final String ERROR_CODE = "027";
    private final app.callback.ApiCallback listener;
    private final ArrayList<Ticket> tickets;
    private final ConfigGapp config;
    private final GlpiUser user;
    /**
     * The value 2 means time-to-resolve sorting. It changes the icon, the background and the text
     * of the date area in onBindViewHolder.
     */
    private final int sortType;


    public TicketAdapter(int sortType, ArrayList<Ticket> listdata, app.callback.ApiCallback interfaz, GlpiUser userGapp, ConfigGapp configGapp) {
        this.sortType = sortType;
        this.tickets = listdata;
        this.listener = interfaz;
        this.user = userGapp;
        this.config = configGapp;
    }

    /**
     * Abre el ticket pulsado.
     */
    private void openTicket(Ticket ticket, View view) {
        // The listener is cast to Activity, so it must be one. A listener of any other type throws
        // ClassCastException on tap.
        TicketLauncher.open((Activity) listener, ticket.getId(), config, user);
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_ticket_row_new, parent, false);
        return new TicketViewHolder(view);
    }

    /**
     * Suppresses the lint warning for the literal texts set below, such as "#" plus the id and
     * "Error!".
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull final RecyclerView.ViewHolder holder, final int position) {
        // The click listener at the end captures this final ticket, so a tap opens the ticket
        // bound at that time.
        final Ticket ticket = tickets.get(position);
        // Both flags are computed once and reused in the blocks below. dateBefore is true only
        // when a TTR exists and is already past now, for example a TTR due yesterday.
        boolean hasDate = ticket.getTimeToResolve() != null;
        boolean dateBefore = hasDate && ticket.getTimeToResolve().isBefore(LocalDateTime.now());
        ((TicketViewHolder) holder).title.setText(tickets.get(position).getTitle());
        ((TicketViewHolder) holder).title.setTypeface(null, Typeface.BOLD);
        ((TicketViewHolder) holder).ticketId.setText("#" + tickets.get(position).getId());
        ((TicketViewHolder) holder).ticketId.setTypeface(null, Typeface.BOLD);

        //Si el ticket tiene TTR
        if (hasDate) {
            // An overdue TTR gets a red badge and a future one a green badge. Without a TTR the
            // background is left alone, but the badge is hidden further down.
            if (dateBefore) {
                ((TicketViewHolder) holder).ttrLayout.setBackground(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.background_badge_squared_red));
            } else {
                ((TicketViewHolder) holder).ttrLayout.setBackground(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.background_badge_squared_green));
            }
        }
        //Definir el logo a mostrar en el ordenador
        if (sortType == 2 && hasDate) {
            ((TicketViewHolder) holder).orderLogo.setImageDrawable(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.icon_ttr));
            // Under TTR sorting an overdue ticket also turns the date area red. A TTR in the
            // future, or no TTR at all, leaves it grey.
            if (dateBefore) {
                ((TicketViewHolder) holder).dateBackground.setBackgroundColor(ContextCompat.getColor(((TicketViewHolder) holder).ticketListLayout.getContext(), R.color.red_not_found_T));
            } else {
                ((TicketViewHolder) holder).dateBackground.setBackgroundColor(ContextCompat.getColor(((TicketViewHolder) holder).ticketListLayout.getContext(), R.color.grey_notfound));
            }
        } else if (sortType == 2) {
            ((TicketViewHolder) holder).orderLogo.setImageDrawable(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.icon_ttr));
            ((TicketViewHolder) holder).dateBackground.setBackgroundColor(ContextCompat.getColor(((TicketViewHolder) holder).ticketListLayout.getContext(), R.color.grey_notfound));
        } else {
            ((TicketViewHolder) holder).orderLogo.setImageDrawable(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.icon_date_lastupdate));
            ((TicketViewHolder) holder).dateBackground.setBackgroundColor(ContextCompat.getColor(((TicketViewHolder) holder).ticketListLayout.getContext(), R.color.grey_notfound));
        }


        //Nº 3 es el identificador del status (3: Planificado)
        if (tickets.get(position).getStatus() <= 3 && hasDate) {
            ((TicketViewHolder) holder).ttrLayout.setVisibility(View.VISIBLE);
        } else {
            ((TicketViewHolder) holder).ttrLayout.setVisibility(View.GONE);
        }
        // TTR sorting with a TTR shows that date in the localized style, medium date and short
        // time, for the device locale. TTR sorting without a TTR shows a bold N/A, and any other
        // sort shows the last update. A null last update throws NullPointerException at format,
        // and the catch turns it into an error text.
        try {
            //Si se ordena por TTR, mostrar la fecha de ttr, si no la de última actualización
            if (sortType == 2 && hasDate) {
                ((TicketViewHolder) holder).dateShown.setText(tickets.get(position).getTimeToResolve().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(org.threeten.bp.ZoneId.systemDefault())));
            } else if (sortType == 2) {
                ((TicketViewHolder) holder).dateShown.setText(HtmlCompat.fromHtml("<strong>N/A</strong>", HtmlCompat.FROM_HTML_OPTION_USE_CSS_COLORS));
            } else {
                ((TicketViewHolder) holder).dateShown.setText(tickets.get(position).getLastUpdate().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(org.threeten.bp.ZoneId.systemDefault())));
            }
        } catch (NullPointerException e) {
            ((TicketViewHolder) holder).dateShown.setText("Error!");
            // The crash report is sent only when GappSettings.isSoundOn() returns true. The error
            // text and the toast appear either way.
            if (GappSettings.isSoundOn())
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            // The toast takes its context from the row's own view, because the adapter keeps no
            // Context.
            Context context = ((TicketViewHolder) holder).ticketId.getContext();
            AppUtils.showToast(context, AppUtils.buildErrorMessage(e, ERROR_CODE, this.getClass().getSimpleName()));
        }


        // This block decides the badge last and overrides the visibility set above. In a
        // restricted build a helpdesk user never sees the badge and always gets a grey date area,
        // even for an overdue TTR. Otherwise the earlier rule holds: status 3 or lower with a TTR
        // shows the badge, so status 4 with a TTR hides it.
        if (BuildFlavor.isRestrictedBuild() && user.isHelpdesk()) {
            ((TicketViewHolder) holder).ttrLayout.setVisibility(View.GONE);
            ((TicketViewHolder) holder).dateBackground.setBackgroundColor(ContextCompat.getColor(((TicketViewHolder) holder).ticketListLayout.getContext(), R.color.grey_notfound));
        } else {
            ((TicketViewHolder) holder).ttrLayout.setVisibility(tickets.get(position).getStatus() <= 3 && hasDate ? View.VISIBLE : View.GONE);
        }

//        Nombre de la etiqueta:
        ((TicketViewHolder) holder).mainChip.setText(tickets.get(position).getEntityName());
//        Si el ticket es de la misma entidad que el usuario se cambia el layout para que no
//        se muestre el nombre de la entidad.
        if (ticket.getEntityName().equalsIgnoreCase(user.getEntity().getName())) {
            ((TicketViewHolder) holder).entityLayout.setVisibility(View.GONE);
        } else {
            ((TicketViewHolder) holder).entityLayout.setVisibility(View.VISIBLE);
        }

// Siempre muestra el tipo (incidencia / petición)
        if (tickets.get(position).getType() == 2) {
            ((TicketViewHolder) holder).ticketIdLayout.setBackground(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.background_badge_squared_blue));
            ((TicketViewHolder) holder).typeImage.setImageResource(R.drawable.icon_status_request);
        } else {
            ((TicketViewHolder) holder).ticketIdLayout.setBackground(ContextCompat.getDrawable(((TicketViewHolder) holder).ticketListLayout.getContext(), R.drawable.background_badge_squared_orange));
            ((TicketViewHolder) holder).typeImage.setImageResource(R.drawable.icon_status_incident);
        }

// Iconos de estado
        switch (tickets.get(position).getStatus()) {
            // Statuses 1 to 6 each map to their own icon.
            case 1:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_new);
                break;
            case 2:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_assig);
                break;
            case 3:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_planned);
                break;
            case 4:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_pending);
                break;
            case 5:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_solved);
                break;
            case 6:
                ((TicketViewHolder) holder).statusImage.setImageResource(R.drawable.icon_status_closed);
                break;
            // Any other status changes nothing, so a recycled row keeps the status icon from its
            // previous bind.
            default:
                break;
        }

// Barra lateral de prioridad
        ((TicketViewHolder) holder).priorityColor.setBackgroundColor(Color.parseColor(this.config.getPriorityColors().get(tickets.get(position).getPriority())));

        ((TicketViewHolder) holder).ticketListLayout.setOnClickListener(view -> openTicket(ticket, view));
    }


    @Override
    public int getItemCount() {
        return (tickets.size());
    }


    /**
     * Non-static inner class, so each holder keeps a reference to its adapter. All child views are
     * looked up once, when the card is inflated.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder {
        public TextView ticketId, title, dateShown, mainChip;
        public ImageView typeImage, statusImage, priorityColor, orderLogo;
        public ConstraintLayout dateBackground, ttrLayout, ticketIdLayout, entityLayout;
        public CardView ticketListLayout;

        public TicketViewHolder(View itemView) {
            super(itemView);
            ticketId = itemView.findViewById(R.id.ticketid);
            title = itemView.findViewById(R.id.titulo);
            dateShown = itemView.findViewById(R.id.ticket_date_shown);
            statusImage = itemView.findViewById(R.id.statusImage);
            typeImage = itemView.findViewById(R.id.typeImage);
            dateBackground = itemView.findViewById(R.id.date_background);
            ttrLayout = itemView.findViewById(R.id.ttr_layout);
            priorityColor = itemView.findViewById(R.id.priorityColor);
            ticketIdLayout = itemView.findViewById(R.id.ticketid_layout);
            entityLayout = itemView.findViewById(R.id.entity_layout);
            orderLogo = itemView.findViewById(R.id.order_logo);
            mainChip = itemView.findViewById(R.id.main_chip);
            ticketListLayout = itemView.findViewById(R.id.ticket_list_layout);
        }

    }

}
