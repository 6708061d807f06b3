package home.garrizo

import android.Manifest
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Hands-free listening through the real GarrizoApp and Engine, on Robolectric's microphone and recognizer. */
@RunWith(RobolectricTestRunner::class)
class HandsFreeTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    private var heardBy: SpeechRecognizer? = null

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun <T> await(read: () -> T?): T {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            read()?.let { return it }
            Thread.sleep(3)
        }
        error("timed out")
    }

    /** The next recognizer the app starts hears [text]. */
    private fun hear(text: String) {
        val recognizer = await { ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== heardBy && shadowOf(it).lastRecognizerIntent != null } }
        heardBy = recognizer
        shadowOf(recognizer).triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
    }

    @Test
    fun offlineSpeechTestReportsWhatWasHeardOrAMissingRecognizer() {
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        @Suppress("DEPRECATION") app.getSystemService(WifiManager::class.java).setWifiEnabled(false)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val screen = Robolectric.buildActivity(GoogleOfflineTestActivity::class.java).setup().get()
        val root = screen.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val status = root.getChildAt(2) as TextView
        val start = root.getChildAt(3) as Button
        // No Google recognizer installed.
        await { start.takeIf { it.isEnabled } }.performClick()
        assertTrue(status.text.startsWith("Google recognizer is not installed"))
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = PhoneRecognition.googleComponent.packageName; name = PhoneRecognition.googleComponent.className
        })
        await { start.takeIf { it.isEnabled } }.performClick()
        hear("What day is it today")
        assertTrue(status.text.startsWith("Heard: What day is it today"))
        // A passed offline test is what lets the wake path use Google's recognizer.
        assertEquals(0, app.getSharedPreferences("google-offline-test", 0).getInt("error", -1))
    }
}
