/*
 * Runs the chat engine under Robolectric against a simulated paired phone, which listens on its
 * own loopback port and answers one packet per connection. setUp creates a home, signs the peer's
 * key with the store's private key, saves it as a peer, and sends it a HELLO so the engine lists
 * it online. Tests then send packets to the engine's port and drive ChatActivity through Compose
 * semantics nodes, which are found by walking every window's view tree. Results are read from the
 * chat database history, unread counts, notifications and the packets the peer recorded in got.
 * Every wait idles the main looper, because the engine posts its work there.
 */
package home.garrizo

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HouseholdChatTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine

    /** The other phone: its own key pair, played with the project's Wire, Member, Crypto and ChatEnvelope. */
    private class Device(val name: String) : Identity {
        /**
         * The base64 public key identifies this member; trusted() compares other members' keys
         * with root.
         */
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        /**
         * certificate and root stay empty until setUp fills them; self is a getter, so it always
         * carries their current values.
         */
        var certificate = ""
        var root = ""
        val server = ServerSocket(0)
        /**
         * The listener thread appends while the test thread reads, so a copy-on-write list keeps
         * both sides consistent.
         */
        val got = CopyOnWriteArrayList<JSONObject>()
        /**
         * Returned as the reply to CHAT_SYNC, so a test must set it before the engine syncs.
         */
        var history = JSONArray()
        override val self get() = Member(key, certificate, name, "PERSONAL")
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == root

        /** Answers HELLO, and the chat packets as a paired phone does. */
        fun listen() = thread(isDaemon = true) {
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { Wire(s, this).use { w ->
                    w.handshake(); val p = w.receive(); got += p
                    w.send(when (p.getString("kind")) {
                        "CHAT_MESSAGE" -> { val m = ChatEnvelope.parse(p.getJSONObject("message")); m.validate(root, self.participantId, ::trusted)
                            JSONObject().put("kind", "CHAT_ACK").put("id", m.id).put("state", "DELIVERED") }
                        "CHAT_READ" -> JSONObject().put("kind", "CHAT_READ_ACK").put("id", p.getString("id"))
                        "CHAT_SYNC" -> JSONObject().put("kind", "CHAT_HISTORY").put("messages", history)
                        else -> JSONObject().put("kind", "HELLO").put("port", server.localPort)
                    })
                } }
            }
        }

        /**
         * Handshakes before returning, so callers can send at once; callers close it with use.
         */
        fun open(port: Int) = Wire(Socket("127.0.0.1", port), this).apply { handshake() }
        /**
         * Signs the canonical form of the unsigned envelope with a fresh id, then copies that
         * signature in.
         */
        fun envelope(target: String, text: String) = ChatEnvelope(Crypto.id(), root, self, target, text, System.currentTimeMillis())
            .let { it.copy(signature = Crypto.sign(privateKey, it.canonical())) }
    }

    private val ben = Device("Ben")
    private val screens = mutableListOf<ActivityController<ChatActivity>>()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        TestNetwork.wifi(app)
        engine.createHome("Maple House"); engine.saveProfile("Ana", "PERSONAL"); engine.start()
        // Ben is paired as the creator pairs a device, then says hello so the app lists it online.
        ben.root = engine.store.root; ben.certificate = Crypto.sign(engine.store.privateKey, ben.key)
        engine.store.savePeers(listOf(Peer(ben.self, "127.0.0.1", ben.server.localPort, System.currentTimeMillis())))
        engine.store.refreshMembership(ben.self)
        ben.listen()
        // Waiting for the reply means the engine has handled HELLO before any test starts.
        ben.open(engine.port).use { it.send(JSONObject().put("kind", "HELLO").put("port", ben.server.localPort)); it.receive() }
    }

    @After
    fun tearDown() { screens.forEach { it.pause().stop().destroy() }; engine.stop(); ben.server.close() }

    /**
     * Makes up to 200 tries, each idling the looper for 50 ms and sleeping 25 ms. On timeout it
     * reports every text on screen.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(200) { settle(); read()?.let { return it }; Thread.sleep(25) }
        error("timed out; on screen: " + nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("/") })
    }

    /** Robolectric draws nothing, so Compose lays out only on a new window size: rows are checked in the store. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun roots(): List<RootForTest> {
        @Suppress("UNCHECKED_CAST")
        val views = Class.forName("android.view.WindowManagerGlobal").let { it.getDeclaredField("mViews").apply { isAccessible = true }.get(it.getMethod("getInstance").invoke(null)) } as List<View>
        fun compose(v: View): List<RootForTest> = if (v is RootForTest) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { compose(g.getChildAt(it)) } }.orEmpty()
        return views.flatMap(::compose)
    }

    /** Every Compose node on screen, dialogs and menus included. */
    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return roots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Takes the last match, which belongs to the newest window. For example, a dialog's Clear
     * button wins over the screen's Clear button.
     */
    private fun node(text: String) = await { nodes().lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true } }
    private fun click(text: String) { node(text).config[SemanticsActions.OnClick].action!!(); settle() }
    /**
     * Types into the last node that accepts SetText.
     */
    private fun type(text: String) { nodes().last { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text)); settle() }

    /**
     * setup() runs create, start and resume. Each controller is kept so tearDown can destroy it.
     */
    private fun chat(conversation: String? = null): ActivityController<ChatActivity> =
        Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).apply { conversation?.let { putExtra("conversation", it) } })
            .setup().also { screens += it; it.windowFocusChanged(true); settle() }

    private fun history(conversation: String) = engine.chat.db.history(engine.store.root, conversation)

    @Test
    fun chatsWithAPairedPhone() {
        // A message from Ben is stored, counted unread and notified; its notification opens its conversation.
        val conversation = "peer:${ben.self.participantId}"
        val message = ben.envelope(engine.store.self.participantId, "Are you home?")
        ben.open(engine.port).use { w ->
            w.send(JSONObject().put("kind", "CHAT_MESSAGE").put("message", message.json()))
            assertEquals("DELIVERED", w.receive().getString("state"))
        }
        assertEquals("Are you home?", history(conversation).single().envelope.text)
        assertEquals(mapOf(conversation to 1), await { engine.chat.unread.value.takeIf { it.isNotEmpty() } })
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification's tag is "chat:" plus the conversation, and its id is the
        // conversation's hashCode; its saved intent should open ChatActivity on that conversation.
        val opens = shadowOf(manager.getNotification("chat:$conversation", conversation.hashCode()).contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name to conversation, opens.component!!.className to opens.getStringExtra("conversation"))
        // Opening it marks it read, clears the notice and tells Ben.
        chat(conversation)
        await { engine.chat.unread.value.takeIf { it.isEmpty() } }
        assertNull(manager.getNotification("chat:$conversation", conversation.hashCode()))
        // Ticking directly sends the queued read receipt without waiting for the engine's
        // schedule.
        runBlocking { engine.chat.tick() }
        assertEquals(message.id, await { ben.got.firstOrNull { it.getString("kind") == "CHAT_READ" } }.getString("id"))

        // The list opens Household Chat; Send queues a message that Ben receives, then reads.
        chat(); click("Household Chat"); type("Dinner at seven"); click("Send")
        // The count is 1 because the peer is the only saved device.
        node("Message queued for 1 device.")
        val group = await { ben.got.firstOrNull { it.getString("kind") == "CHAT_MESSAGE" } }.getJSONObject("message")
        assertEquals("household" to "Dinner at seven", group.getString("target") to group.getString("text"))
        // Takes only outgoing rows; each receipt maps a member id to its delivery state.
        val receipts = { key: String -> history(key).filter { !it.incoming }.map { it.receipts } }
        await { receipts("household").takeIf { it == listOf(mapOf(ben.self.id to "DELIVERED")) } }
        ben.open(engine.port).use { w -> w.send(JSONObject().put("kind", "CHAT_READ").put("id", group.getString("id"))); assertEquals("CHAT_READ_ACK", w.receive().getString("kind")) }
        // The READ receipt replaces DELIVERED for the same member.
        assertEquals(listOf(mapOf(ben.self.id to "READ")), receipts("household"))
        // From the list again, a private message to Ben.
        chat(); click("Ben"); type("Bring bread"); click("Send")
        val private = await { ben.got.lastOrNull { it.getString("kind") == "CHAT_MESSAGE" && it.getJSONObject("message").getString("text") == "Bring bread" } }
        assertEquals(ben.self.participantId, private.getJSONObject("message").getString("target"))
        await { receipts(conversation).takeIf { it == listOf(mapOf(ben.self.id to "DELIVERED")) } }

        // An empty or over-long message is refused by the Send path, which shows why and stores nothing.
        val screen = chat("household").get()
        for (text in listOf(" ", "x".repeat(4_001))) {
            val notice = mutableStateOf("")
            // Calls the send path directly. A blank text and 4,001 characters both fail a require
            // check, whose default message is "Failed requirement.".
            runBlocking { screen.sendChatMessage(text, notice, mutableStateOf(text), mutableStateOf(true)) }
            assertEquals("Failed requirement.", notice.value)
        }
        // Only the earlier household message is left.
        assertEquals(1, history("household").size)
        // Deleting one message removes it; Clear, confirmed, empties a conversation.
        engine.chat.delete(group.getString("id"))
        await { history("household").takeIf { it.isEmpty() } }
        // The first Clear is the screen's button; the second is the confirmation dialog's, because
        // node() takes the last match.
        chat(conversation); click("Clear"); click("Clear")
        await { history(conversation).takeIf { it.isEmpty() } }
    }

    @Test
    fun historySyncFillsMissedHouseholdMessages() {
        val missed = listOf(ben.envelope("household", "Bins go out tonight"), ben.envelope("household", "Done"))
        ben.history = JSONArray(missed.map { it.json() })
        // Reconnecting this member makes the next tick send CHAT_SYNC; the reply's messages are
        // stored.
        engine.chat.reconnect(ben.self.id)
        runBlocking { engine.chat.tick() }
        // The ids are compared as sets, so the order of storage does not matter.
        assertEquals(missed.map { it.id }.toSet(), history("household").map { it.envelope.id }.toSet())
        assertTrue(ben.got.any { it.getString("kind") == "CHAT_SYNC" })
    }
}
