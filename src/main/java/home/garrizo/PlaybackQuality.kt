/*
 * Immutable snapshot of playback counters, all defaulting to zero.
 */
package home.garrizo

data class PlaybackQuality(
    val blockedWrites: Long = 0L,
    val restarts: Long = 0L,
    val underruns: Int = 0,
    val bufferFrames: Int = 0
)
