package home.garrizo

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/* Home security: a station arms, records motion and serves its clips; a phone arms stations and plans departure. */
@RunWith(RobolectricTestRunner::class)
class HomeSecurityTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    private val arming get() = engine.arming

    /** The other device: its own key pair, signed into the home by the app (the home's creator). */
    private inner class Device(name: String, role: String) : Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), name, role)
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == engine.store.root
        val id get() = self.id

        init {
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort, System.currentTimeMillis()))
            engine.store.refreshMembership(self)
        }

        fun open() = Wire(Socket("127.0.0.1", engine.port), this).apply { handshake() }
        /** One request to the app, answered off the main thread while the test runs the main looper. */
        fun ask(packet: JSONObject): JSONObject = offMain { open().use { it.send(packet); it.receive() } }
        fun arming(vararg pairs: Pair<String, Any>) = ask(JSONObject().put("kind", "ARMING").apply { pairs.forEach { (k, v) -> put(k, v) } })
        private val hello get() = JSONObject().put("kind", "HELLO").put("port", server.localPort)
        fun hello(presence: String) = ask(hello.put("presence", presence))

        /** Plays a station: answers each request the app opens. */
        fun serve(answer: (JSONObject) -> JSONObject) = thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { Wire(socket, this).use { w -> w.handshake(); w.send(w.receive().let { if (it.getString("kind") == "HELLO") hello else answer(it) }) } }
            }
        }
    }

    /** A camera frame: a 160x120 luma plane of one level, with an optional bright block. */
    private class Frame(level: Int, block: Boolean) : ImageProxy {
        private val bytes = ByteArray(160 * 120) { i -> (if (block && i % 160 in 40..79 && i / 160 in 30..69) 220 else level).toByte() }
        override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            override val rowStride = 160
            override val pixelStride = 1
        })
        override val cropRect = Rect(0, 0, 160, 120)
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        override fun toBitmap(): Bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        override fun close() {}
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun <T> await(read: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); read()?.let { return it }; Thread.sleep(25) }
        error("timed out: ${engine.status.value}")
    }

    /** What the app answers (its status line), once it does. */
    private fun answered(text: String) = await { engine.status.value.takeIf { it == text } }.also { engine.status.value = "" }

    private fun <T> offMain(block: () -> T): T = CompletableFuture.supplyAsync(block).let { f -> await { if (f.isDone) f.get() else null } }

    @Before
    fun setUp() {
        // The platform's offline voice that answers are spoken with.
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        AndroidKeyStoreStandIn.register()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
    }

    /** This app's networking stops with the test, so it heartbeats no later test's devices. */
    @After
    fun tearDown() = engine.stop()

    private fun home(name: String, role: String) {
        engine.createHome("Maple House")
        engine.saveProfile(name, role)
        engine.start()
    }

    @Test
    fun phoneArmsStationsByWordsAndPlansDepartureAndAutoArm() {
        home("Ana", "PERSONAL")
        val kitchen = Device("Kitchen", "STATION").apply { hello("AUTO") }
        val asked = LinkedBlockingQueue<JSONObject>()
        kitchen.serve { packet ->
            asked += packet
            val detail = when {
                packet.has("armed") -> if (packet.getBoolean("armed")) "ARMED - monitoring motion; intercom disabled" else "Disarmed - camera off; intercom available"
                packet.has("departure") -> if (packet.getBoolean("departure")) "Departure received — arm on disconnection within five minutes" else "Departure cancelled"
                else -> "Auto-arm on"
            }
            JSONObject().put("kind", "ARMING").put("detail", detail)
        }
        engine.localVoiceSpeaking
        shadowOf(await { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        engine.armingCommand(ArmWords.parse("arm kitchen")!!)
        answered("Kitchen armed")
        // The phone says the answer too.
        await { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.takeIf { "Kitchen armed" in it } }
        assertTrue(asked.take().getBoolean("armed"))
        engine.armingCommand(ArmWords.parse("disarm everywhere")!!)
        answered("Kitchen disarmed")
        assertFalse(asked.take().getBoolean("armed"))
        engine.armingCommand(ArmWords.parse("arm garage")!!)
        answered("Which station?")

        engine.planDeparture(true, window = true)
        await { engine.departurePlanned.value.takeIf { it } }
        assertEquals("Kitchen: ready", engine.departureStatus.value)
        assertTrue(asked.take().getBoolean("window"))
        engine.planDeparture(DepartureWords.parse("cancel leaving")!!)
        await { engine.departurePlanned.value.takeIf { !it } }

        engine.configureAutoArming(true, engine.store.self.id)
        answered("Kitchen: Auto-arm on")
        assertTrue(arming.automatic.value)
        assertEquals(engine.store.self.id, asked.filter { it.has("auto") }.single().getString("personal"))
    }
}
