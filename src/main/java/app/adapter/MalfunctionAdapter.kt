/*
 * Lists a fixed array of strings as selectable rows in a bottom sheet and keeps the selection in
 * taskModel.priority as a row index. Binding marks the row whose index equals that value with a
 * filled dot and bold text. Tapping a row writes its index back to the view model and closes the
 * sheet.
 */
package app.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ticket.task.viewmodel.TaskViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import gal.tic.gapp.full.WhiteLabel.R

class MalfunctionAdapter(val context: Context, val fragment: BottomSheetDialogFragment, val items: Array<String>, private val taskModel: TaskViewModel) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.list_malfunction_rcs, parent, false)
        return MalfunctionViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MalfunctionViewHolder).title.text = items[position]
        // Both branches set the dot and the typeface, so recycled rows lose stale highlighting.
        // With priority 2, only the third row is bold, and a null priority matches no row.
        if (taskModel.priority.value != position) {
            holder.dot.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_dot_empty
                )
            )
            holder.title.typeface = Typeface.DEFAULT
        } else {
            holder.dot.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_dot_filled
                )
            )
            holder.title.typeface = Typeface.DEFAULT_BOLD
        }

        // The captured position is the index written to priority, so tapping the first row sets 0
        // before the sheet is dismissed.
        holder.itemLayout.setOnClickListener {
            taskModel.priority.value = position
            fragment.dismiss()
        }
    }

    class MalfunctionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.malfunction_text)
        val dot = itemView.findViewById<ImageView>(R.id.malfunction_dot)
        val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.item_layout)
    }
}
