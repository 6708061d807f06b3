/*
 * Drives call-state audio. ring() swaps in a fresh ToneGenerator and toggles a partial wake lock
 * through RingingPower, then a main-looper Runnable replays the ringtone every four seconds until
 * the state changes. commandListening pauses that loop through RingingQuiet and clears
 * audibleUntil, which other threads read as the moment the last ring stops counting as audible.
 * Voice cues use throwaway generators scheduled on the same handler. ring and the runnable both
 * synchronize on the instance, so state changes and replays never interleave.
 */
package home.garrizo

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

/** Plays the call ringing tones and the short voice cues. */
class CallSignals(context: Context) {
    /**
     * The lambdas read wake only when invoked, so they can refer to it before its declaration.
     */
    private val ringingPower = RingingPower(
        acquire = { timeout -> wake.acquire(timeout) },
        release = { if (wake.isHeld) wake.release() },
    )
    private val wake = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Garrizo:call-ringing")
        .apply { setReferenceCounted(false) }
    private val handler = Handler(Looper.getMainLooper())
    private val listeningQuiet = RingingQuiet()
    private var tone: ToneGenerator? = null
    /**
     * Null means not ringing; true rings on the ring stream, false on the music stream.
     */
    private var incoming: Boolean? = null

    @Volatile var audibleUntil = 0L
        private set

    fun voiceReady() = voiceCue(accepted = false, delayMs = 0)

    fun voiceRecognized(ended: Boolean = false) = voiceCue(
        accepted = true,
        delayMs = if (ended) 350L else 0L,
    )

    /** Plays a brief cue when voice input is ready or an utterance was recognized. */
    private fun voiceCue(accepted: Boolean, delayMs: Long) {
        handler.postDelayed({
            runCatching {
                // Each cue gets its own generator, leaving the ringing tone untouched.
                val local = ToneGenerator(AudioManager.STREAM_MUSIC, 65)
                try {
                    if (accepted) local.startTone(ToneGenerator.TONE_PROP_ACK, 140)
                    else local.startTone(ToneGenerator.TONE_PROP_BEEP, 75)
                } catch (e: Exception) {
                    local.release()
                    throw e
                }
                // Released 200 ms later, after the longest cue of 140 ms has finished.
                handler.postDelayed({ local.release() }, 200)
            }
        }, delayMs)
    }

    /** Stops the ringing tone while a voice command is being listened for. */
    @Synchronized
    fun commandListening(listening: Boolean) {
        val now = SystemClock.elapsedRealtime()
        listeningQuiet.listening(listening, now)
        if (listening) {
            runCatching { tone?.stopTone() }
            audibleUntil = 0L
        }
    }

    @Synchronized
    fun ring(receiver: Boolean?) {
        // A repeated call with the same state returns early, so the loop is not restarted.
        if (receiver == incoming) return
        handler.removeCallbacks(repeat)
        runCatching {
            tone?.stopTone()
            tone?.release()
        }
        tone = null
        incoming = receiver
        audibleUntil = 0L
        listeningQuiet.listening(false, 0)
        ringingPower.update(receiver != null)
        if (receiver == null) return
        runCatching {
            tone = ToneGenerator(
                if (receiver) AudioManager.STREAM_RING else AudioManager.STREAM_MUSIC,
                65,
            )
            handler.post(repeat)
        }.onFailure {
            incoming = null
            ringingPower.update(false)
        }
    }

    private val repeat = object : Runnable {
        override fun run() {
            synchronized(this@CallSignals) {
                // Once incoming is null the runnable stops rescheduling itself.
                val receiver = incoming ?: return
                if (listeningQuiet.quiet(SystemClock.elapsedRealtime())) {
                    // While quiet, the loop polls every 500 ms without sounding.
                    handler.postDelayed(this, 500)
                    return
                }
                // For example, the receiving side rings for 650 ms, so audibleUntil lands 850 ms
                // ahead.
                val duration = if (receiver) 650 else 300
                // The tone still counts as audible for a short while after it ends.
                audibleUntil = SystemClock.elapsedRealtime() + duration + 200
                runCatching { tone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, duration) }
                handler.postDelayed(this, 4000)
            }
        }
    }
}
