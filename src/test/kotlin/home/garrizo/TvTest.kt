package home.garrizo

import android.Manifest
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.Button
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The TV: its dashboard and recordings from stations, and its calls through a companion phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedTrack::class])
class TvTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    private lateinit var heard: CopyOnWriteArrayList<Byte>

    /** Another device of the home, played with the project's Wire, Member, Crypto and Conversations. */
    private inner class Device(name: String, role: String, val serve: (Wire, JSONObject) -> Unit = { _, _ -> }) : ConversationHost, Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), name, role)
        override val privateKey = keys.private
        override fun trusted(member: Member) = member.id == engine.store.self.id
        override val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        override val floor = IntercomFloor()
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
        val statuses = CopyOnWriteArrayList<String>()
        override fun status(text: String) { statuses += text }
        override fun permission() = true
        override fun hardware(interrupted: () -> Unit): DuplexAudio = ConversationAudio(app, AudioDiagnostics(), interrupted)
        override fun reserveAudio(): Long? = 1
        override fun releaseAudio(token: Long) = Unit
        override fun incomingNotification(name: String) = Unit
        override fun clearNotification() = Unit
        override fun event(name: String, detail: String) = Unit
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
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
            assertTrue("timed out waiting for $what ${engine.conversations.state.value} ${engine.tvCalls.message.value} ${engine.status.value}", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private val call get() = engine.conversations.state.value

    /** The companion phone as the TV meets it: each invite's wire goes to the test's [answer]. */
    private fun phone(answer: (Wire, JSONObject) -> Unit) = Device("Cleo", "PERSONAL") { wire, invite ->
        if (invite.getString("kind") == "TV_MIC_INVITE") answer(wire, invite)
    }.also { engine.tvCalls.companionId = it.self.id }

    @Test
    fun tvCallIsAnsweredWithThePhoneMicrophoneAndEndsOnEitherSide() {
        tv()
        val invited = CopyOnWriteArrayList<String>()
        val ended = CopyOnWriteArrayList<String>()
        val phone = phone { wire, invite ->
            val id = invite.getString("call")
            invited += id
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
        val ben = Device("Ben", "STATION")
        repeat(2) { round ->
            ben.conversations.call(Peer(engine.store.self, "127.0.0.1", engine.port))
            until("ringing on the TV and the phone") { call?.state == "INCOMING" && call?.conversationId in invited }
            assertEquals("Answer on Cleo or this TV", engine.tvCalls.message.value)
            engine.tvCalls.answerTv(true)
            until("connected") { call?.state == "CONNECTED" && ben.call?.state == "CONNECTED" }
            assertEquals("Cleo microphone · TV speakers", engine.tvCalls.message.value)
            heard.clear()
            // Ben hears the phone's microphone, and the TV's speakers play Ben.
            until("voice both ways") { 9.toByte() in heard && (1.toByte() in heard || 2.toByte() in heard) }
            if (round == 0) engine.tvCalls.end() else ended += call!!.conversationId
            until("ended") { call == null && ben.call == null }
        }
        assertEquals("Call ended.", ben.statuses.last())
        phone.server.close()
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

    private fun click(activity: android.app.Activity, label: String) {
        fun find(view: android.view.View): android.view.View? = if (view is android.widget.TextView && view.text == label) view
            else (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(activity.window.decorView)!!.performClick()
    }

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
}
