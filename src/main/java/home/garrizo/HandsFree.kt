/*
 * Runs the hands-free listener: a monitor coroutine calls update() every 250 ms, and update() asks
 * WakePolicy which WakeMode the device should be in. It then either starts a sherpa worker
 * (runWakeListener on the IO dispatcher) that reads the microphone or the call-tap channel, or
 * hands the idle case to AndroidStationWake. Both paths report hits to detected(), which answers
 * or declines a ringing call, opens incoming-call voice control, or hands a wake off to the
 * command listener. The shared capture, worker, mode and testGeneration fields let pauseCapture()
 * and test start/stop retire a running worker. A new one is started only after the old worker has
 * completed.
 */
package home.garrizo

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

class HandsFree(internal val engine: Engine) {
    /**
     * When the on-device recognizer reports a wake, the metrics keep the first 80 characters of
     * the phrase, the capture time, one more activation and a cleared error. The wake then goes
     * through detected() as a WAKE/GARRIZO hit from ANDROID_ON_DEVICE, carrying the trailing
     * command so the handoff can use it without a second listen.
     */
    val androidWake = AndroidStationWake(
        engine,
        { candidate, command, captured ->
            wakeMetrics.value = wakeMetrics.value.copy(
                lastPhrase = candidate.take(80),
                latencyMs = captured,
                activations = wakeMetrics.value.activations + 1,
                error = ""
            )
            detected(WakeMode.WAKE, "GARRIZO", "ANDROID_ON_DEVICE", command)
        },
        { update() }
    )

    /**
     * Every writer replaces the whole WakeMetrics value with a copy, so collectors always see a
     * complete snapshot.
     */
    val wakeMetrics = MutableStateFlow(WakeMetrics())
    /**
     * Posted by wakeCandidate() to blank the candidate text ten minutes after the most recent
     * candidate arrived.
     */
    private val clearWakeCandidate = Runnable {
        wakeMetrics.value = wakeMetrics.value.copy(candidate = "None")
    }

    /**
     * Microphone handle owned by one worker run and also reachable through the capture field, so
     * pauseCapture() and update() can shut it down from the main thread. The stopped flag lets
     * keepListening() end the loop even before cancellation reaches the worker. The recorder is
     * volatile because the IO worker sets it and publishPanel() reads it on the main thread.
     */
    internal class WakeCapture {
        val stopped = AtomicBoolean(false)
        @Volatile var recorder: AudioRecord? = null
        var echo: AcousticEchoCanceler? = null

        /**
         * Synchronized because both the worker's finally block and main-thread callers close the
         * same capture. Stop and echo-release errors are ignored. Nulling the recorder makes a
         * second call a no-op that reports success, and the result says whether the release step
         * itself threw.
         */
        @Synchronized
        fun close(): Boolean {
            stopped.set(true)
            runCatching { recorder?.stop() }
            runCatching { echo?.release() }
            echo = null
            return runCatching { recorder?.release(); recorder = null }.isSuccess
        }
    }

    /**
     * Shows at most two candidates joined by " | " and capped at 240 characters. For example,
     * ["garrizo", "sill ax", "six"] becomes "garrizo | sill ax", and an empty list shows "No words".
     * Each call cancels the pending clear and schedules it again for 600_000 ms.
     */
    fun wakeCandidate(candidates: List<String>, captureMs: Long) {
        val current = wakeMetrics.value
        val text = candidates.take(2).joinToString(" | ").take(240)
        wakeMetrics.value = current.copy(
            candidate = text.ifBlank { "No words" },
            captureMs = captureMs
        )
        main.removeCallbacks(clearWakeCandidate)
        main.postDelayed(clearWakeCandidate, 600_000)
    }

    fun rejectedWake() {
        wakeMetrics.value = wakeMetrics.value.copy(rejected = wakeMetrics.value.rejected + 1)
    }

    fun wakeError(error: String) {
        wakeMetrics.value = wakeMetrics.value.copy(error = error)
    }

    private val prefs = engine.context.getSharedPreferences("hands-free", Context.MODE_PRIVATE)
    private var keywordName = ""
    private var keywordPhones: String? = null
    private var callKeywordName = ""
    private var callKeywordPhones: String? = null

    /**
     * Caches the phone string for the current store name and reloads it only when that name
     * changes, so the listener can ask for it on every start without reading storage each time.
     */
    internal fun deviceKeyword(): String? {
        if (keywordName != engine.store.name) {
            keywordName = engine.store.name
            keywordPhones = DeviceKeywordWake.load(engine.context, keywordName)
        }
        return keywordPhones
    }

    /**
     * Same per-name cache as deviceKeyword(), but kept separately and loaded with the call flag
     * set, so wake phones and call phones never overwrite each other.
     */
    internal fun deviceCallKeyword(): String? {
        if (callKeywordName != engine.store.name) {
            callKeywordName = engine.store.name
            callKeywordPhones = DeviceKeywordWake.load(engine.context, callKeywordName, true)
        }
        return callKeywordPhones
    }

    /**
     * Changing sensitivity stops the running capture and re-evaluates at once. If the old worker
     * has not finished yet, update() returns early and the next monitor tick starts a listener
     * with the new setting.
     */
    var deviceWakeSensitivity: DeviceWakeSensitivity
        get() = DeviceWakeSensitivity.saved(prefs.getString("device-wake-sensitivity", null))
        set(value) {
            prefs.edit().putString("device-wake-sensitivity", value.name).apply()
            pauseCapture()
            update()
        }

    /**
     * Only a PERSONAL-role device with the one name checked here, compared without case, can use
     * speech-triggered wake or the acoustic diagnostic.
     */
    val speechTriggerEligible: Boolean
        get() = engine.store.role == "PERSONAL" && engine.store.name.equals("Robin", ignoreCase = true)

    /**
     * The stored preference counts only while the device is eligible, so an ineligible device
     * always reads false even if the flag was saved earlier.
     */
    var speechTriggeredEnabled: Boolean
        get() = speechTriggerEligible &&
            prefs.getBoolean("speechTriggeredAndroid", false)
        set(value) {
            pauseCapture()
            prefs.edit().putBoolean("speechTriggeredAndroid", value).apply()
            androidWake.reset()
        }

    /**
     * Defaults to on. Turning it off or on pauses capture and resets the on-device path, so the
     * next update() picks the listener afresh.
     */
    var androidStationEnabled: Boolean
        get() = prefs.getBoolean("androidStationExperiment", true)
        set(value) {
            prefs.edit().putBoolean("androidStationExperiment", value).apply()
            pauseCapture()
            androidWake.reset()
        }

    /**
     * The on-device test needs an eligible role, hands-free enabled and authorized, telemetry on,
     * and no recording, playback, command listening, local speech, conversation or non-idle floor.
     * Any sherpa test is stopped and its capture paused before the test starts, so only one path
     * holds the microphone.
     */
    fun startAndroidTest() {
        if (!StationWakeWords.eligible(engine.store.role, true) || !enabled ||
            !authorized || !engine.telemetry.state.value.enabled ||
            engine.audio.recording.get() || engine.audio.playing.get() ||
            engine.commandRuntime.voice.listening || engine.localVoiceSpeaking ||
            engine.conversations.state.value != null ||
            engine.floor.state.value.phase != IntercomPhase.IDLE
        ) {
            androidWake.resultStatus.value =
                "Test needs an idle device with hands-free and development telemetry enabled."
            return
        }
        stopTest()
        pauseCapture()
        androidWake.startTest()
    }
    /**
     * Main-thread scope under a SupervisorJob, so a failing worker or diagnostic child does not
     * cancel the monitor loop or its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val acousticDiagnostic = AcousticDiagnostic(engine, scope)
    internal val main = Handler(Looper.getMainLooper())
    private val power = engine.context.getSystemService(PowerManager::class.java)
    private val policy = WakePolicy()
    @Volatile internal var capture: WakeCapture? = null
    private var worker: Job? = null
    private var monitor: Job? = null
    val status = MutableStateFlow("Open Garrizo to enable microphone service")
    val diagnosticPanel = MutableStateFlow("Waiting for service")
    val testMode = MutableStateFlow<WakeMode?>(null)
    val testResultStatus = MutableStateFlow(
        "Completed tests automatically queue a compact result for the local development PC."
    )
    val phaseInstructions = MutableStateFlow("")
    /**
     * Long-lived counters, one per mode, used outside tests. A test instead writes into the fresh
     * counters of its own SpeechTestResult.
     */
    internal val counters = WakeMode.entries.associateWith { SpeechCounters() }
    @Volatile private var activeTest: SpeechTestResult? = null
    /**
     * Deadline on the elapsedRealtime clock. keepListening() and update() both end a test once it
     * passes.
     */
    @Volatile internal var testUntil = 0L
    /**
     * Bumped on every test start and stop. A worker snapshots it and stops when it changes, and
     * the delayed command handoff in detected() checks it through SpeechActionGate.
     */
    internal var testGeneration = 0L
    internal var detector: GarrizoWakeWord? = null
    @Volatile internal var initialization = "Not initialized"
    @Volatile internal var configuration = "Configuration available after initialization"
    @Volatile internal var inputFormat = "No microphone opened yet"
    /**
     * Call-tap buffer of 25 chunks. When a 26th arrives, the oldest is dropped and the END
     * discarded counter is incremented, so offerConversation() never blocks the audio path.
     */
    internal val control = Channel<ByteArray>(25, BufferOverflow.DROP_OLDEST) {
        counters.getValue(WakeMode.END).discarded.incrementAndGet()
    }
    /**
     * Mode that the most recent sherpa worker was started for. update() compares it with the
     * desired mode to decide whether to restart.
     */
    @Volatile private var mode = WakeMode.OFF
    @Volatile internal var phase = "Stopped"
    private var blockers = "Waiting for service"
    @Volatile internal var failure: String? = null
    @Volatile internal var authorized = false
    private var authorizationMessage = "Open Garrizo and allow microphone access to activate hands-free."
    /**
     * State for voice control of an incoming call: which call is ringing, how many listen attempts
     * it has had, when the next attempt may start, and which call an active listen belongs to.
     */
    private var ringingId: String? = null
    private var incomingAttempts = 0
    private var incomingRetryAt = 0L
    private var incomingCommandId: String? = null
    @Volatile internal var modelLoaded = false
    @Volatile internal var screenOff = false
    private var panelAt = 0L

    /**
     * The default depends on the device role. Disabling pauses capture at once. Any setter call
     * clears failure, which is how the toggle off/on that the status message mentions lets a
     * failed listener start again.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(
            "enabled",
            WakeConfig.defaultEnabled(engine.store.role)
        )
        set(value) {
            prefs.edit().putBoolean("enabled", value).apply()
            if (!value) pauseCapture()
            failure = null
            androidWake.reset()
        }

    /**
     * Runs only on an eligible, enabled, authorized and fully idle device. Both kinds of test and
     * the capture are stopped first. The diagnostic waits for the cancelled worker to finish, so
     * it never opens the microphone while the old recorder is still held.
     */
    fun startAcousticDiagnostic() {
        if (!speechTriggerEligible || !enabled || !authorized ||
            engine.audio.recording.get() || engine.audio.playing.get() ||
            engine.commandRuntime.voice.listening || engine.localVoiceSpeaking ||
            engine.conversations.state.value != null ||
            engine.floor.state.value.phase != IntercomPhase.IDLE
        ) {
            acousticDiagnostic.status.value =
                "Needs idle Robin with hands-free and microphone authorization enabled."
            return
        }
        stopTest()
        androidWake.stopTest()
        pauseCapture()
        scope.launch {
            worker?.join()
            acousticDiagnostic.start()
        }
    }

    /**
     * Starts a sherpa test that records counters only and takes no wake actions. It needs
     * telemetry on, a mode other than OFF, and an idle, enabled, authorized device.
     */
    fun startTest(
        selected: WakeMode,
        falseTrigger: Boolean = false,
        natural: Boolean = false,
        farField: Boolean = false
    ) {
        if (!engine.telemetry.state.value.enabled) {
            testResultStatus.value =
                "Enable development telemetry before starting an automatic result test."
            return
        }
        if (selected == WakeMode.OFF || !enabled || !authorized ||
            engine.conversations.state.value != null || engine.floor.state.value.phase != IntercomPhase.IDLE ||
            engine.audio.recording.get() || engine.audio.playing.get() ||
            engine.commandRuntime.voice.listening || engine.localVoiceSpeaking
        ) {
            diagnosticPanel.value =
                "Test needs idle audio, hands-free enabled and microphone service activated.\n${diagnosticPanel.value}"
            return
        }
        androidWake.stopTest()
        stopTest()
        pauseCapture()
        // Bumping the generation makes any running worker's keepListening() fail. update() then
        // starts a fresh worker in testMode with the new generation.
        testGeneration += 1
        testMode.value = selected
        // Far-field takes priority over natural, and otherwise the test runs one minute. For
        // example, farField = true with natural = true gives 300_000 ms, and natural alone gives
        // 190_000 ms.
        testUntil = SystemClock.elapsedRealtime() + when {
            farField -> 300_000
            natural -> 190_000
            else -> 60_000
        }
        // A new result object brings zeroed counters, which is what the "counters reset" status
        // refers to.
        activeTest = SpeechTestResult(selected, SystemClock.elapsedRealtime(), Instant.now().toString(), falseTrigger, natural, farField)
        testResultStatus.value =
            "Running $selected • counters reset • result will be queued automatically."
    }

    /**
     * Does nothing when no test is running. It clears activeTest and bumps the generation before
     * pausing, so the worker stops counting. The result is then written up to 2 s later, once the
     * old worker has exited or the wait times out. If telemetry returns false or throws, the
     * failure message is shown.
     */
    fun stopTest() {
        if (testMode.value == null) return
        val finished = activeTest
        activeTest = null
        val ended = SystemClock.elapsedRealtime()
        // Screen state is sampled at the moment the test stops and goes into the result JSON. This
        // local hides the field of the same name.
        val screenOff = !power.isInteractive
        val oldWorker = worker
        testGeneration += 1
        testMode.value = null
        pauseCapture()
        scope.launch {
            withTimeoutOrNull(2_000) { oldWorker?.join() }
            val result = finished ?: return@launch
            val saved = runCatching {
                engine.telemetry.speechResult(result.json(ended, screenOff))
            }.getOrDefault(false)
            testResultStatus.value = if (saved) {
                "${result.type} result saved for priority delivery • " +
                    "${result.counters.received.get()} chunks, ${result.counters.decoded.get()} decode steps."
            } else {
                "Result could not be saved: check telemetry setting and device storage."
            }
        }
    }
    private val commandRuntime get() = engine.commandRuntime
    private val callSignals get() = engine.callSignals
    private val conversations get() = engine.conversations
    private val telemetry get() = engine.telemetry
    private val diagnostics get() = engine.diagnostics
    private val floor get() = engine.floor
    private val audio get() = engine.audio
    private val engineStatus get() = engine.status

    /**
     * Each call refreshes authorization, but only one monitor loop ever runs. It polls update()
     * every 250 ms until stopService() cancels it.
     */
    fun startService(allowMicrophone: Boolean) {
        authorized = allowMicrophone
        if (monitor?.isActive == true) return
        monitor = scope.launch {
            while (isActive) {
                update()
                delay(250)
            }
        }
    }

    /**
     * Records why the microphone cannot be used. update() shows this message while authorization
     * stays false.
     */
    fun unavailable(reason: String) {
        authorized = false
        authorizationMessage = reason
        status.value = reason
        pauseCapture()
    }

    /**
     * Stops diagnostics and tests before dropping authorization and the monitor, then releases the
     * microphone, voice listening and the ring signal. The panel is published one last time so it
     * shows the stopped state.
     */
    fun stopService() {
        acousticDiagnostic.stop()
        androidWake.stopTest()
        stopTest()
        authorized = false
        monitor?.cancel()
        monitor = null
        pauseCapture()
        commandRuntime.voice.stop()
        callSignals.ring(null)
        publishPanel(SystemClock.elapsedRealtime())
    }

    /**
     * Silences both listener paths and starts a policy cooldown, so the next update() does not
     * reopen the microphone right away. A new worker starts only after the cancelled one
     * completes.
     */
    fun pauseCapture() {
        androidWake.suspend("audio_operation")
        capture?.close()
        worker?.cancel()
        cooldown()
        phase = "Suspended"
    }

    fun cooldown() {
        policy.cooldown(SystemClock.elapsedRealtime())
    }

    /**
     * Call-tap audio is queued only for a normal END listener. During a test, END listens on the
     * idle microphone instead, and chunks offered at other times are ignored without being
     * counted.
     */
    fun offerConversation(pcm: ByteArray) {
        if (mode == WakeMode.END && enabled && testMode.value == null) {
            counters.getValue(WakeMode.END).received(SystemClock.elapsedRealtime(), screenOff)
            control.trySend(pcm)
        }
    }

    /**
     * Builds the diagnostics text only when development telemetry is on. update() calls it at most
     * once a second. The remaining time rounds down, so 45_900 ms left shows as "45s left".
     */
    private fun publishPanel(now: Long) {
        if (!telemetry.state.value.enabled) return
        screenOff = !power.isInteractive
        val recording = runCatching {
            capture?.recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING
        }.getOrDefault(false)
        val remaining = if (testMode.value != null) {
            " • ${((testUntil - now).coerceAtLeast(0) / 1000)}s left • no actions"
        } else {
            ""
        }
        val sections = listOf(WakeMode.WAKE, WakeMode.ANSWER, WakeMode.END)
            .joinToString("\n\n") { candidate ->
                val active = worker
                // A section shows the live phase only for the mode whose worker is still active.
                // Every other section reads "inactive".
                val state = if (mode == candidate && active?.isActive == true) phase else "inactive"
                // During a test, the matching section reports the test's own counters rather than
                // the long-lived ones.
                val activeCounters = (activeTest?.takeIf { it.type == candidate }?.counters
                    ?: counters.getValue(candidate)).report(now)
                "$candidate • sherpa keyword spotting • $state\n$activeCounters"
            }
        diagnosticPanel.value =
            "Enabled: $enabled • microphone service authorized: $authorized • screen: ${if (screenOff) "OFF" else "ON"}\n" +
                "Initialization: $initialization • model loaded: $modelLoaded\n" +
                "Mode: $mode • $phase\n" +
                "Microphone capture: $recording • status: ${status.value}\n" +
                "Gates: $blockers\n" +
                "Model: sherpa-onnx 1.13.8 / zipformer zh-en 3M 2025-12-20 int8 chunk8\n" +
                "Input: 16000 Hz mono PCM16 → float; mic chunks up to 1280 samples (80ms), call tap up to 320 (20ms)\n" +
                "Actual mic: $inputFormat\n" +
                "$configuration\n" +
                "Candidate/confidence: not exposed by this sherpa Android result API\n" +
                "Wake: SIGH + LAX = S AY1 L AE1 K S; SILL + AX = S IH1 L AE1 K S\n" +
                "Keywords asset: empty defaults; per-stream phones:\n" +
                "S AY1 L AE1 K S @GARRIZO\n" +
                "S IH1 L AE1 K S @GARRIZO\n" +
                "AE1 N S ER0 @ANSWER\n" +
                "D IH0 K L AY1 N @DECLINE\n" +
                "R IH0 JH EH1 K T @DECLINE\n" +
                "S T AA1 P @DECLINE\n" +
                "AE0 K S EH1 P T @ANSWER\n" +
                "${WakeConfig.END}\n" +
                "Test: ${testMode.value ?: "OFF"}$remaining\n\n" +
                "$sections\n\n" +
                "Call tap is active only in normal END mode. Test END uses idle microphone. Muted calls feed silence. Normal counters stay local; each explicit test resets its counters and uploads one compact result to the LAN receiver."
    }

    /**
     * Starts one speech-recognizer pass for a ringing call. The call id is recorded so update()
     * can cancel the pass if the call stops ringing. The optional acknowledgement tone is released
     * 150 ms after it starts, and tone errors are ignored.
     */
    private fun listenIncoming(id: String, acknowledge: Boolean = false) {
        if (commandRuntime.voice.listening) return
        incomingCommandId = id
        callSignals.commandListening(true)
        diagnostics.event("CALL_VOICE_LISTEN", "incoming only; attempt=$incomingAttempts")
        if (acknowledge) {
            try {
                val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 55)
                tone.startTone(25, 100)
                main.postDelayed({ tone.release() }, 150)
            } catch (_: Throwable) {
            }
        }
        commandRuntime.voice.listen { spoken ->
            callSignals.commandListening(false)
            val current = conversations.state.value
            // The result is dropped unless this same call is still ringing. Only ANSWER, DECLINE
            // or END commands are executed, and anything else prompts the user again.
            if (current?.conversationId != id || conversations.state.value?.state != "INCOMING") return@listen
            val command = StationWakeWords.command(spoken, engine.store.name) ?: spoken
            val action = CallControl.action(command)
            if (action in setOf("ANSWER", "DECLINE", "END")) {
                diagnostics.event("CALL_VOICE_CONTROL", action!!)
                commandRuntime.execute(command)
            } else {
                engineStatus.value = "Say answer or reject for the incoming call."
            }
        }
    }

    /**
     * One monitor tick. It manages incoming-call listening, gives way to the acoustic diagnostic,
     * stops tests whose conditions no longer hold, then chooses between the sherpa worker and the
     * on-device wake path for the mode the policy wants.
     */
    private fun update() {
        // A newly ringing call, or the end of ringing, resets the attempt count and waits 900 ms
        // before the first listen.
        val ringing = conversations.state.value?.takeIf { it.state == "INCOMING" }
        if (ringing?.conversationId != ringingId) {
            ringingId = ringing?.conversationId
            incomingAttempts = 0
            incomingRetryAt = SystemClock.elapsedRealtime() + 900
        }
        // A listen that has ended, or whose call is no longer ringing, is cleared. The recognizer
        // is stopped only if the call changed, and the next attempt waits another 900 ms.
        val currentListeningId = incomingCommandId
        if (currentListeningId != null) {
            val ringing = conversations.state.value?.conversationId == currentListeningId &&
                conversations.state.value?.state == "INCOMING"
            if (!ringing || !commandRuntime.voice.listening) {
                if (conversations.state.value?.conversationId != currentListeningId ||
                    conversations.state.value?.state != "INCOMING"
                ) {
                    commandRuntime.voice.stop()
                }
                incomingCommandId = null
                incomingRetryAt = SystemClock.elapsedRealtime() + 900
                callSignals.commandListening(false)
            }
        }
        // Each ringing call gets at most three listen attempts, started only while nothing else
        // uses audio and a phone recognizer is available.
        if (ringing != null && enabled && authorized && testMode.value == null &&
            incomingAttempts < 3 && SystemClock.elapsedRealtime() >= incomingRetryAt &&
            !commandRuntime.voice.listening && !engine.localVoiceSpeaking &&
            !audio.playing.get() && PhoneRecognition.provider(engine.context) != LocalRecognition.UNAVAILABLE
        ) {
            incomingAttempts += 1
            listenIncoming(ringing.conversationId)
        }
        // While the acoustic diagnostic runs it owns the microphone, so the tick returns before
        // any wake listener can start. The diagnostic is stopped as soon as the device stops being
        // idle.
        if (acousticDiagnostic.running.value) {
            if (!enabled || !authorized || audio.recording.get() ||
                audio.playing.get() || commandRuntime.voice.listening ||
                engine.localVoiceSpeaking || conversations.state.value != null ||
                floor.state.value.phase != IntercomPhase.IDLE
            ) {
                acousticDiagnostic.stop()
            } else {
                status.value = "Local acoustic diagnostic only • no wake actions"
                return
            }
        }
        val testNow = SystemClock.elapsedRealtime()
        // Instruction priority runs: on-device test, then far-field, then natural trial, then
        // false-trigger phases by elapsed time, and otherwise empty.
        phaseInstructions.value = if (androidWake.testing) androidWake.instruction
            else activeTest?.farField?.instruction
            ?: activeTest?.naturalTrial?.instruction(testNow)
            ?: activeTest?.takeIf { it.falseTrigger }
                ?.let { FalseTriggerPhases.instruction(testNow - it.began) }
            ?: ""
        if (telemetry.state.value.enabled) {
            blockers = "command=${commandRuntime.voice.listening}, " +
                "TTS=${engine.localVoiceSpeaking}, " +
                "floor=${floor.state.value.phase}, " +
                "record=${audio.recording.get()}, " +
                "playback=${audio.playing.get()}, " +
                "lease=${audio.hardwareOwned()}, " +
                "cooldown=${(policy.until - testNow).coerceAtLeast(0)}ms, " +
                "failure=${failure ?: "none"}"
        }
        // Either kind of test ends as soon as the device is no longer idle. A sherpa test also
        // ends at its deadline.
        if (androidWake.testing && (!enabled || !authorized ||
                conversations.state.value != null ||
                floor.state.value.phase != IntercomPhase.IDLE ||
                audio.recording.get() || audio.playing.get() ||
                commandRuntime.voice.listening || engine.localVoiceSpeaking)
        ) androidWake.stopTest()
        if (testMode.value != null && (testNow >= testUntil || !enabled || !authorized ||
                conversations.state.value != null || floor.state.value.phase != IntercomPhase.IDLE ||
                audio.recording.get() || audio.playing.get() ||
                commandRuntime.voice.listening || engine.localVoiceSpeaking)
        ) stopTest()
        if (testNow - panelAt >= 1_000) {
            publishPanel(testNow)
            panelAt = testNow
        }
        // Because && binds tighter than ||, hardware ownership counts as foreground only when
        // neither the sherpa capture nor the on-device path holds the microphone, that is, when
        // something else owns it.
        val foreground = audio.recording.get() || audio.playing.get() ||
            capture == null && !androidWake.ownsMicrophone && audio.hardwareOwned() ||
            floor.state.value.phase != IntercomPhase.IDLE
        val commandListening = commandRuntime.voice.listening
        val speaking = engine.localVoiceSpeaking
        val conversationState = conversations.state.value?.state
        var desired = policy.mode(enabled, authorized, commandListening, speaking,
            conversationState, foreground, testNow)
        // While a test runs, the test's mode replaces WAKE, so the worker listens for the mode
        // under test.
        if (desired == WakeMode.WAKE && testMode.value != null) desired = testMode.value!!
        val googleWakeAvailable = desired != WakeMode.OFF &&
            PhoneRecognition.provider(engine.context) == LocalRecognition.GOOGLE &&
            deviceKeyword() != null
        // The sherpa path is used during sherpa tests, in non-idle contexts such as calls, or when
        // a device keyword or station ineligibility rules out the on-device path and no on-device
        // test is running. Otherwise control falls through to the on-device path.
        if ((googleWakeAvailable || !StationWakeWords.eligible(engine.store.role,
                androidStationEnabled)) && !androidWake.testing ||
            testMode.value != null || !StationWakeWords.idleContext(desired)) {
            androidWake.suspend("sherpa_test_or_call")
            if (!enabled) status.value = "Disabled"
            else if (failure != null) {
                status.value = "Unavailable: $failure. Toggle off/on to retry."
                return
            } else if (!authorized) status.value = authorizationMessage
                else if (desired == WakeMode.OFF) status.value = "Temporarily suspended • audio in use or cooldown"
            // A mode change retires the old worker. Nothing new starts until it has completed, so
            // two workers never share the microphone, and a later tick retries.
            if (desired != mode) {
                capture?.close()
                worker?.cancel()
            }
            if (worker?.isCompleted == false) return
            mode = desired
            if (desired == WakeMode.OFF) {
                phase = "Suspended/stopped"
                return
            }
            status.value = "Starting local listener…"
            val inTest = testMode.value != null
            // These values are snapshotted so the worker keeps comparing against the state it was
            // started under.
            val speechGeneration = testGeneration
            val captured = conversations.state.value?.conversationId
            val results = activeTest?.takeIf { inTest }
            val resultCounters = results?.counters ?: counters.getValue(desired)
            worker = scope.launch(Dispatchers.IO) {
                runWakeListener(inTest, desired, googleWakeAvailable, results, resultCounters, speechGeneration, captured)
            }
            return
        }
        // On the on-device path the sherpa microphone is released first. The tick reports
        // "releasing" until the worker has finished.
        capture?.close()
        worker?.cancel()
        if (worker?.isCompleted == false) {
            androidWake.tick(false, "sherpa_releasing")
            return
        }
        mode = WakeMode.OFF
        // Wake is allowed only when the policy wants WAKE. The last flag turns speech triggering
        // on only outside on-device tests.
        androidWake.tick(desired == WakeMode.WAKE,
            "command_tts_audio_call_or_cooldown",
            speechTriggeredEnabled && !androidWake.testing)
        status.value = if (!enabled) "Disabled"
            else if (!authorized) authorizationMessage else androidWake.status
        return
    }

    @SuppressLint("MissingPermission")
    private suspend fun CoroutineScope.runWakeListener(
        inTest: Boolean,
        wakeMode: WakeMode,
        googleWakeAvailable: Boolean,
        results: SpeechTestResult?,
        resultCounters: SpeechCounters,
        speechGeneration: Long,
        conversationId: String?
    ) {
        // The capture is published before the model loads, so pauseCapture() can stop this run at
        // any point.
        val current = WakeCapture()
        capture = current
        var comparisonInbox: Channel<DiagnosticAudio>? = null
        var comparisonJob: Job? = null
        var comparison: WakeComparison? = null
        // Listening continues only while the state that started this worker is unchanged.
        fun keepListening() = isActive && !current.stopped.get() &&
            testGeneration == speechGeneration &&
            (!inTest || SystemClock.elapsedRealtime() < testUntil) &&
            enabled && authorized &&
            conversations.state.value?.conversationId == conversationId
        try {
            phase = "Loading model"
            // The detector is built once and reused by later workers. reset() reloads it for this
            // mode and phone set.
            val wake = detector ?: GarrizoWakeWord(engine.context).also { detector = it }
            modelLoaded = true
            initialization = "Ready"
            configuration = wake.configuration
            // A WAKE worker uses device keyword phones only when those phones are what sent
            // update() down this path. A call mode always uses the call phones, and null
            // otherwise.
            val phones = when {
                wakeMode == WakeMode.WAKE && googleWakeAvailable -> deviceKeyword()
                wakeMode != WakeMode.WAKE -> deviceCallKeyword()
                else -> null
            }
            wake.begin(wakeMode, phones, deviceWakeSensitivity)
            // The side-by-side comparison runs only for tests. It consumes audio on its own child
            // coroutine, so the read loop never waits on it.
            if (results != null) {
                val experiment = wake.comparison(results)
                val input = Channel<DiagnosticAudio>(Channel.BUFFERED)
                comparison = experiment
                comparisonInbox = input
                comparisonJob = launch {
                    for (audio in input) experiment.accept(audio.samples, audio.capturedMs)
                }
            }
            // Tests only count decode steps; wake actions run outside tests.
            suspend fun decode(samples: FloatArray) {
                val keyword = wake.accept(samples)
                resultCounters.decoded.incrementAndGet()
                if (keyword.isNotEmpty() && !inTest) withContext(Dispatchers.Main) { detected(wakeMode, keyword) }
            }
            // Normal END mode decodes call-tap chunks. receive() suspends until a chunk arrives,
            // so keepListening() is checked only between chunks and cancellation ends the wait.
            if (wakeMode == WakeMode.END && !inTest) {
                phase = "Listening to call audio"
                while (keepListening()) {
                    // Byte pairs become samples with the low byte first, so 0x34 then 0x12 gives
                    // 0x1234. An odd trailing byte is dropped by halving the size.
                    val pcm = control.receive()
                    // Little-endian PCM16 bytes from the call tap.
                    val samples = FloatArray(pcm.size / 2) { index ->
                        ((pcm[index * 2 + 1].toInt() shl 8) or (pcm[index * 2].toInt() and 0xFF)).toShort() / 32_768f
                    }
                    decode(samples)
                }
            } else if (results?.farField != null) {
                // The far-field test records its three passes itself; its result is then saved
                // the way stopTest() saves every test.
                phase = "Testing"
                FarFieldCapture(engine.context).run(wake, results)
                withContext(Dispatchers.Main) { if (testGeneration == speechGeneration) stopTest() }
            } else {
                // The buffer holds at least 1280 samples of 2 bytes each, which is 80 ms of 16 kHz
                // mono audio, even if the platform minimum is smaller.
                val minimum = AudioRecord.getMinBufferSize(
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                )
                val recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, 1280 * 2)
                )
                current.recorder = recorder
                // The echo canceller is attached only where the platform offers one. close()
                // releases it.
                if (AcousticEchoCanceler.isAvailable()) {
                    current.echo = AcousticEchoCanceler.create(recorder.audioSessionId)?.also { it.enabled = true }
                }
                inputFormat = "${recorder.sampleRate} Hz, ${recorder.channelCount} channel(s), " +
                    "source ${recorder.audioSource}, echo canceller ${current.echo != null}"
                recorder.startRecording()
                phase = if (inTest) "Testing" else "Listening"
                val buffer = ShortArray(1280)
                while (keepListening()) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    // A zero or negative read ends the loop without setting failure. The worker
                    // then completes, and a later tick starts a new one.
                    if (read <= 0) break
                    val now = SystemClock.elapsedRealtime()
                    screenOff = !power.isInteractive
                    resultCounters.received(now, screenOff)
                    // Each chunk is copied because the buffer is reused on the next read while the
                    // comparison may still hold the samples.
                    val samples = FloatArray(read) { buffer[it] / 32_768f }
                    // trySend never blocks the read loop. If the buffered channel is full, the
                    // chunk is skipped for the comparison only.
                    comparisonInbox?.trySend(DiagnosticAudio(samples, now))
                    decode(samples)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Recording the failure makes update() show "Unavailable" and stop relaunching until
            // enabled is set again.
            failure = error.javaClass.simpleName
            phase = "Unavailable"
        } finally {
            // NonCancellable lets the comparison shut down and be joined even though this worker
            // is usually being cancelled.
            withContext(NonCancellable) {
                comparisonInbox?.cancel()
                comparisonJob?.cancelAndJoin()
                comparison?.close()
            }
            current.close()
            // The shared capture is cleared only if it still points to this run, so a newer
            // worker's handle is never dropped.
            if (capture === current) capture = null
        }
    }

    /**
     * Acts on a detection from either path. Every accepted detection starts a cooldown first.
     * During an incoming call in ANSWER mode it answers, declines or opens voice control, and
     * during a connected call in END mode the end keyword ends the call.
     * Otherwise only a WAKE-mode GARRIZO with no conversation, no local speech and an accepted
     * wakeFlow.begin() goes on to the command handoff.
     */
    private fun detected(
        mode: WakeMode,
        result: String,
        source: String = "SHERPA",
        spokenCommand: String = ""
    ) {
        if (!enabled || !authorized) return
        cooldown()
        if (mode == WakeMode.ANSWER && result in setOf("ANSWER", "DECLINE") &&
            conversations.state.value?.state == "INCOMING"
        ) {
            diagnostics.event("CALL_VOICE_CONTROL", result)
            engine.answerIncoming(result == "ANSWER", true)
            return
        }
        if (mode == WakeMode.ANSWER && result == "GARRIZO" &&
            conversations.state.value?.state == "INCOMING"
        ) {
            listenIncoming(conversations.state.value!!.conversationId, acknowledge = true)
            return
        }
        if (mode == WakeMode.END && result == "END" && conversations.state.value?.state == "CONNECTED") {
            diagnostics.event("CALL_VOICE_CONTROL", result)
            conversations.end()
            return
        }
        if (mode != WakeMode.WAKE || result != "GARRIZO" || conversations.state.value != null || engine.localVoiceSpeaking ||
            !commandRuntime.wakeFlow.begin(source)
        ) return
        commandRuntime.wakeFlow.event("WAKE_LISTENER_SUSPENDED", "microphone_released")
        if (source == "ANDROID_ON_DEVICE") androidWake.localEvent("WAKE_ACK_STARTED")
        commandRuntime.wakeFlow.event("WAKE_ACK_STARTED")
        // If the tone fails to start, it is released at once and WAKE_ACK_FAILED is logged.
        // Otherwise it is released, and completion logged, 150 ms later.
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 55)
            try {
                check(tone.startTone(25, 100))
            } catch (error: Exception) {
                tone.release()
                throw error
            }
            main.postDelayed({ tone.release(); commandRuntime.wakeFlow.event("WAKE_ACK_COMPLETED") }, 150)
        }.onFailure { commandRuntime.wakeFlow.event("WAKE_ACK_FAILED", it.javaClass.simpleName) }
        // The handoff runs 220 ms later and goes ahead only if the test generation and idle
        // conditions still allow it. A command already heard by the on-device recognizer is
        // executed directly, and otherwise a new voice listen starts.
        val generation = testGeneration
        main.postDelayed({
            if (enabled && authorized && SpeechActionGate.allowed(generation, testGeneration, testMode.value != null) &&
                conversations.state.value == null && !engine.localVoiceSpeaking &&
                engine.floor.state.value.phase == IntercomPhase.IDLE
            ) {
                val listener: (String) -> Unit = {
                    commandRuntime.executeRecognized(it)
                }
                val voice = commandRuntime.voice
                if (spokenCommand.isNotBlank()) {
                    voice.rememberHeard(spokenCommand)
                    listener(spokenCommand)
                } else voice.listen(listener)
            } else commandRuntime.wakeFlow.event("COMMAND_LISTENER_FAILED", "handoff_cancelled")
        }, 220)
    }

}
