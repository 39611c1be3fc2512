/*
 * Lets the user walk down a tree of SearchableItem nodes in a RecyclerView, one level at a time.
 * currentItem is the node whose children are listed. Below the root, an extra header row at
 * position 0 shows that node and steps back to its parent, so every child row is offset by one.
 * Plus buttons move down, while the header and the listener from getClickListener move up, and
 * each move calls notifyDataSetChanged. fakeButton and a divider decoration are shown below the
 * root and hidden at the root through showLayout and hideLayout. These use recyclerView, so they
 * work only after onAttachedToRecyclerView has stored it.
 */
package app.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.actualtime.RecyclerDividerDecoration
import app.callback.ResultCallback
import gal.tic.gapp.elementos.SearchableEntity
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.full.WhiteLabel.R

class SearchableTreeAdapter(
    private val rootItem: SearchableItem,
    private val childStart: SearchableItem? = null,
    private val fakeButton: FrameLayout? = null,
    private val onClickListener: ResultCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Opens at the parent of childStart, so the preselected child appears among its siblings.
     * Without childStart, or when it has no parent, the list opens at the root.
     */
    private var currentItem: SearchableItem = childStart?.parent ?: rootItem

    /**
     * Assigned in onAttachedToRecyclerView. hideLayout and showLayout read it, so calling them
     * before the adapter is attached would fail.
     */
    private lateinit var recyclerView: RecyclerView

    /**
     * Back step for a view outside the list: it moves up one level and, on reaching the root,
     * hides the clicked view, fakeButton and the divider. When currentItem has no parent, nothing
     * happens.
     */
    private val clickListener = View.OnClickListener { view ->
        currentItem.parent?.let {
            currentItem = it
            if (rootItem == currentItem) {
                view.visibility = View.GONE
                hideLayout()
            }
            notifyDataSetChanged()
        }
    }

    /**
     * The view type comes from getItemViewType. TYPE_ROW inflates the plain row, and any other
     * type inflates the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == TYPE_ROW) {
            val rowView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.searchable_recycler_row, parent, false)

            TreeRowHolder(rowView)
        } else {
            val rowView = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.searchable_recycler_row_header, parent, false)

            HeaderRowHolder(rowView)
        }

    /**
     * For a node below the root with 3 children, there are 4 positions: the header plus 3 rows. At
     * the root there are just 3.
     */
    override fun getItemCount(): Int =
        if (rootItem == currentItem) currentItem.childs.size
        else currentItem.childs.size + 1

    override fun getItemViewType(position: Int): Int {
        // Below the root, position 0 maps to -1, which is the header. At the root, no position
        // maps to -1, so every row is a child.
        val realPosition = if (currentItem != rootItem) {
            position - 1
        } else position

        return if (realPosition == -1) TYPE_HEADER
        else TYPE_ROW
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView

        // Matches fakeButton and the divider to the starting level; for example, a childStart
        // below the root triggers showLayout. When fakeButton is null, no divider is added here.
        if (fakeButton != null) {
            if (rootItem == currentItem) hideLayout()
            else showLayout()
        }

        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TreeRowHolder) {
            // Skips the header slot, so below the root, position 3 shows child 2.
            val newPosition = if (currentItem != rootItem) position - 1 else position

            holder.nameView.text = currentItem.childs[newPosition].name
            holder.nameView.setTypeface(null, Typeface.NORMAL)

            // The recursive button depends on two things: the current node must be an entity, and
            // the child must have a link.
            if (currentItem is SearchableEntity) {
                holder.recursiveButton.visibility = when {
                    currentItem.childs[newPosition].link != null -> View.VISIBLE
                    else -> View.GONE
                }

                holder.recursiveButton.setOnClickListener {
                    onClickListener?.let {
                        val entity = currentItem.childs[newPosition] as SearchableEntity
                        entity.isSelected = true
                        onClickListener.onResult(entity)
                    }
                }
            } else holder.recursiveButton.visibility = View.GONE

            // Children with a link are selectable rows. Children without one are grey, ignore
            // clicks and have no background, so they can only be opened through their plus button.
            if (currentItem.childs[newPosition].link != null) {
                // The child equal to childStart is drawn bold with the selected background, which
                // replaces the alternating grey and white.
                val selected = childStart == currentItem.childs[newPosition]
                holder.nameView.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
                holder.nameView.setTextColor(
                    ContextCompat.getColor(
                        holder.nameView.context,
                        R.color.black_generic
                    )
                )
                holder.layout.apply {
                    setOnClickListener {
                        onClickListener?.onResult(currentItem.childs[newPosition])
                    }.also {
                        isClickable = true
                        isFocusable = true
                    }
                    setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            if (selected) R.color.searchable_dropdown_item_selected else
                                if (newPosition % 2 == 0) R.color.grey_translucent else R.color.white
                        )
                    )
                }
            } else {
                holder.nameView.setTextColor(Color.GRAY)
                holder.layout.apply {
                    // setOnClickListener makes a view clickable even when given null, so
                    // isClickable = false has to be set after it.
                    setOnClickListener(null).also {
                        isClickable = false
                        isFocusable = false
                    }
                    background = null
                }
            }

            // INVISIBLE rather than GONE keeps the button's space in the layout for children that
            // have no children of their own.
            holder.plusButton.visibility =
                if (currentItem.childs[newPosition].childs.isEmpty()) View.INVISIBLE
                else View.VISIBLE
            holder.plusButton.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.plusButton.context,
                    R.drawable.button_plus_regular
                )
            )
            // Moves down into this child. Because the new level is below the root, fakeButton and
            // the divider are shown when fakeButton exists.
            holder.plusButton.setOnClickListener {
                fakeButton?.let {
                    it.visibility = View.VISIBLE
                    showLayout()
                }

                currentItem = currentItem.childs[newPosition]
                notifyDataSetChanged()
            }
        } else if (holder is HeaderRowHolder) {
            // Falls back to name when title is null or blank.
            holder.nameView.text =
                if (currentItem.title.isNullOrBlank()) currentItem.name else currentItem.title
            holder.nameView.setTypeface(null, Typeface.BOLD)
            holder.nameView.setTextColor(
                ContextCompat.getColor(
                    holder.nameView.context,
                    R.color.searchable_dropdown_title_text
                )
            )

            holder.plusButton.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.plusButton.context,
                    R.drawable.button_back_solid
                )
            )
            holder.plusButton.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    holder.nameView.context,
                    R.color.searchable_dropdown_title_text
                )
            )
            holder.plusButton.visibility = View.VISIBLE

            holder.layout.apply {
                // Moves up one level. The hiding at the root happens only when fakeButton exists,
                // which mirrors the descent in the plus button.
                setOnClickListener {
                    currentItem.parent?.let {
                        currentItem = it
                    }
                    fakeButton?.let {
                        if (rootItem == currentItem) {
                            it.visibility = View.GONE
                            hideLayout()
                        }
                    }
                    notifyDataSetChanged()
                }.also {
                    isClickable = true
                    isFocusable = true
                }
            }
        }
    }

    /**
     * Removes the decoration at index 0, taken to be the divider added by showLayout.
     */
    private fun hideLayout() {
        fakeButton?.visibility = View.GONE
        if (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
    }

    private fun showLayout() {
        fakeButton?.visibility = View.VISIBLE
        // The divider is added only when no decoration exists, so repeated calls do not stack
        // dividers. Its predicate is true for position 0, the header slot.
        if (recyclerView.itemDecorationCount == 0)
            recyclerView.addItemDecoration(
                RecyclerDividerDecoration(
                    recyclerView,
                    true,
                    { position: Int -> position == 0 }
                )
            )
    }

    /**
     * Hands out the back-step listener so a view outside the list can be wired to it.
     */
    fun getClickListener() = clickListener

    class TreeRowHolder(v: View) : RecyclerView.ViewHolder(v) {
        val layout = v.findViewById<ConstraintLayout>(R.id.layout)
        val nameView = v.findViewById<TextView>(R.id.row_name)
        val plusButton = v.findViewById<ImageView>(R.id.plus_button)
        val recursiveButton = v.findViewById<ImageView>(R.id.recursive)
    }

    class HeaderRowHolder(v: View) : RecyclerView.ViewHolder(v) {
        val layout = v.findViewById<ConstraintLayout>(R.id.layout)
        val nameView = v.findViewById<TextView>(R.id.row_name)
        val plusButton = v.findViewById<ImageView>(R.id.plus_button)
    }

    companion object {
        /**
         * These values are returned by getItemViewType and checked in onCreateViewHolder.
         */
        const val TYPE_HEADER = 2
        const val TYPE_ROW = 1
    }
}
