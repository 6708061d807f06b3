/*
 * Runs two call endpoints in one test JVM, each with its own key pair, Conversations, loopback
 * server and coroutine scope. A device's accept loop hands each new connection's first packet to
 * conversations.incoming, and its dial lambda opens a TCP Wire to the peer. setUp links the pair
 * through other, which is also what trust checks, grants microphone permission and installs
 * TestAudio, whose heard list records the first byte of each speaker frame. Tests poll with until,
 * because calls move forward on IO threads. tearDown ends calls, closes the servers and cancels
 * the scopes in that order.
 */
package home.garrizo

import android.Manifest
import android.app.Application
import android.content.Context

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Two devices, each with its own Conversations and key pair, call each other over 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [RoutedTrack::class])
class ConversationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The host part of one device: its identity, a real ConversationAudio, and what it reports. */
    private inner class Device(name: String, ringMs: Long) : ConversationHost, Identity {
        private val pair = Crypto.keys()
        // The certificate is left empty; trust rests only on trusted(), which compares member ids.
        override val self = Member(Crypto.b64(pair.public.encoded), "", name, "PERSONAL")
        override val privateKey = pair.private
        lateinit var other: Device
        // Trusts only the linked device's id; other is lateinit and throws if read before setUp
        // links the pair.
        override fun trusted(member: Member) = member.id == other.self.id
        // The SupervisorJob keeps a failing per-connection child from cancelling the accept loop.
        override val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        override val floor = IntercomFloor()
        val statuses = CopyOnWriteArrayList<String>()
        var udp = true
        var leases = 0L
        // Calls are placed through the lambda: a fresh TCP connection to the peer's host and port,
        // handshaken before use.
        val conversations = Conversations(this, ringMs) { peer ->
            Wire(Socket(peer.host, peer.port), this).apply { handshake() }
        }
        // Bound to loopback on a free port, with a backlog of 8.
        val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        init {
            // The device's listener: it hands an INVITE to conversations.incoming.
            scope.launch {
                while (true) {
                    // A closed server makes accept throw; runCatching turns that into null and the
                    // loop ends.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    launch {
                        val wire = Wire(socket, this@Device).apply { handshake() }
                        // The first packet of each connection is read with the size argument
                        // 16_384 and passed, together with the wire, to incoming.
                        conversations.incoming(wire, wire.receive(16_384))
                    }
                }
            }
        }
        // The peer record for dialling the other device on its own server port.
        val peer get() = Peer(other.self, "127.0.0.1", other.server.localPort)
        val call get() = conversations.state.value
        override fun status(text: String) { statuses += text }
        override fun permission() = true
        override fun hardware(interrupted: () -> Unit): DuplexAudio =
            ConversationAudio(context, AudioDiagnostics(), interrupted)
        // Hands out increasing tokens and never null, so audio reservation always succeeds in
        // these tests.
        override fun reserveAudio(): Long? = ++leases
        override fun releaseAudio(token: Long) = Unit
        // Read from udp, which a test turns off to keep a call on TCP.
        override fun udpAudioEnabled() = udp
        override fun incomingNotification(name: String) = Unit
        override fun clearNotification() = Unit
        override fun event(name: String, detail: String) = Unit
    }

    /**
     * The devices are given different ring durations: 30,000 ms for Alpha and 1,500 ms for Bravo.
     */
    private val alpha = Device("Alpha", 30_000)
    private val bravo = Device("Bravo", 1_500)
    /** First byte of each frame written to a speaker: 1 or 2 marks one microphone, 0 silence. */
    private lateinit var heard: CopyOnWriteArrayList<Byte>

    @Before
    fun setUp() {
        alpha.other = bravo
        bravo.other = alpha
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        heard = TestAudio.install(context)
    }

    @After
    fun tearDown() {
        listOf(alpha, bravo).forEach { it.conversations.end(); it.server.close(); it.scope.cancel() }
    }

    /**
     * Fails with the waited-for description if check stays false for 10 s; it polls every 20 ms.
     */
    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /** Rings Bravo, answers, and waits until both sides are CONNECTED with voice flowing both ways. */
    private fun connect() {
        alpha.conversations.call(alpha.peer)
        until("ringing") { bravo.call?.state == "INCOMING" }
        bravo.conversations.answer(true)
        until("connected") { alpha.call?.state == "CONNECTED" && bravo.call?.state == "CONNECTED" }
        // Cleared after both sides connect, so the voice check sees only frames from the live
        // call.
        heard.clear()
        until("voice both ways") { 1.toByte() in heard && 2.toByte() in heard }
    }

    @Test
    fun callConnectsCarriesVoiceMutesAndEndsOnEitherSide() {
        connect()
        // mute toggles: the first call mutes Alpha and the second, below, unmutes it.
        alpha.conversations.mute()
        assertTrue(alpha.call!!.muted)
        heard.clear()
        // A 0 byte, which is silence, must reach a speaker while Alpha is muted.
        until("silence from Alpha") { 0.toByte() in heard }
        alpha.conversations.mute()
        heard.clear()
        until("voice both ways again") { 1.toByte() in heard && 2.toByte() in heard }
        alpha.conversations.end()
        until("ended") { alpha.call == null && bravo.call == null }
        assertEquals("Call ended.", bravo.statuses.last())
        // The second call stays on TCP and is ended by the callee.
        alpha.udp = false
        connect()
        bravo.conversations.end()
        until("ended") { alpha.call == null && bravo.call == null }
        assertEquals("Call ended.", alpha.statuses.last())
    }

    @Test
    fun busyDeclinedAndUnansweredCallsReportWhy() {
        // Bravo's floor is held as TALKING, so the incoming call is refused and Alpha reports
        // "Bravo is busy."
        val token = bravo.floor.acquire(IntercomPhase.TALKING, "Intercom", emptySet())!!
        alpha.conversations.call(alpha.peer)
        until("busy") { "Bravo is busy." in alpha.statuses }
        // Freeing the floor and waiting for Alpha's call to clear keeps the next call from meeting
        // a stale state.
        bravo.floor.release(token)
        until("idle") { alpha.call == null }
        alpha.conversations.call(alpha.peer)
        until("ringing") { bravo.call?.state == "INCOMING" }
        // Declining on Bravo is reported to Alpha as "Call declined."
        bravo.conversations.answer(false)
        until("declined") { "Call declined." in alpha.statuses }
        until("idle") { alpha.call == null && bravo.call == null }
        // The third call is left unanswered until Alpha reports "No answer."
        alpha.conversations.call(alpha.peer)
        until("no answer") { "No answer." in alpha.statuses }
        until("idle") { alpha.call == null && bravo.call == null }
    }
}
