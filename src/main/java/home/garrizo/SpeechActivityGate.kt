/*
 * Decides from 16-bit PCM chunks whether speech is active by comparing each chunk's RMS, scaled to
 * 0..1, against an adaptive noise floor.
 */
package home.garrizo

import kotlin.math.max
import kotlin.math.sqrt

class SpeechActivityGate(
    calibrate: Boolean = true,
    private val activationScale: Double = 1.0,
) {
    /**
     * The first 8,000 samples only train the noise floor; calibrate=false skips that phase.
     */
    private var calibrated = if (calibrate) 0 else 8_000
    private var noise = 0.002
    private var active = 0

    init {
        require(activationScale in 0.5..2.0)
    }

    fun accept(samples: ShortArray, length: Int): Boolean {
        if (length <= 0 || length > samples.size) return false
        var sum = 0.0
        for (index in 0 until length) {
            val value = samples[index] / 32_768.0
            sum += value * value
        }
        val rms = sqrt(sum / length)
        if (calibrated < 8_000) {
            noise = noise * 0.9 + rms * 0.1
            calibrated += length
            return false
        }
        // For example, a noise floor of 0.004 gives max(0.008, 0.014) = 0.014 at scale 1.0.
        val threshold = max(0.008, noise * 3.5) * activationScale
        if (rms > threshold) active += length else { active = 0; noise = noise * 0.98 + rms * 0.02 }
        // Two loud 320-sample chunks in a row reach 640. A quiet chunk resets the run and nudges
        // the noise floor toward its RMS.
        return active >= 640
    }
}
