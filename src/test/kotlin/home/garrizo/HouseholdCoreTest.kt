/*
 * Runs the household engine under Robolectric through onboarding, pairing by code, heartbeats,
 * leaving a home, joining one found by discovery, and the background service. A simulated device
 * plays the other end with its own key pair. Its server socket can be closed and reopened on the
 * same port, so it can go away and come back. join() walks the pairing exchange from the device's
 * side and answers the app user's prompt through engine.pairing. creator() and advertised() do the
 * reverse: a device hosts a home, and a discovery result leads the app to it.
 */
package home.garrizo

import android.content.ComponentName
import java.io.EOFException
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HouseholdCoreTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    @get:Rule val screen = TestScreen()

    /** The other device: its own key pair, played with the project's Wire, Member and Crypto. */
    private class Device(val name: String) : Identity {
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        var certificate = ""
        var root = ""
        // This is a var so listen() can replace a closed server with a new one.
        var server = ServerSocket(0)
        val port get() = server.localPort
        override val self get() = Member(key, certificate, name, "PERSONAL")
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == root

        /** Answers each HELLO heartbeat with its own. */
        fun listen(at: Int = 0) {
            server = ServerSocket(at)
            // The thread keeps its own socket, so it stops when that socket closes even after
            // server is reassigned.
            val socket = server
            thread(isDaemon = true) {
                while (true) {
                    val s = runCatching { socket.accept() }.getOrNull() ?: break
                    runCatching { Wire(s, this).use { w -> w.handshake(); w.receive(); w.send(JSONObject().put("kind", "HELLO").put("port", port)) } }
                }
            }
        }

        // join selects the pairing handshake instead of the member one.
        fun open(port: Int, join: Boolean = false) = Wire(Socket("127.0.0.1", port), this).apply { handshake(join) }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        TestNetwork.wifi(app)
    }

    private fun created() {
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        engine.start()
    }

    /**
     * Polls 100 times, 50 ms apart, for about five seconds.
     */
    private fun <T> await(read: () -> T?): T {
        repeat(100) { read()?.let { return it }; Thread.sleep(50) }
        error("timed out")
    }

    /** The device asks to join with a code; the app's user answers; returns the app's last packet. */
    private fun join(device: Device, code: String, approve: Boolean): JSONObject = device.open(engine.port, join = true).use { wire ->
        wire.send(JSONObject().put("kind", "PAIR").put("code", code).put("port", device.port))
        val reply = wire.receive()
        if (reply.getString("kind") != "PAIR_CONFIRM") return reply
        val request = await { engine.pairing.value }
        assertEquals(wire.code, request.code)
        assertEquals(device.name, request.name)
        request.answer.complete(approve)
        wire.send(JSONObject().put("kind", "PAIR_ANSWER").put("accepted", true))
        wire.receive()
    }

    @Test
    fun startsWithOnboardingThenCreatesHomeAndSavesProfile() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(Onboarding.Screen.WELCOME, Onboarding.screen(engine.store.root, engine.store.needsProfile))
        // A blank name is refused, and the root stays empty.
        engine.createHome("  ")
        assertEquals("", engine.store.root)
        assertEquals("Enter a home name of 1–60 characters.", engine.status.value)
        engine.createHome("Maple House")
        // The creator's home root is its own public key.
        assertEquals(engine.store.publicKey, engine.store.root)
        assertEquals(Onboarding.Screen.PROFILE, Onboarding.screen(engine.store.root, engine.store.needsProfile))
        engine.saveProfile("Ana", "PERSONAL")
        assertEquals(Onboarding.Screen.HOME, Onboarding.screen(engine.store.root, engine.store.needsProfile))
        assertEquals("Ana", engine.store.self.name)
    }

    @Test
    fun deviceJoinsWithCodeComesAndGoesAndIsRemoved() {
        created()
        val code = engine.addDevice().code
        val device = Device("Ben").apply { listen() }
        // A wrong code and a refusal leave it unpaired.
        assertEquals("PAIR_REFUSED", join(device, if (code == "000000") "000001" else "000000", true).getString("kind"))
        assertEquals("PAIR_REFUSED", join(device, code, false).getString("kind"))
        assertTrue(engine.store.peers().isEmpty())
        // Both confirm the same code: the app trusts it and hands over the home.
        val home = join(device, code, true)
        assertEquals("PAIR_HOME", home.getString("kind"))
        // Taking the root and certificate from PAIR_HOME makes the device's self a signed member.
        device.root = home.getString("root"); device.certificate = home.getString("certificate")
        val id = device.self.id
        assertTrue(engine.store.trusted(device.self))
        // Each side heartbeats the other and lists it READY.
        device.open(engine.port).use { w ->
            w.send(JSONObject().put("kind", "HELLO").put("port", device.port))
            assertEquals("HELLO", w.receive().getString("kind"))
        }
        assertEquals(ConnectionState.READY, engine.connections.states.value[id]?.state)
        // beats() removes the "known:" prefix to look up the state by member id.
        val found = Found("known:$id", "127.0.0.1", device.port)
        runBlocking { engine.heartbeat(found) }
        assertEquals(ConnectionState.READY, engine.connections.states.value[id]?.state)
        // It goes away, then comes back.
        val port = device.port
        // The engine's own scheduler heartbeats too, so a heartbeat begun just before a change may
        // land after it: each step is checked over a few heartbeats.
        device.server.close()
        // Runs up to 10 heartbeats and stops at the first that shows the wanted state.
        assertTrue(beats(found) { it != ConnectionState.READY })
        // Reopening on the same port lets the saved address reach the device again.
        device.listen(port)
        assertTrue(beats(found) { it == ConnectionState.READY })
        // The creator removes it: no longer trusted.
        engine.removeDevice(id)
        assertFalse(engine.store.trusted(device.self))
        assertTrue(engine.peers.value.none { it.member.id == id })
    }

    /** The creator of Oak Flat, inviting with code 123456: it confirms and hands its home to the device that joins. */
    private fun creator() = Device("Dana").apply {
        // The creator is its own root and signs its own key.
        root = key; certificate = Crypto.sign(privateKey, key)
        thread(isDaemon = true) {
            // Accepts a single connection, so each creator serves only one join.
            Wire(server.accept(), this).use { w ->
                w.handshake(join = true)
                assertEquals("123456", w.receive().getString("code"))
                w.send(JSONObject().put("kind", "PAIR_CONFIRM"))
                assertTrue(w.receive().getBoolean("accepted"))
                // Version 1 of the registry lists the creator and the joining device.
                val members = listOf(RegistryMember(self.id, key), RegistryMember(w.remote.id, w.remote.key))
                w.send(JSONObject().put("kind", "PAIR_HOME").put("root", key).put("name", "Oak Flat")
                    .put("certificate", Crypto.sign(privateKey, w.remote.key))
                    .put("membership", MembershipRegistry.sign(key, privateKey, 1, members).json()))
            }
        }
    }

    /** What NSD resolves for the creator's advertisement. */
    private fun advertised(creator: Device) = Crypto.fingerprint(creator.key).let { home ->
        engine.discover(Found("Garrizo Dana", "127.0.0.1", creator.port, home, Crypto.b64(Crypto.hash("$home|123456".toByteArray()))))
    }

    @Test
    fun appJoinsHomeFoundByItsInvitationCode() {
        val creator = creator()
        engine.joinByCode("123456")
        advertised(creator)
        await { engine.pairing.value }.answer.complete(true)
        // root becomes non-blank once PAIR_HOME has been handled.
        await { engine.store.root.ifBlank { null } }
        await { engine.status.value.takeIf { it == "Joined Oak Flat" } }
        assertEquals(Onboarding.Screen.PROFILE, Onboarding.screen(engine.store.root, engine.store.needsProfile))
        assertTrue(engine.store.trusted(creator.self))
        assertTrue(engine.store.trusted(engine.store.self))
    }

    @Test
    fun leavingTheHomeEndsItsSessionsForgetsItsDevicesAndJoinsAnotherByCode() {
        created()
        val ben = Device("Ben").apply { root = engine.store.root; certificate = Crypto.sign(engine.store.privateKey, key) }
        engine.store.savePeers(listOf(Peer(ben.self, "127.0.0.1", ben.port)))
        // The open session is kept so the test can check that leaving closes it; the next read
        // then hits EOF.
        val session = ben.open(engine.port).apply { send(JSONObject().put("kind", "HELLO").put("port", ben.port)); receive() }
        screen.open()
        screen.await("Ben")
        screen.tap("Leave home")
        screen.tap("Leave")
        screen.await("Welcome to Garrizo Home")
        assertTrue(runCatching { session.receive() }.exceptionOrNull() is EOFException)
        // Both the in-memory peer list and the stored one must be empty.
        assertEquals(listOf(emptyList<Peer>(), emptyList()), listOf(engine.peers.value, engine.store.peers()))
        // The welcome screen joins another home by its code.
        val creator = creator()
        screen.type("Six-digit invitation code", "123456")
        screen.tap("Join home")
        advertised(creator)
        screen.tap("Codes match")
        screen.await("Set up this device for Oak Flat")
        assertTrue(engine.store.trusted(creator.self))
    }

    @Test
    fun homeServiceRunsForStationAndAlwaysAndStopsWhenNotWanted() {
        created()
        val service = ComponentName(app, HomeService::class.java)
        val shadow = shadowOf(app)
        // A STATION role starts the service; PERSONAL with the default availability stops it.
        engine.store.role = "STATION"
        app.refreshHomeAvailability()
        assertEquals(service, shadow.nextStartedService.component)
        engine.store.role = "PERSONAL"
        app.refreshHomeAvailability()
        assertEquals(service, shadow.nextStoppedService.component)
        engine.store.backgroundAvailability = PersonalAvailability.ALWAYS
        app.refreshHomeAvailability()
        assertEquals(service, shadow.nextStartedService.component)
        // Starts with flags 0 and start id 1. The running service must post a foreground
        // notification and must not stop itself.
        val running = Robolectric.buildService(HomeService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(running).lastForegroundNotification)
        assertFalse(shadowOf(running).isStoppedBySelf)
        engine.store.backgroundAvailability = PersonalAvailability.FOREGROUND_ONLY
        app.refreshHomeAvailability()
        assertEquals(service, shadow.nextStoppedService.component)
    }

    /**
     * any() stops at the first heartbeat whose state matches, so it runs at most 10 heartbeats.
     */
    private fun beats(found: Found, wanted: (ConnectionState?) -> Boolean) = (1..10).any {
        runBlocking { engine.heartbeat(found) }
        wanted(engine.connections.states.value[found.name.removePrefix("known:")]?.state)
    }
}
