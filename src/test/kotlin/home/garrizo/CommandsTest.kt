package home.garrizo

import android.app.AlarmManager
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice as TtsVoice
import java.time.Duration
import java.util.Locale
import android.net.NetworkCapabilities
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** Typed and spoken commands through the real app's CommandRuntime, and the assistant packets. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine

    /** Another paired device, played with the project's Wire, Member and Crypto; it records what it receives. */
    private inner class Device(val name: String, val role: String = "PERSONAL") : Identity {
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        var certificate = ""
        val server = ServerSocket(0)
        val received = LinkedBlockingQueue<JSONObject>()
        override val self get() = Member(key, certificate, name, role)
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == engine.store.root

        /** Paired as the creator pairs it, then its HELLO makes it READY; it answers each packet with [answer]. */
        fun pair(answer: (JSONObject) -> JSONObject? = { null }): Device {
            certificate = Crypto.sign(engine.store.privateKey, key)
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort, System.currentTimeMillis()))
            engine.store.refreshMembership(self)
            thread(isDaemon = true) {
                while (true) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        runCatching {
                            Wire(s, this).use { w ->
                                w.handshake()
                                while (true) {
                                    val packet = w.receive()
                                    received.add(packet)
                                    (if (packet.getString("kind") == "HELLO") JSONObject().put("kind", "HELLO").put("port", server.localPort) else answer(packet))?.let(w::send)
                                }
                            }
                        }
                    }
                }
            }
            open().use { it.send(JSONObject().put("kind", "HELLO").put("port", server.localPort)); it.receive() }
            return this
        }

        fun open() = Wire(Socket("127.0.0.1", engine.port), this).apply { handshake() }
        fun next(kind: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            while (true) {
                val packet = received.poll(10, TimeUnit.SECONDS) ?: error("no $kind")
                if (packet.getString("kind") == kind && match(packet)) return packet
            }
        }
    }

    @Before
    fun setUp() {
        // The platform's offline voice for the local speaker.
        ShadowTextToSpeech.addVoice(TtsVoice("en-us-local", Locale.getDefault(), TtsVoice.QUALITY_NORMAL, TtsVoice.LATENCY_NORMAL, false, emptySet()))
        AndroidKeyStoreStandIn.register()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        engine.start()
    }

    private fun <T> await(read: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); read()?.let { return it }; Thread.sleep(50) }
        error("timed out")
    }

    @Test
    fun listenerAnswersStatusAndSavesAliasOnTheCreator() {
        val ben = Device("Ben").pair()
        ben.open().use { w ->
            w.send(JSONObject().put("kind", "ASSISTANT_STATUS"))
            assertEquals("0.4.144", w.receive().getString("version"))
            w.send(JSONObject().put("kind", "ASSISTANT_ALIAS").put("alias", "my brother").put("participantId", ben.self.participantId))
            val answer = w.receive()
            engine.deviceAliases.accept(answer.getJSONObject("aliases"))
            assertEquals(mapOf("my brother" to ben.self.participantId), engine.deviceAliases.learned())
            // An alias that is taken is refused with the reason.
            w.send(JSONObject().put("kind", "ASSISTANT_ALIAS").put("alias", "my brother").put("participantId", engine.store.self.participantId))
            assertEquals("That alias is already assigned.", w.receive().getString("error"))
        }
    }

    /** The platform's speech engine finishes starting. */
    private fun voiceReady() {
        engine.localVoiceSpeaking
        shadowOf(await { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun reminderAlarmPostsAndSpeaksTheReminder() {
        voiceReady()
        AssistantSchedules(app).add(System.currentTimeMillis() + 60_000, "call mum", false)
        val fired = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation).savedIntent
        app.sendBroadcast(fired)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Reminder: call mum", posted.extras.getString("android.text"))
        assertEquals("Reminder: call mum", engine.status.value)
        // Spoken a second after the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("Reminder: call mum"), spoken())
        // It was taken: the same alarm again posts nothing more.
        app.sendBroadcast(fired)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun ownPresenceGoesToTheHouseholdWithTheNextHello() {
        val ben = Device("Ben").pair()
        engine.setPersonalPresence("AWAY")
        assertEquals("Marked away from home", engine.status.value)
        ben.next("HELLO") { it.optString("presence") == "AWAY" }
        // A heartbeat still under way is not doubled: the next one starts once it is done.
        while (engine.heartbeatPending.isNotEmpty()) Thread.sleep(20)
        engine.setPersonalPresence("AUTO")
        assertEquals("Marked home", engine.status.value)
        ben.next("HELLO") { it.optString("presence") == "AUTO" }
    }
}
