/*
 * Robolectric test run with a plain Application rather than GarrizoApp. It checks that
 * AppSharing.installer throws IllegalStateException when the app is installed as split APKs, and
 * leaves no shared-installer file in the cache.
 */
package home.garrizo

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSharingTest {
    @Test
    fun offlineInstallerIsRefusedWhereThePolicyRefusesIt() {
        val app = RuntimeEnvironment.getApplication()
        // The policy accepts these arguments before splits are set, so the later failure comes
        // from the split APKs.
        assertTrue(AppSharePolicy.offline(app.packageName, "website", false, "0.4.144", false))
        // Installed as split APKs: only the base would be copied, so the policy refuses first.
        app.applicationInfo.splitSourceDirs = arrayOf("${app.applicationInfo.sourceDir}.split_config.en.apk")
        assertThrows(IllegalStateException::class.java) { runBlocking { AppSharing.installer(app) } }
        assertFalse(File(app.cacheDir, "shared-installer").exists())
    }
}
