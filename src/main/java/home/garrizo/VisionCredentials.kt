/*
 * Keeps the vision server address, device name and token in private preferences. Only the token is
 * encrypted, with an AES-GCM key held in Android Keystore. save validates the values, encrypts the
 * token, and stores the ciphertext together with its IV. load reverses this, discoveredAddress
 * replaces only the address, and clear wipes the preferences.
 */
package home.garrizo

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class VisionCredentials(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("ai-vision", Context.MODE_PRIVATE)

    /**
     * Creates the key on first use; later calls reuse the same alias, so data saved earlier stays
     * readable.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias("garrizo-vision")) {
            val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            gen.init(
                KeyGenParameterSpec.Builder(
                    "garrizo-vision",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
            gen.generateKey()
        }
        return store.getKey("garrizo-vision", null) as SecretKey
    }

    fun load(): Triple<String, String, String> {
        // With no stored secret, this returns the stored address, device "personal" and an empty
        // token, without touching the keystore.
        val secret = prefs.getString("secret", null)
            ?: return Triple(prefs.getString("address", "").orEmpty(), "personal", "")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV must be the one saved alongside this secret with a 128-bit tag; a mismatch makes
        // doFinal throw.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(),
            GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP))
        )
        return Triple(
            prefs.getString("address", "").orEmpty(),
            prefs.getString("device", "personal").orEmpty(),
            String(cipher.doFinal(Base64.decode(secret, Base64.NO_WRAP)))
        )
    }

    fun save(address: String, device: String, token: String) {
        // These calls run before anything is written, so an exception from them leaves the stored
        // values unchanged.
        VisionProtocol.endpoint(address)
        VisionProtocol.credentials(device, token)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is supplied, so the cipher generates a fresh one, which is read back below through
        // cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key())

        // commit writes synchronously, so the four values are stored together. The address is
        // trimmed, but the device is stored as given.
        val saved = prefs.edit()
            .putString("address", address.trim())
            .putString("device", device)
            .putString("secret", Base64.encodeToString(cipher.doFinal(token.toByteArray()), Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .commit()
        // Throws IllegalStateException when commit reports that the write failed.
        check(saved) { "Check failed." }
    }

    fun discoveredAddress(address: String) {
        VisionProtocol.endpoint(address)
        // The address is stored untrimmed, and the device and secret are left as they are.
        prefs.edit().putString("address", address).apply()
    }

    fun clear() {
        // This removes the IV and ciphertext, but the keystore key remains and is reused by the
        // next save.
        prefs.edit().clear().commit()
    }
}
