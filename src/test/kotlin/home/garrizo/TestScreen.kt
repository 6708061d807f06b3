/*
 * MainActivity as a user sees and touches it in tests: the nodes of its Compose windows (dialogs
 * too) found by their text, tapped, typed into and pressed. A JUnit rule that closes the activity
 * after each test.
 */
package home.garrizo

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import kotlin.math.abs
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class TestScreen : ExternalResource() {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    private var screen: ActivityController<MainActivity>? = null

    override fun before() {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // A finger uses the screen: no control holds focus (and scrolls to it) as with keys.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    override fun after() {
        // Compose's UI dispatcher outlives the test: end the composition with nothing left pending.
        screen?.pause()?.stop()?.destroy(); idle()
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Opens MainActivity as the launcher does. */
    fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get().also { idle() }

    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /** The node (merged, as a user sees it) showing this text or description, on any window. */
    fun find(label: String, exact: Boolean = true): Pair<ViewRootForTest, SemanticsNode>? = roots.filter { it.view.isAttachedToWindow }
        .flatMap { root -> root.semanticsOwner.getAllSemanticsNodes(true).map { root to it } }.firstOrNull { (_, n) ->
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
                .any { if (exact) it == label else label in it }
        }

    fun node(label: String, exact: Boolean = true) = find(label, exact)?.second

    /** The node once it shows. */
    fun await(label: String): SemanticsNode {
        repeat(50) { node(label)?.let { return it }; idle() }
        error("$label never showed")
    }

    fun tap(label: String) { await(label).config[SemanticsActions.OnClick].action!!.invoke(); idle() }

    /** Flips the switch beside this label. */
    fun toggle(label: String) {
        val (root, text) = find(label)!!
        root.semanticsOwner.getAllSemanticsNodes(true).filter { SemanticsProperties.ToggleableState in it.config }
            .minBy { abs(it.middle - text.middle) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Where the node's middle is, scrolled into view or not. */
    private val SemanticsNode.middle get() = positionInRoot.y + size.height / 2

    /** Types into the text field that this label names. */
    fun type(label: String, text: String) { await(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)); idle() }

    /** Puts a finger down on the node; the function returned lifts it. */
    fun press(label: String): () -> Unit {
        val (root, node) = find(label)!!
        val at = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) = root.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
        touch(MotionEvent.ACTION_DOWN)
        return { touch(MotionEvent.ACTION_UP); idle() }
    }
}
