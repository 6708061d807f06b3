/*
 * End-to-end Robolectric tests that run the real engine against peer devices living in the same
 * process on loopback sockets. Each Device gets a key signed by the home's key, adds itself to the
 * engine's peers with its own ServerSocket port, and sends HELLO so the engine lists it online.
 * Its accept loop handshakes each connection and acts on the first packet's kind. The until helper
 * polls with a 10-second deadline, because calls, talk and messages run on real threads. Bytes
 * that TestAudio plays out are collected in heard for comparison.
 */
package home.garrizo

import android.Manifest
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's Engine calls, talks, chimes and leaves messages with other devices of its home. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RoutedTrack::class])
class CallsTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    /**
     * Set anew in setUp. A CopyOnWriteArrayList lets playback threads append while the test thread
     * reads.
     */
    private lateinit var heard: CopyOnWriteArrayList<Byte>
    @get:Rule val screen = TestScreen()

    /**
     * Another device of the home, played with the project's Wire, Member, Crypto and Conversations:
     * its listener takes calls, plays talk (counting frames), and records chimes and messages.
     */
    private inner class Device(name: String) : TestCallHost(app), Identity {
        private val keys = Crypto.keys()
        private val key = Crypto.b64(keys.public.encoded)
        override val self = Member(key, Crypto.sign(engine.store.privateKey, key), name, "PERSONAL")
        override val privateKey = keys.private
        override fun trusted(member: Member) = member.id == engine.store.self.id
        // Port 0 lets the system pick a free port, which is then advertised to the engine.
        val server = ServerSocket(0)
        // Outgoing conversation wires go to the given peer's port through open().
        val conversations = Conversations(this) { peer -> open(peer.port) }
        val received = CopyOnWriteArrayList<JSONObject>()
        // Incremented on a socket coroutine and read by the test thread, hence @Volatile.
        @Volatile var frames = 0
        init {
            // The loopback address and listening port are saved before HELLO, so the engine can
            // connect back to this device.
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort))
            scope.launch {
                while (true) {
                    // A failed accept, for example once the socket is closed, ends the loop.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    launch {
                        val wire = Wire(socket, this@Device).apply { handshake() }
                        val packet = wire.receive()
                        // Every first packet is recorded before it is handled, so tests can later
                        // check flags such as announcement.
                        received += packet
                        when (packet.getString("kind")) {
                            "CONVERSATION_INVITE" -> conversations.incoming(wire, packet)
                            "AUDIO" -> {
                                // For audio it answers READY, counts each PCM frame until the
                                // transfer ends, then sends ACK.
                                wire.send(JSONObject().put("kind", "READY"))
                                PcmTransport.receive(wire) { frames++ }
                                wire.send(JSONObject().put("kind", "ACK"))
                            }
                            else -> wire.send(JSONObject().put("kind", "ACK"))
                        }
                    }
                }
            }
            // Its HELLO makes the app list it online.
            open().use { it.send(JSONObject().put("kind", "HELLO").put("port", server.localPort)); it.receive() }
        }
        // The default port is the engine's own listener.
        fun open(port: Int = engine.port) = Wire(Socket("127.0.0.1", port), this).apply { handshake() }
        // first() throws if the engine has not listed this device.
        val peer get() = engine.peers.value.first { it.member.id == self.id }
        val call get() = conversations.state.value
        override fun event(name: String, detail: String) = Unit
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        TestNetwork.wifi(app)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        heard = TestAudio.install(app)
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        // The engine is started only after the network, the microphone permission, the audio
        // capture, the home and the profile are in place.
        engine.start()
    }

    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            // Fails with the name of the awaited state once ten seconds have passed without the
            // check holding.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    private val call get() = engine.conversations.state.value

    @Test
    fun callsADeviceAndAnswersItsCall() {
        val ben = Device("Ben")
        engine.call(Destination.Person(ben.self.participantId))
        until("ringing") { ben.call?.state == "INCOMING" }
        // Answering on the peer's side must put both ends into CONNECTED.
        ben.conversations.answer(true)
        until("connected") { call?.state == "CONNECTED" && ben.call?.state == "CONNECTED" }
        engine.endVoiceCall()
        until("ended") { call == null && ben.call == null }
        // Ben calls back: the app's listener rings until it is answered.
        ben.conversations.call(Peer(engine.store.self, "127.0.0.1", engine.port))
        until("ringing") { call?.state == "INCOMING" }
        engine.answerIncoming(true)
        until("connected") { call?.state == "CONNECTED" && ben.call?.state == "CONNECTED" }
        ben.conversations.end()
        until("ended") { call == null && ben.call == null }
        assertEquals("Call ended.", engine.status.value)
    }

    @Test
    fun talksToOneDeviceAndPlaysWhatItReceives() {
        val ben = Device("Ben")
        val cleo = Device("Cleo")
        // talk returns true when the talk starts, and more than five frames at the peer show that
        // audio is flowing.
        assertTrue(engine.talk(listOf(ben.peer)))
        until("voice at Ben") { ben.frames > 5 }
        engine.finishTalk()
        until("delivered") { engine.status.value == "Listening • delivered to Ben" }
        // Cleo talks to the app, which plays it and confirms.
        heard.clear()
        cleo.open().use { wire ->
            assertTrue(PcmTransport.request(wire))
            // Five 640-byte frames of 7 come out as five bytes in heard, one per frame.
            repeat(5) { PcmTransport.send(wire, ByteArray(640) { 7 }) }
            assertTrue(PcmTransport.finish(wire))
        }
        assertEquals(List(5) { 7.toByte() }, heard.toList())
        until("floor free") { engine.floor.state.value.phase == IntercomPhase.IDLE }
        // A release as soon as Ben is marked busy (a short tap) leaves him not busy.
        fun benBusy() = engine.connections.states.value[ben.peer.member.id]?.state == ConnectionState.BUSY
        // Launched with Unconfined before talk starts, this waits on the connection states and
        // finishes the talk the moment the peer turns BUSY, which acts like a short tap.
        engine.scope.launch(Dispatchers.Unconfined) { engine.connections.states.first { benBusy() }; engine.finishTalk() }
        assertTrue(engine.talk(listOf(ben.peer)))
        until("tap ended") { engine.floor.state.value.phase == IntercomPhase.IDLE && !benBusy() }
    }

    @Test
    fun holdingTheAnnounceControlAnnouncesToEveryDeviceAndATapSendsNothing() {
        val devices = listOf(Device("Ben"), Device("Cleo"))
        screen.open()
        // press returns a release function, and calling it straight away makes a tap.
        screen.press("Hold to announce to everyone")()
        repeat(3) { screen.idle() }
        // The second press is held while the screen idles, until both devices have more than five
        // frames.
        val release = screen.press("Hold to announce to everyone")
        until("voice at both") { screen.idle(); devices.all { it.frames > 5 } }
        release()
        until("delivered to both") { engine.status.value.startsWith("Listening • delivered to ") && "Cleo" in engine.status.value }
        // Exactly one AUDIO packet per device shows that the earlier tap sent none, and that the
        // held press was marked as an announcement.
        devices.forEach { assertTrue(it.received.single { p -> p.getString("kind") == "AUDIO" }.getBoolean("announcement")) }
    }

    @Test
    fun chimesADevice() {
        val ben = Device("Ben")
        engine.chime(ben.peer)
        until("chimed") { engine.status.value == "Chimed Ben" }
    }

    @Test
    fun leaveAMessageComposesVoiceAndTextForTheDeviceAndPlaysTheAnswer() {
        val ben = Device("Ben")
        screen.open()
        engine.commandRuntime.executeFromMain("leave Ben a message when he gets home")
        screen.type("Type a message", "Back at six")
        screen.tap("Record voice message")
        screen.idle()
        screen.tap("Stop recording")
        screen.tap("Send")
        until("message") { ben.received.any { it.getString("kind") == "MESSAGE" } }
        val sent = Message.parse(ben.received.single { it.getString("kind") == "MESSAGE" }.getJSONObject("message"))
        assertEquals(listOf(engine.store.self.id, ben.self.id, "Back at six", true), listOf(sent.sender, sent.recipient, sent.text, sent.arrival))
        val voice = Crypto.un64(sent.audio)
        // Accepts only a non-empty run of one repeated byte whose value is 1 or 2.
        assertTrue(voice.isNotEmpty() && voice.all { it == voice[0] } && voice[0] in 1..2)
        // Ben's voice message to the app is kept, shown on its home screen and played once.
        val note = sent.copy(id = java.util.UUID.randomUUID().toString(), sender = ben.self.id, recipient = engine.store.self.id,
            text = "On my way", audio = Crypto.b64(ByteArray(1_280) { 7 }), arrival = false)
        // The note reuses the sent message with a new id, sender and recipient swapped and arrival
        // false, and the engine must reply ACK.
        ben.open().use { it.send(JSONObject().put("kind", "MESSAGE").put("message", note.json())); assertEquals("ACK", it.receive().getString("kind")) }
        screen.await("Ben: On my way")
        heard.clear()
        screen.tap("Play")
        // 1,280 bytes make two 640-byte frames, so two bytes of 7 are heard.
        until("played") { heard.toList() == listOf<Byte>(7, 7) }
        assertEquals(listOf("PLAYED"), engine.store.messages().map { it.state })
        // After playing once, the stored message is PLAYED and its line is gone from the home
        // screen.
        assertNull(screen.node("Ben: On my way"))
    }
}
