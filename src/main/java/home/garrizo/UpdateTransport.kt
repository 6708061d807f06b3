/*
 * Opens HTTPS connections to an update server that trust exactly one pinned certificate, and turns
 * the server's version JSON into UpdateInfo. The constructor normalizes the base URL once, and
 * open appends a checked path to it. Both the TLS trust manager and the hostname verifier call
 * checkCertificate, so a connection succeeds only when the server's leaf certificate is
 * byte-identical to the pinned one and currently valid. errorMessage turns any failure from these
 * steps into a short user-facing message.
 */
package home.garrizo

import org.json.JSONException
import org.json.JSONObject
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URL
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class UpdateTransport(
    private val certificate: X509Certificate,
    baseUrl: String = "https://192.168.20.3/",
) {

    private val base: String

    init {
        base = UpdateServer.normalize(baseUrl)
    }

    companion object {

        fun parse(text: String): UpdateInfo {
            // Strips a leading byte order mark so that JSONObject does not reject text saved with
            // one.
            val json = JSONObject(text.removePrefix("\uFEFF"))
            // Uses versionName when it is present and non-blank, and otherwise falls back to
            // version; if that key is missing, getString throws JSONException.
            val version = json.optString("versionName").ifBlank { json.getString("version") }
            val versionCode = json.getInt("versionCode")
            val apk = json.getString("apkFilename")
            val sha256 = json.getString("sha256")
            // For example "app-1.2.apk" passes, but "dir/app.apk" fails because a slash is not in
            // the allowed set. The hash must be exactly 64 hex digits. A failure throws
            // IllegalArgumentException.
            require(
                version.isNotBlank() &&
                    versionCode > 0 &&
                    apk.matches(Regex("[A-Za-z0-9_.-]+\\.apk")) &&
                    sha256.matches(Regex("[a-fA-F0-9]{64}")),
            ) { "version.json invalid" }
            return UpdateInfo(
                version = version,
                code = versionCode,
                apk = apk,
                sha256 = sha256,
            )
        }

        /**
         * Long or null messages are cut to 160 characters or replaced with an empty string, so the
         * result stays short.
         */
        fun errorMessage(e: Throwable): String = when (e) {
            is SSLException -> "TLS certificate rejected: ${e::class.java.simpleName}"
            is ConnectException -> "Connection refused / server unavailable"
            is SocketTimeoutException -> "Update server timed out"
            is JSONException -> "version.json invalid: ${e::class.java.simpleName}"
            else -> "${e::class.java.simpleName}: ${(e.message.orEmpty()).take(160)}"
        }
    }

    // The leaf certificate must be exactly the pinned one and currently valid.
    fun checkCertificate(chain: Array<X509Certificate>?) {
        // A null or empty chain fails here. The comparison covers the whole DER encoding, so a
        // reissued certificate with the same key is still rejected.
        require(
            chain != null &&
                chain.isNotEmpty() &&
                chain[0].encoded.contentEquals(certificate.encoded)
        ) { "TLS certificate pin mismatch; presented issuer=${chain?.firstOrNull()?.issuerX500Principal?.name}" }
        // Throws if the current time is outside the certificate's notBefore/notAfter range.
        chain[0].checkValidity()
    }

    fun open(path: String): HttpsURLConnection {
        // Allows only the literal "garrizo-telemetry/" or a single segment of letters, digits, "_",
        // "." and "-", so no slash, query or scheme can be appended to the base.
        require(path == "garrizo-telemetry/" || path.matches(Regex("[A-Za-z0-9_.-]+"))) { "Invalid development endpoint path" }
        val url = URL(base + path)
        val trust = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(certificate)

            override fun checkClientTrusted(c: Array<X509Certificate>, a: String) {
                throw CertificateException("Client trust unsupported")
            }

            // Any failure is rethrown as CertificateException, which aborts the handshake; the
            // caller then sees an SSLException.
            override fun checkServerTrusted(c: Array<X509Certificate>, a: String) {
                try {
                    checkCertificate(c)
                } catch (e: Exception) {
                    throw CertificateException("TLS certificate pin mismatch or expired", e)
                }
            }
        }
        // Null key managers mean no client certificate is sent, and the null random source selects
        // the default one.
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
        return (url.openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = context.socketFactory
            // Replaces the default name check. The host must equal the URL's own host, and the
            // session must present the pinned certificate, so the certificate does not have to
            // name the host.
            hostnameVerifier = HostnameVerifier { host, session ->
                host == url.host &&
                    runCatching {
                        checkCertificate(session.peerCertificates.map { it as X509Certificate }.toTypedArray())
                    }.isSuccess
            }
            // A redirect response is returned to the caller instead of being followed to another
            // location.
            instanceFollowRedirects = false
            // Both timeouts are in milliseconds: 10 s to connect and 20 s for each read.
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

}
