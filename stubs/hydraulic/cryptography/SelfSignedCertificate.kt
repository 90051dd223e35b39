// Stand-in for the maker's cryptography library: a builder for self-signed X.509 certificates.
package hydraulic.cryptography

import java.math.BigInteger
import java.security.KeyPair
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.EnumSet
import java.util.function.Supplier
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Makes a certificate for [keyPair] signed by its own private key. Set [name] (an X.500 name such as
 * `CN=Example Ltd, O=Example Ltd, C=GB`) and adjust the other properties, then call [get]. The certificate is valid
 * from a fixed time (the start of 2020), so the same settings and keys always give the same certificate.
 */
class SelfSignedCertificate(private val keyPair: KeyPair) : Supplier<X509Certificate> {
    enum class KeyUsageFlag(val bit: Int) {
        DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
        KEY_CERT_SIGN(KeyUsage.keyCertSign),
    }

    /** Extended key usages by their OIDs. */
    enum class ExtendedKeyUsageFlag(val oid: String) {
        CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
    }

    /** The subject (and issuer) name, in the string form of an X.500 name. */
    lateinit var name: String
    var expiryTime: Instant = Instant.now().plus(365, ChronoUnit.DAYS)
    var serialNumber: BigInteger = BigInteger(63, SecureRandom())
    var signAsCertificateAuthority: Boolean = true
    var keyUsages: Set<KeyUsageFlag> = EnumSet.of(KeyUsageFlag.DIGITAL_SIGNATURE, KeyUsageFlag.KEY_CERT_SIGN)
    /** OIDs of the extended key usages; no extension is written when empty. */
    val extendedKeyUsageFlags: MutableList<String> = mutableListOf(ExtendedKeyUsageFlag.CODE_SIGNING.oid)

    /** Builds and signs the certificate. Throws [InvalidX500Name] if [name] isn't an X.500 name. */
    override fun get(): X509Certificate {
        val subject = try {
            X500Name(BCStyle.INSTANCE, name).also { require(it.rdNs.isNotEmpty()) }
        } catch (e: IllegalArgumentException) {
            throw InvalidX500Name("'$name' is not a valid X.500 name (for example CN=Example Ltd, O=Example Ltd, C=GB).", e)
        }
        val extensions = JcaX509ExtensionUtils()
        val builder = JcaX509v3CertificateBuilder(subject, serialNumber, Date.from(VALID_FROM), Date.from(expiryTime), subject, keyPair.public)
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(keyPair.public))
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(signAsCertificateAuthority))
        if (keyUsages.isNotEmpty())
            builder.addExtension(Extension.keyUsage, true, KeyUsage(keyUsages.fold(0) { bits, flag -> bits or flag.bit }))
        if (extendedKeyUsageFlags.isNotEmpty()) {
            val purposes = extendedKeyUsageFlags.distinct().map { KeyPurposeId.getInstance(ASN1ObjectIdentifier(it)) }
            builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(purposes.toTypedArray()))
        }
        val signer = JcaContentSignerBuilder(signatureAlgorithmFor(keyPair.private)).build(keyPair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}

private val VALID_FROM: Instant = Instant.parse("2020-01-01T00:00:00Z")

/** The usual signature algorithm for a key: SHA-256 with RSA or ECDSA, or EdDSA. */
internal fun signatureAlgorithmFor(key: java.security.Key): String = when (key.algorithm.uppercase()) {
    "RSA" -> "SHA256withRSA"
    "EC", "ECDSA" -> "SHA256withECDSA"
    "ED25519", "ED448" -> key.algorithm
    "EDDSA" -> (key as? java.security.interfaces.EdECKey)?.params?.name ?: "Ed25519"
    "DSA" -> "SHA256withDSA"
    else -> throw IllegalArgumentException("Keys of type ${key.algorithm} can't be used for signing here.")
}
