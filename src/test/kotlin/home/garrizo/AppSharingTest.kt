package home.garrizo

import android.app.Activity
import android.app.Application
import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppSharingTest {
    @Test
    fun linkOpensChooserWithSendIntentCarryingDownloadLink() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppSharing.link(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://downloads.example/home/"))
    }

    @Test
    fun offlineInstallerIsRefusedWhereThePolicyRefusesIt() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(AppSharePolicy.offline(app.packageName, "website", false, "0.4.144", false))
        // Installed as split APKs: only the base would be copied, so the policy refuses first.
        app.applicationInfo.splitSourceDirs = arrayOf("${app.applicationInfo.sourceDir}.split_config.en.apk")
        assertThrows(IllegalStateException::class.java) { runBlocking { AppSharing.installer(app) } }
        assertFalse(File(app.cacheDir, "shared-installer").exists())
    }
}
