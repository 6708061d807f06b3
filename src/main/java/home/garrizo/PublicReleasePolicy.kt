/*
 * Checks signed update metadata for this app, then checks a downloaded APK against it. verify
 * parses a JSON envelope and checks an RSA SHA-256 signature over the base64 payload. It then
 * validates identity, replay sequence, dates, version, size, hash and download URL, and returns an
 * UpdateInfo that carries the accepted sequence and payload digest. Those two values are the
 * natural inputs for sequence and previousDigest on a later verify call. archive then compares the
 * downloaded APK's facts with that UpdateInfo, and every failed check throws
 * IllegalArgumentException through require.
 */
package home.garrizo

import java.net.URI
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import kotlin.text.Charsets

import org.json.JSONObject

class PublicReleasePolicy(
    val packageName: String,
    val channel: String,
    val installedCode: Int,
    val key: String,
    val endpoint: String,
) {
    // Accepts only URLs on the same host and port as the configured endpoint.
    fun trusted(url: String): URI {
        val u = https(url)
        val base = https(endpoint)
        require(u.host == base.host && u.port == base.port) { "Release destination is not trusted" }
        return u
    }

    fun verify(
        envelope: String,
        now: Long,
        sequence: Long = 0,
        previousDigest: String = "",
    ): UpdateInfo {
        // Only the website channel with a configured key is handled, and the envelope is capped at
        // 64 KiB before any parsing.
        require(channel == "website" && key.isNotBlank() && envelope.length <= 65_536)
        // Checking the configured endpoint first makes a bad configuration fail before the
        // envelope is read.
        trusted(endpoint)
        val outer = JSONObject(envelope)
        require(outer.getString("algorithm") == "RS256")
        val payloadBytes = Base64.getDecoder().decode(outer.getString("payload"))
        require(payloadBytes.size <= 32_768)
        val public = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(key))
        ) as RSAPublicKey
        // A key shorter than 2048 bits is rejected even when its signature would verify.
        require(public.modulus.bitLength() >= 2048)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(public)
        verifier.update(payloadBytes)
        require(verifier.verify(Base64.getDecoder().decode(outer.getString("signature")))) {
            "Invalid publisher signature"
        }
        // Release fields are read only from the verified payload bytes, never from the outer JSON.
        val p = JSONObject(payloadBytes.toString(Charsets.UTF_8))
        require(p.getInt("schema") == 1)
        require(p.getString("package") == packageName &&
            p.getString("channel") == channel) { "Release identity mismatch" }
        // With a stored sequence of 7 and digest D, sequence 8 passes with any payload, 7 passes
        // only if this payload hashes to D, and 6 fails; previousDigest must be lowercase hex to
        // match.
        val releaseSequence = p.getLong("sequence")
        val payloadDigest = digest(payloadBytes)
        // An unchanged sequence is only accepted for the identical payload.
        require(releaseSequence > 0 && (
            releaseSequence > sequence ||
                (releaseSequence == sequence && previousDigest == payloadDigest)
            )) { "Replayed release metadata" }
        val released = Instant.parse(p.getString("releasedAt")).toEpochMilli()
        val expires = Instant.parse(p.getString("expiresAt")).toEpochMilli()
        // releasedAt may be up to five minutes ahead of now, and the window from release to expiry
        // may not exceed 30 days, so an expiry 31 days after release fails.
        require(released <= now + 5 * 60_000 &&
            expires > now && expires > released &&
            expires - released <= 30L * 24 * 60 * 60 * 1000) {
            "Release expired or invalid dates"
        }
        val code = p.getInt("versionCode")
        // An equal versionCode passes here, but archive later requires one strictly greater than
        // installedCode.
        require(code >= installedCode) { "Release downgrade" }
        val size = p.getLong("size")
        require(size in 1..MAX_APK)
        val sha = p.getString("sha256")
        // Only lowercase hex passes, and archive compares hashes as exact strings, so the caller's
        // computed hash must also be lowercase.
        require(Regex("[a-f0-9]{64}").matches(sha))
        val apk = p.getString("apk")
        // The APK URL must be public HTTPS on the endpoint's host and port.
        trusted(apk)
        val version = p.getString("versionName")
        val notes = p.getString("notes")
        require(version.length in 1..80 && notes.length <= 2_000)
        return UpdateInfo(version, code, apk, sha, size, notes, envelope, releaseSequence, payloadDigest)
    }

    fun archive(
        info: UpdateInfo, actualPackage: String, actualCode: Long,
        versionName: String?, signers: Set<String>,
        installed: Set<String>, size: Long, sha: String,
    ) {
        require(actualPackage == packageName && actualCode == info.code.toLong() &&
            actualCode > installedCode && versionName == info.version) {
            "APK identity/version mismatch or downgrade"
        }
        require(signerMatches(signers, installed)) { "APK signing certificate mismatch" }
        require(size == info.size && sha == info.sha256) { "APK size/hash mismatch" }
    }

    companion object {
        /**
         * 512 MiB.
         */
        const val MAX_APK = 512L * 1024 * 1024

        /**
         * Port -1 means no explicit port; the host must contain a dot and may not be only digits
         * and dots, a .local name or localhost.
         */
        fun https(url: String): URI {
            val u = URI(url)
            require(
                u.scheme == "https" &&
                    !u.host.isNullOrBlank() &&
                    u.rawUserInfo == null &&
                    u.rawFragment == null &&
                    u.port in listOf(-1, 443)
            ) { "Untrusted release URL" }
            require(
                u.host.contains('.') &&
                    !u.host.matches(Regex("[0-9.]+")) &&
                    !u.host.endsWith(".local") &&
                    u.host != "localhost"
            ) { "Public HTTPS host required" }
            return u
        }

        fun digest(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun signerMatches(candidate: Set<String>, installed: Set<String>): Boolean =
            candidate.isNotEmpty() && candidate == installed
    }
}
