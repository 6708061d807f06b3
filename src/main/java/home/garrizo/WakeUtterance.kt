/*
 * Collects one utterance of 16-bit PCM once SpeechActivityGate reports speech. Samples before the
 * onset sit in a rolling pre-roll that is written first, and later chunks are appended directly.
 * The bytes are returned after enough trailing quiet or a total-length cap, and null is returned
 * until then.
 */
package home.garrizo

import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import kotlin.math.sqrt

class WakeUtterance(
    calibrate: Boolean = true,
    activationScale: Double = 1.0,
    ) {
    private val gate = SpeechActivityGate(calibrate, activationScale)
    private val pre = ArrayDeque<Short>()
    private val out = ByteArrayOutputStream()
    private var speaking = false
    private var quiet = 0
    private var total = 0

    /** Returns bounded evidence, or null while waiting for trailing silence. */
    fun accept(samples: ShortArray, n: Int): ByteArray? {
        require(n in 0..samples.size)
        if (!speaking) {
            for (index in 0 until n) {
                pre.addLast(samples[index])
                // The pre-roll keeps the newest 12,800 samples, which is 0.8 s at 16 kHz.
                while (pre.size > 12_800) pre.removeFirst()
            }
            if (!gate.accept(samples, n)) return null // keep waiting without growing `total`
            speaking = true
            pre.forEach(::write)
            pre.clear()
        } else for (index in 0 until n) write(samples[index])
        // Samples are normalized by 32768, and n = 0 divides by 1 but is never counted as quiet.
        val rms = sqrt(samples.take(n).sumOf { sample -> val value = sample / 32768.0; value * value } / n.coerceAtLeast(1))
        quiet = if (n > 0 && rms < 0.006) quiet + n else 0
        total += n
        // The byte array is returned after 11,200 consecutive quiet samples (0.7 s at 16 kHz) or
        // 160,000 samples since onset (10 s).
        return if (quiet >= 11_200 || total >= 160_000) out.toByteArray() else null
    }
    /**
     * Writes the low byte first, which gives little-endian PCM.
     */
    private fun write(value: Short) { out.write(value.toInt() and 0xFF); out.write(value.toInt() shr 8 and 0xFF) }
}
