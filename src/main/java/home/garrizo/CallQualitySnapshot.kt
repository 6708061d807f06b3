/*
 * Holds one reading of call audio health: frame receipt, sequence gaps, queue depth, drops at each
 * stage and playback quality.
 */
package home.garrizo

data class CallQualitySnapshot(
    val receivedFrames: Long,
    val sequenceGaps: Long,
    val transitDrops: Long,
    val emptyQueuePolls: Long,
    val queueHighWater: Int,
    val averageQueueDepth: Double,
    val playbackStaleDrops: Long,
    val playbackOverflowDrops: Long,
    val captureDrops: Long,
    val maximumExcessTransitMs: Long,
    val playback: PlaybackQuality,
)
