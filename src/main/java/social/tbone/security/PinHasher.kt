/*
 * Salted PBKDF2 hashing of the app PIN, stored as "pbkdf2$iterations$salt$hash" (base64 parts).
 */
package social.tbone.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PinHasher {
    private const val ITERATIONS = 120_000

    private fun derive(pin: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).encoded

    fun hash(pin: String): String {
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val enc = Base64.getEncoder()
        return "pbkdf2\$$ITERATIONS\$${enc.encodeToString(salt)}\$${enc.encodeToString(derive(pin, salt, ITERATIONS))}"
    }

    fun verify(pin: String, hash: String): Boolean {
        val parts = hash.split('$')
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val dec = Base64.getDecoder()
        val iterations = parts[1].toIntOrNull() ?: return false
        return MessageDigest.isEqual(derive(pin, dec.decode(parts[2]), iterations), dec.decode(parts[3]))
    }
}
