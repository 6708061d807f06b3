/*
 * Builds a scrollable control screen for the local hub provider held by the application engine,
 * and closes at once when the edition lacks conversational AI. Buttons and the switch call
 * straight into the provider. A main-thread loop copies the provider's availability and answer
 * values into two labels every 500 ms. Diagnostics builds add test runs that empty a per-scenario
 * results file and ask saved questions one at a time, waiting for the provider to go idle between
 * them.
 */
package home.garrizo

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.io.File

class LocalHubActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This is a getter, so every use reads the engine's current localHub rather than a reference
     * captured when the activity was created.
     */
    private val provider get() = (application as GarrizoApp).engine.localHub

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The check runs before any view is built, so an edition without the capability never
        // shows this screen.
        if (!Edition.allows(Capability.CONVERSATIONAL_AI)) {
            finish(); return
        }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(android.widget.ScrollView(this).apply { addView(layout) })
        label(layout, "Local Garrizo AI Hub").textSize = 25f
        Button(this).apply {
            text = "Back to Garrizo Home"
            setOnClickListener { finish() }
        }.also(layout::addView)
        label(layout, "Optional phone-only AI. Existing calls and commands keep priority. " +
            "Enable AI Hosting on any compatible paired phone; the household discovers its current address automatically.")
        Switch(this).apply {
            text = "Enable Local Garrizo AI Hub"
            isChecked = provider.enabled
            setOnCheckedChangeListener { _, checked -> provider.setEnabled(checked) }
        }.also(layout::addView)
        // The address and token fields appear only when the launching intent sets the standalone
        // extra to true.
        if (intent.getBooleanExtra("standalone", false)) {
            val fallbackUrl = EditText(this).apply {
                hint = "Optional current address: http://PHONE_IP:PORT"
                setText(provider.fallback)
            }
            fallbackUrl.also(layout::addView)
            val pairingToken = EditText(this).apply {
                hint = "Standalone Hub pairing token"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setText(provider.token)
            }
            pairingToken.also(layout::addView)
            val status = label(layout, "")
            Button(this).apply {
                text = "Save standalone pairing"
                setOnClickListener {
                    try {
                        // configure runs before check. An exception from either call is shown in
                        // the standalone status label, not in the shared status label below.
                        provider.configure(fallbackUrl.text.toString(), pairingToken.text.toString())
                        provider.check()
                    } catch (error: Exception) {
                        status.text = error.message
                    }
                }
            }.also(layout::addView)
        }
        // The polling loop writes provider.available here whenever it changes, and suite writes
        // its completion message here.
        val status = label(layout, "")
        Button(this).apply {
            text = "Check household AI"
            setOnClickListener { provider.check() }
        }.also(layout::addView)
        val question = EditText(this).apply { hint = "Ask a general question" }
        question.also(layout::addView)
        Button(this).apply {
            text = "Ask household AI"
            setOnClickListener { provider.ask(question.text.toString()) }
        }.also(layout::addView)

        Button(this).apply {
            text = "Cancel answer"
            setOnClickListener { provider.cancel() }
        }.also(layout::addView)
        if (ReleaseExperience.current.diagnostics) {
            Button(this).apply {
                text = "Run three Home AI test questions"
                setOnClickListener { suite(status, "HomeV02") }
            }.also(layout::addView)
            Button(this).apply {
                text = "Run desktop-OFF Home test"
                setOnClickListener {
                    AlertDialog.Builder(this@LocalHubActivity)
                        .setTitle("Desktop fully off?")
                        .setMessage("Confirm the desktop is fully shut down, the AI host unplugged from USB and locked. This runs three saved synthetic questions through Home.")
                        .setPositiveButton("Confirm and test") { _, _ -> suite(status, "HomeDesktopOff") }
                        .setNegativeButton("Cancel", null).show()
                }
            }.also(layout::addView)
        }
        val answer = label(layout, "")
        // Text is assigned only when it differs, so unchanged labels are not reset on every tick.
        // The runnable reposts itself until onDestroy removes all callbacks.
        handler.post(object : Runnable {
            var lastAvailable: String? = null
            override fun run() {
                val available = provider.available.value
                if (lastAvailable != available) { lastAvailable = available; status.text = available }
                if (!answer.text.contentEquals(provider.answer.value)) answer.text = provider.answer.value
                handler.postDelayed(this, 500L)
            }
        })
    }

    private fun suite(status: TextView, scenario: String) {
        // Nothing starts while the provider reports busy.
        if (provider.busy) return
        (application as GarrizoApp).engine
        // The file is truncated to empty so that each run of a scenario starts from a blank file.
        File(getExternalFilesDir(null), "hub-acceptance-$scenario.jsonl").writeText("")
        val questions = ai.garrizo.common.HubHttp.QUESTIONS
        // Asks question index, waits 1 s, then rechecks busy every 500 ms. Once the provider is
        // idle, it waits a further 1.5 s before moving to index + 1. With three questions, indices
        // 0, 1 and 2 are asked in order, and index 3 ends the chain with the status message.
        fun next(index: Int) {
            if (index >= questions.size) { status.text = "Saved $scenario · 3 questions"; return }
            provider.ask(questions[index], scenario)
            handler.postDelayed(object : Runnable {
                override fun run() {
                    if (provider.busy) handler.postDelayed(this, 500L) else handler.postDelayed({ next(index + 1) }, 1500L)
                }
            }, 1000L)
        }
        next(0)
    }

    private fun label(layout: LinearLayout, value: String) = TextView(this).apply { text = value }.also(layout::addView)

    /**
     * Clearing every pending message stops both the polling loop and any suite chain still
     * waiting.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }
}
