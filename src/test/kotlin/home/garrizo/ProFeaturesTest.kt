package home.garrizo

import ai.garrizo.hub.HubService
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Socket
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** This edition refuses the Pro features: each job runs to the edition check and stops there. */
@RunWith(RobolectricTestRunner::class)
class ProFeaturesTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine

    /** A household phone: its own key pair, certified by the app's home. */
    private inner class Device : Identity {
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        override val self get() = Member(key, Crypto.sign(engine.store.privateKey, key), "Ben", "PERSONAL")
        override val privateKey get() = keys.private
        override fun trusted(member: Member) = member.key == engine.store.root
    }

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
    }

    @Test
    fun proScreensCloseAtOnceAndTheirServicesStop() {
        listOf(LocalAiActivity::class.java, LocalHubActivity::class.java, VisionActivity::class.java,
            VisionModelsActivity::class.java, RoomAwarenessActivity::class.java).forEach {
            assertTrue(it.simpleName, Robolectric.buildActivity(it).setup().get().isFinishing)
        }
        assertTrue(shadowOf(Robolectric.buildService(HubService::class.java).create().startCommand(0, 1).get()).isStoppedBySelf)
        assertTrue(shadowOf(Robolectric.buildService(ModelDownloadService::class.java).create().startCommand(0, 1).get()).isStoppedBySelf)
        assertNull(Robolectric.buildService(PhoneVisionService::class.java).create().get().onBind(Intent()))
        // The model download notification opens Local AI through the main screen.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction("home.garrizo.OPEN_LOCAL_AI")).setup().get()
        assertEquals(LocalAiActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun visionStaysOffAndCameraQuestionsAreAnsweredSo() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ExperimentalAiToggle(engine)(true)
        assertFalse(engine.experimentalAi.value)
        engine.visionQuestions.ask("what's happening in the kitchen", automaticCamera = true)
        assertEquals("Vision is off. Enable Vision in Settings. The camera stays off until you open a camera session.", engine.status.value)
        assertFalse(engine.visionQuestions.state.value.cameraRequested)
        assertNull(shadowOf(main).nextStartedActivity)
        // Asking the device's own Vision provider stops at the same switch.
        val refused = runCatching { VisionClient.request("", "", "", route = "/rooms/start") }.exceptionOrNull()
        assertEquals("Vision is disabled", refused?.message)
    }

    @Test
    fun peersLearnThatVisionAndLocalAiAreOffAndVisionRequestsAreRefused() {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        engine.start()
        engine.setExperimentalAi(true)
        val device = Device()
        Wire(Socket("127.0.0.1", engine.port), device).use { wire ->
            wire.handshake()
            wire.send(JSONObject().put("kind", "HELLO").put("port", 1)
                .put("localAi", JSONObject().put("enabled", true).put("token", "a".repeat(64)).put("port", 8766)))
            val hello = wire.receive()
            assertFalse(hello.getJSONObject("vision").getBoolean("ready"))
            assertFalse(hello.getJSONObject("localAi").getBoolean("enabled"))
            wire.send(JSONObject().put("kind", "VISION_ANALYSE").put("id", UUID.randomUUID().toString())
                .put("image", Crypto.b64(byteArrayOf(-1, -40, -1, -39))).put("question", "What is on the table?"))
            val result = wire.receive()
            assertEquals("VISION_RESULT", result.getString("kind"))
            assertFalse(result.getBoolean("success"))
            assertEquals("Vision sharing is unavailable on this device", result.getString("detail"))
        }
        // The peer's AI host is not taken on, and household AI routing reports the hub disabled.
        assertTrue(engine.householdAi.hosts().isEmpty())
        assertFalse(engine.localHub.route("Why is the sky blue?"))
        assertEquals("Local AI Hub disabled", engine.localHub.available.value)
        engine.localHub.ask("Why is the sky blue?")
        assertEquals("Local AI Hub is disabled", engine.status.value)
    }
}
