/*
 * Turns a desktop's JSON offer for a host into an update URL and a vision URL, after the service
 * tag and nonce match.
 */
package home.garrizo

import org.json.JSONObject

object DesktopOffer {
    fun addresses(
        host: String,
        json: JSONObject,
        nonce: String,
    ): Pair<String, String> {
        require(
            json.getString("service") == "garrizo-desktop-v1" &&
                json.getString("nonce") == nonce,
        )
        val vision = "http://$host:${json.getInt("vision_port")}"
        VisionProtocol.endpoint(vision)
        val updatePort = json.getInt("update_port")
        // A port outside 1..65535 throws before any URL is built.
        require(updatePort in 1..65535)
        val update = UpdateServer.normalize("https://$host:$updatePort/")
        return update to vision
    }
}
