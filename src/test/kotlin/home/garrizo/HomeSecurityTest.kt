/*
 * Covers home security end to end through the real engine over loopback sockets. A station test
 * starts HomeArmingService, arms and disarms it from settings and from a phone Device, feeds
 * synthetic camera Frames until a motion clip is recorded, then has the phone list, fetch, stream
 * and mark that clip. Phone tests run the app as a personal device against a Device that plays a
 * station through serve(), queuing each request so the test can check what the app sent. Requests
 * to the app go through offMain, while await spins the main looper, so answers that need the main
 * thread can still arrive. tearDown stops the engine so its heartbeats do not reach later tests'
 * devices.
 */
package home.garrizo

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Rect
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
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/* Home security: a station arms, records motion and serves its clips; a phone arms stations and plans departure. */
@RunWith(RobolectricTestRunner::class)
class HomeSecurityTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    /**
     * The engine's HomeArming, read afresh on each access.
     */
    private val arming get() = engine.arming
    /**
     * TestScreen is a rule; one test drives the UI through it with open, tap and await.
     */
    @get:Rule val screen = TestScreen()

    /** The other device: its own key pair, signed into the home by the app (the home's creator). */
    private inner class Device(name: String, role: String) : Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        // Signed with the home's private key, so the engine treats this device as a member.
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), name, role)
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == engine.store.root
        val id get() = self.id

        // Registers the device as a peer and refreshes membership as soon as it is built, before
        // any packet is sent.
        init {
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort, System.currentTimeMillis()))
            engine.store.refreshMembership(self)
        }

        fun open() = Wire(Socket("127.0.0.1", engine.port), this).apply { handshake() }
        /** One request to the app, answered off the main thread while the test runs the main looper. */
        fun ask(packet: JSONObject): JSONObject = offMain { open().use { it.send(packet); it.receive() } }
        // Builds an ARMING request from key-value pairs, for example "armed" to true.
        fun arming(vararg pairs: Pair<String, Any>) = ask(JSONObject().put("kind", "ARMING").apply { pairs.forEach { (k, v) -> put(k, v) } })
        // A getter, so each use builds a new HELLO; hello(presence) adds presence to its own copy.
        private val hello get() = JSONObject().put("kind", "HELLO").put("port", server.localPort)
        fun hello(presence: String) = ask(hello.put("presence", presence))

        /** Plays a station: answers each request the app opens. */
        fun serve(answer: (JSONObject) -> List<JSONObject>) = thread(isDaemon = true) {
            while (true) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { Wire(socket, this).use { w -> w.handshake(); w.receive().let { if (it.getString("kind") == "HELLO") listOf(hello) else answer(it) }.forEach(w::send) } }
            }
        }
    }

    /** A camera frame: a 160x120 luma plane of one level, with an optional bright block. */
    private class Frame(level: Int, block: Boolean) : ImageProxy {
        /**
         * Luma bytes, row-major with a 160-byte stride; with block, columns 40 to 79 of rows 30 to
         * 69 are 220, a 40x40 square of 1,600 pixels whose first pixel is index 30*160+40 = 4,840.
         */
        private val bytes = ByteArray(160 * 120) { i -> (if (block && i % 160 in 40..79 && i / 160 in 30..69) 220 else level).toByte() }
        override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
            override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
            override val rowStride = 160
            override val pixelStride = 1
        })
        override val cropRect = Rect(0, 0, 160, 120)
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        /**
         * Returns a blank bitmap of the frame's size.
         */
        override fun toBitmap(): Bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)
        override fun close() {}
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * 200 rounds of 50 ms of looper time plus a 25 ms sleep; on timeout the error shows the
     * current status line.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); read()?.let { return it }; Thread.sleep(25) }
        error("timed out: ${engine.status.value}")
    }

    /** What the app answers (its status line), once it does. */
    private fun answered(text: String) = await { engine.status.value.takeIf { it == text } }.also { engine.status.value = "" }

    /**
     * The block runs on the common pool while await keeps the main looper turning; f.get()
     * rethrows any failure from the block.
     */
    private fun <T> offMain(block: () -> T): T = CompletableFuture.supplyAsync(block).let { f -> await { if (f.isDone) f.get() else null } }

    @Before
    fun setUp() {
        // The platform's offline voice that answers are spoken with.
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.getDefault(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        AndroidKeyStoreStandIn.register()
        TestNetwork.wifi(app)
    }

    /** This app's networking stops with the test, so it heartbeats no later test's devices. */
    @After
    fun tearDown() = engine.stop()

    private fun home(name: String, role: String) {
        engine.createHome("Maple House")
        engine.saveProfile(name, role)
        engine.start()
    }

    /** A station as its settings enable arming: permissions granted, HomeArmingService started. */
    private fun station() {
        home("Hall", "STATION")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Starts the service with flags 0 and start id 1; it must leave arming ready.
        Robolectric.buildService(HomeArmingService::class.java).create().startCommand(0, 1)
        assertTrue(arming.state.value.ready)
    }

    @Test
    fun stationArmsFromSettingsAndPhoneRecordsMotionAndServesItsClips() {
        station()
        // Settings: Arm here, Disarm here.
        assertEquals("ARMED - monitoring motion; intercom disabled", arming.requested(true))
        assertEquals("Disarmed - camera off; intercom available", arming.requested(false))
        // The first 20 characters of each history line are dropped before the comparison.
        assertEquals(listOf("ARMED Manual command", "DISARMED Manual command"), arming.history.value.lines().map { it.substring(20) })
        // A phone arms it and hears its answer.
        val phone = Device("Ana", "PERSONAL").apply { hello("HOME") }
        val armed = phone.arming("armed" to true)
        assertTrue(armed.getBoolean("armed") && arming.armed)
        assertEquals("ARMED - monitoring motion; intercom disabled", armed.getString("detail"))
        // Armed, it takes no chime or intercom.
        assertEquals("BUSY", phone.ask(JSONObject().put("kind", "CHIME")).getString("kind"))
        assertEquals("BUSY", phone.ask(JSONObject().put("kind", "AUDIO")).getString("kind"))

        // The armed station binds its camera; a confirmed change records a clip with a thumbnail.
        val camera = ProcessCameraProvider.getInstance(app).get()
        // Arming must first bind the camera, which the detail text shows.
        await { arming.state.value.detail.takeIf { it.startsWith("ARMED - motion monitoring") } }
        // Frames with plain levels come first, then frames with the bright block, each after the
        // given seconds of looper time and a 200 ms real pause, until recording starts.
        listOf(0L to false, 8L to false, 2L to true, 1L to true).forEach { (wait, block) -> idle(wait); camera.deliver(Frame(100, block)); Thread.sleep(200) }
        await { arming.state.value.recording.takeIf { it } }
        repeat(3) { camera.deliver(Frame(100, true)) }
        // Three more block frames are fed, then 30 s pass, which is enough for the clip to be
        // finished.
        idle(30)
        val clip = await { arming.clips().singleOrNull() }
        // 3 x 160 x 120 = 57,600 bytes, the size of three luma frames.
        assertEquals(3L * 160 * 120, clip.length())
        val thumbnail = File(clip.parentFile, "${clip.nameWithoutExtension}.jpg")
        assertTrue(thumbnail.length() > 0 && clip.parentFile == File(app.filesDir, "motion-clips"))
        // Clips older than 24 hours go at the next cleanup, with their thumbnails.
        val old = File(clip.parentFile, "motion-old.mp4").apply { writeBytes(ByteArray(10)); setLastModified(System.currentTimeMillis() - 25 * 3_600_000L) }
        File(clip.parentFile, "motion-old.jpg").writeBytes(ByteArray(10))
        // 61 s of looper time reaches the next cleanup; afterwards only the new clip and its
        // thumbnail may remain.
        idle(61)
        await { clip.parentFile!!.list()!!.toSet().takeIf { it == setOf(clip.name, thumbnail.name) } }

        // The phone lists it as new, gets its thumbnail and video, and marks it watched.
        fun listed() = phone.ask(JSONObject().put("kind", "MOTION_LIST")).getJSONArray("recordings").getJSONObject(0)
        assertEquals(clip.name, listed().getString("id"))
        assertFalse(listed().getBoolean("watched"))
        val thumb = phone.ask(JSONObject().put("kind", "MOTION_THUMB").put("id", clip.name))
        assertArrayEquals(thumbnail.readBytes(), Crypto.un64(thumb.getString("data")))
        val video = offMain {
            phone.open().use { w ->
                w.send(JSONObject().put("kind", "MOTION_VIDEO").put("id", clip.name))
                assertEquals(clip.length(), w.receive().getLong("bytes"))
                // The first reply gives the total byte count; MOTION_DATA packets follow, and
                // their base64 payloads are joined until a packet of another kind arrives.
                generateSequence { w.receive().takeIf { it.getString("kind") == "MOTION_DATA" } }.map { Crypto.un64(it.getString("data")) }.reduce(ByteArray::plus)
            }
        }
        assertArrayEquals(clip.readBytes(), video)
        phone.ask(JSONObject().put("kind", "MOTION_WATCHED").put("id", clip.name))
        assertTrue(listed().getBoolean("watched"))

        // Said on the station: "disarm everywhere"; an unknown station is asked about.
        engine.armingCommand(ArmWords.parse("disarm everywhere")!!)
        answered("Hall disarmed")
        assertFalse(arming.armed)
        engine.armingCommand(ArmWords.parse("arm garage")!!)
        answered("Which station?")
    }

    @Test
    fun autoArmFollowsTheChosenPhoneAndDeparturePlanIsCancelledOrExpires() {
        station()
        val phone = Device("Ana", "PERSONAL").apply { hello("HOME") }
        // Auto-arm watches the phone: home for 10 s, then away for 5 minutes arms; back home disarms.
        assertEquals("Auto-arm on", phone.arming("auto" to true, "personal" to phone.id).getString("detail"))
        // Home for 11 s between ticks must not arm the station.
        arming.tick(); idle(11); arming.tick()
        assertFalse(arming.armed)
        phone.hello("AWAY")
        // Away for 301 s, just over five minutes, arms it; back home for 11 s disarms it.
        arming.tick(); idle(301); arming.tick()
        assertTrue(arming.armed)
        phone.hello("HOME")
        arming.tick(); idle(11); arming.tick()
        assertFalse(arming.armed)
        assertTrue(arming.history.value.endsWith("DISARMED Automatic / restored state"))

        // "Arm when I leave" from the phone: planned, cancelled, planned again.
        assertEquals("Departure received — waiting five minutes AND for phone disconnection", phone.arming("departure" to true).getString("detail"))
        assertEquals("Departure cancelled", phone.arming("departure" to false).getString("detail"))
        phone.arming("departure" to true, "window" to true)
        // The plan outlives a restart, and lapses when the phone stays connected past its window.
        app.getSharedPreferences("home-arming", 0).edit().putLong("departure-start", System.currentTimeMillis() - 6 * 60_000).commit()
        // A new HomeArming reads the saved plan; its first tick records the expiry.
        val restarted = HomeArming(engine).apply { ready(true); tick() }
        // The third space-separated word of each of the last four history lines is the event name.
        assertEquals(listOf("DEPARTURE_RECEIVED", "DEPARTURE_CANCELLED", "DEPARTURE_RECEIVED", "DEPARTURE_EXPIRED"),
            restarted.history.value.lines().takeLast(4).map { it.split(" ")[2] })
    }

    @Test
    fun phoneArmsStationsByWordsAndPlansDepartureAndAutoArm() {
        home("Ana", "PERSONAL")
        val kitchen = Device("Kitchen", "STATION").apply { hello("AUTO") }
        val asked = LinkedBlockingQueue<JSONObject>()
        // Kitchen answers each ARMING request by its key: armed, departure, or any other (auto).
        kitchen.serve { packet ->
            asked += packet
            val detail = when {
                packet.has("armed") -> if (packet.getBoolean("armed")) "ARMED - monitoring motion; intercom disabled" else "Disarmed - camera off; intercom available"
                packet.has("departure") -> if (packet.getBoolean("departure")) "Departure received — arm on disconnection within five minutes" else "Departure cancelled"
                else -> "Auto-arm on"
            }
            listOf(JSONObject().put("kind", "ARMING").put("detail", detail))
        }
        engine.localVoiceSpeaking
        shadowOf(await { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The voice is ready before the command: its start posts to the main thread, which the answer would race.
        shadowOf(Looper.getMainLooper()).idle()
        engine.armingCommand(ArmWords.parse("arm kitchen")!!)
        answered("Kitchen armed")
        // The phone says the answer too.
        await { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.takeIf { "Kitchen armed" in it } }
        // The kitchen must have received an ARMING request with armed true.
        assertTrue(asked.next("armed").getBoolean("armed"))
        engine.armingCommand(ArmWords.parse("disarm everywhere")!!)
        answered("Kitchen disarmed")
        assertFalse(asked.next("armed").getBoolean("armed"))
        engine.armingCommand(ArmWords.parse("arm garage")!!)
        answered("Which station?")

        // Plans departure with window; the kitchen is asked with window true and the planned flag
        // is set.
        engine.planDeparture(true, window = true)
        answered("Kitchen: ready")
        assertTrue(engine.departurePlanned.value)
        assertTrue(asked.next("window").getBoolean("window"))
        // The spoken form "cancel leaving" parses to a cancelling departure and clears the flag.
        engine.planDeparture(DepartureWords.parse("cancel leaving")!!)
        answered("Kitchen: ready")
        assertFalse(engine.departurePlanned.value)

        engine.configureAutoArming(true, engine.store.self.id)
        answered("Kitchen: Auto-arm on")
        assertTrue(arming.automatic.value)
        // Exactly one auto request reaches the kitchen, and it names this phone as the personal
        // device.
        assertEquals(engine.store.self.id, asked.filter { it.has("auto") }.single().getString("personal"))
    }

    @Test
    fun phoneArmsAndDisarmsOneStationFromItsCard() {
        home("Ana", "PERSONAL")
        val asked = LinkedBlockingQueue<JSONObject>()
        Device("Kitchen", "STATION").apply { hello("AUTO") }.serve { packet ->
            asked += packet
            val detail = if (packet.getBoolean("armed")) "ARMED - monitoring motion; intercom disabled" else "Disarmed - camera off; intercom available"
            // Echoes armed back, so the card can show the new state.
            listOf(JSONObject().put("kind", "ARMING").put("armed", packet.getBoolean("armed")).put("detail", detail))
        }
        screen.open()
        screen.tap("Arm Kitchen")
        screen.await("Kitchen armed")
        assertTrue(asked.next("armed").getBoolean("armed"))
        screen.tap("Disarm Kitchen")
        screen.await("Kitchen disarmed")
        assertFalse(asked.next("armed").getBoolean("armed"))
    }

    @Test
    fun phoneListsAStationsClipsWithThumbnailPlaysOneAndMarksItWatched() {
        home("Ana", "PERSONAL")
        // The station's clips, served as a station does.
        val clips = File(app.cacheDir, "kitchen").apply { mkdirs() }
        // 150,000 bytes of a repeating counter pattern, so an identical download shows every chunk
        // arrived in order.
        val clip = File(clips, "motion-1-a.mp4").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
        val jpeg = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        val me = engine.store.self.id
        // Whether this phone has watched the first clip, read straight from the index.
        fun watched() = StationRecordings.index(clips, null, viewer = me).getJSONObject(0).getBoolean("watched")
        Device("Kitchen", "STATION").apply { hello("AUTO") }.serve { p ->
            val reply = JSONObject().put("kind", p.getString("kind"))
            when (p.getString("kind")) {
                "MOTION_LIST" -> listOf(reply.put("recordings", StationRecordings.index(clips, null, viewer = me)))
                "MOTION_THUMB" -> listOf(reply.put("data", Crypto.b64(jpeg)))
                "MOTION_WATCHED" -> listOf(reply.also { StationRecordings.markWatched(clips, null, p.getString("id"), me) })
                else -> mutableListOf<JSONObject>().also { out -> StationRecordings.transfer(StationRecordings.find(clips, null, p.getString("id"))) { out += it } }
            }
        }
        val viewer = Robolectric.buildActivity(MotionViewerActivity::class.java).setup().get()
        // A breadth-first walk of the window's view tree; it stops at the first level with no
        // children.
        fun views(): List<android.view.View> = generateSequence(listOf<android.view.View>(viewer.window.decorView)) { level ->
            level.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.takeIf { it.isNotEmpty() }
        }.flatten().toList()
        // Matches by the end of the button text, so any prefix is ignored.
        fun button(text: String) = await { views().filterIsInstance<android.widget.Button>().firstOrNull { it.text.endsWith(text) } }
        // The station's summary, "1 new · 1 videos", opens the list of its clips.
        button("Kitchen · 1 new · 1 videos").performClick()
        val play = button("New · Play")
        // A thumbnail has loaded once an ImageView holds a drawable.
        await { views().filterIsInstance<android.widget.ImageView>().firstOrNull { it.drawable != null } }
        play.performClick()
        val video = await { views().filterIsInstance<android.widget.VideoView>().firstOrNull() }
        // Exactly one downloaded file must exist, with the same bytes as the station's clip; it is
        // not marked watched yet.
        val downloaded = File(app.cacheDir, "motion-viewer").listFiles()!!.single()
        assertArrayEquals(clip.readBytes(), downloaded.readBytes())
        assertFalse(watched())
        // The platform's part once the file opens: the controls get the player, then it is prepared.
        org.robolectric.util.ReflectionHelpers.getField<android.widget.MediaController>(viewer, "controls").setMediaPlayer(video)
        shadowOf(video).onPreparedListener.onPrepared(android.media.MediaPlayer())
        // Only once the player is prepared does the clip become watched on the station.
        await { watched().takeIf { it } }
    }

    /** The next request carrying key: status requests (other parts of the app ask too) are passed over. */
    private fun LinkedBlockingQueue<JSONObject>.next(key: String) = generateSequence { poll(10, TimeUnit.SECONDS) }.first { it.has(key) }
}
