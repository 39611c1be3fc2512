/*
 * Binds a list of Credit objects to RecyclerView cards, one card per credit. onBindViewHolder
 * sorts each credit into one of three display states and styles the card, progress bar, timeline
 * ball and dates for that state. It then rebuilds a collapsible list of ticket rows under the
 * card. Tapping a card toggles that list, and tapping a ticket label reports the ticket id through
 * the ApiCallback given to the constructor. The list is held by reference, so the caller must
 * notify the adapter after changing it.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;
import app.model.DatedEntry;

import gal.tic.gapp.elementos.Credit;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

import java.util.ArrayList;
import java.util.Collections;

public class CreditAdapter extends RecyclerView.Adapter<CreditAdapter.CreditViewHolder> {

    /**
     * Display states chosen for each credit in onBindViewHolder. They are only compared for
     * equality, so the numbers just need to differ.
     */
    private static final int STATE_ACTIVE  = 1;
    private static final int STATE_USED_UP = 2;
    private static final int STATE_UNKNOWN = 3;

    private ArrayList<Credit> credits;
    private ApiCallback listener;

    public CreditAdapter(ArrayList<Credit> listdata, ApiCallback interfaz) {
        this.credits = listdata;
        this.listener = interfaz;
    }

    /**
     * Passes a tapped ticket to the listener as code 2, success true, a new GlpiApiError and the
     * ticket's id.
     */
    private void onTicketClicked(DatedEntry ticket, View text) {
        listener.onResponse(2, true, new GlpiApiError(), ticket.getTicketId());
    }

    /**
     * Runs for each visible position and again whenever a holder is recycled. For this reason
     * every view property set in one state branch is also set in the others, so a recycled card
     * does not keep the colors or visibility of the credit it showed before.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(final CreditViewHolder holder, int position) {
        final Credit credit = credits.get(position);
        holder.name.setText(credit.getType());
        holder.type.setText(credit.getInternalName());
        holder.dateInit.setText(credit.getBeginDate().format(DateTimeFormatter.ISO_LOCAL_DATE));

        // An active credit that is not exhausted gives STATE_ACTIVE. Any exhausted credit, active
        // or not, gives STATE_USED_UP. Only an inactive credit that is not exhausted reaches
        // STATE_UNKNOWN, so the default branch below handles STATE_ACTIVE alone.
        int creditState;
        if (credit.getActive() && !credit.isExhausted()) {
            creditState = STATE_ACTIVE;
        } else if (credit.getActive() && credit.isExhausted() ||
                   !credit.getActive() && credit.isExhausted()) {
            creditState = STATE_USED_UP;
        } else {
            creditState = STATE_UNKNOWN;
        }

        switch (creditState) {
            case STATE_UNKNOWN:

                holder.card.setBackgroundColor(holder.card.getContext().getColor(R.color.grey_notfound));

                holder.ball.setVisibility(View.GONE);

                holder.line.setBackgroundColor(holder.line.getContext().getColor(R.color.black_generic_light));
                holder.lineFilledDefault.setVisibility(View.VISIBLE);
                holder.lineFilled.setVisibility(View.GONE);

                holder.progress.setVisibility(View.INVISIBLE);

                holder.left.setVisibility(View.INVISIBLE);

                holder.total.setVisibility(View.VISIBLE);
                // Finished cards show the consumed count as text in place of the bar and the
                // remaining count. Those views are made INVISIBLE rather than GONE, so they still
                // keep their space in the layout.
                holder.total.setText(credit.getConsumed() + " " +
                        holder.total.getContext().getString(R.string.consumed_credit)
                );
                holder.dateEnd.setTextColor(holder.card.getContext().getColor(R.color.black_generic_light));
                // Unknown credits show the expiration date, while used-up credits show
                // getLastTicketDate().
                holder.dateEnd.setText(credit.getExpirationDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                holder.number.setText(String.valueOf(credit.getQuantity()));

                break;

            case STATE_USED_UP:

                holder.card.setBackgroundColor(holder.card.getContext().getColor(R.color.grey_notfound));

                holder.ball.setVisibility(View.GONE);

                holder.line.setBackgroundColor(holder.line.getContext().getColor(R.color.black_generic_light));
                holder.lineFilledDefault.setVisibility(View.VISIBLE);
                holder.lineFilled.setVisibility(View.GONE);

                holder.progress.setVisibility(View.INVISIBLE);

                holder.left.setVisibility(View.INVISIBLE);

                holder.total.setVisibility(View.VISIBLE);
                holder.total.setText(credit.getConsumed() + " " +
                        holder.total.getContext().getString(R.string.consumed_credit)
                );
                holder.dateEnd.setTextColor(holder.card.getContext().getColor(R.color.black_generic_light));
                holder.dateEnd.setText(credit.getLastTicketDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                holder.number.setText(String.valueOf(credit.getQuantity()));

                break;

            default:

                holder.card.setBackgroundColor(holder.card.getContext().getColor(R.color.green_activated_T));

                holder.ball.setVisibility(View.VISIBLE);

                holder.line.setBackgroundColor(holder.line.getContext().getColor(R.color.black_generic));
                holder.lineFilled.setVisibility(View.VISIBLE);
                holder.lineFilledDefault.setVisibility(View.GONE);

                holder.progress.setVisibility(View.VISIBLE);
                // Multiplies before dividing so the integer result is not cut to zero: 3 consumed
                // of 8 gives 300 / 8 = 37. A quantity of zero makes this division throw, so active
                // credits need a positive quantity.
                holder.progress.setProgress(credit.getConsumed() * 100 / credit.getQuantity());
                holder.left.setVisibility(View.VISIBLE);
                // Remaining credits, for example 8 - 3 = 5.
                holder.left.setText(String.valueOf(credit.getQuantity() - credit.getConsumed()));

                holder.total.setVisibility(View.GONE);

                holder.dateEnd.setTextColor(holder.card.getContext().getColor(R.color.red_rating));
                holder.dateEnd.setText(credit.getExpirationDate().format(DateTimeFormatter.ISO_LOCAL_DATE));
                holder.number.setText(String.valueOf(credit.getQuantity()));

                // Position the ball by the fraction of the validity period already elapsed
                float totalDays   = ChronoUnit.DAYS.between(credit.getBeginDate(), credit.getExpirationDate());
                float elapsedDays = ChronoUnit.DAYS.between(credit.getBeginDate(), LocalDateTime.now());
                ConstraintLayout.LayoutParams params =
                        (ConstraintLayout.LayoutParams) holder.ball.getLayoutParams();
                // The bias runs from 0 at the start of the line to 1 at the end. A 30-day credit
                // begun 15 days ago gives 15 / 30 = 0.5, which puts the ball in the middle. The
                // day counts are floats, so this is not integer division.
                params.horizontalBias = (elapsedDays / totalDays);
                holder.ball.setLayoutParams(params);

                break;
        }

        LayoutInflater inflater = LayoutInflater.from(holder.detail.getContext());
        // The rows go in the reverse order of getTickets(), reversed on a copy so that a rebind
        // keeps the order; a recycled holder's rows are removed first.
        ArrayList<DatedEntry> tickets = new ArrayList<>(credit.getTickets());
        Collections.reverse(tickets);
        holder.detail.removeAllViews();
        for (DatedEntry ticket : tickets) {
            View registryRow = inflater.inflate(R.layout.list_credit_detail_row, null);
            View registryDot = registryRow.findViewById(R.id.credit_detail_dot);
            // Places the dot at the ticket's share of the credit's quantity: 2 credits out of 8
            // gives a bias of 0.25. The cast keeps the fraction from being truncated.
            float percentage = (float) ticket.getCredits()/credit.getQuantity();
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) registryDot.getLayoutParams();
            params.horizontalBias = percentage;
            registryDot.setLayoutParams(params);
            TextView ticketText = registryRow.findViewById(R.id.credit_ticket);
            TextView consumedText = registryRow.findViewById(R.id.credit_consumed);
            ticketText.setText(registryRow.getContext().getString(R.string.ticket) + " #" + ticket.getTicketId());
            // The lambda captures this iteration's ticket, so each label reports its own id.
            ticketText.setOnClickListener(v -> onTicketClicked(ticket, v));
            // Shows the ticket's credits against the total, for example "2/8".
            consumedText.setText(ticket.getCredits() + "/" + credit.getQuantity());
            holder.detail.addView(registryRow);
        }

        // Every bind starts with the detail list collapsed, so a recycled card never appears
        // already expanded. The card's click listener then flips the list between GONE and
        // VISIBLE.
        holder.detail.setVisibility(View.GONE);
        holder.card.setOnClickListener(v -> {
            if (holder.detail.getVisibility() == View.VISIBLE) {
                holder.detail.setVisibility(View.GONE);
            } else {
                holder.detail.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * attachToRoot is false because RecyclerView adds the returned view itself.
     */
    @Override @NotNull
    public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_credit_row, parent, false);
        return new CreditViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return credits.size();
    }

    /**
     * Looks up each card view once per holder so that binding does not repeat findViewById. Each
     * id must exist in list_credit_row, or its field is null.
     */
    public static class CreditViewHolder extends RecyclerView.ViewHolder {

        public ConstraintLayout card;
        public TextView name, type, total, left, dateInit, dateEnd, number;
        public ProgressBar progress;
        public View line, lineFilled, lineFilledDefault, ball;
        public LinearLayout detail;

        public CreditViewHolder(View view) {
            super(view);
            card   = (ConstraintLayout) view.findViewById(R.id.credit_card);
            name   = view.findViewById(R.id.credit_name);
            type   = view.findViewById(R.id.credit_type);
            total  = view.findViewById(R.id.credit_total);
            left   = view.findViewById(R.id.credit_left);
            dateInit = view.findViewById(R.id.credit_date_init);
            dateEnd  = view.findViewById(R.id.credit_date_end);
            number   = view.findViewById(R.id.credit_number);
            progress = (ProgressBar)view.findViewById(R.id.credit_progress);
            line     = view.findViewById(R.id.credit_line);
            lineFilled        = view.findViewById(R.id.credit_line_filled);
            lineFilledDefault = view.findViewById(R.id.credit_line_filled_default);
            ball  = view.findViewById(R.id.credit_ball);
            detail   = (LinearLayout)view.findViewById(R.id.credit_detail);
        }
    }
}
