/*
 * Holds playout back until three frames are buffered or 60 clock units have passed since the first
 * frame, and re-arms whenever the buffer empties.
 */
package home.garrizo

internal class UdpPlayoutGate(private val clock: () -> Long) {
    private var began: Long? = null
    private var primed = false

    fun ready(depth: Int): Boolean {
        if (depth == 0) {
            primed = false
            began = null
            return false
        }
        if (primed) return true
        val start = began ?: clock().also { began = it }
        if (depth >= 3 || clock() - start >= 60) primed = true
        return primed
    }
}
