/*
 * Producers offer frames and a consumer polls them under one lock. Every discard counts into
 * dropped and into either overflow or stale, and the queue depth is sampled on each poll for
 * averageDepth.
 */
package home.garrizo

/**
 * Bounded frame queue: drops the oldest frames when full and stale frames on
 * poll, counting every discard and keeping the high-water mark.
 */
internal class LiveAudioQueue(
    private val clock: () -> Long,
    private val capacity: Int = LiveAudioFormat.QUEUE_FRAMES,
    private val ageMs: Long = LiveAudioFormat.MAX_AGE_MS,
) {
    private val frames = ArrayDeque<LiveAudioFrame>()
    var dropped = 0L
        private set
    private var stale = 0L
    private var overflow = 0L
    private var maximum = 0
    private var depthTotal = 0L
    private var depthSamples = 0L

    @Synchronized
    fun offer(frame: LiveAudioFrame) {
        // A full queue evicts from the front, so the newest frame always gets in.
        while (frames.size >= capacity) {
            frames.removeFirst()
            ++dropped
            ++overflow
        }
        frames.addLast(frame)
        maximum = maxOf(maximum, frames.size)
    }

    @Synchronized
    fun poll(): LiveAudioFrame? {
        // Depth is sampled before stale frames are discarded, so the average still counts them.
        depthTotal += frames.size
        ++depthSamples
        while (frames.isNotEmpty()) {
            val frame = frames.removeFirst()
            // Age is measured against clock at poll time. With ageMs 120 and clock 1000, a frame
            // stamped 880 is returned and one stamped 870 is discarded.
            if (clock() - frame.timestamp <= ageMs) return frame
            ++dropped
            ++stale
        }
        return null
    }

    @Synchronized fun size() = frames.size
    @Synchronized fun drops() = dropped
    @Synchronized fun staleDrops() = stale
    @Synchronized fun overflowDrops() = overflow
    @Synchronized fun highWater() = maximum
    @Synchronized fun averageDepth() = if (depthSamples == 0L) 0.0 else depthTotal.toDouble() / depthSamples
}
