/*
 * Collects speech-pipeline diagnostics that several threads update through atomics and volatile
 * fields, and renders them into a six-line text report.
 */
package home.garrizo

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

class SpeechCounters {
    @Volatile var detectedAt = 0L
    val received = AtomicLong()
    val lastFrame = AtomicLong()
    val samples = AtomicLong()
    val fed = AtomicLong()
    val decoded = AtomicLong()
    val skipped = AtomicLong()
    val invalid = AtomicLong()
    val discarded = AtomicLong()
    val screenOffFrames = AtomicLong()
    val starts = AtomicLong()
    @Volatile var lastFed = 0L
    @Volatile var lastMs = 0L
    @Volatile var maxMs = 0L
    @Volatile var peak = 0f
    @Volatile var peakMax = 0f
    @Volatile var detection = "None"
    @Volatile var error = "None"

    /**
     * Counts an arriving chunk, stamps its time and separately tallies chunks that arrive while
     * the screen is off.
     */
    fun received(now: Long, screenOff: Boolean) { received.incrementAndGet(); lastFrame.set(now); if (screenOff) screenOffFrames.incrementAndGet() }
    fun fed(audio: FloatArray, now: Long, ms: Long, steps: Long) {
        fed.incrementAndGet(); samples.addAndGet(audio.size.toLong()); lastFed = now; lastMs = ms; maxMs = maxOf(maxMs, ms)
        // peak is this chunk's largest absolute sample, or 0 for an empty chunk, while peakMax
        // keeps the highest peak across all feeds.
        decoded.addAndGet(steps); peak = audio.maxOfOrNull { abs(it) } ?: 0f; peakMax = maxOf(peakMax, peak)
    }
    /**
     * A zero timestamp means never. A negative gap clamps to zero, and at 2,000 with now 5,500 the
     * result reads "3s ago".
     */
    private fun age(now: Long, at: Long) = if (at == 0L) "never" else "${((now - at).coerceAtLeast(0) / 1000)}s ago"

    /**
     * now must come from the same clock as the timestamps passed to received and fed, since age
     * subtracts them directly.
     */
    fun report(now: Long) = buildString {
        append("Sessions: ${starts.get()} • input chunks: ${received.get()} • last input: ${age(now, lastFrame.get())}\n")
        append("Fed to sherpa: ${fed.get()} chunks / ${samples.get()} samples • last feed: ${age(now, lastFed)}\n")
        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        append("Decode steps: ${decoded.get()} • inference last/max: $lastMs/$maxMs ms • last peak: ${"%.3f".format(Locale.US, peak)}\n")
        append("Screen-off input chunks: ${screenOffFrames.get()} • ringtone skipped: ${skipped.get()} • invalid: ${invalid.get()} • tap discarded: ${discarded.get()}\n")
        // detectedAt is formatted as a wall-clock time in the default locale.
        append("Last detection: $detection • ${if (detectedAt == 0L) "never" else DateFormat.getTimeInstance().format(Date(detectedAt))}\n")
        append("Last error: $error")
    }
}
