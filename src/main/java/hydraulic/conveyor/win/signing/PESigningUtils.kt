/*
 * Decides whether a PE file already holds a signature from the configured Windows key. It does
 * this by comparing the certificate subjects inside each signature against the key's principal.
 */
package hydraulic.conveyor.win.signing

import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import net.jsign.pe.PEFile
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.util.Selector

fun fileIsAlreadySignedByUs(keys: WindowsKeys, signable: Path): Boolean {
    // With no signing key, nothing can be ours, so the answer is false without opening the file.
    val ourX500Name = keys.signingKey?.principal ?: return false
    FileChannel.open(signable, StandardOpenOption.READ).use {
        val pe = PEFile(it)
        val ourSignatures = pe.signatures.filter {
            it.certificates.getMatches(object: Selector<X509CertificateHolder> {
                override fun clone(): Any = this

                override fun match(certHolder: X509CertificateHolder?): Boolean {
                    // Compare as BouncyCastle names, converting our JCA principal first.
                    return certHolder != null && certHolder.subject == X500Name(ourX500Name.name)
                }
            }).isNotEmpty()
        }
        // One matching signature among several is enough.
        return ourSignatures.isNotEmpty()
    }
}
