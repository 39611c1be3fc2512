// Stand-in for CameraX's camera-core, served here only in versions that need a newer AndroidX than
// this build links against; no camera can be had here either. Only the members PhotoActivity calls:
// there is no real camera, and a capture hands the callback one plain grey JPEG frame.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    /** There are no camera frames to stream to the provider. */
    fun setSurfaceProvider(provider: SurfaceProvider) {}

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val buffer: ByteBuffer
    }
}

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
    }

    /** The frame is a 640x480 grey JPEG in one plane, upright, handed over on executor. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        frame.recycle()
        val image = object : ImageProxy {
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(jpeg)
            })
            override val imageInfo = object : ImageInfo {
                override val rotationDegrees = 0
            }
            override fun close() {}
        }
        executor.execute { callback.onCaptureSuccess(image) }
    }

    class Builder {
        fun build() = ImageCapture()
    }
}
