// Stand-in for CameraX's camera-lifecycle (see androidx/camera/core/CameraCore.kt): the provider is
// ready at once, and binding use cases opens no camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    fun unbindAll() {}

    /**
     * This returns nothing, whereas CameraX's bindToLifecycle returns the bound Camera.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?) {}

    companion object {
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(ProcessCameraProvider())
    }

    private class Ready<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
        override fun cancel(mayInterrupt: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
    }
}
