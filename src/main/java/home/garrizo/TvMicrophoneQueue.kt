/*
 * Holds up to six microphone frames between a producer and a blocking reader, and drops the oldest
 * frame when full.
 */
package home.garrizo

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal class TvMicrophoneQueue {
    private val frames = ArrayBlockingQueue<ByteArray>(6)
    @Volatile
    private var closed = false

    fun offer(frame: ByteArray) {
        // Frames must hold whole 16-bit samples and be at most 1,280 bytes.
        require(frame.size in 2..1_280 && frame.size % 2 == 0)
        if (!closed && !frames.offer(frame)) {
            frames.poll()
            frames.offer(frame)
        }
    }

    fun read(): ByteArray {
        // Polling in 100 ms slices lets close end the wait, which then throws.
        while (!closed) {
            frames.poll(100, TimeUnit.MILLISECONDS)?.let { return it }
        }
        error("TV microphone disconnected")
    }

    fun close() {
        closed = true
        frames.clear()
    }
}
