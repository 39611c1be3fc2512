/*
 * Renders TamInstant entries as rows that pair a work time with an optional non-work time, each
 * with an icon for the source that created it. Times are shown as localized medium-style times of
 * day, so the date part is dropped. When an entry has no non-work instant, the whole non-work half
 * of the row and its separator are hidden.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import gal.tic.gapp.elementos.TamInstant
import gal.tic.gapp.full.WhiteLabel.R
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

class TamDetailAdapter(val items: ArrayList<TamInstant.Entry>, val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.list_tam_detail_row, parent, false)
        return TamViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Each bind sets every view's visibility in both branches. RecyclerView reuses holders, so a
     * row that earlier showed a non-work time would otherwise keep showing it.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TamViewHolder).workTime.text = items[position].workInstant.toLocalTime().format(
            DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM)
        )

        // Set icon depending if the entry was create from android or web
        holder.workSource.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                     if (items[position].workSource == 3) R.drawable.icon_android_phone
                     else R.drawable.icon_web_interface

            )
        )

        // Null Handling
        if (items[position].nonWorkInstant == null) {
            holder.line.visibility = View.GONE
            holder.nonWorkLogo.visibility = View.GONE
            holder.nonWorkSource.visibility = View.GONE
            holder.nonWorkTime.visibility = View.GONE
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
            // The line is made INVISIBLE rather than GONE, so it keeps its layout space while the
            // non-work views are shown. In the null case it is GONE and takes no space.
            holder.line.visibility = View.INVISIBLE
            holder.nonWorkLogo.visibility = View.VISIBLE
            holder.nonWorkSource.visibility = View.VISIBLE
            holder.nonWorkTime.visibility = View.VISIBLE
            // This non-null assertion is reached only in this branch, after the null check above.
            holder.nonWorkTime.text = items[position].nonWorkInstant!!.toLocalTime().format(
                DateTimeFormatter.ofLocalizedTime(
                    FormatStyle.MEDIUM
                )
            )
            holder.nonWorkSource.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    when (items[position].nonWorkSource) {
                        // Source code 3 picks the phone icon and any other value picks the web
                        // icon, the same rule used for the work source.
                        3 -> R.drawable.icon_android_phone
                        else -> R.drawable.icon_web_interface
                    }
                )
            )
        }
    }

    class TamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nonWorkLogo =
            itemView.findViewById<ImageView>(R.id.tam_nonwork_logo)


        var workSource = itemView.findViewById<ImageView>(R.id.tam_work_source)
        var nonWorkSource =
            itemView.findViewById<ImageView>(R.id.tam_nonwork_source)

        var workTime = itemView.findViewById<TextView>(R.id.tam_work_time)
        var nonWorkTime =
            itemView.findViewById<TextView>(R.id.tam_nonwork_time)

        var line = itemView.findViewById<View>(R.id.tam_line)
        var separator = itemView.findViewById<View>(R.id.tam_separator)
    }
}
