package hydraulic.conveyor.config.models

import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/** A key with its X.509 certificate chain, leaf first. [certificatesFingerprint] identifies the chain. */
class X509SigningKey(
    keyPair: KeyPair,
    val certificates: List<X509Certificate>,
    val certificatesFingerprint: String,
    provider: Provider?,
) : CodeSigningKey(keyPair, provider) {
    /** The subject of the leaf certificate. */
    val principal: X500Principal get() = certificates.first().subjectX500Principal

    fun summarize(): String {
        val leaf = certificates.first()
        return "${leaf.subjectX500Principal.name}, issued by ${leaf.issuerX500Principal.name}, valid until ${leaf.notAfter.toInstant()} " +
                "(certificates fingerprint $certificatesFingerprint)"
    }
}
