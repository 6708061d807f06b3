/*
 * Shows the phone-side screen for one TV call and lets the user answer, decline or end it. The
 * call this screen owns is named by the "call" intent extra. Every action first checks that
 * engine.tvCalls.phoneCall still holds that id, and the screen closes as soon as the flow moves to
 * another call or to null. Answering needs RECORD_AUDIO: when it is missing, the permission
 * request runs and a grant re-enters accept. The "action" extra lets a caller end, decline or
 * answer directly.
 */
package home.garrizo

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

class CompanionCallActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts. A refusal does nothing, so
     * the call stays unanswered.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) accept()
    }

    private val engine get() = (application as GarrizoApp).engine

    /**
     * Re-reads the current call on every attempt, so a permission grant that arrives after the
     * call has ended or changed is ignored. The conversation is prepared before the acceptance is
     * sent.
     */
    private fun accept() {
        val call = engine.tvCalls.phoneCall.value ?: return
        if (intent.getStringExtra("call") != call.id) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        HomeService.prepareConversation(this)
        engine.tvCalls.answerPhone(call.id, accept = true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // End and decline take the same path: answer with accepted false, then end. The activity
        // finishes without drawing a page, even when the ids don't match.
        if (intent.getStringExtra("action") in setOf("end", "decline")) {
            val current = engine.tvCalls.phoneCall.value
            if (current != null && current.id == intent.getStringExtra("call")) {
                engine.tvCalls.answerPhone(current.id, accept = false)
                engine.tvCalls.end()
            }
            finish()
            return
        }
        lifecycleScope.launch {
            // The whole page is rebuilt on each emission, so once the call connects the texts
            // change and the Answer button disappears.
            engine.tvCalls.phoneCall.collect { call ->
                if (call == null || call.id != intent.getStringExtra("call")) {
                    finish()
                    return@collect
                }
                val page = LinearLayout(this@CompanionCallActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(40, 40, 40, 40)
                }
                page.addView(TextView(this@CompanionCallActivity).apply {
                    text = "${call.caller} → ${call.tvName}"
                    textSize = 26f
                })
                page.addView(TextView(this@CompanionCallActivity).apply {
                    text = if (call.connected) "Microphone on this phone · Sound on TV"
                    else "Answer with this phone's microphone and the TV speakers."
                    textSize = 20f
                })
                page.addView(CheckBox(this@CompanionCallActivity).apply {
                    text = "Keep phone available and allow this TV remote to answer using my microphone"
                    // The checkbox shows and updates a setting stored per TV, keyed by tvId.
                    isChecked = engine.tvCalls.remoteAllowed(call.tvId)
                    setOnCheckedChangeListener { _, checked -> engine.tvCalls.allowRemote(call.tvId, checked) }
                })
                if (!call.connected) page.addView(Button(this@CompanionCallActivity).apply {
                    text = "Answer"
                    setOnClickListener { accept() }
                })
                page.addView(Button(this@CompanionCallActivity).apply {
                    text = if (call.connected) "End call" else "Decline"
                    setOnClickListener {
                        engine.tvCalls.answerPhone(call.id, accept = false)
                        engine.tvCalls.end()
                        finish()
                    }
                })
                setContentView(page)
            }
        }
        // Auto-answers only on the first creation, since savedInstanceState is non-null when the
        // activity is recreated, so a rotation won't answer twice.
        if (savedInstanceState == null && intent.getStringExtra("action") == "answer") accept()
    }
}
