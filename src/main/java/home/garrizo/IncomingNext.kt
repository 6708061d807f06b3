/*
 * Fetches the next JSON message from the wire, passing 16384 to receive.
 */
package home.garrizo

import org.json.JSONObject

// Any receive failure yields null instead of an exception
private fun receiveNext(wire: Wire): JSONObject? {
    return runCatching { wire.receive(16384) }.getOrNull()
}
