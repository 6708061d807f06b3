/*
 * Splits a stream of PCM chunks into separate sound events, returning null until an event is
 * complete and then its samples. Before an event, a 3,200-sample pre-roll is kept. Once
 * gate.accept returns true, samples are collected until enough quiet follows or a length cap is
 * hit, and a cooldown then ignores input.
 */
package home.garrizo

import java.util.ArrayDeque

class AcousticEvents {
    // "before" keeps a pre-roll of recent samples so an event includes audio from just before the gate opened.
    private val before = ArrayDeque<Short>(); private var event: ArrayList<Short>? = null; private var quiet = 0; private var cooldown = 0; private var gate = SpeechActivityGate()
    fun accept(pcm: ShortArray, n: Int): ShortArray? {
        if (n <= 0 || n > pcm.size) return null; var sum = 0.0; repeat(n) { val value = pcm[it] / 32768.0; sum += value * value }
        val rms = kotlin.math.sqrt(sum / n)
        // The cooldown of 4,800 samples counts down only on quiet chunks, so steady noise keeps
        // new events blocked.
        if (cooldown > 0) { if (rms < .008) cooldown -= n; return null }
        val current = event
        if (current == null) { repeat(n) { before.addLast(pcm[it]); if (before.size > 3_200) before.removeFirst() }
            if (gate.accept(pcm, n)) { event = ArrayList(before).also { before.clear() }; quiet = 0 }
            return null }
        repeat(n) { if (current.size < 48_000) current += pcm[it] }
        quiet = if (rms < .008) quiet + n else 0
        // An event ends after 6,400 consecutive quiet samples or at the 48,000-sample cap.
        if (quiet < 6_400 && current.size < 48_000) return null
        // Trailing silence is trimmed down to at most 1600 samples.
        val keep = (current.size - (quiet - 1_600).coerceAtLeast(0)).coerceAtLeast(0)
        event = null; gate = SpeechActivityGate(); cooldown = 4_800
        return ShortArray(keep) { current[it] }
    }
}
