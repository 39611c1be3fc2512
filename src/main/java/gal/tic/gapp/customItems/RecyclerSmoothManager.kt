package gal.tic.gapp.customItems

import android.content.Context
import android.graphics.PointF
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import b.d0.b.q

class RecyclerSmoothManager @JvmOverloads constructor(
    context: Context,
    orientation: Int = RecyclerView.VERTICAL,
    reverseLayout: Boolean = false,
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun f2(
        recyclerView: RecyclerView?, state: RecyclerView.c0?, position: Int
    ) {
        // A null RecyclerView fails the assertion here; the scroller is built from its context.
        val smoothScroller: RecyclerView.b0 = PositionSmoothScroller(recyclerView!!.context)
        smoothScroller.q(position)
        g2(smoothScroller)
    }

    inner class PositionSmoothScroller(context: Context) : q(context) {
        override fun a(targetPosition: Int): PointF? {
            return this@RecyclerSmoothManager.a(targetPosition)
        }

        override fun C(): Int {
            return -1
        }

        override fun v(view: View?, snapPreference: Int): kotlin.Int {
            // Adds a fixed 150 to the superclass result for every view and snap preference.
            return super.v(view, snapPreference) + 150
        }
    }
}
