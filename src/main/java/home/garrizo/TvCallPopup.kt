/*
 * Shows a floating overlay for the current TV call, and each call to show first removes the
 * previous overlay. A null call, or missing overlay permission, leaves no popup at all. An
 * incoming call gets Answer and Decline buttons, and any other state gets End call, each wired to
 * engine.tvCalls. A failure to attach the window is logged as a diagnostics event and is not
 * thrown.
 */
package home.garrizo

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal class TvCallPopup(private val engine: Engine) {
    private val context: Context get() = engine.context
    /**
     * Looked up again from the engine's context on every access.
     */
    private val window: WindowManager get() = context.getSystemService(WindowManager::class.java)
    /**
     * Set only once addView succeeds, so a failed attach leaves nothing to remove later.
     */
    private var view: LinearLayout? = null

    fun show(call: ConversationSession?) {
        // Removal is wrapped because the view may already be detached, and the reference is
        // cleared either way.
        view?.let { runCatching { window.removeView(it) } }
        view = null
        if (call == null || !Settings.canDrawOverlays(context)) return
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 24, 32, 24)
            setBackgroundColor(Color.rgb(24, 40, 38))
        }
        root.addView(TextView(context).apply {
            text = call.remoteName + " · TV call"
            textSize = 24f
            setTextColor(Color.WHITE)
        })
        if (call.state == "INCOMING") {
            root.addView(Button(context).apply {
                text = "Answer · Companion phone microphone"
                setOnClickListener { engine.tvCalls.answerTv(true) }
            })
            root.addView(Button(context).apply {
                text = "Decline"
                setOnClickListener { engine.tvCalls.answerTv(false) }
            })
        } else {
            root.addView(Button(context).apply {
                text = "End call"
                setOnClickListener { engine.tvCalls.end() }
            })
        }
        // The popup is 680 px wide and as tall as its content; FLAG_NOT_TOUCH_MODAL lets touches
        // outside it reach the windows behind.
        val params = WindowManager.LayoutParams(
            680,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            x = 32
            y = 32
        }
        runCatching {
            window.addView(root, params)
            view = root
            // Child 0 is the title, so child 1 is the Answer or End call button and takes
            // remote-control focus.
            root.getChildAt(1)?.requestFocus()
        }.onFailure { error ->
            engine.diagnostics.event("TV_CALL_OVERLAY_FAILED", error.javaClass.simpleName)
        }
    }
}
