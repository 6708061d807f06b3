/*
 * Stand-in for the device's Android key store, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps EC key pairs in memory under their KeyGenParameterSpec alias. Only
 * what Store calls: KeyStore load/containsAlias/getKey/getCertificate and KeyPairGenerator "EC".
 * Registered by the Robolectric runs (the start runner and the tests), never by the app.
 */
package home.garrizo

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Robolectric stand-in for the Android key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    /** A certificate that only carries the public key, as Store reads it. */
    class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, provider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate"
        override fun getPublicKey() = key
    }

    class Store : KeyStoreSpi() {
        /**
         * Entries are kept in memory only and in a single map for every Store, so they are lost
         * when the JVM ends, unlike the device key store, which keeps them across restarts.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.public?.let(::KeyCertificate)
        /**
         * Returns the current time for every alias, while the Android key store reports when the
         * entry was made.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        /**
         * Importing a key throws here, whereas the Android key store accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Only the spec's alias is kept. Its purposes, digests and other limits are ignored,
         * although the Android key store enforces them when the key is used.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair =
            Crypto.keys().also { pairs[alias] = it }
    }

    companion object {
        private val pairs: MutableMap<String, KeyPair> = java.util.concurrent.ConcurrentHashMap()

        /** Registers a fresh provider (each Robolectric sandbox loads its own classes). */
        fun register() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
