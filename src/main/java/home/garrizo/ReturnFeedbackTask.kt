/*
 * Announces how many return events built up, or plays a short acknowledgement tone when there were
 * none, and waits while voice output or listening is active.
 */
package home.garrizo

import android.media.AudioManager
import android.media.ToneGenerator

class ReturnFeedbackTask(private val engine: Engine) : Runnable {

    override fun run() {
        if (engine.localVoiceBusy() || engine.commandRuntime.voice.listening) {
            // Retries every second and leaves the counts untouched until voice is free.
            engine.returnFeedbackHandler.postDelayed(this, 1_000)
            return
        }
        val returned = engine.returnCounts.values.sum()
        // Counts and returnFeedback are reset before speaking, so later events start a new batch.
        engine.returnCounts.clear()
        engine.returnFeedback = null
        if (returned > 0) {
            engine.sayReceived(ReturnHomeFeedback.announcement(returned))
            return
        }
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 180)
            // Frees the generator after the 180 ms tone has ended.
            engine.returnFeedbackHandler.postDelayed({ tone.release() }, 400)
        }
    }
}
