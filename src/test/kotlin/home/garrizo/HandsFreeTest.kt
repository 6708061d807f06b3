/*
 * Exercises hands-free listening through the real app and engine, with Robolectric's AudioRecord,
 * SpeechRecognizer and tone shadows standing in for hardware. setUp gives each AudioRecord its own
 * Room of samples and grants microphone permission; handsFree() creates the home, turns the
 * setting on and opens MainActivity, which starts listening. hear() waits for a newly started
 * recognizer and feeds it one result, so a test scripts the wake phrase and the command as
 * successive hear calls. The call test pairs a Caller phone that dials the engine with its own
 * Conversations. tearDown stops the hands-free service and the engine, so nothing from one test
 * runs on in the next.
 */
package home.garrizo

import android.Manifest
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.net.Socket
import java.time.Duration
import java.util.Collections
import java.util.WeakHashMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToneGenerator

/** Hands-free listening through the real GarrizoApp and Engine, on Robolectric's microphone and recognizer. */
@RunWith(RobolectricTestRunner::class)
class HandsFreeTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    /**
     * The recognizer last fed a result; hear() waits for a different one, so one result is never
     * delivered twice to the same recognizer.
     */
    private var heardBy: SpeechRecognizer? = null

    /** The room each microphone opening hears: quiet, one spoken phrase, then quiet. */
    private class Room : ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts the samples this room has produced since its microphone opened.
         */
        private var at = 0
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            // The 2 ms pause per read paces the reading thread.
            Thread.sleep(2)
            // Samples 10,000 to 13,999 alternate between +8,000 and -8,000, which is 4,000 samples
            // of loud signal; every other sample is 0.
            for (i in 0 until size) data[offset + i] = if (at++ in 10_000 until 14_000) (if (at % 2 == 0) 8_000 else -8_000).toShort() else 0
            return size
        }
    }

    /** The calling phone: its own key pair, certified by this home, with its own Conversations. */
    private inner class Caller : TestCallHost(app), Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        /**
         * Its key is signed with the home's private key, so the engine accepts the caller as a
         * member.
         */
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), "Ben", "PERSONAL")
        override val privateKey = keys.private
        /**
         * Trusts only the home's own identity.
         */
        override fun trusted(member: Member) = member.id == engine.store.self.id
        override fun event(name: String, detail: String) = Unit
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        // One Room per AudioRecord, so each opening starts from quiet; weak keys let released
        // records be collected, and the map is synchronized because more than one thread reads
        // microphones.
        val rooms = Collections.synchronizedMap(WeakHashMap<Any, Room>())
        ShadowAudioRecord.setSourceProvider { record -> rooms.getOrPut(record) { Room() } }
    }

    /** Hands-free and the network stop with the test, so no later test hears this engine's recognizers or tones. */
    @After
    fun tearDown() { engine.handsFree.stopService(); engine.stop() }

    private fun handsFree(name: String, role: String) {
        engine.createHome("Maple House")
        engine.saveProfile(name, role)
        // The setting is on: opening Garrizo starts hands-free.
        engine.handsFree.enabled = true
        // Building MainActivity through setup() is what starts hands-free, since the setting is
        // already on.
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Up to 1,000 rounds of 20 ms of main-looper time plus a 3 ms sleep; returns the first
     * non-null read.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            read()?.let { return it }
            Thread.sleep(3)
        }
        error("timed out")
    }

    /** The next recognizer the app starts hears [text]. */
    private fun hear(text: String) {
        // Waits for a recognizer that is not the last one fed and has already been started,
        // meaning its last recognizer intent is set.
        val recognizer = await { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== heardBy && shadowOf(it).lastRecognizerIntent != null } }
        heardBy = recognizer
        // Delivers text as the single recognition result.
        shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }

    @Test
    fun wakePlaysToneListensAndRunsTheHeardCommand() {
        handsFree("Ana", "PERSONAL")
        // The wake phrase must play a tone and leave the command voice listening before the
        // command is heard.
        hear("hey Ana")
        await { ShadowToneGenerator.getPlayedTones().firstOrNull() }
        await { engine.commandRuntime.voice.listening.takeIf { it } }
        hear("what time is it")
        await { engine.status.value.takeIf { it.startsWith("It's ") } }
    }

    @Test
    fun stationHearsWakePhraseWithCommand() {
        handsFree("Kitchen", "STATION")
        // A station hears the wake phrase and the command in one result, runs the command and does
        // not stay listening.
        hear("hey Kitchen what time is it")
        await { engine.status.value.takeIf { it.startsWith("It's ") } }
        assertFalse(engine.commandRuntime.voice.listening)
    }

    @Test
    fun duringAnIncomingCallAnswerDeclineAndEndKeywordsAct() {
        handsFree("Ana", "PERSONAL")
        val caller = Caller()
        // The engine's listener takes the call on the home Wi-Fi.
        val network = app.getSystemService(ConnectivityManager::class.java)!!
        // A Wi-Fi network must be in place before the engine starts its listener.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
        engine.start()
        // The caller's Conversations dial the engine's port directly, whatever the peer.
        val calls = Conversations(caller) { Wire(Socket("127.0.0.1", engine.port), caller).apply { handshake() } }
        fun ring(word: String) {
            // Each ring places a new call to the engine's own identity, waits until the engine
            // shows it as INCOMING, then speaks the keyword.
            calls.call(Peer(engine.store.self, "127.0.0.1", engine.port))
            await { engine.conversations.state.value?.takeIf { it.state == "INCOMING" } }
            hear(word)
        }
        // Idle means no call on either the engine or the caller side.
        fun idle() = await { (engine.conversations.state.value == null && calls.state.value == null).takeIf { it } }
        ring("decline")
        await { caller.statuses.firstOrNull { it == "Call declined." } }
        idle()
        // "end the call" ends an incoming call too; both sides must return to idle.
        ring("end the call")
        idle()
        ring("answer")
        // After "answer" the engine's call must leave INCOMING; it is then ended locally.
        await { engine.conversations.state.value?.takeIf { it.state != "INCOMING" } }
        engine.conversations.end()
        idle()
    }

    @Test
    fun offOrMicrophoneTakenByCallStopsListening() {
        handsFree("Ana", "PERSONAL")
        // The Android wake listener must take the microphone first; disabling must free it and set
        // the status to "Disabled", and enabling takes it back.
        await { engine.handsFree.androidWake.takeIf { it.ownsMicrophone } }
        engine.handsFree.enabled = false
        await { engine.handsFree.androidWake.takeIf { !it.ownsMicrophone && engine.handsFree.status.value == "Disabled" } }
        engine.handsFree.enabled = true
        await { engine.handsFree.androidWake.takeIf { it.ownsMicrophone } }
        // A conversation reservation must make the wake listener let the microphone go.
        engine.audio.reserveConversation()
        await { engine.handsFree.androidWake.takeIf { !it.ownsMicrophone } }
        // Five more seconds of looper time must not bring the microphone back while the
        // reservation is held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(engine.handsFree.androidWake.ownsMicrophone)
    }

    @Test
    fun speechTestsRefuseWhileTelemetryIsOff() {
        handsFree("Ana", "PERSONAL")
        // Both tests are refused while development telemetry is off, and neither leaves a test
        // mode or testing flag set.
        engine.handsFree.startTest(WakeMode.WAKE)
        assertEquals("Enable development telemetry before starting an automatic result test.", engine.handsFree.testResultStatus.value)
        engine.handsFree.startAndroidTest()
        assertEquals("Test needs an idle device with hands-free and development telemetry enabled.", engine.handsFree.androidWake.resultStatus.value)
        assertEquals(null, engine.handsFree.testMode.value)
        assertFalse(engine.handsFree.androidWake.testing)
    }

    @Test
    fun offlineSpeechTestReportsWhatWasHeardOrAMissingRecognizer() {
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        // Airplane mode, Wi-Fi off and no networks make the test run fully offline.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val screen = Robolectric.buildActivity(GoogleOfflineTestActivity::class.java).setup().get()
        // Depends on the layout: the status text is the content's third child and the start button
        // its fourth.
        val root = screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val status = root.getChildAt(2) as TextView
        val start = root.getChildAt(3) as Button
        // No Google recognizer installed.
        await { start.takeIf { it.isEnabled } }.performClick()
        assertTrue(status.text.startsWith("Could not start Google recognition; finish other audio first"))
        // Registers a service under PhoneRecognition's Google component, so a second start finds a
        // recognizer.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = PhoneRecognition.googleComponent.packageName; name = PhoneRecognition.googleComponent.className
        })
        await { start.takeIf { it.isEnabled } }.performClick()
        // What the recognizer returns is shown after "Heard: ".
        hear("What day is it today")
        assertTrue(status.text.startsWith("Heard: What day is it today"))
        // A passed offline test is what lets the wake path use Google's recognizer.
        assertEquals(0, app.getSharedPreferences("google-offline-test", 0).getInt("error", -1))
    }
}
