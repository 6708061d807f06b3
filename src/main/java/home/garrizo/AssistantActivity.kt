/*
 * Screen for typed assistant requests. Typed text and a fixed timer query go to the engine's
 * command runtime. On API 31 and later, a button opens the system's exact-alarm permission screen.
 * The status label does not subscribe to anything; a main-thread loop copies engine.status into it
 * every 500 ms until the activity is destroyed.
 */
package home.garrizo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AssistantActivity : Activity() {
    /**
     * Main-looper handler that drives the status poll, so each label update runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assumes the application class is GarrizoApp; any other application would make this cast
        // throw.
        val engine = (application as GarrizoApp).engine
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        label(root, "Household assistant").textSize = 25f
        Button(this).apply {
            text = "Back to Home"
            setOnClickListener { finish() }
        }.also(root::addView)
        label(root, "Speak with your existing wake name, or type here. Calls, announcements, device status, timers and explicit household memories use existing trusted devices. Vision stays off unless enabled separately.")
        val input = EditText(this).apply { hint = "Try: Is Kitchen connected?" }
        root.addView(input)
        Button(this).apply {
            text = "Ask / act"
            // Sends the raw typed text, even when it is empty.
            setOnClickListener { engine.commandRuntime.executeFromMain(input.text.toString()) }
        }.also(root::addView)
        Button(this).apply {
            text = "Check timers / reminders"
            // Sends a fixed spoken-style phrase through the same path as typed input.
            setOnClickListener { engine.commandRuntime.executeFromMain("How much time is left?") }
        }.also(root::addView)
        Button(this).apply {
            text = "Exact alarm settings"
            setOnClickListener {
                // The exact-alarm settings action exists only from API 31, so on older devices the
                // button does nothing.
                if (Build.VERSION.SDK_INT >= 31) startActivity(Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
            }
        }.also(root::addView)
        val status = label(root, "")
        // Poll the engine status twice a second and mirror it into the label
        handler.post(object : Runnable {
            override fun run() {
                // Sets the text only when it changed, which avoids a relayout every half second.
                if (!status.text.contentEquals(engine.status.value)) status.text = engine.status.value
                // The runnable reschedules itself, so the poll runs until onDestroy removes it.
                handler.postDelayed(this, 500)
            }
        })
    }

    private fun label(root: LinearLayout, text: String) = TextView(this).apply {
        this.text = text
        root.addView(this)
    }

    /**
     * Removes every pending callback on the handler, which ends the poll loop before the activity
     * goes away.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
