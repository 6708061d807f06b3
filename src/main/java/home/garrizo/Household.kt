/*
 * Builds a household whose root is the given public key and whose certificate is Crypto.sign over
 * that key.
 */
package home.garrizo

import java.security.PrivateKey

data class Household(val name: String, val root: String, val certificate: String) {
    companion object {
        fun create(name: String, publicKey: String, privateKey: PrivateKey): Household {
            require(name.isNotBlank() && name.length <= 60)
            return Household(name.trim(), publicKey, Crypto.sign(privateKey, publicKey))
        }
    }
}
