/*
 * Stand-in for CameraX video (androidx.camera.video; CameraX is not served by any registry here).
 * Only the types and members the app calls. There is no encoder or microphone here: a recording
 * writes to its file the raw plane bytes of the frames the camera is handed while it runs
 * (ProcessCameraProvider.deliver), and no audio. It finalizes on stop(), or when the next frame
 * would pass the file size limit; a recording that got no frame finalizes with an error.
 */
package androidx.camera.video

import android.content.Context
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        @JvmField val SD = Quality()
    }
}

class QualitySelector private constructor() {
    companion object {
        fun from(quality: Quality) = QualitySelector()
    }
}

class FileOutputOptions private constructor(val file: File, val fileSizeLimit: Long) {
    class Builder(private val file: File) {
        private var limit = 0L
        fun setFileSizeLimit(bytes: Long) = apply { limit = bytes }
        fun build() = FileOutputOptions(file, limit)
    }
}

open class VideoRecordEvent internal constructor() {
    class Finalize internal constructor(val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_FILE_SIZE_LIMIT_REACHED = 1
            const val ERROR_DURATION_LIMIT_REACHED = 2
            internal const val ERROR_NO_VALID_DATA = 3
        }
    }
}

class VideoCapture<T> private constructor(val output: T, var targetRotation: Int) : UseCase() {
    class Builder<T>(private val output: T) {
        private var rotation = 0
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun build() = VideoCapture(output, rotation)
    }
}

class Recorder private constructor() {
    private var active: Recording? = null

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(this, options)

    internal fun begin(recording: Recording) = synchronized(this) { check(active == null) { "A recording is already running" }; active = recording }

    internal fun write(image: ImageProxy) { synchronized(this) { active }?.write(image) }

    internal fun ended(recording: Recording) = synchronized(this) { if (active === recording) active = null }

    class Builder {
        fun setQualitySelector(selector: QualitySelector) = apply { }
        fun build() = Recorder()
    }
}

class PendingRecording internal constructor(private val recorder: Recorder, private val options: FileOutputOptions) {
    fun withAudioEnabled() = this

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>) =
        Recording(recorder, options, executor, listener).also(recorder::begin)
}

class Recording internal constructor(
    private val recorder: Recorder,
    private val options: FileOutputOptions,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private var out: FileOutputStream? = FileOutputStream(options.file)
    private var written = 0L

    @Synchronized internal fun write(image: ImageProxy) {
        val stream = out ?: return
        val bytes = image.planes.map { plane -> plane.buffer.duplicate().let { ByteArray(it.remaining()).also(it::get) } }
        val size = bytes.sumOf { it.size.toLong() }
        if (options.fileSizeLimit > 0 && written + size > options.fileSizeLimit) return finish(VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED)
        bytes.forEach(stream::write)
        written += size
    }

    fun stop() = finish(if (written > 0) VideoRecordEvent.Finalize.ERROR_NONE else VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA)

    @Synchronized private fun finish(error: Int) {
        val stream = out ?: return
        out = null
        stream.close()
        recorder.ended(this)
        executor.execute { listener.accept(VideoRecordEvent.Finalize(error)) }
    }
}
