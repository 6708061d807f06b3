/*
 * Opens HTTPS connections for release downloads after consulting the policy, without following
 * redirects.
 */
package home.garrizo

import java.net.HttpURLConnection
import java.net.URL

class PublicHttps(
    private val policy: PublicReleasePolicy,
    private val connect: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }
) {
    fun open(url: String): HttpURLConnection {
        policy.trusted(url)
        return connect(URL(url)).apply {
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    // Throws IllegalArgumentException for any status other than 200, including redirects.
    fun response(connection: HttpURLConnection) {
        require(connection.responseCode == 200) {
            "Release unavailable or redirected"
        }
    }
}
