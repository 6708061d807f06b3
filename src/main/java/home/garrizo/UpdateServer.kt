/*
 * Turns an update server address into the https base URL that paths are appended to: no user,
 * query or fragment, and ending in one slash.
 */
package home.garrizo

import java.net.URI
import java.net.URISyntaxException

object UpdateServer {
    @Throws(URISyntaxException::class)
    fun normalize(value: String): String {
        val uri = URI(value.trim())
        require(
            uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
        ) { "Update server must be an https address" }
        return URI("https", null, uri.host, uri.port, uri.path.orEmpty().trimEnd('/') + "/", null, null).toString()
    }
}
