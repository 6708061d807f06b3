/*
 * Runs a foreground service that, while home arming is on and the camera is not in use elsewhere,
 * binds CameraX analysis and video use cases, samples frames for motion and records
 * video-and-audio clips of up to 30 seconds. onStartCommand checks the prerequisites and enters
 * the foreground. It then starts a main-thread loop that runs every 500 ms to bind or unbind the
 * camera, refresh the notification, and prune and sync clips. The analyzer runs on a single worker
 * thread and posts clip starts to the main handler. The Finalize event undoes each clip's setup.
 * Detector calls that change its state are wrapped in synchronized on the detector, because both
 * threads use it.
 */
package home.garrizo

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.OrientationEventListener
import android.view.Surface
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeArmingService : Service(), LifecycleOwner {
    /**
     * Implementing LifecycleOwner lets bindToLifecycle tie the use cases to this service. The
     * state moves to CREATED in onCreate, STARTED after entering the foreground, and DESTROYED in
     * onDestroy.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    private val engine: Engine get() = (application as GarrizoApp).engine
    private val arming: HomeArming get() = engine.arming
    /**
     * Main.immediate keeps the loop, clip handling and field updates on the main thread.
     * SupervisorJob keeps a failing sync child from cancelling the supervisor loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Single analyzer thread, so frames are processed one at a time; it is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var video: VideoCapture<Recorder>? = null
    private var detector: RoomAwarenessEngine? = null
    private var recording: Recording? = null
    /**
     * Set only after startForeground succeeds; every later non-stop start command is then ignored.
     */
    private var requested = false
    /**
     * True while the provider future is pending, so the loop does not start a second bind.
     */
    private var binding = false
    /**
     * Set when binding throws; it blocks retries until the loop sees shouldRun false and clears
     * it.
     */
    private var failed = false
    private var destroyed = false
    private var desiredRotation = Surface.ROTATION_0
    /**
     * Sensor rotation for each Surface rotation index 0..3, replaced after binding; it is indexed
     * by the frame target when a clip starts.
     */
    private var cameraDegrees = listOf(0, 90, 180, 270)
    /**
     * Held from reserveConversation until the clip finalizes or fails to start.
     */
    private var audioLease: Long? = null
    private var activeFile: File? = null
    /**
     * Starting at 0 means the first loop pass normally runs cleanup at once, because
     * elapsedRealtime counts from boot.
     */
    private var lastCleanup = 0L
    private var syncing = false
    /**
     * Lazy, so the listener exists only once it is enabled after binding or disabled in
     * unbindCamera.
     */
    private val orientation by lazy { object : OrientationEventListener(this) { override fun onOrientationChanged(degrees: Int) { desiredRotation = RecordingOrientation.target(degrees, desiredRotation); applyOrientation() } } }
    /**
     * Posted 30 s after a clip starts and removed on Finalize, so it only ends a clip that is
     * still running.
     */
    private val stopClip = Runnable { recording?.stop() }

    // Rotation changes are deferred while a clip is recording or the detector is busy.
    private fun applyOrientation() {
        // Also returns when the rotation already matches, so the loop can call this every pass
        // without rebaselining each time.
        if (recording != null || detector?.busy == true || analysis?.targetRotation == desiredRotation) return
        analysis?.targetRotation = desiredRotation
        video?.targetRotation = desiredRotation
        // Rebaselining after a rotation makes the detector compare later frames against frames
        // taken at the new rotation.
        detector?.let { synchronized(it) { it.rebaseline() } }
    }

    private fun notification(): Notification {
        // The separate request codes 410 and 411 keep the two PendingIntents distinct. The stop
        // intent comes back through onStartCommand's STOP_ARMING branch.
        val open = PendingIntent.getActivity(this, 410, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 411, Intent(this, HomeArmingService::class.java).setAction("STOP_ARMING"), PendingIntent.FLAG_IMMUTABLE)
        // The title prefers recording, then armed, then ready.
        val status = arming.state.value
        return Notification.Builder(this, "home-arming")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle(if (status.recording) "Garrizo: recording video and audio" else if (status.armed) "Garrizo: ARMED" else "Garrizo: arming ready, camera off")
            .setContentText(if (status.armed) "Motion clips enabled; intercom disabled" else "Waiting for an arm command")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Disable arming", stop).build())
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        val manager = getSystemService(NotificationManager::class.java)
        // The channel id must match the "home-arming" id used by Notification.Builder.
        manager.createNotificationChannel(NotificationChannel("home-arming", "Home arming and recordings", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is handled before the requested check, so it works even after the
        // service has started.
        if (intent?.action == "STOP_ARMING") {
            arming.disable()
            stopSelf()
            return START_NOT_STICKY
        }
        if (requested) return START_NOT_STICKY
        val store = engine.store
        // Both camera and microphone permissions must be granted. They are checked before
        // startForeground, which is given the camera and microphone foreground types.
        val prerequisites = store.role == "STATION" && store.root.isNotEmpty() && listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!prerequisites) {
            arming.detail("Station setup and camera/microphone permission are required")
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Notification id 41 is reused by the loop's notify calls to replace this
            // notification. The foreground types are passed only on API 30 and above.
            ServiceCompat.startForeground(this, 41, notification(), if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
            requested = true
            lifecycleRegistry.currentState = Lifecycle.State.STARTED
            arming.enable()
            arming.ready(true)
            // Supervisor loop: keeps the camera bound while armed, refreshes the notification and prunes clips.
            scope.launch {
                var lastNotification = ""
                while (isActive) {
                    arming.tick()
                    val shouldRun = arming.armed && !arming.cameraInUse.value
                    // Binds only when no bind is pending, nothing is bound yet, and no earlier
                    // attempt failed.
                    if (shouldRun && !binding && analysis == null && !failed) bindCamera()
                    // Clearing failed when arming stops lets a later arm retry binding.
                    if (!shouldRun) { failed = false; unbindCamera() } else applyOrientation()
                    val status = arming.state.value
                    // The notification is reissued only when this key changes. For example, a
                    // detail change from settling to monitoring triggers one notify; identical
                    // passes trigger none.
                    val notificationState = "${status.armed}/${status.recording}/${status.detail}"
                    if (notificationState != lastNotification) { getSystemService(NotificationManager::class.java).notify(41, notification()); lastNotification = notificationState }
                    // Runs at most once every 60 s. Cleanup runs on IO and is given the clip being
                    // written, and then an upload is started.
                    if (SystemClock.elapsedRealtime() - lastCleanup > 60_000L) { lastCleanup = SystemClock.elapsedRealtime(); withContext(Dispatchers.IO) { arming.cleanup(activeFile) }; syncClips() }
                    delay(500)
                }
            }
        } catch (error: Exception) {
            // If startForeground throws, requested stays false, so a later start command can try
            // again.
            arming.detail("Open the station app to prepare arming: ${error.javaClass.simpleName}")
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun bindCamera() {
        binding = true
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // Cleared first so that every exit path, including an early return, allows the loop to
            // retry.
            binding = false
            // Arming may have changed while the provider future was pending.
            if (destroyed || !arming.armed || arming.cameraInUse.value) return@addListener
            try {
                val boundProvider = future.get()
                provider = boundProvider
                // The initial target rotation comes from the default display, falling back to
                // ROTATION_0.
                desiredRotation = getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: Surface.ROTATION_0
                // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so motion checks never
                // queue up.
                val imageAnalysis = ImageAnalysis.Builder().setTargetRotation(desiredRotation).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                val recorder = Recorder.Builder().setQualitySelector(QualitySelector.from(Quality.SD)).build()
                val videoCapture = VideoCapture.Builder(recorder).setTargetRotation(desiredRotation).build()
                val motionDetector = RoomAwarenessEngine(intervalMs = 1000L, cooldownMs = 5000L, startupMs = 8000L).also { it.start(); detector = it }
                // Starts true so the first non-settling sample posts the monitoring detail exactly
                // once.
                var armedStatusSent = true
                imageAnalysis.setAnalyzer(executor) { frame ->
                    try {
                        val now = SystemClock.elapsedRealtime()
                        // Skipped frames are still closed in the finally block.
                        if (!arming.armed || motionDetector.busy || arming.state.value.recording || !motionDetector.eligible(now)) return@setAnalyzer
                        // Downsample the luma plane of the crop area to the detector's grid.
                        val plane = frame.planes[0]; val buffer = plane.buffer; val crop = frame.cropRect
                        val pixels = IntArray(motionDetector.width * motionDetector.height)
                        for (i in pixels.indices) {
                            // Maps each grid cell to a source pixel by integer scaling. For
                            // example, with a grid width of 32 and a 640-wide crop at left 0,
                            // column 5 reads x = 5*640/32 = 100.
                            val sx = crop.left + (i % motionDetector.width) * crop.width() / motionDetector.width
                            val sy = crop.top + (i / motionDetector.width) * crop.height() / motionDetector.height
                            // The byte offset uses rowStride and pixelStride, and masking with
                            // 0xFF turns the signed byte into 0..255.
                            pixels[i] = buffer.get(sy * plane.rowStride + sx * plane.pixelStride).toInt() and 0xFF
                        }
                        val sample = synchronized(motionDetector) { motionDetector.sample(pixels, now) }
                        if (sample.reason == "CAMERA_SETTLING") arming.detail("ARMED - camera settling; motion recording begins after 8 seconds") else if (armedStatusSent) { armedStatusSent = false; arming.detail("ARMED - monitoring motion; intercom disabled") }
                        if (sample.reason == "CHANGE_DETECTED") {
                            // The thumbnail is best effort; a capture failure gives null and no
                            // JPEG is written.
                            val thumbnail = runCatching { MotionThumbnail.capture(frame) }.getOrNull()
                            val frameTarget = RecordingOrientation.targetForFrame(frame.imageInfo.rotationDegrees, cameraDegrees)
                            // Recording state lives on the main thread, so the clip start is
                            // posted rather than run on the analyzer thread.
                            handler.post { startClip(motionDetector, thumbnail, frameTarget) }
                        }
                    } catch (error: Exception) { arming.detail("Motion comparison failed: ${error.javaClass.simpleName}") }
                    finally { frame.close() }
                }
                val camera = boundProvider.bindToLifecycle(this, VisionCameraSettings.selector(this), imageAnalysis, videoCapture)
                analysis = imageAnalysis; video = videoCapture
                // Sensor rotation is read for each of the four Surface rotations of the bound
                // camera.
                cameraDegrees = (0..3).map { camera.cameraInfo.getSensorRotationDegrees(it) }
                if (orientation.canDetectOrientation()) orientation.enable()
                arming.detail("ARMED - motion monitoring; video + audio clips; intercom disabled")
            } catch (error: Exception) { failed = true; unbindCamera(); arming.detail("ARMED but camera failed: ${error.message}. Disarm and retry.") }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startClip(motion: RoomAwarenessEngine, thumbnail: ByteArray?, frameTarget: Int) {
        // Each refusal calls finish(false), so the detector leaves its busy state without a saved
        // clip.
        if (!arming.armed || arming.cameraInUse.value || recording != null || video == null) { synchronized(motion) { motion.finish(false) }; return }
        if (engine.localVoiceSpeaking) { synchronized(motion) { motion.finish(false) }; return }
        // Hands-free capture is paused before the microphone is reserved; cooldown is called on
        // Finalize.
        engine.handsFree.pauseCapture()
        val lease = engine.audio.reserveConversation()
        if (lease == null) { synchronized(motion) { motion.finish(false) }; arming.detail("Motion detected; microphone busy, clip skipped"); return }
        audioLease = lease
        try {
            arming.cleanup()
            // At least 256 MiB must be free before a clip starts.
            if (arming.directory.usableSpace <= 256L * 1024 * 1024) throw IllegalStateException("Storage low; recording paused")
            // The timestamp plus a UUID keeps names unique; the thumbnail shares the same stem
            // with a .jpg extension.
            val file = File(arming.directory, "motion-${System.currentTimeMillis()}-${UUID.randomUUID()}.mp4")
            activeFile = file; arming.activeClip = file.name
            thumbnail?.let { File(arming.directory, "${file.nameWithoutExtension}.jpg").writeBytes(it) }
            val capture = video!!
            // Rotation comes from the triggering frame rather than desiredRotation, which stays
            // frozen while recording.
            capture.targetRotation = frameTarget
            val front = VisionCameraSettings.front(this)
            Log.i("GarrizoOrientation", "front=$front target=$frameTarget sensorToTarget=${cameraDegrees[frameTarget]} physicalTarget=$desiredRotation file=${file.name}")
            // Files are capped at 64 MiB with audio enabled; reaching the cap finalizes the clip.
            val pending = capture.output.prepareRecording(this, FileOutputOptions.Builder(file).setFileSizeLimit(64L * 1024 * 1024).build()).withAudioEnabled()
            // Events arrive on the main executor, and only Finalize is handled.
            recording = pending.start(ContextCompat.getMainExecutor(this)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    handler.removeCallbacks(stopClip); recording = null; activeFile = null
                    audioLease?.let(engine.audio::releaseCommand); audioLease = null
                    engine.handsFree.cooldown()
                    arming.recording(false)
                    // The detector is told whether the clip succeeded and is rebaselined so the
                    // recording itself is not seen as motion.
                    synchronized(motion) { motion.finish(!event.hasError()); motion.rebaseline() }
                    // Hitting the size or duration limit still leaves a usable clip.
                    if (event.hasError() && event.error != VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED && event.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) { file.delete(); File(arming.directory, "${file.nameWithoutExtension}.jpg").delete(); arming.detail("Clip failed (code ${event.error}); check station camera/microphone") } else { arming.clipSaved(file); arming.detail(if (arming.armed) "ARMED - clip saved; monitoring motion" else "Disarmed - clip saved; camera off") }
                    arming.activeClip = null; arming.cleanup(); syncClips()
                    // Unbinding that was deferred during recording happens here.
                    if (!arming.armed || arming.cameraInUse.value || destroyed) unbindCamera()
                }
            }
            arming.recording(true)
            arming.detail("ARMED - recording video and audio (up to 30 seconds)")
            // The 30 s limit is enforced by the stopClip timer.
            handler.postDelayed(stopClip, 30_000)
        } catch (error: Exception) {
            // Removes any partial clip and its thumbnail, then undoes the lease, recording flag
            // and detector state in turn.
            activeFile?.let { File(arming.directory, "${it.nameWithoutExtension}.jpg").delete(); it.delete() }
            activeFile = null; arming.activeClip = null
            audioLease?.let(engine.audio::releaseCommand); audioLease = null
            arming.recording(false)
            synchronized(motion) { motion.finish(false) }
            arming.detail("Recording failed: ${error.message}")
        }
    }

    private fun syncClips() {
        // Prevents overlapping uploads; the flag is cleared in finally, even if the upload throws.
        if (syncing) return
        syncing = true
        scope.launch { try { withContext(Dispatchers.IO) { MotionClipSync.upload(engine) } } finally { syncing = false } }
    }

    // While a clip is recording, only stop it; the finalize handler unbinds afterwards.
    private fun unbindCamera() { if (recording != null && !destroyed) { recording?.stop(); return }; orientation.disable(); recording?.stop(); detector?.let { synchronized(it) { it.stop() } }; detector = null; analysis?.clearAnalyzer(); analysis?.let { provider?.unbind(it) }; video?.let { provider?.unbind(it) }; analysis = null; video = null }
    /**
     * destroyed is set first so pending bind listeners and Finalize handlers see it. The scope and
     * timer are cancelled before teardown.
     */
    override fun onDestroy() { destroyed = true; scope.cancel(); handler.removeCallbacks(stopClip); unbindCamera(); executor.shutdown(); arming.ready(false); lifecycleRegistry.currentState = Lifecycle.State.DESTROYED; super.onDestroy() }
    /**
     * Started-only service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
