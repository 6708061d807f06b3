/*
 * Runs a session of 20 slots, 8 s each, where the first 10 slots expect one label and the last 10
 * another. The caller passes every audio input to before with a millisecond clock, reports
 * recognizer labels through detected, polls instruction for prompt text, and calls json at the end
 * to export results per slot and per group. Every method is synchronized because they all share
 * the slot arrays and the clock state.
 */
package home.garrizo

import org.json.JSONArray
import org.json.JSONObject

/** Fixed Sigh-lax/Sill-ax protocol for natural wake data collection. */
class NaturalWake {
    companion object {
        /**
         * TOTAL works out to 160,000 ms.
         */
        const val SLOT = 8_000L
        private const val SPEAK_START = 2_000L
        private const val SPEAK_END = 4_000L
        private const val ATTEMPTS = 20
        const val TOTAL = SLOT * ATTEMPTS
    }

    private val times = LongArray(ATTEMPTS)
    private val offsets = LongArray(ATTEMPTS)
    private val other = IntArray(ATTEMPTS)
    /**
     * -1 marks a slot that never received input.
     */
    private val first = LongArray(ATTEMPTS) { -1L }
    private val last = LongArray(ATTEMPTS)
    /**
     * Set when an input arrived more than 500 ms after the previous one.
     */
    private val gaps = BooleanArray(ATTEMPTS)
    private var current = -1
    var start = -1L
        private set
    private var lastInput = 0L
    private var maxGap = 0L
    private var resets = 0

    /**
     * The first call fixes start. The call returns false once 160 s have passed, so the caller can
     * stop. reset runs once on entering each new slot, including slot 0 because current starts at
     * -1. With start at 1,000 and now at 17,500, the slot is 2 and the offset is 500.
     */
    @Synchronized fun before(now: Long, reset: () -> Unit): Boolean {
        if (start < 0) start = now
        if (lastInput != 0L) maxGap = maxOf(maxGap, now - lastInput)
        val delta = if (lastInput == 0L) 0L else now - lastInput
        lastInput = now
        val number = ((now - start) / SLOT).toInt()
        // Inputs past the end still update lastInput and maxGap, but not the slot arrays.
        if (number >= ATTEMPTS) return false
        if (number != current) { reset(); resets++; current = number }
        val offset = now - start - number * SLOT
        if (first[number] < 0) first[number] = offset
        last[number] = offset
        if (delta > 500L) gaps[number] = true
        return true
    }

    /**
     * The offset uses the slot last set by before. Only the first matching label per slot stores
     * its wall time and elapsed offset; any other label adds to the slot's other count.
     */
    @Synchronized fun detected(label: String, now: Long, wall: Long) {
        if (current !in 0 until ATTEMPTS) return
        val offset = now - start - current * SLOT
        // Detections are accepted from the start of speaking until the end of the slot.
        if (offset !in SPEAK_START until SLOT) return
        val expected = if (current < 10) "S-eye-lax" else "Sill-ax"
        if (label == expected) {
            if (times[current] == 0L) {
                times[current] = wall
                offsets[current] = now - start
            }
        } else other[current]++
    }

    @Synchronized fun instruction(now: Long): String {
        if (start < 0) return "Preparing microphone… stay quiet."
        val elapsed = (now - start).coerceAtLeast(0)
        val number = (elapsed / SLOT).toInt()
        if (number >= ATTEMPTS) return "Complete — saving result."
        val offset = elapsed % SLOT
        val phase = when {
            offset < SPEAK_START -> "WAIT — stay quiet"
            offset < SPEAK_END -> "SPEAK NOW — say it ONCE naturally"
            else -> "QUIET — allow detection to finish"
        }
        // This rounds up to whole seconds: an offset of 2,500 gives (8,000 - 2,500 + 999) / 1,000
        // = 6.
        val remaining = ((SLOT - offset + 999) / 1_000)
        // Attempts are numbered 1 to 10 within each group, so slot 13 reads "Sill-ax • 4/10".
        return "${if (number < 10) "Natural sigh-lax" else "Sill-ax"} • ${number % 10 + 1}/10\n$phase\n${remaining}s left in attempt"
    }

    @Synchronized fun json(ended: Long): JSONObject = JSONObject().apply {
        val duration = if (start < 0) 0L else (ended - start).coerceAtLeast(0)
        // A slot counts only if the session outlasted it, its first input came within 500 ms of
        // the slot start, its last input came at 7,800 ms or later, and no input gap exceeded 500
        // ms.
        fun finished(index: Int) = duration >= (index + 1L) * SLOT &&
            first[index] in 0..500 && last[index] >= SLOT - 200 && !gaps[index]
        put("complete", (0 until ATTEMPTS).all(::finished))
        put("slotMs", SLOT)
        put("speakStartMs", SPEAK_START.toInt())
        put("speakEndMs", SPEAK_END.toInt())
        put("resets", resets)
        put("maxInputGapMs", maxGap)
        put("attempts", JSONArray().apply {
            for (index in 0 until ATTEMPTS) {
                val done = finished(index)
                put(JSONObject()
                    .put("pronunciation", if (index < 10) "SIGH_LAX" else "SILL_AX")
                    .put("attempt", index % 10 + 1)
                    .put("status", when { !done -> "INCOMPLETE"; times[index] > 0 -> "DETECTED"; else -> "MISSED" })
                    .put("timestamp", times[index])
                    .put("offsetMs", offsets[index])
                    .put("otherDetections", other[index]))
            }
        })
        // Only finished slots count. For example, 8 finished slots with 6 detections give a rate
        // of 75.0, and no finished slots give 0.0.
        put("summary", JSONArray().apply {
            for (group in 0..1) {
                val indices = (group * 10 until group * 10 + 10).filter(::finished)
                val detected = indices.count { times[it] > 0 }
                put(JSONObject()
                    .put("pronunciation", if (group == 0) "SIGH_LAX" else "SILL_AX")
                    .put("attempted", indices.size)
                    .put("detected", detected)
                    .put("missed", indices.size - detected)
                    .put("successRate", if (indices.isEmpty()) 0.0 else detected * 100.0 / indices.size))
            }
        })
    }
}
