/*
 * Shows a flat list of searchable items in a RecyclerView, narrowed by a text query, and
 * highlights where the query occurs in each row. A caller passes the query to filter, which
 * rebuilds filteredItems from the untouched items list and stores filterText. filter does not
 * notify the adapter, so the caller must refresh it afterwards. onBindViewHolder then reads both
 * fields to colour each row, to show the extra button for entities that have a link, and to send
 * row clicks to the listener.
 */
package app.adapter

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.android.ext.indicesOf
import app.callback.ResultCallback
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.full.WhiteLabel.R

class SearchableFilterAdapter(
    private val items: ArrayList<SearchableItem>,
    private val listener: ResultCallback?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts as a copy of every item, so the whole list shows before the first filter call.
     */
    private var filteredItems: Array<SearchableItem> = items.toTypedArray()
    /**
     * Stays null until filter runs; while it is null, binding shows plain text and skips the
     * highlight pass.
     */
    private var filterText: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.searchable_recycler_row, parent, false)

        return FilterRowHolder(rowView)
    }

    /**
     * Each call starts again from the full items list, so narrowing and widening the query both
     * work. The test is a case-insensitive substring match on name, so "mad" keeps "Madrid", and
     * an empty string keeps every item.
     */
    fun filter(string: String) {
        filterText = string
        filteredItems = items.filter {
            it.name.contains(string, true)
        }.toTypedArray()
    }

    override fun getItemCount(): Int = filteredItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as FilterRowHolder).plusButton.visibility = View.GONE
        holder.nameView.setTextColor(
            ContextCompat.getColor(
                holder.nameView.context,
                R.color.black_generic
            )
        )

        if (filteredItems[position] is SearchableEntity) {
            // The extra button appears only for entities whose link is not null.
            val enabled = filteredItems[position].link != null

            holder.recursiveButton.visibility = when {
                enabled -> View.VISIBLE
                else -> View.GONE
            }

            holder.recursiveButton.setOnClickListener {
                listener?.let {
                    // The entity is marked selected before it is handed to the listener.
                    val entity = filteredItems[position] as SearchableEntity
                    entity.isSelected = true
                    listener.onResult(entity)
                }
            }
        } else holder.recursiveButton.visibility = View.GONE

        holder.layout.apply {
            setOnClickListener {
                listener?.onResult(filteredItems[position])
            }.also {
                isClickable = true
                isFocusable = true
            }

            // Rows alternate by position in the filtered list: even rows are translucent grey and
            // odd rows are white.
            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    if (position % 2 == 0) R.color.grey_translucent else R.color.white
                )
            )
        }

        holder.nameView.text = filteredItems[position].title ?: filteredItems[position].name

        filterText?.let {
            val fullName = filteredItems[position].title ?: filteredItems[position].name

            val indices = fullName.indicesOf(it, true)
            val span = SpannableString(fullName)
            // sep is the index of the first '>', or 0 when there is none. For "Galicia > Lugo",
            // sep is 8, so the grey span covers 0 to 9, which is "Galicia >".
            val sep = if (fullName.contains(">")) fullName.indexOf(">") else 0

            span.setSpan(ForegroundColorSpan(ContextCompat.getColor(holder.nameView.context, R.color.grey_background)), 0, if (sep == 0) 0 else sep + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // The values are start offsets from indicesOf. For the query "lugo" in "Galicia >
            // Lugo", offset 10 is at or past sep 8, so characters 10 to 14 turn red.
            for (i in indices) {
                // We only colorize the original name. We can do this because we know where the separator is
                if (i >= sep) {
                    span.setSpan(ForegroundColorSpan(Color.RED), i, i + it.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            holder.nameView.text = span
        }
    }

    /**
     * Looks up the four row views once for each inflated row, so binding does not search the view
     * tree again.
     */
    class FilterRowHolder(v: View) : RecyclerView.ViewHolder(v) {
        val layout = v.findViewById<ConstraintLayout>(R.id.layout)
        val nameView = v.findViewById<TextView>(R.id.row_name)
        val plusButton = v.findViewById<ImageView>(R.id.plus_button)
        val recursiveButton = v.findViewById<ImageView>(R.id.recursive)
    }
}
