/*
 * Discards the first 2560 samples of a capture, then forwards the rest to a WakeUtterance. A
 * ByteArray is returned whenever that utterance yields one.
 */
package home.garrizo

/**
 * Drops the first settling samples of captured audio, then buffers the rest
 * as an utterance.
 */
class CommandUtterance {
    // Samples still to be discarded before buffering starts.
    private var settling = 2560
    private val utterance = WakeUtterance(false)

    fun accept(samples: ShortArray, n: Int): ByteArray? {
        require(n in 0..samples.size)
        // With 2560 left and n = 4000, 2560 are skipped and samples 2560 to 3999 are passed on;
        // later calls skip nothing.
        val skipped = minOf(settling, n)
        settling -= skipped
        return when {
            // A buffer that falls entirely inside the settling period yields null without reaching
            // the utterance.
            skipped == n -> null
            skipped == 0 -> utterance.accept(samples, n)
            else -> utterance.accept(samples.copyOfRange(skipped, n), n - skipped)
        }
    }
}
