// Stand-in for the maker's cryptography library: the root key that every signing key is derived from.
package hydraulic.cryptography

import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyPair
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECNamedDomainParameters
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters
import org.bouncycastle.crypto.prng.EntropySource
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory

/**
 * 256 bits of randomness and the time they were made. As text it is a list of pronounceable words (proquints, each
 * carrying 16 bits) followed by the creation time. With a passphrase the words carry the entropy encrypted with
 * AES-GCM under a key stretched from the passphrase, and start with [ENCRYPTED_MARKER].
 */
class RootEntropy(private val entropy: ByteArray, val creationDate: OffsetDateTime) {
    init {
        require(entropy.size == ENTROPY_BYTES) { "Root entropy must be $ENTROPY_BYTES bytes." }
    }

    class FormatException(message: String) : Exception(message)

    /** Describes a key pair derived from the root entropy. Different [keyName]s give unrelated keys. */
    interface DeterministicKeySpec {
        /** Bits of modulus for RSA, of the curve's field for EC (256, 384 or 521); ignored for Ed25519. */
        val keySize: Int
        /** "RSA", "EC" or "Ed25519". */
        val algorithm: String
        val keyName: String
    }

    /**
     * Derives the key pair described by [spec]. The same entropy and spec always give the same keys: a seed is
     * extracted from the entropy with HKDF-SHA256 (the spec's name, algorithm and size as context), and the key is
     * generated with a SHA-512 hash DRBG (SP 800-90A) seeded with it as its only source of randomness.
     */
    fun deriveKeyPairFromRoot(spec: DeterministicKeySpec): KeyPair {
        val seed = ByteArray(64)
        val info = "${spec.keyName}/${spec.algorithm}/${spec.keySize}".toByteArray()
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(entropy, DERIVATION_SALT, info)) }.generateBytes(seed, 0, seed.size)
        val entropySource = object : EntropySource {
            override fun isPredictionResistant() = false
            override fun getEntropy() = seed.clone()
            override fun entropySize() = seed.size * 8
        }
        val random = SP800SecureRandomBuilder { entropySource }
            .setPersonalizationString(info)
            .buildHash(SHA512Digest(), DERIVATION_SALT, false)
        val pair: AsymmetricCipherKeyPair = when (spec.algorithm.lowercase()) {
            "rsa" -> RSAKeyPairGenerator().run {
                init(RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, spec.keySize, 128))
                generateKeyPair()
            }
            "ec" -> {
                val curve = when (spec.keySize) {
                    256 -> "secp256r1"
                    384 -> "secp384r1"
                    521 -> "secp521r1"
                    else -> throw IllegalArgumentException("No EC curve is known for ${spec.keySize} bit keys.")
                }
                val domain = ECNamedDomainParameters(ECNamedCurveTable.getOID(curve), ECNamedCurveTable.getByName(curve))
                ECKeyPairGenerator().run { init(ECKeyGenerationParameters(domain, random)); generateKeyPair() }
            }
            "ed25519" -> Ed25519KeyPairGenerator().run { init(Ed25519KeyGenerationParameters(random)); generateKeyPair() }
            else -> throw IllegalArgumentException("Keys of type ${spec.algorithm} can't be derived from the root entropy.")
        }
        return KeyPair(
            jcaPublicKey(SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.public)),
            jcaPrivateKey(PrivateKeyInfoFactory.createPrivateKeyInfo(pair.private))
        )
    }

    /** Stores this root entropy, unencrypted, in the OS keyring under [ref] (`keyring:SERVICE|ACCOUNT`). */
    fun writeToKeychain(ref: String) = Keyring.write(ref, toWords(null, ""))

    fun toWords(passphrase: String?, salt: String): String {
        val date = creationDate.truncatedTo(ChronoUnit.SECONDS).toString()
        if (passphrase == null)
            return "${encodeWords(entropy)} $date"
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv)
        return "$ENCRYPTED_MARKER ${encodeWords(iv + cipher.doFinal(entropy))} $date"
    }

    override fun equals(other: Any?) = other is RootEntropy && other.entropy.contentEquals(entropy) && other.creationDate.isEqual(creationDate)
    override fun hashCode() = entropy.contentHashCode()
    override fun toString() = "RootEntropy(created $creationDate)"

    companion object {
        const val ENCRYPTED_MARKER = "encrypted"
        private const val ENTROPY_BYTES = 32
        private const val IV_BYTES = 12
        private const val CONSONANTS = "bdfghjklmnprstvz"
        private const val VOWELS = "aiou"
        private val DERIVATION_SALT = "hydraulic.cryptography.RootEntropy key derivation".toByteArray()

        fun generate(): RootEntropy = RootEntropy(
            ByteArray(ENTROPY_BYTES).also { SecureRandom().nextBytes(it) },
            OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
        )

        /** Reads the root entropy that [writeToKeychain] stored under [ref], or returns null if there is none. */
        fun readFromKeychain(ref: String): RootEntropy? = Keyring.read(ref)?.let { parse(it, null, "") }

        /**
         * Reads what [toWords] wrote. Throws [FormatException] for text that isn't a root key, and a
         * [CryptographicFiles.PasswordException] when the passphrase is missing or wrong.
         */
        fun parse(words: String, passphrase: String?, salt: String): RootEntropy {
            val parts = words.trim().split(Regex("\\s+")).toMutableList()
            if (parts.size < 2) throw FormatException("A root key is a list of words followed by a date.")
            val date = try {
                OffsetDateTime.parse(parts.removeLast())
            } catch (e: DateTimeParseException) {
                throw FormatException("The root key doesn't end with its creation date.")
            }
            val encrypted = parts.first() == ENCRYPTED_MARKER
            if (encrypted) parts.removeFirst()
            val bytes = decodeWords(parts)
            if (!encrypted) {
                if (bytes.size != ENTROPY_BYTES) throw FormatException("The root key has ${parts.size} words, but should have ${ENTROPY_BYTES / 2}.")
                return RootEntropy(bytes, date)
            }
            if (passphrase == null) throw CryptographicFiles.PasswordRequiredException("The root key is encrypted, so a passphrase is required.")
            if (bytes.size <= IV_BYTES) throw FormatException("The encrypted root key is too short.")
            val cipher = cipher(Cipher.DECRYPT_MODE, passphrase, salt, bytes.copyOfRange(0, IV_BYTES))
            val plain = try {
                cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES)
            } catch (e: AEADBadTagException) {
                throw CryptographicFiles.WrongPasswordException("The passphrase for the root key is wrong.")
            } catch (e: GeneralSecurityException) {
                throw FormatException("The encrypted root key is damaged: ${e.message}")
            }
            return RootEntropy(plain, date)
        }

        private fun cipher(mode: Int, passphrase: String, salt: String, iv: ByteArray): Cipher {
            val keySpec = PBEKeySpec(passphrase.toCharArray(), salt.toByteArray(), 200_000, 256)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).encoded
            return Cipher.getInstance("AES/GCM/NoPadding").also {
                it.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            }
        }

        private fun encodeWords(bytes: ByteArray): String {
            require(bytes.size % 2 == 0)
            return (bytes.indices step 2).joinToString(" ") { i ->
                val n = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                buildString {
                    append(CONSONANTS[n shr 12 and 15]); append(VOWELS[n shr 10 and 3])
                    append(CONSONANTS[n shr 6 and 15]); append(VOWELS[n shr 4 and 3])
                    append(CONSONANTS[n and 15])
                }
            }
        }

        private fun decodeWords(words: List<String>): ByteArray {
            val out = ByteArray(words.size * 2)
            for ((i, word) in words.withIndex()) {
                val valid = word.length == 5 && (0 until 5).all { j -> (if (j % 2 == 0) CONSONANTS else VOWELS).contains(word[j]) }
                if (!valid) throw FormatException("'$word' is not a word of a root key.")
                val n = (CONSONANTS.indexOf(word[0]) shl 12) or (VOWELS.indexOf(word[1]) shl 10) or
                        (CONSONANTS.indexOf(word[2]) shl 6) or (VOWELS.indexOf(word[3]) shl 4) or CONSONANTS.indexOf(word[4])
                out[i * 2] = (n shr 8).toByte()
                out[i * 2 + 1] = n.toByte()
            }
            return out
        }
    }
}
