/*
 * Throttles download progress callbacks so that they report whole percentages, no more often than
 * every 150 ms. Call `start`, then `received` with non-decreasing byte counts, then `complete`.
 */
package home.garrizo

internal class RecordingDownloadProgress(private val emit: (Long, Long) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }) {
    private var total = 0L
    private var received = 0L
    private var last = 0L
    private var reported = 0
    fun start(size: Long) {
        require(size > 0L); total = size; received = 0L; reported = 0; last = clock(); emit(0L, total)
    }
    fun received(bytes: Long) {
        require(total > 0L && bytes in received..total)
        received = bytes
        // Holding the value below the total keeps 100% out of progress updates, so only `complete`
        // reports the finished download.
        val visible = bytes.coerceAtMost(total - 1L)
        val percent = percent(visible, total)
        val now = clock()
        // A callback needs both a changed percentage and at least 150 ms since the last one.
        if (percent == reported || now - last < 150L) return
        reported = percent; last = now; emit(visible, total)
    }
    fun complete() { check(total > 0L && received == total); emit(total, total) }
    companion object {
        fun percent(bytes: Long, total: Long): Int {
            require(total > 0L && bytes in 0L..total)
            if (bytes == total) return 100
            // This truncates rather than rounds, so 999 of 1000 bytes gives 99.
            return ((bytes.toDouble() / total * 100.0).toInt()).coerceIn(0, 99)
        }
    }
}
