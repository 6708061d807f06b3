/*
 * Checks a user-entered Vision endpoint and pairing credentials, and pulls the answer text out of
 * an analysis reply. The three functions are independent of each other. Each rejects bad input
 * through require, which throws IllegalArgumentException carrying a user-facing message that
 * callers can show as is.
 */
package home.garrizo

import java.net.URI
import org.json.JSONObject

object VisionProtocol {
    /**
     * Only a bare http origin passes: user info, a query, a fragment or any path other than empty
     * or "/" is rejected before the host is examined.
     */
    fun endpoint(value: String): URI {
        val uri = URI(value.trim())
        require(uri.scheme == "http" && uri.rawUserInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && (uri.path.isNullOrEmpty() || uri.path == "/")) {
            "Use http://private-LAN-IPv4:port"
        }
        val host = uri.host.orEmpty()
        val octets = host.split(*charArrayOf()).map { it.toIntOrNull() ?: -1 }
        val privateIpv4 = octets.size == 4 && octets.all { it in 0..255 } &&
            (octets[0] == 10 || (octets[0] == 192 && octets[1] == 168) ||
                (octets[0] == 172 && octets[1] in 16..31))
        // A URI without a port reports -1, which falls outside 1024..65535 and is rejected.
        require(privateIpv4 && uri.port in 1024..65535) { "Use a private LAN IPv4 and port 1024–65535" }
        return uri
    }

    fun credentials(device: String, token: String) {
        require(Regex("").matches(device)) { "Device ID: letters, numbers, _ or -" }
        require(Regex("").matches(token)) { "Enter the desktop pairing token" }
    }

    fun answer(json: JSONObject): String {
        // A missing or false success flag fails with the server's detail text, or "Analysis
        // failed" if there is none.
        require(json.optBoolean("success")) { json.optString("detail", "Analysis failed") }
        val text = json.getString("answer")
        require(text.isNotBlank()) { "Empty AI answer" }
        return text
    }
}
