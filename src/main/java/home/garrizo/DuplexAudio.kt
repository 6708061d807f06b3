/*
 * Contract for full-duplex audio: write sends playback bytes, read returns captured bytes, and
 * muted is a shared flag that callers may toggle. The stats methods default to empty strings and a
 * fresh PlaybackQuality.
 */
package home.garrizo

import java.util.concurrent.atomic.AtomicBoolean

interface DuplexAudio : AutoCloseable {
    fun start()
    fun write(samples: ByteArray)
    fun read(): ByteArray
    fun interrupt()
    val muted: AtomicBoolean
    fun playbackStats(): String = ""
    fun captureStats(): String = ""
    fun qualityStats() = PlaybackQuality()
}
