/*
 * Fetches the next JSON message from the wire, passing max to receive.
 */
package home.garrizo

import org.json.JSONObject

// Any receive failure yields null instead of an exception
internal fun Wire.receiveOrNull(max: Int): JSONObject? {
    return runCatching { receive(max) }.getOrNull()
}
