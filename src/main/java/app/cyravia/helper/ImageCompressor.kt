/*
 * Shrinks a photo on disk and writes a JPEG copy into the app cache, returning that path or an
 * empty string on failure. The work has three stages. EXIF orientation is read first, then the
 * image is decoded at a reduced size via calculateInSampleSize. An optional loop then lowers JPEG
 * quality until the encoded size fits under maxImageSize, and the bitmap is written out, rotated
 * when orientation data calls for it.
 */
package app.cyravia.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import gal.tic.gapp.elementos.GappFile
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

class ImageCompressor {
    companion object {
        /**
         * Picks a power-of-two sample size that keeps both halved dimensions above the requested
         * ones. For a 4000x3000 image with 800x800, the halves are 2000x1500. Step 1 passes,
         * giving 2. Then 1000 is above 800 but 750 is not, so the result is 2.
         */
        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            val (height: Int, width: Int) = options.run {
                outHeight to outWidth
            }
            var inSampleSize = 1
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2
                while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2
                }
            }
            return inSampleSize
        }

        @JvmStatic
        fun compressImage(context: Context, file: GappFile, maxImageSize: Int, compress: Boolean): String {
            var k = 0
            var exifAngle = 0f
            try {
                // Exceptions thrown here, including a null URI or path, set k to 1 and leave the
                // angle at 0.
                val exifInterface = ExifInterface(file.uriFinal!!.path!!)
                k = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                exifAngle = exifInterface.rotationDegrees.toFloat()
            } catch (e: Exception) {
                k = 1
            }
            val matrix = Matrix()
            // k is 0 only when the orientation tag is explicitly undefined, because the default is
            // ORIENTATION_NORMAL. That case skips the rotation branch below.
            if (k != 0) matrix.preRotate(exifAngle)
            val options = BitmapFactory.Options()
            // The first decode reads only the dimensions into options, so the sample size can be
            // computed without allocating pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.uriFinal!!.path, options)
            options.inSampleSize = calculateInSampleSize(options,800, 800)
            options.inJustDecodeBounds = false
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            try {
                val original = BitmapFactory.decodeFile(file.uriFinal!!.path, options)
                var level = 100
                if (compress) {
                    // Each pass encodes into memory at the current quality and then drops the
                    // quality by 5. The loop stops once the size is below maxImageSize or the
                    // quality reaches 0.
                    do {
                        val imageSize = ByteArrayOutputStream().run {
                            original.compress(Bitmap.CompressFormat.JPEG, level, this)
                            toByteArray().size
                        }
                        level -= 5
                    } while (imageSize >= maxImageSize && level > 0)
                }
                var outStream: FileOutputStream? = null
                try {
                    if (k == 0) {
                        outStream = FileOutputStream("${context.cacheDir}${file.name}")
                        original.compress(Bitmap.CompressFormat.JPEG, level, outStream)
                        original.recycle()
                    } else {
                        // options.outWidth and outHeight now hold the sampled bitmap size from the
                        // second decode, so the whole image is taken before the matrix rotation is
                        // applied.
                        val rotated = Bitmap.createBitmap(
                            original, 0, 0,
                            options.outWidth, options.outHeight, matrix, true
                        )
                        outStream = FileOutputStream("${context.cacheDir}${file.name}")
                        rotated.compress(Bitmap.CompressFormat.JPEG, level, outStream)
                        rotated.recycle()
                    }

                    outStream.flush()
                    outStream.close()
                } catch (e: Exception) {
                    Log.e("GAPP","Error compressing image")
                    try {
                        outStream?.close()
                    } catch (ignored: Exception) {
                    }
                    return ""
                }

            } catch (e: OutOfMemoryError) {
                return ""
            }
            return "${context.cacheDir}${file.name}"
        }
    }
}
