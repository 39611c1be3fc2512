// Stand-in for CameraX's camera-view (see androidx/camera/core/CameraCore.kt): the preview area,
// which with no camera shows only its own background.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
