/*
 * Hands out increasing tokens so that at most one holder owns the audio hardware. A foreground
 * acquire can displace a background holder through that holder's callback, and release only acts
 * for the matching token.
 */
package home.garrizo

// Single-owner token for the audio hardware. A background holder supplies a
// callback that lets a later acquirer ask it to give the hardware up.
class AudioLease {
    private var current: Long? = null
    private var serial = 0L
    private var yieldBackground: (() -> Boolean)? = null

    fun acquire(): Long? {
        // A foreground holder, which has no callback, blocks acquisition, while a free lease is
        // taken at once with the next serial.
        val (token, yieldHardware) = synchronized(this) {
            current?.let { token ->
                token to (yieldBackground ?: return null)
            } ?: run {
                serial += 1
                current = serial
                return serial
            }
        }
        // The background holder is stopped outside the lock; only one acquirer
        // can win the switch to a new token.
        if (!yieldHardware()) return null
        return synchronized(this) {
            // Succeeds if the old holder has released or still holds its token; for example,
            // background token 3 yields, so this returns 4.
            if (current != null && current != token) return null
            yieldBackground = null
            serial += 1
            current = serial
            serial
        }
    }

    @Synchronized
    fun acquireBackground(releaseHardware: () -> Boolean): Long? {
        if (current != null) return null
        yieldBackground = releaseHardware
        serial += 1
        current = serial
        return serial
    }

    @Synchronized
    fun release(token: Long) {
        if (current == token) {
            current = null
            yieldBackground = null
        }
    }

    @Synchronized
    fun owns(token: Long): Boolean = current == token

    @Synchronized
    fun busy() = current != null
}
