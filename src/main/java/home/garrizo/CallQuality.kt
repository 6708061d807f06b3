/*
 * Counts receive-side audio events during a call. It then combines those counts with queue and
 * hardware figures into a CallQualitySnapshot.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal class CallQuality {
    private val received = AtomicLong()
    private val gaps = AtomicLong()
    private val transit = AtomicLong()
    private val empty = AtomicLong()
    private var maximumTransit = 0L
    /**
     * Starting at -1 lets sequence 0 arrive first without counting a gap.
     */
    private var previous = -1L

    fun received(sequence: Long, excessTransit: Long) {
        received.incrementAndGet()
        // Counts skipped sequence numbers, so after 5, receiving 8 adds 2. Late or repeated
        // sequences add nothing, and previous never moves backward.
        if (sequence > previous + 1) gaps.addAndGet(sequence - previous - 1)
        previous = max(previous, sequence)
        maximumTransit = max(maximumTransit, excessTransit)
    }

    fun transitDrop() {
        transit.incrementAndGet()
    }

    fun emptyPoll() {
        empty.incrementAndGet()
    }

    fun snapshot(
        playbackQueue: LiveAudioQueue,
        captureQueue: LiveAudioQueue,
        hardware: PlaybackQuality,
    ): CallQualitySnapshot = CallQualitySnapshot(
        received.get(),
        gaps.get(),
        transit.get(),
        empty.get(),
        playbackQueue.highWater(),
        playbackQueue.averageDepth(),
        playbackQueue.staleDrops(),
        playbackQueue.overflowDrops(),
        captureQueue.drops(),
        maximumTransit,
        hardware,
    )
}
