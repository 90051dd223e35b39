/*
 * Parses the CMS-signed authroot.stl, walks past the leading fields of its signed ASN.1 content,
 * and maps each entry of its certificate list, in order, to a .crt URL under windowsRootStoreURL.
 */
package hydraulic.conveyor.win

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.bouncycastle.asn1.ASN1GeneralizedTime
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.ASN1UTCTime
import org.bouncycastle.cms.CMSSignedData

/** Where the Windows root store is downloaded from; the system property `conveyor.windows-root-store` points it elsewhere. */
val windowsRootStoreURL: String get() = System.getProperty("conveyor.windows-root-store") ?: "http://www.download.windowsupdate.com/msdownload/update/v3/static/trustedr/en/"

/**
 * Parses an authroot.stl file into the download URLs of the root certificates (".crt" files) it lists.
 */
fun authrootSTLToCertificateURLs(authrootSTL: Path): List<URI> {
    val certificateURLs = mutableListOf<URI>()

    val stream = Files.newInputStream(authrootSTL).buffered()
    val cmsDocument = stream.use { CMSSignedData(it) }
    val asn1 = cmsDocument.signedContent.content as ASN1Sequence
    var position = 0
    // Skips to the first sequence, then steps past it and past an optional octet string and an
    // optional integer.
    while (asn1.getObjectAt(position) !is ASN1Sequence)
        position += 1
    position += 1
    if (asn1.getObjectAt(position) is ASN1OctetString)
        position += 1
    if (asn1.getObjectAt(position) is ASN1Integer)
        position += 1
    // One time value is required and a second is optional; the sequence after them is passed over,
    // and the one after that holds the entries.
    check((asn1.getObjectAt(position) is ASN1UTCTime) || (asn1.getObjectAt(position) is ASN1GeneralizedTime))
    position += 1
    if ((asn1.getObjectAt(position) is ASN1UTCTime) || (asn1.getObjectAt(position) is ASN1GeneralizedTime))
        position += 1
    check(asn1.getObjectAt(position) is ASN1Sequence)
    val certificates = asn1.getObjectAt(position + 1) as ASN1Sequence
    for (certificate in certificates) {
        check(certificate is ASN1Sequence)
        // Bouncy Castle prints an octet string as '#' followed by hex, so dropping one character
        // leaves the hex, uppercased, as the file name.
        val filename = certificate.getObjectAt(0).toString().drop(1).uppercase()
        // No separator is added, so an overriding base URL must end with a slash.
        val url = URI("$windowsRootStoreURL$filename.crt")
        certificateURLs += url
    }

    return certificateURLs
}
