/*
 * Robolectric tests that create a home and save a profile with a role, open MainActivity through
 * TestScreen, then tap labels and read Compose semantics nodes. Background work is awaited with
 * bounded repeats of idle(), so a result that never comes fails an assertion instead of hanging
 * the run. NATIVE graphics mode gives real drawing, which the QR test needs to render the window
 * into a bitmap and decode it.
 */
package home.garrizo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

/** MainActivity's screens as a user taps them: sharing the app, the licences, the talk screen, the household assistant. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppScreensTest {
    private val app get() = RuntimeEnvironment.getApplication() as GarrizoApp
    private val engine get() = app.engine
    @get:Rule val screen = TestScreen()

    @Before
    fun setUp() { AndroidKeyStoreStandIn.register() }

    /**
     * The home and the profile must exist before screen.open(), so that MainActivity starts on a
     * configured home and shows the screen for the given role.
     */
    private fun open(role: String): MainActivity {
        engine.createHome("Maple House")
        engine.saveProfile("Kitchen", role)
        return screen.open()
    }

    private fun idle() = screen.idle()
    private fun find(label: String) = screen.find(label)
    private fun node(label: String, exact: Boolean = true) = screen.node(label, exact)
    private fun tap(label: String) = screen.tap(label)

    @Test
    fun checkForUpdatesRefusesTheStandInReleaseForItsSignature() {
        open("STATION")
        // The server serves the bytes of target/resources.ap_ and is closed by use() once the
        // error shows up or the loop runs out.
        UpdateServerStandIn(File("target/resources.ap_").readBytes()).use {
            // The command, through UpdateWords and CommandRuntime.checkAppUpdate.
            engine.commandRuntime.executeFromMain("check for updates")
            // Idles only while the error is still null or empty, so the loop stops early once the
            // check has failed, and gives up after 100 passes.
            repeat(100) { if (engine.appUpdates.state.value.error.isNullOrEmpty()) idle() }
        }
        assertEquals("IllegalArgumentException: Invalid publisher signature", engine.appUpdates.state.value.error)
        // The engine's status line carries the same error text that the update state holds.
        assertEquals(engine.appUpdates.state.value.error, engine.status.value)
        // The station's talk screen shows the refusal, and nothing is offered to install.
        repeat(20) { if (node(engine.status.value) == null) idle() }
        assertNotNull(node(engine.status.value))
        // No UPDATE control means the refused release is not offered for install.
        assertNull(node("UPDATE"))
    }

    @Test
    fun helpShowsTheCommandsUntilHidden() {
        open("PERSONAL")
        engine.commandRuntime.executeFromMain("help"); idle()
        assertNotNull(node("I am leaving home"))
        tap("Hide commands")
        // Once hidden, the command list's own heading is gone as well as its entries.
        assertNull(node("List commands"))
    }

    @Test
    fun stationTalkScreenListensOpensUnreadChatAndLeavesForOpenHome() {
        // The platform's on-device recognizer, and a microphone giving frames at the pace of capture.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        TestAudio.install(app)
        val activity = open("STATION")
        tap("SPEAK")
        // Waits up to 20 idle passes for the status the voice runtime sets when on-device
        // listening starts.
        repeat(20) { if (engine.status.value != "Listening locally… Speak, then pause.") idle() }
        assertEquals("Listening locally… Speak, then pause.", engine.status.value)
        assertTrue(engine.commandRuntime.voice.listening)
        // SPEAK is disabled while listening, which blocks a second start. voice.stop() on the next
        // line ends listening before the chat part of the test.
        assertTrue(SemanticsProperties.Disabled in node("SPEAK")!!.config)
        engine.commandRuntime.voice.stop()

        // A message from Ben, a phone of the home, waits unread; its count opens the chat.
        val keys = Crypto.keys()
        val key = Crypto.b64(keys.public.encoded)
        // The new member's key is signed with the home's private key, which lets refreshMembership
        // accept it as a member of the home.
        val ben = Member(key, Crypto.sign(engine.store.privateKey, key), "Ben", "PERSONAL").also(engine.store::refreshMembership)
        val message = ChatEnvelope(Crypto.id(), engine.store.root, ben, "household", "Dinner at six", System.currentTimeMillis())
        // The envelope is signed with the member's own private key over its canonical form, and
        // the copy carries that signature into chat.receive.
        engine.chat.receive(message.copy(signature = Crypto.sign(keys.private, message.canonical())))
        repeat(20) { if (node("1 unread chat message") == null) idle() }
        tap("1 unread chat message")
        // Tapping the unread count starts ChatActivity, which is read back from the shadow's next
        // started activity.
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        tap("OPEN HOME")
        // OPEN HOME swaps the talk screen for the home view, so SPEAK is gone and the Devices list
        // is shown.
        assertNull(node("SPEAK"))
        assertNotNull(node("Devices"))
    }

    @Test
    fun householdAssistantTakesATypedCommand() {
        val activity = open("PERSONAL")
        tap("Household assistant")
        // AssistantActivity is built from the very intent that MainActivity started, so the extras
        // it receives are the real ones.
        val assistant = Robolectric.buildActivity(AssistantActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The assistant uses classic Views. Its form is the first child of the first child of the
        // content view, and holds the EditText, the buttons and a status TextView as the last
        // child.
        val root = (assistant.window.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val views = (0 until root.childCount).map(root::getChildAt)
        views.filterIsInstance<EditText>().single().setText("what time is it")
        views.filterIsInstance<Button>().single { it.text == "Ask / act" }.performClick()
        val status = views.last() as TextView
        repeat(20) { if (!status.text.startsWith("It's")) idle() }
        // For example "It's 7:05 pm." matches, while a reply with no am or pm does not.
        assertTrue(status.text.toString(), status.text.matches(Regex("It's \\d{1,2}:\\d{2} [ap]m\\.")))
    }

    @Test
    fun personalPhoneShowsTheTalkScreenWithDepartureOnceSwitchedOn() {
        TestNetwork.wifi(app)
        engine.createHome("Maple House")
        engine.saveProfile("Ana", "PERSONAL")
        val key = Crypto.b64(Crypto.keys().public.encoded)
        // A STATION peer is saved before the screen opens, so the phone lists it, but the talk
        // screen appears only after the toggle.
        engine.store.savePeers(listOf(Peer(Member(key, Crypto.sign(engine.store.privateKey, key), "Hall", "STATION"))))
        screen.open()
        assertNotNull(screen.await("Hall"))
        assertNull(node("SPEAK"))
        screen.toggle("Talk screen")
        assertNotNull(screen.await("SPEAK"))
        assertNotNull(node("I am leaving now"))
    }

    @Test
    fun shareTheAppShowsTheLinkAsQrCodeAndSendsIt() {
        val activity = open("PERSONAL")
        tap("Share QR code and link")
        // find returns the root node and the QR node. The QR node's window bounds are used to crop
        // the drawn screen down to the code alone.
        val (root, qr) = find("QR code for the official Nestor App download page")!!
        val window = root.view.rootView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val box = qr.boundsInWindow
        val image = Bitmap.createBitmap(screen, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        // ZXing's QRCodeReader decodes the cropped pixels after HybridBinarizer turns them into
        // black and white.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))))
        assertEquals("https://downloads.example/app/", decoded.text)

        tap("Send download link")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, which is unwrapped here to
        // check its text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("https://downloads.example/home/"))
    }

    @Test
    fun licencesDialogListsTheBundledLicenceFiles() {
        open("PERSONAL")
        tap(app.getString(R.string.about_licenses))
        // Matches loosely on the separator, because the dialog's text node holds every licence
        // together.
        repeat(100) { if (node("── ", exact = false) == null) idle() }
        val text = node("── ", exact = false)!!.config[SemanticsProperties.Text].joinToString { it.text }
        val files = app.assets.list("licenses")!!
        assertTrue(files.isNotEmpty())
        // Each file under assets/licenses must show up as a heading framed by the separator.
        files.forEach { assertTrue(it, "── $it ──" in text) }
    }
}
