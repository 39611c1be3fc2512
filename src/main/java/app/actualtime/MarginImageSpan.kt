/*
 * Draws a drawable inline after a fixed gap, centred vertically on the font's line box. getSize
 * reserves the width and enlarges the line metrics, and draw uses the same centre.
 */
package app.actualtime

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import kotlin.math.max

/**
 * ImageSpan that adds a left margin of a set number of pixels
 * and centers the drawable vertically on the text
 */
class MarginImageSpan(drawable: Drawable, val marginStart: Int) :
    ImageSpan(drawable) {

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,

        ) {
        canvas.save()
        // Font centre relative to the baseline, minus half the drawable: top -20, bottom 6,
        // baseline 100 and height 10 give 100 - 7 - 5 = 88, so the drawable spans 88..98.
        val transY = y + paint.fontMetricsInt.run { this.bottom - (this.bottom - this.top) / 2 } - drawable.bounds.height() / 2
        canvas.translate(x + marginStart, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        val drawableBounds = drawable.bounds
        if (fm != null) {
            val fmPaint = paint.fontMetricsInt
            val fontHeight = fmPaint.run { bottom - top }
            val drHeight = drawableBounds.run { bottom - top }
            val centerY = fontHeight / 2
            // Line height is the larger of font and drawable, centred on the font: top -20, bottom
            // 6 and a 40 px drawable give ascent -27 and descent 13.
            val drHeightHalf = max(fontHeight, drHeight) / 2
            fm.ascent = fmPaint.top + centerY - drHeightHalf
            fm.descent = fmPaint.top + centerY + drHeightHalf
            fm.bottom = fm.descent
            fm.top = fm.ascent
        }
        return marginStart + drawableBounds.width()
    }
}
