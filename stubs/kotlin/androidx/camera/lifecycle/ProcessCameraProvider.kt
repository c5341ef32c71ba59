// Stand-in for CameraX's ProcessCameraProvider (androidx.camera isn't served here): one provider per
// process, ready at once, binding ImageAnalysis use cases to the stand-in back camera.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: ImageAnalysis) {
        useCases.forEach { it.bind(lifecycleOwner) }
    }

    fun unbind(vararg useCases: ImageAnalysis) {
        useCases.forEach { it.unbind() }
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
