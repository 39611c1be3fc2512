/*
 * Header rows get a gap below them, and onDraw paints the divider into that gap when drawLine is
 * set. getItemOffsets and onDraw both use the same drawable's intrinsic height, so the line fills
 * exactly the reserved space.
 */
package app.actualtime

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/** Sets the rows for which isHeader is true apart by a divider's height below them, drawn when drawLine. */
class RecyclerDividerDecoration(
    recyclerView: RecyclerView,
    private val drawLine: Boolean,
    private val isHeader: (Int) -> Boolean
) : RecyclerView.ItemDecoration() {
    /**
     * The divider is the theme's list divider that DividerItemDecoration looks up. When it is
     * null, no gap is reserved and nothing is drawn.
     */
    private val divider = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL).drawable

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The raw adapter position goes to isHeader, including -1 (NO_POSITION) for a view that is
        // being removed.
        if (isHeader(parent.getChildAdapterPosition(view))) outRect.bottom = divider?.intrinsicHeight ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val line = divider ?: return
        if (!drawLine) return
        for (child in parent.children) if (isHeader(parent.getChildAdapterPosition(child))) {
            // The line spans the list width inside its horizontal padding. For a child whose
            // bottom is 200 and a divider height of 2, it covers 200 to 202.
            line.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + line.intrinsicHeight)
            line.draw(c)
        }
    }
}
