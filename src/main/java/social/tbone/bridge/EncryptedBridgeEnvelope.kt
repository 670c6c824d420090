/*
 * Serializable container for encrypted backup data: salt, IV and ciphertext strings, plus magic,
 * version, KDF and iteration header fields that default to the companion constants.
 */
package social.tbone.bridge

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedBridgeEnvelope(
    val magic: String = MAGIC,
    val version: Int = ENVELOPE_VERSION,
    val kdf: String = KDF_ALGORITHM,
    val iterations: Int = DEFAULT_ITERATIONS,
    val salt: String,
    val iv: String,
    val ciphertext: String,
) {
    companion object {
        const val MAGIC: String = "TPOST_FB_BRIDGE_BACKUP"
        const val ENVELOPE_VERSION: Int = 1
        const val KDF_ALGORITHM: String = "PBKDF2WithHmacSHA256"
        /**
         * Default only: each envelope carries its own iterations value.
         */
        const val DEFAULT_ITERATIONS: Int = 310_000
    }
}
