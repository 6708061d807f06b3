/*
 * The start, not a test: runs the app in its host, Robolectric. GarrizoApp comes from the manifest,
 * the launcher activity opens as a user opens it, then the leanback launcher activity as a TV opens
 * it; a screenshot of what each shows (native graphics) lands in target/screenshots/.
 * Run: mvn -B test -Dtest=GarrizoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package home.garrizo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class GarrizoStart {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun keyStore() = AndroidKeyStoreStandIn.register()

    @Test
    fun start() {
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), "main")
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER), "tv")
    }

    private fun open(intent: Intent, name: String) {
        intent.setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        val type = Class.forName(info.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent.setClassName(app, info.name)).setup().get()
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${info.name}: ${file.absolutePath}")
    }
}
