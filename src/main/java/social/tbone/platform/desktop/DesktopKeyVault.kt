/*
 * Private keys by hex pubkey, kept in one file encrypted with AES-GCM under a key derived from the
 * passphrase by PBKDF2 (file layout: salt 16 bytes, IV 12 bytes, ciphertext of a JSON map).
 */
package social.tbone.platform.desktop

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class DesktopKeyVault(private val file: File, private val passphraseProvider: () -> CharArray) {
    private val lock = Any()
    private val mapSerializer = MapSerializer(String.serializer(), String.serializer())

    private fun key(salt: ByteArray): SecretKeySpec {
        val passphrase = passphraseProvider()
        try {
            val raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(passphrase, salt, 100_000, 256)).encoded
            return SecretKeySpec(raw, "AES")
        } finally {
            passphrase.fill('\u0000')
        }
    }

    private fun load(): Map<String, String> {
        if (!file.exists()) return emptyMap()
        val bytes = file.readBytes()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(bytes.copyOfRange(0, 16)), GCMParameterSpec(128, bytes.copyOfRange(16, 28)))
        val plain = runCatching { cipher.doFinal(bytes, 28, bytes.size - 28) }
            .getOrElse { throw IllegalStateException("Key vault could not be decrypted (wrong passphrase?)") }
        return Json.decodeFromString(mapSerializer, plain.toString(Charsets.UTF_8))
    }

    private fun save(keys: Map<String, String>) {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(salt), GCMParameterSpec(128, iv))
        val sealed = cipher.doFinal(Json.encodeToString(mapSerializer, keys).toByteArray(Charsets.UTF_8))
        file.parentFile?.mkdirs()
        file.writeBytes(salt + iv + sealed)
    }

    fun putPrivateKey(pubkeyHex: String, privateKeyHex: String) = synchronized(lock) {
        save(load() + (pubkeyHex to privateKeyHex))
    }

    fun getPrivateKey(pubkeyHex: String): String? = synchronized(lock) { load()[pubkeyHex] }

    fun removePrivateKey(pubkeyHex: String) = synchronized(lock) {
        val keys = load()
        if (pubkeyHex in keys) save(keys - pubkeyHex)
    }

    fun wipeAll() = synchronized(lock) {
        file.delete()
        Unit
    }
}
