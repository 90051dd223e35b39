/*
 * Builds a PKIX certificate path from a caller's certificates up to trust roots loaded from files.
 * The roots are loaded once, on first use, and may have one Sectigo root removed. buildPath then
 * uses those roots as trust anchors and maps builder failures to UnableToBuildCertPathException.
 */
package hydraulic.conveyor.win.signing

import hydraulic.cryptography.CryptographicFiles
import java.math.BigInteger
import java.nio.file.Path
import java.security.InvalidAlgorithmParameterException
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.OffsetDateTime
import java.util.Date
import org.tinylog.kotlin.Logger

class WindowsCertificatePathVerifier(private val rootPaths: List<Path>, excludeNewSectigoRoot: Boolean = true) {
    /**
     * Lazy, so root files are read and validated on the first buildPath call, where loading errors
     * surface, and then reused.
     */
    private val roots by lazy {
        val certs = rootPaths.map {
            // single() throws unless each file yields exactly one certificate.
            CryptographicFiles.loadCertificatesFrom(it, null).single() as X509Certificate
        }
        // Null when no root, or more than one, matches, which disables the drop below.
        val aaaCert = certs.singleOrNull { it.subjectX500Principal.name.contains("AAA Certificate Services") }
        // checkValidity uses the current time; an expired or not-yet-valid AAA root makes this
        // false, so all roots are kept.
        val canDropSectigo = excludeNewSectigoRoot && aaaCert?.runCatching { checkValidity() }?.isSuccess == true
        // When a valid 'AAA Certificate Services' root is present, drop the current Sectigo root so that
        // paths are forced to chain to the old cross-signed root instead.
        if (canDropSectigo) {
            // The serial is written as colon-separated hex; removing the colons and parsing base
            // 16 gives the number compared below.
            val sectigoR46Serial = BigInteger("4b:2c:3b:01:01:8b:ad:2a:bc:8c:7b:5b:3e:ed:90:57".replace(":", ""), 16)
            val mutableCerts = certs.toMutableList()
            // Only the first root with that serial is removed.
            val idx = mutableCerts.indexOfFirst { it.serialNumber == sectigoR46Serial }
            if (idx != -1) {
                Logger.debug("Dropping Windows root certificate at index $idx because it's the current Sectigo root and we want to force chaining to the old cross-signed root for compatibility reasons.")
                mutableCerts.removeAt(idx)
            } else
                Logger.warn("Could not locate Sectigo root in Windows certificate list, but did find AAA Services root. Compatibility fix not required; leaving as-is.")
            mutableCerts
        } else certs
    }

    fun buildPath(certs: List<X509Certificate>, verifyAtTime: OffsetDateTime? = null): List<X509Certificate> {
        val sel = X509CertSelector()
        // -2 makes the selector match only end-entity certificates, so the path starts from the
        // leaf among certs.
        sel.basicConstraints = -2
        val params = PKIXBuilderParameters(roots.map { cert -> TrustAnchor(cert, null) }.toSet(), sel)
        // The supplied certificates, leaf and intermediates, are the only store searched for path
        // links.
        params.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(certs)))
        // todo - revocation
        // todo - key uses
        params.date = verifyAtTime?.toInstant()?.let { Date.from(it) }
        params.isRevocationEnabled = false

        return try {
            val bldr = CertPathBuilder.getInstance("PKIX")
            val result = bldr.build(params) as PKIXCertPathBuilderResult
            // PKIX paths exclude the trust anchor, so the returned list runs from the leaf up to
            // the certificate issued by a root.
            result.certPath.certificates as List<X509Certificate>
        } catch (e: InvalidAlgorithmParameterException) {
            throw UnableToBuildCertPathException("Could not find a suitable Windows certificate for signing. " +
                        "Please make sure the certificates provided contain exactly one end-entity certificate.", e)
        } catch (e: CertPathBuilderException) {
            throw UnableToBuildCertPathException("Could not build a certificate path between your certificate " +
                        "and the Windows certificate roots.", e)
        }
    }
}
