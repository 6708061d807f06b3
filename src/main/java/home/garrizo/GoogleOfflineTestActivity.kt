/*
 * Runs a one-shot speech transcription test that may only proceed while the device has no network
 * at all. A poll every 250 ms keeps the start button in step with connectivity and cancels a
 * running test if a network appears. beginTest claims the engine's audio floor and command lease,
 * then schedules the recognizer start and a timeout. Every ending goes through finishTest, which
 * stores the outcome in preferences and calls cleanup to release the recognizer, lease and floor.
 */
package home.garrizo

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

class GoogleOfflineTestActivity : Activity() {
    private val engine get() = (application as GarrizoApp).engine
    private val component = ComponentName(
        "com.google.android.tts",
        "com.google.android.apps.speech.tts.googletts.service.GoogleTTSRecognitionService",
    )
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * floor and lease are non-null only between a successful acquire in beginTest and cleanup;
     * null means there is nothing to release.
     */
    private var floor: Long? = null
    private var lease: Long? = null
    /**
     * Elapsed-realtime start of a test; it is 0 until a test starts and again after cleanup, so
     * finishTest then reports 0 ms.
     */
    private var started = 0L
    private var listening = false
    /**
     * Raised by each test start and by cleanup, so delayed callbacks can tell they are stale: a
     * test captures 1, cleanup raises it to 2, and that test's 20 s timeout then sees 1 ≠ 2 and
     * does nothing.
     */
    private var generation = 0

    private lateinit var status: TextView
    private lateinit var start: Button

    /**
     * Reschedules itself while the activity is resumed, enabling start only when disconnected and
     * idle, and ending a running test with code -1 as soon as any network shows up.
     */
    private val poll = object : Runnable {
        override fun run() {
            val disconnected = disconnected()
            start.isEnabled = disconnected && !listening
            if (listening && !disconnected) finishTest("Cancelled: a network became available", -1)
            handler.postDelayed(this, 250)
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 48, 32, 32) }
        fun line(text: String, size: Float = 20f): TextView { val view = TextView(this).apply { this.text = text; textSize = size }; root.addView(view); return view }
        line("Google general recognizer · Offline test")
        line("1. Turn Airplane mode ON and Wi-Fi OFF in Quick Settings.\n2. Return here and tap Start offline test.\n3. Wait for Listening, then say: What day is it today?\n4. After the result, restore Airplane mode OFF and Wi-Fi ON.\n\nThis only tests transcription; it does not run your command. Whisper settings stay unchanged.")
        status = line("Ready to test once all networks are disconnected.")
        start = Button(this).apply { text = "Start offline test"; isEnabled = false; setOnClickListener { beginTest() } }
        root.addView(start)
        root.addView(Button(this).apply { text = "Close test"; setOnClickListener { finish() } })
        setContentView(root)
    }

    override fun onResume() { super.onResume(); handler.post(poll) }
    /**
     * Removing the poll first and then cleaning up ends a running test without recording a result,
     * and frees the recognizer, lease and floor while the activity is in the background.
     */
    override fun onPause() { handler.removeCallbacks(poll); cleanup(); super.onPause() }

    /**
     * Checks run in order (network, microphone permission, Lounge disarmed), and the first that
     * fails only sets the status text, leaving nothing acquired.
     */
    private fun beginTest() {
        if (!disconnected()) { status.text = "Airplane mode must be on, Wi-Fi off, with no connected networks."; return }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { status.text = "Allow Garrizo microphone access before testing."; return }
        if (engine.arming.armed || engine.arming.state.value.recording) { status.text = "Disarm Lounge before testing."; return }
        try {
            packageManager.getServiceInfo(component, 0)
            // A null from acquire or reserveCommand becomes an exception, so the catch finishes
            // with -3 and cleanup frees whatever was already taken, such as the floor when only
            // the lease failed.
            floor = engine.floor.acquire(IntercomPhase.CONNECTING, "Offline speech test", emptySet()) ?: error("Audio busy")
            engine.stopVisionSpeech()
            lease = engine.audio.reserveCommand() ?: error("Microphone busy")
            listening = true
            start.isEnabled = false
            started = SystemClock.elapsedRealtime()
            status.text = "Preparing Google recognizer…"
            val generation = ++this.generation
            // The delayed start checks generation, listening and connectivity again, so a test
            // cancelled or reconnected within the 350 ms never opens the recognizer.
            handler.postDelayed({ if (generation == this.generation && listening && disconnected()) startRecognizer() }, 350)
            handler.postDelayed({ if (generation == this.generation && listening) finishTest("Test timed out", -2) }, 20_000)
        } catch (_: Exception) { finishTest("Could not start Google recognition; finish other audio first", -3) }
    }

    private fun startRecognizer() {
        try {
            val recognizer = SpeechRecognizer.createSpeechRecognizer(this, component)
            this.recognizer = recognizer
            recognizer.apply {
                setRecognitionListener(object : RecognitionListener {
                    override fun onReadyForSpeech(params: Bundle?) { status.text = "Listening with Google · All networks disconnected. Speak now." }
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() { status.text = "Processing offline…" }
                    // Passes the recognizer's own error code through, kept apart from this class's
                    // codes -1 to -4.
                    override fun onError(error: Int) { finishTest("Google recognition error $error (offline)", error) }
                    override fun onResults(results: Bundle?) {
                        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                        if (!disconnected()) { finishTest("Rejected: network available at result", -1); return }
                        val message = if (text.isBlank()) "No words returned" else "Heard: $text"
                        // Word count splits on whitespace and skips blanks: "What day is it
                        // today?" counts 5, and blank text yields a single empty piece that counts
                        // 0.
                        finishTest(message, if (text.isBlank()) -4 else 0, text.split(Regex("\\s+")).count { it.isNotBlank() })
                    }
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true))
            }
        } catch (_: Exception) { finishTest("Google recognizer could not start", -3) }
    }

    /**
     * Error codes are 0 for words heard, -1 network appeared, -2 timeout, -3 start failure, -4 no
     * words, or a recognizer error code.
     */
    private fun finishTest(message: String, error: Int, words: Int = 0) {
        val elapsed = if (started > 0) SystemClock.elapsedRealtime() - started else 0L
        // "offline" is read again at finish time, so it records connectivity when the test ended,
        // not when it began.
        getSharedPreferences("google-offline-test", MODE_PRIVATE).edit()
            .putLong("time", System.currentTimeMillis()).putBoolean("offline", disconnected())
            .putInt("error", error).putInt("word-count", words).putLong("elapsed-ms", elapsed).apply()
        status.text = "$message\n$elapsed ms. Restore Airplane mode OFF and Wi-Fi ON after testing."
        cleanup()
    }

    private fun cleanup() {
        generation++
        listening = false
        started = 0L
        // runCatching ensures that a failing cancel or destroy still lets the lease and floor
        // below be released.
        runCatching { recognizer?.cancel(); recognizer?.destroy() }
        recognizer = null
        lease?.let(engine.audio::releaseCommand); lease = null
        floor?.let(engine.floor::release); floor = null
    }

    @Suppress("DEPRECATION")
    private fun disconnected(): Boolean {
        // Offline means all three hold: the airplane-mode setting is 1, Wi-Fi is disabled, and the
        // connectivity manager lists no networks.
        val airplane = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        return airplane &&
            !applicationContext.getSystemService(WifiManager::class.java).isWifiEnabled &&
            getSystemService(ConnectivityManager::class.java).allNetworks.isEmpty()
    }
}
