/*
 * Composites a watermark over a tinted copy of a source image. applyWatermark draws the source
 * into a new ARGB_8888 bitmap of the same size through an additive color filter. It then scales
 * the watermark by one uniform factor so that it spans one side of the result, centers it along
 * the other side and draws it on top.
 */
package app.actualtime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

class BitmapWatermark {

    companion object {
        @JvmStatic
        fun applyWatermark(source: Bitmap, watermark: Bitmap, overlayColor: Int): Bitmap {
            val w = source.width
            val h = source.height
            val ww = watermark.width
            val wh = watermark.height

            val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

            val p = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            // ADD sums overlayColor's channels with each source pixel and clamps at full
            // intensity, so a fully transparent black overlay leaves the source unchanged.
            p.colorFilter = PorterDuffColorFilter(overlayColor, PorterDuff.Mode.ADD)
            val canvas = Canvas(result)
            canvas.drawBitmap(source, 0f, 0f, p)

            // Scale the watermark to fill the tighter dimension and center it along the other
            val scalingRatio = if (w / ww.toFloat() < h / wh.toFloat()) {
                w / watermark.width.toFloat()
            } else  {
                h / watermark.height.toFloat()
            }

            val wPnt = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            val ordMatrix = Matrix()

            // Take w=1000, h=800 and a 500x200 watermark: 2<4, so the scale is 1000/500=2, and
            // the watermark becomes 1000x400.
            ordMatrix.postScale(scalingRatio, scalingRatio)

            if (w / ww.toFloat() < h / wh.toFloat()) {
                // With the 1000x800 example, the scaled watermark is 400 high, so (800 - 400) / 2
                // gives a top offset of 200.
                ordMatrix.postTranslate(0f, (h - wh * scalingRatio) / 2 )
            } else {
                ordMatrix.postTranslate((w - ww * scalingRatio) / 2, 0f)
            }

            canvas.drawBitmap(watermark, ordMatrix, wPnt)
            return result
        }
    }
}
