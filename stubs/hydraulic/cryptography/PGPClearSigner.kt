// Stand-in for the maker's cryptography library: an OpenPGP key that makes clear-signed messages (as for apt's InRelease).
package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.KeyPair
import java.time.OffsetDateTime
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.signers.DSADigestSigner
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.PGPContentSigner
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyConverter
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair

/**
 * Wraps [keyPair] (EC P-256/384/521, RSA or Ed25519) as an OpenPGP key made at [creationDate], certified for
 * [userId] (such as `Example Ltd <packages@example.com>`). The same keys, date and user ID always give the same
 * OpenPGP key, as all its signatures are deterministic (RFC 6979 for ECDSA).
 */
class PGPClearSigner(keyPair: KeyPair, creationDate: OffsetDateTime, private val userId: String) {
    private val created = Date.from(creationDate.toInstant())
    private val keyAlgorithm = when (keyPair.public.algorithm.uppercase()) {
        "EC", "ECDSA" -> PublicKeyAlgorithmTags.ECDSA
        "RSA" -> PublicKeyAlgorithmTags.RSA_GENERAL
        "ED25519", "EDDSA" -> PublicKeyAlgorithmTags.EDDSA_LEGACY
        else -> throw IllegalArgumentException("${keyPair.public.algorithm} keys can't be used for OpenPGP signing here.")
    }
    private val pgpKeyPair = JcaPGPKeyPair(keyAlgorithm, keyPair, created)
    private val signerBuilder = DeterministicSignerBuilder(keyAlgorithm)

    private val keyRing by lazy {
        val hashed = PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, created)
            setIssuerFingerprint(false, pgpKeyPair.publicKey)
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA512))
            setPrimaryUserID(false, true)
        }.generate()
        val sha1 = BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1)
        PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pgpKeyPair, userId, sha1, hashed, null, signerBuilder, null)
    }

    /** The public key, ASCII armoured, as apt and `gpg --import` take it. */
    val publicKeyText: String by lazy { armour(keyRing.generatePublicKeyRing().encoded) }

    /** The unencrypted secret key, ASCII armoured, for `gpg --import`. */
    val privateKeyBytes: ByteArray get() = armour(keyRing.generateSecretKeyRing().encoded).toByteArray(Charsets.US_ASCII)

    /**
     * Wraps [text] in an OpenPGP clear-signed message (RFC 4880 section 7) with a SHA-256 signature. As with
     * `gpg --clearsign`, one final line break of the text separates it from the signature and isn't signed.
     */
    fun clearSign(text: String): String {
        val lines = text.removeSuffix("\n").split("\n").map { it.removeSuffix("\r") }
        val generator = PGPSignatureGenerator(signerBuilder, pgpKeyPair.publicKey)
        generator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, pgpKeyPair.privateKey)
        generator.setHashedSubpackets(PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, Date())
            setIssuerFingerprint(false, pgpKeyPair.publicKey)
        }.generate())
        generator.update(lines.joinToString("\r\n") { it.trimEnd(' ', '\t') }.toByteArray(Charsets.UTF_8))
        val signature = generator.generate()
        return buildString {
            append("-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA256\n\n")
            for (line in lines) {
                if (line.startsWith("-")) append("- ")
                append(line).append('\n')
            }
            append(armour(signature.encoded))
        }
    }

    private fun armour(bytes: ByteArray): String {
        val out = ByteArrayOutputStream()
        ArmoredOutputStream.builder().clearHeaders().build(out).use { it.write(bytes) }
        return out.toString(Charsets.US_ASCII)
    }

    /** SHA-256 signatures; ECDSA ones with RFC 6979 nonces, so that signing the same data twice gives the same bytes. */
    private class DeterministicSignerBuilder(private val publicKeyAlgorithm: Int) : PGPContentSignerBuilder {
        override fun build(signatureType: Int, privateKey: PGPPrivateKey): PGPContentSigner {
            if (publicKeyAlgorithm != PublicKeyAlgorithmTags.ECDSA)
                return BcPGPContentSignerBuilder(publicKeyAlgorithm, HashAlgorithmTags.SHA256).build(signatureType, privateKey)
            val digest = SHA256Digest()
            val signer = DSADigestSigner(ECDSASigner(HMacDSAKCalculator(SHA256Digest())), SHA256Digest())
            signer.init(true, BcPGPKeyConverter().getPrivateKey(privateKey))
            val stream = object : OutputStream() {
                override fun write(b: Int) {
                    digest.update(b.toByte())
                    signer.update(b.toByte())
                }

                override fun write(b: ByteArray, off: Int, len: Int) {
                    digest.update(b, off, len)
                    signer.update(b, off, len)
                }
            }
            return object : PGPContentSigner {
                override fun getOutputStream(): OutputStream = stream
                override fun getSignature(): ByteArray = signer.generateSignature()
                override fun getDigest(): ByteArray = ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
                override fun getType(): Int = signatureType
                override fun getHashAlgorithm(): Int = HashAlgorithmTags.SHA256
                override fun getKeyAlgorithm(): Int = publicKeyAlgorithm
                override fun getKeyID(): Long = privateKey.keyID
            }
        }
    }
}
