/*
 * Drives on-device wake-phrase listening on Android by routing each tick to one of three paths:
 * the buffered recognizer on Android 13+ when the provider is ANDROID, a triggered mode where a
 * silent speech detector must fire before the loop recognizes, or the plain StationWakeLoop. The
 * anonymous StationWakeHost supplies the loop's clock, microphone reservation, sessions, telemetry
 * and wake callbacks, while tick, suspend, reset and the test calls steer it. Events go to a local
 * JSONL log only while telemetry is enabled. Repeated telemetry per stage/detail is throttled to
 * once a minute, except WAKE_MATCHED.
 */
package home.garrizo

import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AndroidStationWake(
    private val engine: Engine,
    private val onWake: (phrase: String, command: String, latencyMs: Long) -> Unit,
    private val refresh: () -> Unit,
) {
    private val buffered = BufferedWake(engine, onWake)
    private val main = Handler(Looper.getMainLooper())
    private val power = engine.context.getSystemService(PowerManager::class.java)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main.immediate runs a
     * launch at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val localLog = IdleRecognitionLog(File(engine.context.filesDir,
        "diagnostics/android-idle-recognizer.jsonl"))
    /**
     * sessionId stays "none" until the first session, so earlier local events are grouped under
     * that value.
     */
    private var sessionId = "none"; private var sessionProvider = LocalRecognition.UNAVAILABLE
    private val silent = SilentSpeechCapture(engine, scope)
    /**
     * A non-null triggerFailure stops tick from restarting the silent detector until reset or a
     * mode change clears it.
     */
    private var triggeredMode = false; private var triggerFailure: String? = null
    /**
     * triggerAt is the elapsed time of the last speech detection, used for latency details;
     * silentRetryAt is the earliest time the detector may restart after a miss.
     */
    private var triggerAt = 0L; private var silentRetryAt = 0L
    /**
     * The recognize lambda reads loop only when invoked, so it runs after loop is built.
     */
    private val triggerGate: SpeechTriggerGate = SpeechTriggerGate(
        release = { silent.stop() },
        start = { loop.speechTrigger(); refresh() },
    )
    fun localEvent(stage: String, detail: String = "") {
        if (engine.telemetry.state.value.enabled)
            localLog.record(sessionId, stage, detail, SystemClock.elapsedRealtime())
    }
    /**
     * The copy is written to cacheDir and the callback is posted to the main thread.
     */
    fun exportLog(done: (File?) -> Unit) = localLog.export(File(engine.context.cacheDir,
        "android-idle-recognizer.jsonl")) { main.post { done(it) } }

    // Last telemetry time per stage/detail pair; repeats are reported at most once a minute.
    private val lastEvents = mutableMapOf<String, Long>()

    val testRunning = MutableStateFlow(false)
    val resultStatus = MutableStateFlow("Explicit test captures bounded recognition candidates only; no audio.")
    val panel = MutableStateFlow("Android on-device experiment waiting")

    private val loop = StationWakeLoop(object : StationWakeHost {
        override fun now() = SystemClock.elapsedRealtime()
        override fun available() = PhoneRecognition.provider(engine.context) != LocalRecognition.UNAVAILABLE
        // The loop's yield request runs on the main thread; off-main callers block for up to 1.5 s
        // through onMain.
        override fun reserve(yield: () -> Boolean): Long? = engine.audio.reserveWake { onMain(yield) }
        override fun release(token: Long) = engine.audio.releaseWake(token)
        // Each session gets a fresh UUID; the captured id keeps logging this session's events
        // under its own id after a newer session replaces sessionId.
        override fun session(): IdleRecognitionSession {
            sessionId = UUID.randomUUID().toString()
            val id = sessionId
            sessionProvider = PhoneRecognition.provider(engine.context)
            return AndroidIdleSession(engine.context, wakeName = engine.store.name, provider = sessionProvider,
                maxResults = engine.handsFree.deviceWakeSensitivity.candidateLimit) { stage, detail ->
                if (engine.telemetry.state.value.enabled)
                    localLog.record(id, stage, detail, SystemClock.elapsedRealtime())
                // In triggered mode, listener start and readiness are also logged with the delay
                // since speech was detected.
                if (triggeredMode && stage in setOf("START_LISTENING_REQUESTED", "READY_FOR_SPEECH"))
                    localEvent(if (stage == "READY_FOR_SPEECH") "ANDROID_READY" else "ANDROID_LISTENER_STARTED",
                        "sinceSpeechMs=${SystemClock.elapsedRealtime() - triggerAt}")
            }
        }
        override fun screenOn() = power.isInteractive
        override fun event(stage: String, detail: String) {
            // A RESULT detail containing matched=false counts as a rejected wake.
            if (stage == "RESULT" && detail.contains("matched=false")) engine.handsFree.rejectedWake()
            // Errors whose detail begins with code=6; or code=7; are not passed to wakeError,
            // though they are still logged and sent below.
            if (stage == "ERROR" && !detail.startsWith("code=6;") && !detail.startsWith("code=7;"))
                engine.handsFree.wakeError(detail)
            // Terminal stages release the gate, which lets tick return to the silent detector.
            if (triggeredMode && stage in setOf("RESULT", "ERROR", "UNAVAILABLE")) triggerGate.completed()
            // AVAILABLE is never logged locally, and a code=1000 error is logged as
            // WATCHDOG_TIMEOUT.
            if (stage != "AVAILABLE") localEvent(if (stage == "ERROR" &&
                detail.startsWith("code=1000;")) "WATCHDOG_TIMEOUT" else stage, detail)
            val key = "$stage:$detail"
            val now = now()
            // The default of -60000 lets a key's first event through. Example: "RESULT:x" sent at
            // 100000 and repeated at 130000 gives 30000 < 60000, so the repeat is dropped.
            if (stage != "WAKE_MATCHED") {
                val last: Long = lastEvents[key] ?: -60_000L
                if (now - last < 60_000L) return
            }
            // Past 100 keys the whole map is cleared, which resets throttling for every key.
            if (lastEvents.size > 100) lastEvents.clear()
            lastEvents[key] = now
            engine.telemetry.wakeFlow("engine=ANDROID_ON_DEVICE;stage=$stage;" +
                "screen=${if (screenOn()) "ON" else "OFF"};$detail")
        }
        // A wake without phrase details reports the fixed phrase, an empty command and -1 latency.
        override fun wake() = onWake("Garrizo", "", -1L)
        override fun wakePhrase(phrase: String, command: String, latencyMs: Long) = onWake(phrase, command, latencyMs)
        override fun wakeCommand(text: String) = engine.handsFree.deviceWakeSensitivity
            .command(text, engine.store.name)
        override fun wakeCandidateLimit() = engine.handsFree.deviceWakeSensitivity.candidateLimit
        // Only Whisper sessions keep the idle recognizer open.
        override fun keepIdleOpen() = sessionProvider == LocalRecognition.WHISPER
        override fun resumed() = engine.commandRuntime.wakeFlow.resumed("ANDROID_ON_DEVICE")
        override fun diagnostic() = AndroidWakeDiagnostic(
            startedAt = Instant.now().toString(),
            began = now(),
            available = available(),
            locale = Locale.getDefault().toLanguageTag(),
            services = runCatching {
                // Lists the services answering the RecognitionService intent, sorted; an exception
                // yields an empty list.
                engine.context.packageManager.queryIntentServices(
                    Intent("android.speech.RecognitionService"), 0)
                    .map { "${it.serviceInfo.packageName}/${it.serviceInfo.name}" }.sorted()
            }.getOrDefault(emptyList()),
            api = Build.VERSION.SDK_INT)
        // testRunning clears at once, while the save runs on scope and the status text reports
        // whether telemetry accepted the result.
        override fun diagnosticFinished(result: JSONObject) {
            testRunning.value = false
            scope.launch { resultStatus.value = if (runCatching {
                engine.telemetry.speechResult(result)
            }.getOrDefault(false))
                "Android wake result saved for priority upload (${result.getString("reason")})."
            else "Result could not be saved; check telemetry/storage." }
        }
        override fun speechTimeoutMs() = 60_000L
    })

    /**
     * The microphone counts as owned while any of the loop token, the silent detector or the
     * buffered recognizer holds it.
     */
    val ownsMicrophone get() = loop.token != null || silent.ownsMicrophone || buffered.ownsMicrophone
    val testing get() = loop.testing
    /**
     * The precedence mirrors tick's routing, so the text describes the path that is actually
     * running.
     */
    val status get() = when {
        triggeredMode && triggerGate.waiting -> "Listening locally · silent speech detector"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !testing && PhoneRecognition.provider(engine.context) ==
            LocalRecognition.ANDROID -> buffered.status
        else -> loop.status
    }
    val instruction get() = loop.instruction

    // Runs the action on the main thread, waiting up to 1.5 s for its result when called from elsewhere.
    private fun onMain(action: () -> Boolean): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return action()
        val done = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        // The finally block counts the latch down even if the action throws; a timeout returns
        // false even if the action finishes later.
        main.post { try { ok.set(action()) } finally { done.countDown() } }
        return try {
            done.await(1_500, TimeUnit.MILLISECONDS) && ok.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
    }
    /**
     * Evaluation stops at the first stop that returns false, so later parts stay running and false
     * is returned.
     */
    fun suspend(reason: String) = onMain { buffered.stop() && triggerGate.stop() && loop.suspend(reason) }
    /**
     * Posted asynchronously; clearing triggerFailure lets the next tick restart the silent
     * detector.
     */
    fun reset() { main.post { buffered.stop(); triggerFailure = null; loop.reset() } }

    fun tick(allowed: Boolean, reason: String, speechTriggered: Boolean = false) {
        // When not allowed, every path is stopped and the loop is told why.
        if (!allowed) { buffered.stop(); triggerGate.stop(); loop.tick(false, reason); testRunning.value = loop.testing; return }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !testing && PhoneRecognition.provider(engine.context) ==
            LocalRecognition.ANDROID) {
            if (!triggerGate.stop() || !loop.suspend("experiment_changed")) return
            buffered.tick(allowed); return
        }
        if (!buffered.stop()) return
        // Triggered mode is used when the caller reports speech, or when the provider is GOOGLE
        // outside a test.
        val triggered = speechTriggered || (!testing && PhoneRecognition.provider(engine.context) ==
            LocalRecognition.GOOGLE)
        if (triggeredMode != triggered) {
            // The mode changes only after both the gate and the loop stop; otherwise this tick
            // returns and the switch is retried on the next tick.
            if (!triggerGate.stop() || !loop.suspend("experiment_changed")) return
            triggeredMode = triggered; triggerFailure = null
        }
        if (!triggered) loop.tick(allowed, reason)
        else if (!allowed) { triggerGate.stop(); loop.tick(false, reason) }
        else if (triggerGate.android) loop.tick(true, reason)
        else if (!loop.blocked && triggerFailure == null && !triggerGate.waiting &&
            SystemClock.elapsedRealtime() >= maxOf(loop.restartAt, silentRetryAt)) {
            // An unavailable provider sets a failure, which blocks further detector starts.
            if (PhoneRecognition.provider(engine.context) == LocalRecognition.UNAVAILABLE)
                triggerFailure = "On-device recognition unavailable"
            else {
                // The gate enters waiting before the detector starts, so a detection callback
                // finds it waiting.
                triggerGate.waitForSpeech(); localEvent("RETURNED_TO_SILENT_DETECTOR")
                silent.start { detected, error, detectedAt ->
                    if (detected && triggerGate.waiting) {
                        // triggerAt feeds the sinceSpeechMs values logged by the session callback.
                        triggerAt = detectedAt
                        localEvent("SPEECH_TRIGGERED", "detectedElapsedMs=$detectedAt;releaseToDispatchMs=" +
                            "${SystemClock.elapsedRealtime() - detectedAt}")
                        triggerGate.trigger()
                    }
                    else {
                        // A miss or error frees the gate and defers restart by 3 s. Example:
                        // ending at 10000 means no restart before 13000 or loop.restartAt,
                        // whichever is later.
                        triggerGate.completed()
                        silentRetryAt = SystemClock.elapsedRealtime() + 3_000
                        // Only a non-empty error sets triggerFailure; a silent miss just retries
                        // later.
                        error.takeIf(String::isNotEmpty)?.let { triggerFailure = "Local detector: $it"
                            localEvent("SILENT_DETECTOR_ERROR", it) }
                    }
                }
            }
        }
        testRunning.value = loop.testing
        // The panel is rebuilt only while telemetry is enabled. In triggered mode, before the gate
        // hands over to the recognizer, it shows triggerFailure or the detector state; otherwise
        // it shows the loop status.
        if (engine.telemetry.state.value.enabled) panel.value =
            "Experimental Android on-device listener\n" +
                (if (triggeredMode && !triggerGate.android) triggerFailure ?: if (!loop.blocked) {
                    if (triggerGate.waiting) "Silent activity detector: say Hey Sillax"
                    else "Silent detector waiting / suspended"
                } else loop.status else loop.status) +
                "\nLocal log: diagnostics/android-idle-recognizer.jsonl (two bounded 256 KiB files) • write error: " +
                (localLog.error ?: "none") +
            "\nService-owned; final exact aliases only; no cloud fallback.\n" +
            "Android ringing controls deferred; existing Sherpa ringing/active-call controls retained."
    }

    /**
     * The buffered recognizer is stopped first; while loop.testing holds, tick skips the buffered
     * path.
     */
    fun startTest() { buffered.stop(); loop.startDiagnostic(); testRunning.value = loop.testing }
    /**
     * testRunning clears immediately instead of waiting for diagnosticFinished.
     */
    fun stopTest() { loop.stopDiagnostic(); testRunning.value = false }
}
