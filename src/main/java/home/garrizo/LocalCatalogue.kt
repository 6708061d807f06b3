/*
 * Reads the signed local AI model catalogue. An envelope holds the base64 catalogue payload and
 * an RS256 signature over those bytes by the catalogue publisher's key; verify checks it and the
 * version floor, entries turns the payload's models into LocalModel records, and verifyArtifact
 * checks a downloaded file against its entry's size and SHA-256.
 */
package home.garrizo

import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

object LocalCatalogue {
    private const val KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAtm5fHiVphOVNBj9k11PstmyJGGuaBV4/0Qg3TBhwjb5RGOLcVOViatWYrKp3o7xY/lo06XQIbYyg2XldlBPVwJIclHFIHMfDnYbGY3EGcLr4y0b/G5vvJelDWA8D+pZd3zYPcUVZ6cUYJ+k/iE7p80rh2Nk3Om3hD5aNznjp9K8jVJvckOMb+XAHARyV+d6GwKtOlghjAlChfqPcudlvl8/80lYr7hwN1nq5ePpe5VPrQgZ1r/Mzas9ScDC8/1IDLWOjzLQmvdVN5M/7CFmP10DSGaD5KIWnsM+J2MFANoe03zrFyP4tSW62ZeA52qrP7GNgiG23QbhXbHCmdcMQ5t2ymYjKN7W7rb1UQizXvUuUWhi1iieIdVWmZQwbTYd3D3+mqlj1o0NJx29pGRSnSoQHctGYVdDYY2qIE2qekDrabECOZ8BzELtdmk+OCoLhEM/nMsspOBzfoKHnX0/LQRPkWJe+/YAs2M6pxw7c2PU8wQVwU+UNAXpjIR1cbzAtAgMBAAE="

    fun verify(text: String, minVersion: Int = 0): JSONObject {
        val outer = JSONObject(text)
        require(outer.getString("algorithm") == "RS256")
        val payload = Base64.getDecoder().decode(outer.getString("payload"))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(KEY))))
        verifier.update(payload)
        require(verifier.verify(Base64.getDecoder().decode(outer.getString("signature")))) { "Invalid catalogue signature" }
        val catalogue = JSONObject(payload.toString(Charsets.UTF_8))
        require(catalogue.getInt("version") >= minVersion) { "Catalogue downgrade" }
        return catalogue
    }

    fun entries(catalogue: JSONObject): List<LocalModel> {
        val models = catalogue.getJSONArray("models")
        return (0 until models.length()).map { i ->
            val m = models.getJSONObject(i)
            LocalModel(m.getString("id"), m.getString("name"), m.getString("sha256").also { require(it.matches(Regex("[a-f0-9]{64}"))) },
                m.getLong("bytes"), m.getLong("ram_bytes"), m.getString("architecture"), m.getInt("context"), m.getString("url"),
                m.optString("license"), m.optString("license_url"))
        }
    }

    // Throws InvalidArtifact, so a download that can never match its entry is dropped, not retried.
    fun verifyArtifact(file: File, m: LocalModel) {
        if (file.length() != m.bytes || digest(file) != m.sha256) throw RangeDownload.InvalidArtifact("Model does not match its catalogue entry")
    }

    fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val bytes = ByteArray(256 * 1024)
            while (true) { val count = input.read(bytes); if (count < 0) break; digest.update(bytes, 0, count) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
