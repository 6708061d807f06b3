/*
 * Stand-in for CameraX core (androidx.camera.core; CameraX is not served by any registry here).
 * Only the types and members the app calls. A device's camera makes no frames of its own: a frame
 * reaches a bound ImageAnalysis only when ProcessCameraProvider.deliver is handed one (the
 * stand-in's own entry, for a test playing the camera; HomeArmingService's motion job needs it).
 * ImageProxy is an interface: whoever plays the camera supplies the frame.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Rect
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

interface CameraInfo {
    /** Degrees to turn the sensor's image to be upright at a Surface rotation (0..3). */
    fun getSensorRotationDegrees(relativeRotation: Int): Int
}

interface Camera {
    val cameraInfo: CameraInfo
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
    val planes: Array<PlaneProxy>
    val cropRect: Rect
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class ImageAnalysis private constructor(var targetRotation: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var target: Pair<Executor, Analyzer>? = null
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { target = executor to analyzer }

    fun clearAnalyzer() { target = null }

    /** Keep-only-latest: a frame that comes while the analyzer is busy, or with none set, is closed unseen. */
    internal fun offer(image: ImageProxy) {
        val (executor, analyzer) = target ?: return image.close()
        if (!busy.compareAndSet(false, true)) return image.close()
        executor.execute { try { analyzer.analyze(image) } finally { busy.set(false) } }
    }

    class Builder {
        private var rotation = 0
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setBackpressureStrategy(strategy: Int) = apply { require(strategy == STRATEGY_KEEP_ONLY_LATEST) }
        fun build() = ImageAnalysis(rotation)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

/** A camera preview use case; the stand-in has no surface to show frames on. */
class Preview private constructor() : UseCase() {
    class Builder {
        fun build() = Preview()
    }
}
