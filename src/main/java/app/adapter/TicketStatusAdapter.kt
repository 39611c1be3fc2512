/*
 * Adapts a list of TicketStatus values into list rows, each with the status icon and name. The
 * selected status gets a coloured background and bold text. getItem and getCount read the statuses
 * list directly, and getStatuses exposes it to callers.
 */
package app.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import gal.tic.gapp.elementos.TicketStatus
import gal.tic.gapp.full.WhiteLabel.R

class TicketStatusAdapter(private val context: Context, private val statuses: List<TicketStatus>) : ArrayAdapter<TicketStatus>(context, 0, statuses) {

    override fun getItem(position: Int): TicketStatus = statuses[position]

    fun getStatuses(): List<TicketStatus> = statuses

    override fun getCount(): Int = statuses.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses convertView when it is given and inflates a new row only otherwise.
        val listItem = convertView ?: LayoutInflater.from(context).inflate(R.layout.ticketstatus_listview_item, parent, false)
        val status = statuses[position]

        listItem.findViewById<ImageView>(R.id.language_flag).apply {
            setImageResource(status.icon)
        }

        val languageTv = listItem.findViewById<TextView>(R.id.language_text)
        languageTv.text = status.name

        // Both branches set the background and the typeface, because a reused row would otherwise
        // keep the highlight from the status it showed before.
        if (status.selected) {
            listItem.setBackgroundColor(context.getColor(R.color.blue_solutions_T1))
            languageTv.setTypeface(null, Typeface.BOLD)
        } else {
            listItem.background = null
            languageTv.setTypeface(null, Typeface.NORMAL)
        }

        return listItem
    }
}
