/*
 * A frame is 640 bytes, one fiftieth of a second of 2-byte samples at 16000 per second. Six queued
 * frames span the 120 ms age limit.
 */
package home.garrizo

internal object LiveAudioFormat {
    const val RATE = 16_000
    const val FRAME_BYTES = RATE * 2 / 50
    const val QUEUE_FRAMES = 6
    const val MAX_AGE_MS = 120L

    /** At least three frames, rounded up to a whole number of frames. */
    fun bufferBytes(platformMinimum: Int): Int {
        require(platformMinimum > 0)
        val minimum = maxOf(platformMinimum, FRAME_BYTES * 3)
        // Example: a minimum of 2000 rounds up to 2560, which is four frames.
        return (minimum + FRAME_BYTES - 1) / FRAME_BYTES * FRAME_BYTES
    }
}
