// Stand-in for the maker's cryptography library: helpers for X.500 distinguished names.
package hydraulic.cryptography

import java.security.cert.X509Certificate
import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle

/** Text that should have been an X.500 name (like `CN=Example, O=Example Ltd`) but couldn't be used as one. */
class InvalidX500Name(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A name holding only a common name (CN) with this text as its value, escaped as needed. */
fun String.convertToX500CN(): X500Name = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, this).build()

/** The value of the first [component] (such as "CN" or "O") of [name], or null if it has none. */
fun getSubjectNameComponentOrNull(name: X500Name, component: String): String? {
    val oid = try {
        BCStyle.INSTANCE.attrNameToOID(component)
    } catch (e: IllegalArgumentException) {
        throw InvalidX500Name("'$component' is not a known X.500 name component.", e)
    }
    val value = name.getRDNs(oid).firstOrNull()?.first?.value ?: return null
    return (value as? ASN1String)?.string ?: value.toString()
}

/** The value of the first [component] (such as "CN" or "O") of the certificate's subject name. */
fun getSubjectNameComponent(certificate: X509Certificate, component: String): String {
    val subject = X500Name.getInstance(certificate.subjectX500Principal.encoded)
    return getSubjectNameComponentOrNull(subject, component)
        ?: throw InvalidX500Name("The certificate subject '$subject' has no $component component.")
}
