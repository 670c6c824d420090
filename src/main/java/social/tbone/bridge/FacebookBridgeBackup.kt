/*
 * Encrypted bridge backups: the payload (bridge key, settings and bridged posts) sealed with
 * AES-GCM under a PBKDF2 key from the passphrase, inside an EncryptedBridgeEnvelope.
 */
package social.tbone.bridge

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Packs a bridge's account keys, settings and bridged-post records into a
 * FacebookBridgeBackupPayload and seals it for export or import. encrypt derives a 256-bit AES key
 * from the passphrase and a fresh random salt, then encrypts the pretty-printed payload JSON with
 * AES/GCM under a fresh 12-byte IV. Salt, IV and ciphertext are stored as base64 in an
 * EncryptedBridgeEnvelope, which is itself written out as JSON bytes. decrypt checks the
 * envelope's magic and KDF name, then re-derives the key using the iteration count stored in the
 * envelope, so each file is read with the count it was written with.
 */
@Serializable
data class ExportedBridgeAccount(
    val pubkey: String,
    val privkeyHex: String,
    val defaultRelayName: String,
    val relayUrls: List<String>,
)

/**
 * Bridge settings as stored in a backup. The platform is kept as its string id.
 */
@Serializable
data class ExportedBridgeConfig(
    val platform: String,
    val fbUrl: String,
    val fbName: String,
    val fbBio: String,
    val nostrPubkeyHex: String,
    val syncIntervalMinutes: Int,
    val enabled: Boolean,
    val includeSourceLink: Boolean,
    val createdAt: Long,
    val lastSyncAt: Long?,
    val lastStatus: String,
    val syncedPostCount: Int,
)

/**
 * One record per post already bridged, pairing the source post's fingerprint with the Nostr event
 * id stored for it.
 */
@Serializable
data class ExportedBridgedPost(
    val postFingerprint: String,
    val fbCreatedAt: Long,
    val nostrEventId: String,
    val textPreview: String,
    val mediaCount: Int,
    val syncedAt: Long,
    val permalinkUrl: String?,
)

@Serializable
data class FacebookBridgeBackupPayload(
    val exportedAtSec: Long,
    val account: ExportedBridgeAccount,
    val bridge: ExportedBridgeConfig,
    val bridgedPosts: List<ExportedBridgedPost>,
)

object FacebookBridgeBackupCrypto {
    /**
     * prettyPrint makes both the payload and the envelope readable JSON. ignoreUnknownKeys lets
     * decrypt accept input that carries extra fields.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true; encodeDefaults = true }

    /**
     * PBKDF2, under the algorithm named by the envelope, yields 256 bits that are used directly as
     * the AES key. The same passphrase, salt and iteration count give the same key, and decrypt
     * depends on that.
     */
    private fun key(passphrase: String, salt: ByteArray, iterations: Int): SecretKeySpec =
        SecretKeySpec(
            SecretKeyFactory.getInstance(EncryptedBridgeEnvelope.KDF_ALGORITHM)
                .generateSecret(PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256)).encoded,
            "AES",
        )

    fun encrypt(payload: FacebookBridgeBackupPayload, passphrase: String): ByteArray {
        require(passphrase.isNotEmpty()) { "Backup passphrase must not be empty." }
        val random = SecureRandom()
        // Salt and IV are fresh for each export, so two backups of the same data under the same
        // passphrase differ.
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit GCM tag is appended to the ciphertext by doFinal and checked on decryption.
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase, salt, EncryptedBridgeEnvelope.DEFAULT_ITERATIONS), GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(json.encodeToString(FacebookBridgeBackupPayload.serializer(), payload).toByteArray(Charsets.UTF_8))
        val enc = Base64.getEncoder()
        val envelope = EncryptedBridgeEnvelope(salt = enc.encodeToString(salt), iv = enc.encodeToString(iv), ciphertext = enc.encodeToString(sealed))
        return json.encodeToString(EncryptedBridgeEnvelope.serializer(), envelope).toByteArray(Charsets.UTF_8)
    }

    fun decrypt(bytes: ByteArray, passphrase: String): FacebookBridgeBackupPayload {
        // Any failure to parse the envelope, such as non-JSON bytes or missing fields, is reported
        // as not being a backup file.
        val envelope = runCatching { json.decodeFromString(EncryptedBridgeEnvelope.serializer(), bytes.toString(Charsets.UTF_8)) }
            .getOrElse { throw IllegalArgumentException("Not a T-Post bridge backup file.") }
        require(envelope.magic == EncryptedBridgeEnvelope.MAGIC) { "Not a T-Post bridge backup file." }
        require(envelope.kdf == EncryptedBridgeEnvelope.KDF_ALGORITHM) { "Unsupported backup key derivation: ${envelope.kdf}" }
        val dec = Base64.getDecoder()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase, dec.decode(envelope.salt), envelope.iterations), GCMParameterSpec(128, dec.decode(envelope.iv)))
        // GCM authentication fails in the same way for a wrong passphrase and for altered data, so
        // both give this one message.
        val plain = runCatching { cipher.doFinal(dec.decode(envelope.ciphertext)) }
            .getOrElse { throw IllegalArgumentException("Wrong passphrase or damaged backup.") }
        return json.decodeFromString(FacebookBridgeBackupPayload.serializer(), plain.toString(Charsets.UTF_8))
    }
}
