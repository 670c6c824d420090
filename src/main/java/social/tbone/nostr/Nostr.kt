/*
 * Nostr core: secp256k1 keys and BIP-340 Schnorr signatures (curve math from BouncyCastle), NIP-01
 * events with their id and JSON wire form, NIP-19 bech32 keys and the NIP-88 poll types.
 */
package social.tbone.nostr

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/**
 * Two hex digits become each byte, so "0aff" gives 0x0a and 0xff (stored as -1). An odd length
 * fails the require, and a non-hex digit throws from toInt(16).
 */
fun hexToBytes(hex: String): ByteArray {
    require(hex.length % 2 == 0) { "Hex string must have an even length" }
    return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}

/**
 * Each byte becomes two lowercase hex digits. A negative byte such as -1 formats as "ff", so the
 * output length is always twice the array size.
 */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

object Crypto {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val random = SecureRandom()

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * BIP-340 tagged hash: SHA-256 over SHA-256(tag) written twice, followed by every part in
     * order.
     */
    private fun taggedHash(tag: String, vararg parts: ByteArray): ByteArray {
        val tagHash = sha256(tag.toByteArray())
        val md = MessageDigest.getInstance("SHA-256")
        md.update(tagHash); md.update(tagHash)
        parts.forEach { md.update(it) }
        return md.digest()
    }

    /**
     * BigInteger.toByteArray is signed and minimal. A value with its top bit set gets a 33rd
     * leading zero byte, which is cut off here. A small value is left-padded with zeros, so
     * scalars always serialize to 32 bytes.
     */
    private fun BigInteger.bytes32(): ByteArray {
        val raw = toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    /**
     * Normalizing first makes the affine x valid. For secp256k1 the encoded field element is 32
     * bytes.
     */
    private fun ECPoint.xBytes(): ByteArray = normalize().affineXCoord.encoded
    private fun ECPoint.hasEvenY(): Boolean = !normalize().affineYCoord.toBigInteger().testBit(0)

    /**
     * Prefix 0x02 is the compressed encoding with even Y, which is the point BIP-340 assigns to an
     * x-only key. An x that is not on the curve makes decodePoint throw, which becomes null.
     */
    private fun liftX(x: ByteArray): ECPoint? =
        runCatching { curve.curve.decodePoint(byteArrayOf(2) + x) }.getOrNull()

    /**
     * Draws random 32-byte keys until one lies in 1..n-1. It returns the raw private key and the
     * 64-hex-character x-only public key.
     */
    fun generateKeyPair(): Pair<ByteArray, String> {
        while (true) {
            val key = ByteArray(32).also(random::nextBytes)
            val d = BigInteger(1, key)
            if (d.signum() > 0 && d < n) return key to derivePublicKey(key)
        }
    }

    /**
     * The public key is only the x coordinate of d·G, as 64 lowercase hex characters.
     */
    fun derivePublicKey(privateKey: ByteArray): String {
        val d = BigInteger(1, privateKey)
        require(d.signum() > 0 && d < n) { "Private key out of range" }
        return curve.g.multiply(d).xBytes().toHex()
    }

    /**
     * BIP-340 signing. It negates d when d·G has odd Y, so the signature matches the x-only key.
     * It derives the nonce from d masked with fresh aux randomness, the key and the message. It
     * negates k when R has odd Y. The output is 64 bytes: R.x followed by s = k + e·d mod n.
     */
    fun signSchnorr(message: ByteArray, privateKey: ByteArray): ByteArray {
        val d0 = BigInteger(1, privateKey)
        require(d0.signum() > 0 && d0 < n) { "Private key out of range" }
        val p = curve.g.multiply(d0).normalize()
        val d = if (p.hasEvenY()) d0 else n - d0
        val aux = ByteArray(32).also(random::nextBytes)
        // t is d XOR the tagged hash of aux, byte by byte. Both inputs are 32 bytes, so zip keeps
        // all of them.
        val t = d.bytes32().zip(taggedHash("BIP0340/aux", aux)) { a, b -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()
        val k0 = BigInteger(1, taggedHash("BIP0340/nonce", t, p.xBytes(), message)).mod(n)
        require(k0.signum() != 0) { "Nonce is zero" }
        val r = curve.g.multiply(k0).normalize()
        val k = if (r.hasEvenY()) k0 else n - k0
        val e = BigInteger(1, taggedHash("BIP0340/challenge", r.xBytes(), p.xBytes(), message)).mod(n)
        return r.xBytes() + k.add(e.multiply(d)).mod(n).bytes32()
    }

    /**
     * Rejects signatures that are not 64 bytes, keys that are not 32 bytes, x values off the
     * curve, r not below the field prime and s not below n. It computes R = s·G − e·P and accepts
     * only when R is finite, has even Y and its x equals r.
     */
    fun verifySchnorr(message: ByteArray, pubkeyX: ByteArray, signature: ByteArray): Boolean {
        if (signature.size != 64 || pubkeyX.size != 32) return false
        val p = liftX(pubkeyX) ?: return false
        val r = BigInteger(1, signature.copyOfRange(0, 32))
        val s = BigInteger(1, signature.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= n) return false
        val e = BigInteger(1, taggedHash("BIP0340/challenge", signature.copyOfRange(0, 32), pubkeyX, message)).mod(n)
        val point = curve.g.multiply(s).add(p.multiply(n - e)).normalize()
        if (point.isInfinity || !point.hasEvenY()) return false
        return point.affineXCoord.toBigInteger() == r
    }
}

/**
 * Decoding here skips JSON fields that Event does not declare.
 */
private val eventJson = Json { ignoreUnknownKeys = true }

/**
 * Hashes the NIP-01 array [0, pubkey, created_at, kind, tags, content], serialized without extra
 * whitespace. Tags go in exactly as stored, so their order and content change the id.
 */
private fun computeEventId(pubkey: String, createdAt: Long, kind: Int, tags: List<JsonElement>, content: String): String {
    val serialized = JsonArray(
        listOf(JsonPrimitive(0), JsonPrimitive(pubkey), JsonPrimitive(createdAt), JsonPrimitive(kind), JsonArray(tags), JsonPrimitive(content)),
    ).toString()
    return Crypto.sha256(serialized.toByteArray(Charsets.UTF_8)).toHex()
}

data class UnsignedEvent(
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<JsonElement>,
    val content: String,
) {
    fun id(): String = computeEventId(pubkey, createdAt, kind, tags, content)

    fun sign(privateKey: ByteArray): Event {
        val id = id()
        // The 64-character hex id becomes 32 bytes, and those bytes are the message that gets
        // signed.
        val sig = Crypto.signSchnorr(hexToBytes(id), privateKey).toHex()
        return Event(id, pubkey, createdAt, kind, tags, content, sig)
    }
}

@Serializable
data class Event(
    val id: String,
    val pubkey: String,
    @SerialName("created_at") val createdAt: Long,
    val kind: Int,
    val tags: List<JsonElement>,
    val content: String,
    val sig: String,
) {
    /**
     * Flattens tags to strings. An entry that is not an array becomes an empty list. A nested
     * non-primitive or JSON null inside a tag becomes "".
     */
    val parsedTags: List<List<String>>
        get() = tags.map { tag -> (tag as? JsonArray)?.map { (it as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty() }

    /** True when the id matches the NIP-01 hash of the fields and the BIP-340 signature checks out. */
    fun verify(): Boolean = runCatching {
        // The id is recomputed and compared before the signature is checked. Malformed hex in id,
        // pubkey or sig throws inside runCatching, so verify returns false.
        id == computeEventId(pubkey, createdAt, kind, tags, content) &&
            Crypto.verifySchnorr(hexToBytes(id), hexToBytes(pubkey), hexToBytes(sig))
    }.getOrDefault(false)

    /**
     * Uses the serializer, so createdAt is written as "created_at".
     */
    fun toJson(): String = eventJson.encodeToString(serializer(), this)
}

object Nip19 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GENERATOR = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Bech32 checksum: each 5-bit value is shifted in and the generator constants are folded in
     * for each bit that overflows past bit 25.
     */
    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top ushr i) and 1 == 1) chk = chk xor GENERATOR[i]
        }
        return chk
    }

    /**
     * Each character contributes its high bits, then a single 0, then each character contributes
     * its low 5 bits, as the checksum requires.
     */
    private fun hrpExpand(hrp: String): IntArray =
        (hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }).toIntArray()

    /**
     * Regroups bit streams. With pad, leftover bits are zero-filled into a final group: 32 bytes
     * is 256 bits, which becomes 52 five-bit values. Without pad, it returns null when a whole
     * input group is left over or the leftover bits are not zero.
     */
    private fun convertBits(data: IntArray, from: Int, to: Int, pad: Boolean): IntArray? {
        var acc = 0
        var bits = 0
        val out = mutableListOf<Int>()
        val maxv = (1 shl to) - 1
        for (value in data) {
            acc = (acc shl from) or value
            bits += from
            while (bits >= to) {
                bits -= to
                out += (acc ushr bits) and maxv
            }
        }
        if (pad) {
            if (bits > 0) out += (acc shl (to - bits)) and maxv
        } else if (bits >= from || ((acc shl (to - bits)) and maxv) != 0) {
            return null
        }
        return out.toIntArray()
    }

    fun encode(hrp: String, data: ByteArray): String {
        val values = convertBits(data.map { it.toInt() and 0xff }.toIntArray(), 8, 5, true)!!
        // The checksum runs over the expanded hrp, the data and six zero slots. The XOR with 1 is
        // what makes decode see polymod equal to 1.
        val mod = polymod(hrpExpand(hrp) + values + IntArray(6)) xor 1
        // The six 5-bit checksum values are taken from the 30-bit mod, most significant first.
        val checksum = IntArray(6) { (mod ushr (5 * (5 - it))) and 31 }
        return hrp + "1" + (values + checksum).joinToString("") { CHARSET[it].toString() }
    }

    /** Returns the human-readable part and data, or null on a bad character or checksum. */
    fun decode(raw: String): Pair<String, ByteArray>? {
        // The "nostr:" prefix is removed and the string lowercased, so an all-uppercase string
        // decodes as well.
        val input = raw.trim().removePrefix("nostr:").lowercase()
        // The data alphabet has no '1', so the last '1' is the separator. The string needs a
        // non-empty hrp and at least six characters after the separator for the checksum.
        val sep = input.lastIndexOf('1')
        if (sep < 1 || sep + 7 > input.length) return null
        val hrp = input.substring(0, sep)
        // Any character outside the alphabet returns null from decode directly, through the inline
        // map lambda.
        val values = input.substring(sep + 1).map { CHARSET.indexOf(it).takeIf { i -> i >= 0 } ?: return null }.toIntArray()
        if (polymod(hrpExpand(hrp) + values) != 1) return null
        // The six checksum values are dropped before regrouping to bytes.
        val bytes = convertBits(values.copyOfRange(0, values.size - 6), 5, 8, false) ?: return null
        return hrp to ByteArray(bytes.size) { bytes[it].toByte() }
    }

    fun hexToNpub(hex: String): String = encode("npub", hexToBytes(hex))

    fun hexToNsec(hex: String): String = encode("nsec", hexToBytes(hex))

    /**
     * Gives null unless the hrp is exactly "nsec" and the payload is 32 bytes. An npub string
     * therefore gives null here.
     */
    fun nsecToHex(nsec: String): String? =
        decode(nsec)?.takeIf { it.first == "nsec" && it.second.size == 32 }?.second?.toHex()
}

object Nip88 {
    enum class PollType { SINGLECHOICE, MULTIPLECHOICE }
}
