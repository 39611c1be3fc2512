/*
 * LinearLayoutManager whose smooth scrolls use an inner scroller that brings the target item to
 * the top of the list with an extra offset, instead of the default snap.
 */
package gal.tic.gapp.customItems

import android.content.Context
import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller

class RecyclerSmoothManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false,
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun smoothScrollToPosition(
        recyclerView: RecyclerView?, state: RecyclerView.State?, position: Int
    ) {
        // A new scroller is built on each call; it gets its direction from the outer manager's
        // computeScrollVectorForPosition, so it can move toward items not yet laid out.
        val smoothScroller: RecyclerView.SmoothScroller = PositionSmoothScroller(recyclerView!!.context)
        smoothScroller.setTargetPosition(position)
        startSmoothScroll(smoothScroller)
    }

    inner class PositionSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@RecyclerSmoothManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun getVerticalSnapPreference(): Int {
            // Same value as LinearSmoothScroller.SNAP_TO_START.
            return -1
        }

        override fun calculateDyToMakeVisible(view: View?, snapPreference: Int): kotlin.Int {
            // Adding 150 pixels to the distance moves the item past its top-aligned spot, leaving
            // it 150 pixels below the list's top edge.
            return super.calculateDyToMakeVisible(view, snapPreference) + 150
        }
    }
}
