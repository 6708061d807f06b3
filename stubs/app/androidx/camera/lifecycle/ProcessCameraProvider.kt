/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle; CameraX is not served
 * by any registry here). Only the members the app calls, plus deliver: the camera has no frames of
 * its own, so a test playing the camera hands it each frame, which goes to the bound video
 * recording and then to the bound ImageAnalysis. One provider per application; the camera's
 * sensor sits at 0 degrees.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.video.Recorder
import androidx.camera.video.VideoCapture
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArrayList<UseCase>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filter { it !in bound }.forEach(bound::add)
        return object : Camera {
            override val cameraInfo = object : CameraInfo {
                override fun getSensorRotationDegrees(relativeRotation: Int) = (360 - relativeRotation * 90) % 360
            }
        }
    }

    fun unbind(vararg useCases: UseCase) { bound.removeAll(useCases.toSet()) }

    /** The camera's next frame (stand-in only). Unbound, it is closed unseen. */
    fun deliver(image: ImageProxy) {
        bound.forEach { (it as? VideoCapture<*>)?.output?.let { output -> (output as? Recorder)?.write(image) } }
        bound.filterIsInstance<ImageAnalysis>().firstOrNull()?.offer(image) ?: image.close()
    }

    companion object {
        private val providers = WeakHashMap<Context, ProcessCameraProvider>()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = synchronized(providers) { providers.getOrPut(context.applicationContext) { ProcessCameraProvider() } }
            return ResolvableFuture.create<ProcessCameraProvider>().apply { set(provider) }
        }
    }
}
