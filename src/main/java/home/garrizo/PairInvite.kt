/*
 * Builds and parses pairing invitations as JSON tagged with version 1. Decoding checks the input
 * size, the version, a six-digit code and a root that yields 32 bytes.
 */
package home.garrizo

import java.security.SecureRandom

import org.json.JSONObject

/**
 * A pairing invitation: a six-digit code and the 32-byte root id.
 */
data class PairInvite(val code: String, val rootId: String) {
    fun encode(): String = JSONObject()
        .put("garrizo", 1).put("code", code).put("root", rootId).toString()

    companion object {
        // nextInt(1_000_000) gives 0..999999, and padding keeps leading zeros, so 4217 becomes
        // "004217".
        fun newCode(): String = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0')
        fun decode(value: String): PairInvite {
            // The length is bounded before the JSON is parsed.
            require(value.length <= 1024)
            val json = JSONObject(value)
            require(json.getInt("garrizo") == 1)
            return PairInvite(json.getString("code"), json.getString("root")).also {
                // Any failed check throws IllegalArgumentException instead of returning a partial
                // invite.
                require(Regex("[0-9]{6}").matches(it.code) && Crypto.un64(it.rootId).size == 32)
            }
        }
    }
}
