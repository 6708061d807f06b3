/*
 * Runs UpdateManager.check against an UpdateServerStandIn that serves the packaged bytes of
 * target/resources.ap_, then checks which exception, and which message, each kind of reply
 * produces. Each test opens the server in `use`, so it is shut before the next one starts.
 */
package home.garrizo

import android.app.Application
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "Check for updates" as the update backend runs it, against the stand-in update server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateCheckTest {
    private val apk = File("target/resources.ap_").readBytes()

    /**
     * Blocks on one check() for the Robolectric application and returns what it threw;
     * assertThrows fails the test if nothing is thrown or the type is not T.
     */
    private inline fun <reified T : Throwable> refusal(): T =
        assertThrows(T::class.java) { runBlocking { UpdateManager(RuntimeEnvironment.getApplication()).check() } }

    @Test
    fun standInReleaseIsRefusedForItsSignature() {
        UpdateServerStandIn(apk).use {
            assertEquals("Invalid publisher signature", refusal<IllegalArgumentException>().message)
        }
    }

    @Test
    fun unreachableRedirectedAndOversizedManifestsAreRefused() {
        // This runs before any server is opened, so nothing is listening and the connection is
        // refused.
        assertEquals("Connection refused / server unavailable", UpdateTransport.errorMessage(refusal<ConnectException>()))
        UpdateServerStandIn(apk).use { server ->
            server.latest = UpdateServerStandIn.Reply(302, mapOf("Location" to "https://updates.example/app/moved.json"), ByteArray(0))
            assertEquals("Release unavailable or redirected", refusal<IllegalArgumentException>().message)
            // A 70,000-byte body of spaces hits a bare require, whose default Kotlin message is
            // "Failed requirement.".
            server.latest = UpdateServerStandIn.Reply(200, emptyMap(), ByteArray(70_000) { ' '.code.toByte() })
            assertEquals("Failed requirement.", refusal<IllegalArgumentException>().message)
        }
    }
}
