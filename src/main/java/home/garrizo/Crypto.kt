/*
 * Wraps JDK primitives for P-256 EC keys, ECDSA signatures, ECDH agreement and AES-GCM sealing,
 * passing keys and signatures as Base64 text. A peer's Base64 X.509 public key feeds verify,
 * shared and fingerprint, and the 32 bytes from shared serve as the key for encrypt and decrypt.
 */
package home.garrizo

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
  fun id(): String = UUID.randomUUID().toString()
  fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
  fun un64(s: String): ByteArray = Base64.getDecoder().decode(s)
  fun hash(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
  fun fingerprint(publicKey: String): String = b64(hash(un64(publicKey)))

  fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
  fun publicKey(s: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(un64(s)))

  fun sign(key: PrivateKey, value: String): String =
    Signature.getInstance("SHA256withECDSA").run { initSign(key); update(value.toByteArray()); b64(sign()) }

  fun verify(key: String, value: String, signature: String): Boolean =
    runCatching {
      Signature.getInstance("SHA256withECDSA").run {
        initVerify(publicKey(key)); update(value.toByteArray()); verify(un64(signature))
      }
    }.getOrDefault(false)

  fun shared(key: PrivateKey, peer: String): ByteArray =
    KeyAgreement.getInstance("ECDH").run {
      // Hashing the raw secret gives both sides the same 32 bytes, an AES-256 key.
      init(key); doPhase(publicKey(peer), true); hash(generateSecret())
    }

  // Output layout: 12-byte nonce followed by ciphertext and 16-byte GCM tag.
  fun encrypt(key: ByteArray, plain: ByteArray): ByteArray {
    // Each call draws a fresh random nonce, since GCM must not reuse a nonce under one key.
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    }
    return nonce + cipher.doFinal(plain)
  }

  fun decrypt(key: ByteArray, data: ByteArray): ByteArray {
    // 28 is the 12-byte nonce plus the 16-byte tag, the size for empty plaintext; a wrong key or
    // altered byte makes doFinal throw.
    require(data.size >= 28)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data.copyOfRange(0, 12)))
    }
    return cipher.doFinal(data.copyOfRange(12, data.size))
  }

  // Six-digit code derived from the first four bytes of the key hash.
  fun code(key: ByteArray): String =
    ((ByteBuffer.wrap(hash(key)).int.toLong() and 0xffffffffL) % 1000000).toString().padStart(6, '0')
}
