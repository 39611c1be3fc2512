/*
 * Shows the parts in a task's inventory, using one layout for real parts and a separate empty
 * layout for entries flagged dummy. Each real row shows a description, part number, quantity and a
 * lettered badge coloured by part type, and offers an erase button only when the task status is 1.
 * Erasing a part edits the view model's item list and count, and adds a placeholder back if the
 * list becomes empty. It then tells the attached RecyclerView which rows changed.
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
import app.model.RcsPart
import app.ticket.task.viewmodel.TaskViewModel
import gal.tic.gapp.full.WhiteLabel.R

class RcsInventoryAdapter(
    val context: Context,
    val items: ArrayList<RcsPart>,
    private val taskModel: TaskViewModel
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set in onAttachedToRecyclerView and read by the erase listener, so the adapter must be
     * attached before any row can be clicked, or the lateinit access throws.
     */
    private lateinit var ownRecyclerView: RecyclerView
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val itemView =
                    LayoutInflater.from(context).inflate(R.layout.list_inventory_rcs, parent, false)
                RcsItemViewHolder(itemView)
            }
            else -> {
                val itemView =
                    LayoutInflater.from(context)
                        .inflate(R.layout.list_inventory_rcs_empty, parent, false)
                RcsEmptyViewHolder(itemView)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns 1 for a real part and 0 for a dummy. onCreateViewHolder treats any value other than
     * 1 as the empty row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!items[position].dummy) 1 else 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.ownRecyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RcsItemViewHolder -> {
                // Any status other than 1, including null, hides the erase button.
                holder.eraseButton.visibility = when (taskModel.status.value) {
                    1 -> View.VISIBLE
                    else -> View.GONE
                }
                holder.title.text = items[position].description
                holder.subtitle.text = items[position].partNumber
                holder.quantity.text = "${items[position].quantity}x"
                holder.logoLetter.text = items[position].type.symbol.toString()
                // Type code 2 gives a deep blue badge, 1 gives orange, and every other code gives
                // green.
                holder.logoLetter.background =
                    when (items[position].type.code) {
                        2 -> ContextCompat.getDrawable(
                            holder.logoLetter.context,
                            R.drawable.background_badge_squared_deepblue
                        )
                        1 -> ContextCompat.getDrawable(
                            holder.logoLetter.context,
                            R.drawable.background_badge_squared_orange
                        )
                        else -> ContextCompat.getDrawable(
                            holder.logoLetter.context,
                            R.drawable.background_badge_squared_green
                        )
                    }

                // The listener captures the position at bind time. After the removal notice, the
                // range-change notice rebinds rows from that position to the end, so their
                // listeners receive their new indices.
                holder.eraseButton.setOnClickListener {
                    // Update inventory
                    taskModel.label.value = items[position].partNumber
                    // The count drops by one only if the part was actually in the list, so a
                    // missing part leaves the count unchanged. A null count stays null.
                    taskModel.items.value?.let {
                        if (it.remove(items[position]))
                            taskModel.count.value = taskModel.count.value?.minus(1)
                    }
                    // When the last part is removed, a placeholder from RcsPart.empty() is added,
                    // so the list is not left empty here.
                    taskModel.items.value?.apply {
                        if (this.isEmpty())
                            this.add(RcsPart.empty())
                    }

                    // Notify the adapter that the item has been removed
                    ownRecyclerView.adapter?.notifyItemRemoved(position)

                    // Notify the adapter that the items have changed after removing the item
                    ownRecyclerView.adapter?.notifyItemRangeChanged(position, itemCount)
                }
            }
            else -> {}
        }
    }

    class RcsItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.rcs_recycler_text)
        val subtitle = itemView.findViewById<TextView>(R.id.rcs_recycler_text2)
        val quantity = itemView.findViewById<TextView>(R.id.rcs_inventory_quantity)
        val logoLetter = itemView.findViewById<TextView>(R.id.logo_letter)
        val eraseButton = itemView.findViewById<ImageView>(R.id.button_erase)
    }

    class RcsEmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
