/*
 * Closes the wire only after a fixed 250 ms pause.
 */
package home.garrizo

import kotlinx.coroutines.delay

internal suspend fun endCloseAfterDelay(wire: Wire) {
    delay(250)
    wire.close()
}
