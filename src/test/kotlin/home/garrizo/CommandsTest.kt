/*
 * Drives the real GarrizoApp engine under Robolectric. setUp creates the home "Maple House" with
 * the profile "Ana" on a simulated Wi-Fi network and starts the engine. Each test then issues
 * typed or spoken commands, alarm broadcasts or network packets, and checks the status line,
 * notifications, spoken text or the packets a peer receives. The inner Device plays a second
 * household member: pair() signs its key with the home's private key, stores it as a peer and runs
 * a loopback server that queues each packet it receives, which next() reads back by kind. await
 * and next poll with timeouts, so background work that never finishes fails the test instead of
 * hanging it.
 */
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
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech

/** Typed and spoken commands through the real app's CommandRuntime, and the assistant packets. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    /**
     * A getter, not a stored value, so each test reads the application Robolectric created for
     * that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine

    /** Another paired device, played with the project's Wire, Member and Crypto; it records what it receives. */
    private inner class Device(val name: String, val role: String = "PERSONAL") : Identity {
        /**
         * The device's own key pair; key is the base64 public key that the home signs and that
         * peers compare against.
         */
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        /**
         * Empty until pair() signs the key; self is rebuilt on every read, so it carries the
         * certificate once one is set.
         */
        var certificate = ""
        /**
         * Port 0 lets the system pick a free port, which is then advertised in the peer record and
         * in every HELLO.
         */
        val server = ServerSocket(0)
        /**
         * A blocking queue, so the test thread can wait for packets that the server threads add.
         */
        val received = LinkedBlockingQueue<JSONObject>()
        override val self get() = Member(key, certificate, name, role)
        override val privateKey get() = keys.private
        /**
         * Accepts only a member whose key equals the root key held in the engine's store.
         */
        override fun trusted(member: Member) = member.key == engine.store.root

        /** Paired as the creator pairs it, then its HELLO makes it READY; it answers each packet with [answer]. */
        fun pair(answer: (JSONObject) -> JSONObject? = { null }): Device {
            // The certificate must be set before the peer is saved, because self, which savePeers
            // stores, reads it.
            certificate = Crypto.sign(engine.store.privateKey, key)
            engine.store.savePeers(engine.store.peers() + Peer(self, "127.0.0.1", server.localPort, System.currentTimeMillis()))
            engine.store.refreshMembership(self)
            // Accept loop: once the server socket fails, runCatching yields null and the loop
            // ends; daemon threads do not keep the JVM alive after the tests.
            thread(isDaemon = true) {
                while (true) {
                    val s = runCatching { server.accept() }.getOrNull() ?: break
                    // One thread per connection, so a connection that stays open does not block
                    // later accepts.
                    thread(isDaemon = true) {
                        runCatching {
                            Wire(s, this).use { w ->
                                w.handshake()
                                while (true) {
                                    val packet = w.receive()
                                    // Every packet is queued before it is answered, HELLO
                                    // included, so next("HELLO") can see the engine's heartbeats.
                                    received.add(packet)
                                    (if (packet.getString("kind") == "HELLO") JSONObject().put("kind", "HELLO").put("port", server.localPort) else answer(packet))?.let(w::send)
                                }
                            }
                        }
                    }
                }
            }
            // Greets the engine once on a fresh connection and waits for its reply before
            // returning, so the engine has handled this HELLO by the time the test continues.
            open().use { it.send(JSONObject().put("kind", "HELLO").put("port", server.localPort)); it.receive() }
            return this
        }

        /**
         * Each call opens a new connection to the engine's listening port and completes the
         * handshake; callers close it with use.
         */
        fun open() = Wire(Socket("127.0.0.1", engine.port), this).apply { handshake() }
        /**
         * Packets of other kinds, or ones that fail match, are dropped. Each poll waits up to 10
         * s, so "no <kind>" is thrown only after the queue stays empty that long.
         */
        fun next(kind: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            while (true) {
                val packet = received.poll(10, TimeUnit.SECONDS) ?: error("no $kind")
                if (packet.getString("kind") == kind && match(packet)) return packet
            }
        }
    }

    /**
     * Runs before each test: registers a voice, sets up keys and Wi-Fi, then creates the home and
     * profile before starting the engine.
     */
    @Before
    fun setUp() {
        // The platform's offline voice for the local speaker.
        ShadowTextToSpeech.addVoice(TtsVoice("en-us-local", Locale.getDefault(), TtsVoice.QUALITY_NORMAL, TtsVoice.LATENCY_NORMAL, false, emptySet()))
        // Registered before any engine call in this method.
        AndroidKeyStoreStandIn.register()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with a Wi-Fi transport are attached to the active network before
        // engine.start() runs.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        engine.start()
    }

    /**
     * Up to 200 rounds of draining the main looper, reading and sleeping 50 ms, about 10 s of wall
     * time; it returns the first non-null read.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); read()?.let { return it }; Thread.sleep(50) }
        error("timed out")
    }

    @Test
    fun listenerAnswersStatusAndSavesAliasOnTheCreator() {
        // Ben is paired and has said HELLO before the assistant packets are sent.
        val ben = Device("Ben").pair()
        ben.open().use { w ->
            w.send(JSONObject().put("kind", "ASSISTANT_STATUS"))
            // An ASSISTANT_STATUS request is answered with a packet that carries the app's version
            // string.
            assertEquals("0.4.144", w.receive().getString("version"))
            w.send(JSONObject().put("kind", "ASSISTANT_ALIAS").put("alias", "my brother").put("participantId", ben.self.participantId))
            val answer = w.receive()
            // The aliases map from the reply is fed into the creator's deviceAliases, which must
            // then hold exactly one learned alias pointing at Ben.
            engine.deviceAliases.accept(answer.getJSONObject("aliases"))
            assertEquals(mapOf("my brother" to ben.self.participantId), engine.deviceAliases.learned())
            // An alias that is taken is refused with the reason.
            w.send(JSONObject().put("kind", "ASSISTANT_ALIAS").put("alias", "my brother").put("participantId", engine.store.self.participantId))
            assertEquals("That alias is already assigned.", w.receive().getString("error"))
        }
    }

    /** The platform's speech engine finishes starting. */
    private fun voiceReady() {
        // localVoiceSpeaking is read before the wait for a TextToSpeech instance; the await then
        // takes the latest instance and reports a successful init to its listener.
        engine.localVoiceSpeaking
        shadowOf(await { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Drains whatever the init posted to the main thread, so later speech is not queued behind
        // it.
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Every text passed to speak on the most recent TextToSpeech instance.
     */
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Test
    fun reminderAlarmPostsAndSpeaksTheReminder() {
        voiceReady()
        // A reminder 60 s ahead must leave exactly one scheduled alarm; the intent saved in its
        // PendingIntent is then broadcast as if the alarm had fired.
        AssistantSchedules(app).add(System.currentTimeMillis() + 60_000, "call mum", false)
        val fired = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation).savedIntent
        app.sendBroadcast(fired)
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails on zero or on several notifications, so this also checks that one
        // broadcast posts exactly one notification.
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
        // The status line changes at once, and the new presence reaches Ben in a HELLO it
        // receives.
        engine.setPersonalPresence("AWAY")
        assertEquals("Marked away from home", engine.status.value)
        ben.next("HELLO") { it.optString("presence") == "AWAY" }
        // A heartbeat still under way is not doubled: the next one starts once it is done.
        while (engine.heartbeatPending.isNotEmpty()) Thread.sleep(20)
        engine.setPersonalPresence("AUTO")
        assertEquals("Marked home", engine.status.value)
        ben.next("HELLO") { it.optString("presence") == "AUTO" }
    }

    /** Types a command in AssistantActivity, taps "Ask / act" and returns what its status label shows. */
    private fun typed(screen: AssistantActivity, text: String): String {
        // Cleared first, so the await returns only text written by this command.
        engine.status.value = ""
        // Depends on the screen layout: the content's first child is a ScrollView that holds one
        // LinearLayout, and any other shape throws ClassCastException here.
        val root = (screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
        val views = (0 until root.childCount).map(root::getChildAt)
        // Exactly one EditText must exist; single() throws otherwise.
        views.filterIsInstance<EditText>().single().setText(text)
        views.filterIsInstance<Button>().single { it.text == "Ask / act" }.performClick()
        // The status label is taken to be the layout's last child.
        val label = views.last() as TextView
        // Each poll advances the main looper by 500 ms of virtual time; a blank label maps to null
        // and keeps the wait going.
        return await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); label.text.toString().ifBlank { null } }
    }

    @Test
    fun typedCommandsAnswerInTheAssistantScreen() {
        voiceReady()
        val screen = Robolectric.buildActivity(AssistantActivity::class.java).setup().get()
        // The expected text comes from the same LocalClockQuestions.answer, so the test does not
        // depend on the current time.
        assertEquals(LocalClockQuestions.answer("what time is it"), typed(screen, "what time is it"))
        assertEquals("Available commands", typed(screen, "list commands"))
        // "list commands" also switches on the command help flag, not just the status text.
        assertTrue(engine.commandRuntime.showCommandHelp.value)
        // A hesitation and an empty command get the code's own answers; a Pro command stops at the Edition.
        assertEquals("I didn't catch a command. Please try again.", typed(screen, "um"))
        assertEquals("Vision is off. Enable Vision in Settings. The camera stays off until you open a camera session.", typed(screen, ""))
        assertEquals("This feature requires Garrizo Home Pro.", typed(screen, "remember my keys are in the drawer"))
        assertEquals("This feature requires Garrizo Home Pro.", typed(screen, "is the AI online"))
        // The help answer was spoken as well as shown.
        assertTrue("Commands are shown on screen." in spoken())
    }

    @Test
    fun householdCommandsReachCallsChatAndPresence() {
        // Granted because the household commands below include a call.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // Ben accepts every SAY with the accepted speech result and answers any other packet with
        // a plain ACK.
        val ben = Device("Ben").pair { if (it.getString("kind") == "SAY") SpeechResult.ACCEPTED.packet() else JSONObject().put("kind", "ACK") }
        val runtime = engine.commandRuntime
        runtime.executeFromMain("chime everyone")
        ben.next("CHIME")
        // The chime status is written asynchronously, so it is awaited rather than read at once.
        assertEquals("Chimed Ben", await { engine.status.value.takeIf { it.startsWith("Chimed") } })
        runtime.executeFromMain("tell Ben dinner is ready")
        assertEquals("dinner is ready", ben.next("SAY").getString("text"))
        runtime.executeFromMain("is anyone home")
        // Read without waiting: this answer is already in place when executeFromMain returns.
        assertEquals("Yes, someone is home.", engine.status.value)
        runtime.executeFromMain("i'm leaving home")
        ben.next("HELLO") { it.optString("presence") == "AWAY" }
        runtime.executeFromMain("i'm home")
        ben.next("HELLO") { it.optString("presence") == "AUTO" }
        runtime.executeFromMain("call Ben")
        ben.next("CONVERSATION_INVITE")
    }

    @Test
    fun appointmentIsDeletedByNameAndSchedulesComeBackAfterBoot() {
        voiceReady()
        val runtime = engine.commandRuntime
        // Two steps: the first command opens the appointment flow and the second supplies its
        // details, which leave exactly one item.
        runtime.executeFromMain("Save appointment")
        runtime.executeFromMain("dentist tomorrow at 10")
        assertEquals(1, runtime.appointmentItems().size)
        engine.status.value = ""
        // One named item: the registry asks first only for "all".
        runtime.executeFromMain("delete appointment dentist")
        // With only one matching item it is deleted without a confirmation prompt.
        assertEquals("Deleted 1 appointment.", await { engine.status.value.ifBlank { null } })
        assertEquals(0, runtime.appointmentItems().size)
        // A reboot loses the alarms; BootReceiver schedules them again.
        engine.status.value = ""
        // Cleared status, then a two-minute timer; exactly one alarm must be scheduled for it.
        runtime.executeFromMain("set a timer for 2 minutes")
        val set = await { engine.status.value.ifBlank { null } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val due = alarms.scheduledAlarms.single().triggerAtMs
        // The confirmation's time comes from the same localTime formatting of the alarm's trigger
        // time.
        assertTrue(set.startsWith("Timer set for ${AssistantSchedules(app).localTime(due)}"))
        // Cancelling the alarm stands for what a reboot loses.
        app.getSystemService(AlarmManager::class.java).cancel(alarms.scheduledAlarms.single().operation)
        // The boot broadcast is limited to this package; afterwards exactly one alarm must again
        // exist, with the same trigger time.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(due, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun motionMessagesAreCountedAndAnnouncedOnce() {
        voiceReady()
        val ben = Device("Ben").pair()
        // Two motion messages with motionCount 1 and 2, each sent on its own connection and
        // acknowledged before the next is sent.
        repeat(2) { n ->
            val message = Message(java.util.UUID.randomUUID().toString(), ben.self.id, engine.store.self.id, "Motion at home", "", System.currentTimeMillis(), false, motionCount = n + 1)
            ben.open().use { it.send(JSONObject().put("kind", "MESSAGE").put("message", message.json())); it.receive() }
        }
        shadowOf(Looper.getMainLooper()).idle()
        // One announcement for both: counts 1 and 2 add up to the spoken "3".
        assertEquals(listOf("3 motion messages available"), spoken())
        // The pending counts are emptied once the total has been announced.
        assertTrue(engine.returnCounts.isEmpty())
    }
}
