package home.garrizo

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Looper
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** The TV: its dashboard and recordings from stations, and its calls through a companion phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedTrack::class])
class TvTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    private lateinit var heard: CopyOnWriteArrayList<Byte>

    /** Another device of the home, played with the project's Wire, Member, Crypto and Conversations. */
    private inner class Device(name: String, role: String, val serve: (Wire, JSONObject) -> Unit = { _, _ -> }) : TestCallHost(app), Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), name, role)
        override val privateKey = keys.private
        override fun trusted(member: Member) = member.id == engine.store.self.id
        val server = ServerSocket(0)
        val conversations = Conversations(this) { open() }
        init {
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort))
            scope.launch {
                while (true) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    launch {
                        runCatching {
                            Wire(socket, this@Device).use { wire ->
                                wire.handshake()
                                val packet = wire.receive()
                                if (packet.getString("kind") == "CONVERSATION_INVITE") conversations.incoming(wire, packet)
                                else serve(wire, packet)
                            }
                        }
                    }
                }
            }
            // Its HELLO makes the app list it online.
            open().use { it.send(JSONObject().put("kind", "HELLO").put("port", server.localPort)); it.receive() }
        }
        fun open() = Wire(Socket("127.0.0.1", engine.port), this).apply { handshake() }
        val call get() = conversations.state.value
        override fun event(name: String, detail: String) = Unit
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        TestNetwork.wifi(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        heard = TestAudio.install(app)
    }

    /** The app as a TV of its home (a station named "TV"), started before its engine is built. */
    private fun tv() {
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        engine.createHome("Maple House")
        engine.saveProfile("TV", "STATION")
        engine.start()
    }

    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // The main looper runs its posted work, its clock moving as time passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private val call get() = engine.conversations.state.value

    @Test
    fun tvCallIsAnsweredWithThePhoneMicrophoneEndsOnEitherSideAndIsDeclinedWithoutThePhone() {
        tv()
        val invited = CopyOnWriteArrayList<String>()
        val ended = CopyOnWriteArrayList<String>()
        val declining = AtomicBoolean(false)
        // The companion phone as the TV meets it; declining closes the link at once.
        val phone = Device("Cleo", "PERSONAL") { wire, invite ->
            val id = invite.getString("call")
            invited += id
            if (declining.get()) return@Device
            assertEquals("Ben", invite.getString("caller"))
            // Pings keep the link while it rings; the TV's Answer sends TV_MIC_START.
            while (wire.receive().getString("kind") == "TV_MIC_PING") Unit
            wire.send(TvCalls.packet("TV_MIC_READY", id))
            // The phone's microphone: 20 ms frames marked 9, until one side ends.
            var sequence = 0L
            val sender = thread {
                runCatching {
                    while (id !in ended) {
                        wire.send(TvCalls.packet("TV_MIC_AUDIO", id).put("sequence", sequence++).put("pcm", Crypto.b64(ByteArray(640) { 9 })))
                        Thread.sleep(20)
                    }
                    wire.send(TvCalls.packet("TV_MIC_END", id))
                }
            }
            // The TV ends by closing the link; the phone ends with TV_MIC_END.
            runCatching { while (true) wire.receive() }
            ended += id
            sender.join()
        }
        Device("Dev", "PERSONAL")
        val ben = Device("Ben", "STATION")
        val screen = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        // Call settings: Cleo's microphone, of the home's two phones.
        click(screen, "Motion recordings")
        click(screen, "Call settings · Companion phone / TV popup")
        shadowOf(dialog()).run { clickOnItem(items.indexOf("Use Cleo microphone")) }
        repeat(2) { round ->
            ben.conversations.call(Peer(engine.store.self, "127.0.0.1", engine.port))
            until("ringing on the TV and the phone") { call?.state == "INCOMING" && call?.conversationId in invited }
            assertEquals("Answer on Cleo or this TV", engine.tvCalls.message.value)
            // The TV's call panel answers with the phone's microphone.
            until("call panel") { "Answer · Phone microphone / TV speakers" in texts(screen) }
            click(screen, "Answer · Phone microphone / TV speakers")
            until("connected") { call?.state == "CONNECTED" && ben.call?.state == "CONNECTED" }
            assertEquals("Cleo microphone · TV speakers", engine.tvCalls.message.value)
            heard.clear()
            // Ben hears the phone's microphone, and the TV's speakers play Ben.
            until("voice both ways") { 9.toByte() in heard && (1.toByte() in heard || 2.toByte() in heard) }
            if (round == 0) { until("End call") { "End call" in texts(screen) }; click(screen, "End call") } else ended += call!!.conversationId
            until("ended") { call == null && ben.call == null }
        }
        assertEquals("Call ended.", ben.statuses.last())
        // A phone that declines, then one that can't be reached: the TV declines the call.
        declining.set(true)
        repeat(2) {
            ben.conversations.call(Peer(engine.store.self, "127.0.0.1", engine.port))
            until("declined") { ben.call == null && ben.statuses.last() == "Call declined." && call == null }
            assertTrue(engine.tvCalls.message.value.startsWith("Companion microphone unavailable"))
            phone.server.close()
        }
    }

    /** The TV's end of one companion link: it invites the app's phone and keeps what comes back. */
    private inner class Link(tv: Device, val id: String) {
        val wire = tv.open().apply { send(TvCalls.packet("TV_MIC_INVITE", id).put("caller", "Ben")) }
        val got = CopyOnWriteArrayList<String>()
        @Volatile var closed = false
        init {
            thread { runCatching { while (true) wire.receive().let { got += it.getString("kind"); it.optString("pcm").takeIf(String::isNotEmpty)?.let { pcm -> assertTrue(Crypto.un64(pcm)[0] in 1..2) } } }; closed = true }
            until("offered") { engine.tvCalls.phoneCall.value?.id == id && notifications.getNotification(52) != null }
        }
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun page(id: String, action: String? = null) = Robolectric.buildActivity(CompanionCallActivity::class.java,
        Intent(app, CompanionCallActivity::class.java).putExtra("call", id).putExtra("action", action)).setup().get()

    private fun click(activity: Activity, label: String) =
        views(activity.window.decorView).first { it is TextView && it.text.toString() == label }.performClick()

    @Test
    fun phoneAnswersTheTvInCompanionCallActivityStreamsItsMicrophoneAndEitherSideEnds() {
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        engine.start()
        val tv = Device("Living Room TV", "STATION")
        // The TV's Answer needs the phone; its user allows this TV and answers, then the TV ends.
        Link(tv, "one").run {
            assertEquals("Ben is calling Living Room TV", notifications.getNotification(52).extras.getString("android.title"))
            wire.send(TvCalls.packet("TV_MIC_START", id))
            until("phone needed") { "TV_MIC_NEEDS_PHONE" in got }
            val screen = page(id)
            click(screen, "Keep phone available and allow this TV remote to answer using my microphone")
            click(screen, "Answer")
            until("microphone streaming") { got.count { it == "TV_MIC_AUDIO" } > 5 }
            assertEquals("TV_MIC_READY", got[1])
            wire.send(TvCalls.packet("TV_MIC_END", id))
            until("ended") { engine.tvCalls.phoneCall.value == null && screen.isFinishing && closed }
            assertEquals(null, notifications.getNotification(52))
        }
        // Now the TV's Answer is enough; the phone ends from its notification.
        Link(tv, "two").run {
            wire.send(TvCalls.packet("TV_MIC_START", id))
            until("microphone streaming") { "TV_MIC_AUDIO" in got }
            page(id, "end")
            until("ended") { engine.tvCalls.phoneCall.value == null && closed }
        }
        // A decline closes the link unanswered.
        Link(tv, "three").run {
            page(id, "decline")
            until("declined") { engine.tvCalls.phoneCall.value == null && closed }
            assertTrue(got.isEmpty())
        }
    }

    /** A station keeping its clips (each with a .jpg thumbnail) in a folder, served with StationRecordings. */
    private inner class Station(name: String) {
        val clips = File(app.cacheDir, "station-$name").apply { mkdirs() }
        @Volatile var armed = false
        @Volatile var chimed = false
        val device = Device(name, "STATION") { wire, packet ->
            val id = packet.optString("id")
            when (val kind = packet.getString("kind")) {
                "ARMING" -> {
                    if (packet.has("armed")) armed = packet.getBoolean("armed")
                    wire.send(JSONObject().put("kind", kind).put("ready", true).put("armed", armed).put("recording", false)
                        .put("detail", if (armed) "ARMED - watching for motion" else "Disarmed - intercom on"))
                }
                "MOTION_LIST" -> wire.send(JSONObject().put("kind", kind).put("recordings", StationRecordings.index(clips, null, viewer = wire.remote.id)))
                "MOTION_THUMB" -> wire.send(JSONObject().put("kind", kind).put("data", Crypto.b64(File(clips, id.replace(".mp4", ".jpg")).readBytes())))
                "MOTION_WATCHED" -> { StationRecordings.markWatched(clips, null, id, wire.remote.id); wire.send(JSONObject().put("kind", kind)) }
                "MOTION_VIDEO" -> StationRecordings.transfer(StationRecordings.find(clips, null, id), wire::send)
                "CHIME" -> { chimed = true; wire.send(JSONObject().put("kind", "ACK")) }
            }
        }
        fun record(id: String) {
            File(clips, "$id.mp4").writeBytes(ByteArray(4_096) { it.toByte() })
            File(clips, "$id.jpg").outputStream().use { Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
        fun watched() = StationRecordings.index(clips, null, viewer = engine.store.self.id).let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getBoolean("watched") }.map { it.getString("id") } }
    }

    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun dashboardListsStationsAndRefreshesThenArmsDisarmsAndChimesFromTheMenu() {
        tv()
        val porch = Station("Porch").apply { record("a"); record("b") }
        StationRecordings.markWatched(porch.clips, null, "a.mp4", engine.store.self.id)
        Device("Cleo", "PERSONAL")
        val screen = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        until("dashboard") { "Porch — Disarmed · 1 new / 2 videos" in texts(screen) }
        assertTrue("Cleo — Online · Personal phone" in texts(screen))
        assertTrue(screen.notice.text.startsWith("1 new videos · 0 stations confirmed armed"))
        porch.record("c")
        click(screen, "Refresh home status")
        // A spoken "home" while that refresh runs rebuilds the dashboard, which refreshes again.
        click(screen, "Talk")
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("home")))
        until("refreshed") { "Porch — Disarmed · 2 new / 3 videos" in texts(screen) }
        // Arm, then disarm, each confirmed; then a chime.
        for ((item, title, answer) in listOf(Triple(1, "Arm Porch?", "Porch armed"), Triple(2, "Disarm Porch?", "Porch disarmed"))) {
            click(screen, texts(screen).first { it.startsWith("Porch — ") })
            shadowOf(dialog()).clickOnItem(item)
            assertEquals(title, shadowOf(dialog()).title)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            until(answer) { screen.notice.text == answer }
            assertEquals(item == 1, porch.armed)
        }
        click(screen, texts(screen).first { it.startsWith("Porch — ") })
        shadowOf(dialog()).clickOnItem(3)
        until("chimed") { porch.chimed && engine.status.value == "Chimed Porch" }
    }

    @Test
    fun recordingsShowThumbnailsPlayMarksWatchedAndVoiceNavigates() {
        tv()
        val porch = Station("Porch").apply { record("a") }
        val controller = Robolectric.buildActivity(TvActivity::class.java).setup()
        val screen = controller.get()
        click(screen, "Motion recordings")
        // Leaving while the stations load and coming back loads them again.
        controller.pause().stop().start().resume()
        until("stations") { "Porch · 1 new · 1 videos" in texts(screen) }
        // Voice: a station's name opens its recordings; "back" returns to the stations.
        fun say(words: String) {
            click(screen, "Microphone · Talk")
            val asked = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
            shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(words)))
        }
        say("show the porch")
        until("Porch recordings") { "Porch · Motion recordings" in texts(screen) && views(screen.window.decorView).any { it is ImageView && it.drawable != null } }
        say("back to devices")
        until("stations again") { "Motion recordings · Devices" in texts(screen) && "Porch · 1 new · 1 videos" in texts(screen) }
        click(screen, "Porch · 1 new · 1 videos")
        until("thumbnail") { views(screen.window.decorView).any { it is ImageView && it.drawable != null } }
        // Playing it: the station learns this TV watched it.
        views(screen.window.decorView).first { it is ImageView }.let { (it.parent as View).performClick() }
        until("video") { views(screen.window.decorView).any { it is VideoView } }
        // The clip came whole from the station; the TV's player prepares it.
        val video = shadowOf(views(screen.window.decorView).first { it is VideoView } as VideoView)
        assertTrue(File(video.videoPath).readBytes().contentEquals(File(porch.clips, "a.mp4").readBytes()))
        video.onPreparedListener.onPrepared(MediaPlayer())
        until("watched") { porch.watched() == listOf("a.mp4") }
        screen.onBackPressedDispatcher.onBackPressed()
        until("listed as watched") { texts(screen).any { it.endsWith("Watched · Play video with audio") } }
    }

    @Test
    fun cameraUrlThatIsLoopbackOrCarriesUserInfoIsRefused() {
        tv()
        val screen = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        click(screen, "Cameras")
        val field = views(screen.window.decorView).first { it is EditText } as EditText
        for (refused in listOf("http://127.0.0.1:8080/", "http://localhost/", "http://ana:secret@cameras.home.arpa/", "ftp://cameras.home.arpa/")) {
            field.setText(refused)
            click(screen, "Save and open viewer")
            assertEquals("Enter an HTTP(S) viewer address reachable from this TV, without a password in the URL.", screen.notice.text)
            assertEquals(null, shadowOf(screen).nextStartedActivity)
        }
        field.setText("http://cameras.home.arpa:8080/")
        click(screen, "Save and open viewer")
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun setupJoinsAHomeByCodeConfirmsPairingAndOpensTheDashboard() {
        // The home's creator, found on the network by its invitation code.
        val keys = Crypto.keys()
        val creator = object : Identity {
            val key = Crypto.b64(keys.public.encoded)
            override val self = Member(key, Crypto.sign(keys.private, key), "Dana", "PERSONAL")
            override val privateKey = keys.private
            override fun trusted(member: Member) = member.key == key
        }
        val server = ServerSocket(0)
        thread {
            Wire(server.accept(), creator).use { w ->
                w.handshake(join = true)
                w.receive()
                w.send(JSONObject().put("kind", "PAIR_CONFIRM"))
                w.receive()
                val members = listOf(RegistryMember(creator.self.id, creator.key), RegistryMember(w.remote.id, w.remote.key))
                w.send(JSONObject().put("kind", "PAIR_HOME").put("root", creator.key).put("name", "Oak Flat")
                    .put("certificate", Crypto.sign(keys.private, w.remote.key))
                    .put("membership", MembershipRegistry.sign(creator.key, keys.private, 1, members).json()))
            }
        }
        val screen = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        (views(screen.window.decorView).first { it is EditText } as EditText).setText("123456")
        click(screen, "Join home")
        val home = Crypto.fingerprint(creator.key)
        engine.discover(Found("Garrizo Dana", "127.0.0.1", server.localPort, home, Crypto.b64(Crypto.hash("$home|123456".toByteArray()))))
        until("pairing confirmation") { dialog()?.let { shadowOf(it).title } == "Confirm home pairing" }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("dashboard") { "Garrizo Home · Oak Flat" in texts(screen) }
        assertEquals(listOf("TV", "STATION"), listOf(engine.store.name, engine.store.role))
    }
}
