/*
 * A RecyclerView adapter that shows notification entities either as date header rows or as
 * notification rows, and picks which one from each entity's type string. getItemViewType
 * classifies each position, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills the holder by checking its class, so these three must agree on the two view types. The
 * adapter reads the caller's list by reference and never changes it. Tapping a row's ticket number
 * passes the callback, user and config given at construction to TicketApiLauncher.fetchTicket.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import gal.tic.gapp.full.WhiteLabel.R.id as ViewIds
import app.callback.ApiCallback
import app.data.notification.NotificationEntity
import app.cyravia.util.TicketApiLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle
import java.util.ArrayList
import java.util.Locale

class NotificationAdapter(val context: Context, val items: ArrayList<NotificationEntity>, val interfaz: ApiCallback, val userGapp: GlpiUser, val configGapp: ConfigGapp): RecyclerView.Adapter<ViewHolder>() {

    companion object{
        const val TYPE_ITEM = 0
        const val TYPE_HEADER = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var viewHolder : ViewHolder

        // Every view type other than TYPE_HEADER gets the notification layout, which matches
        // getItemViewType returning only TYPE_HEADER or TYPE_ITEM.
        if (viewType != TYPE_HEADER) {
            val v = LayoutInflater.from(context).inflate(R.layout.list_notification_row, parent, false)
            viewHolder = NotificationViewHolder(v)
        }else{
            val v = LayoutInflater.from(context).inflate(R.layout.list_notification_row_header, parent, false)
            viewHolder = HeaderViewHolder(v)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The comparison is exact and case-sensitive, so types such as "Ticket" or "actualtime"
        // are item rows.
        return if (items[position].type == "header") TYPE_HEADER else TYPE_ITEM
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (holder is NotificationViewHolder) {
            // The date string must be ISO local date-time text, or parse throws. With SHORT style,
            // 14:05 shows as "2:05 PM" in a US English locale.
            val date = LocalDateTime.parse(items[position].date)
            holder.time.text = date.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))

            // Only the exact types "actualtime" and "Ticket" get their own icons, and any other
            // type falls to the generic icon.
            holder.image.setImageResource(when (items[position].type) {
                "actualtime" -> R.drawable.logo_plugin_actualtime_black_simple
                "Ticket" -> R.drawable.icon_notification_ticket
                else -> R.drawable.icon_notification_other
            })

            // Assigning the flags replaces any paint flags the layout had with underline alone.
            holder.ticketNo.paintFlags =  Paint.UNDERLINE_TEXT_FLAG
            holder.ticketNo.text = holder.ticketNo.context.getString(R.string.ticket) + " #" + items[position].ticketNo
            holder.ticketNo.setOnClickListener {
                // The click reads the row at click time and fetches the ticket, answered through the
                // adapter's callback.
                TicketApiLauncher.fetchTicket(items[position].ticketNo, interfaz, 1, userGapp, configGapp)
            }

            // For "actualtime" rows the entity's resume fills the title view and its title fills
            // the summary view, both as plain text without HTML parsing.
            if (items[position].type == "actualtime") {
                holder.title.text = items[position].resume
                holder.resume.text = items[position].title
            }else {
                // Only the text after the first "] " is kept, so "[Ticket] New follow-up" becomes
                // "New follow-up". A title with no "] " is kept whole.
                holder.title.text = HtmlCompat.fromHtml(items[position].title.substringAfter("] "), HtmlCompat.FROM_HTML_MODE_LEGACY)
                holder.resume.text = HtmlCompat.fromHtml(items[position].resume, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }else if (holder is HeaderViewHolder) {
            // Header dates must be ISO dates without a time, or parse throws. LONG style writes
            // the month out in the device locale.
            val dateTime = LocalDate.parse(items[position].date)

            val day = dateTime.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()))

            holder.longDate.text = day
        }
    }

    class NotificationViewHolder(itemView: View) : ViewHolder(itemView) {
        var title: TextView
        var time: TextView
        var resume: TextView
        var image: ImageView
        var ticketNo: TextView


        /**
         * The views are looked up once per holder and then reused on every bind of a recycled row.
         */
        init {
            time = itemView.findViewById(ViewIds.notification_time)
            title = itemView.findViewById(ViewIds.notification_title)
            image = itemView.findViewById(ViewIds.notification_image)
            resume = itemView.findViewById(ViewIds.notification_resume)
            ticketNo = itemView.findViewById(ViewIds.notification_ticket_no)
        }
    }

    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        var longDate: TextView = itemView.findViewById(ViewIds.notification_longdate)
    }

}
