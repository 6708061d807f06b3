/*
 * Stand-in for the update server, which can't be had here: HTTPS on 127.0.0.1:443 (the port the
 * release policy allows) with the development certificate's key (stubs/host/update-server.p12),
 * serving this app's release manifest at /app/latest.json and the APK it names. The publisher's
 * private key for the key the app embeds exists nowhere, so the envelope carries an RS256
 * signature of the right length (3072 bits) that is all zeros: the app's check always refuses it.
 * The test JVM resolves updates.example through stubs/host/hosts and trusts the certificate
 * through its trust store (pom.xml's surefire argLine).
 */
package home.garrizo

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class UpdateServerStandIn(apk: ByteArray, versionCode: Int = 178, versionName: String = "0.4.145") : AutoCloseable {
    /** A reply: status, headers and body. */
    class Reply(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    /** What /app/latest.json answers; a test may put another reply here. */
    @Volatile var latest = Reply(200, mapOf("Content-Type" to "application/json"), manifest(apk, versionCode, versionName).toByteArray())

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/host/update-server.p12").inputStream().use { load(it, "garrizo-dev".toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, "garrizo-dev".toCharArray()) }
        // The first provider's TLS: under Robolectric that is Conscrypt, which also owns "EC"
        // parameters there, so SunJSSE's engine would fail to start (no binary-field curves).
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        createContext("/") { exchange ->
            val reply = when (exchange.requestURI.path) {
                "/app/latest.json" -> latest
                "/app/garrizo-home.apk" -> Reply(200, mapOf("Content-Type" to "application/vnd.android.package-archive"), apk)
                else -> Reply(404, emptyMap(), ByteArray(0))
            }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
        start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** The release envelope for apk: the payload the app reads, then the zero signature. */
        fun manifest(apk: ByteArray, versionCode: Int, versionName: String): String {
            val now = Instant.now()
            val payload = JSONObject()
                .put("schema", 1).put("package", "home.garrizo.app").put("channel", "website")
                .put("sequence", now.epochSecond)
                .put("releasedAt", now.toString()).put("expiresAt", now.plus(14, ChronoUnit.DAYS).toString())
                .put("versionCode", versionCode).put("versionName", versionName)
                .put("size", apk.size.toLong())
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
                .put("apk", "https://updates.example/app/garrizo-home.apk")
                .put("notes", "Stand-in release of this build's APK.")
            val encoder = Base64.getEncoder()
            return JSONObject()
                .put("algorithm", "RS256")
                .put("payload", encoder.encodeToString(payload.toString().toByteArray()))
                .put("signature", encoder.encodeToString(ByteArray(384)))
                .toString()
        }
    }
}
