/*
 * Converts an X.509 certificate's encoded bytes into delimited Base64 ASCII text labelled
 * CERTIFICATE.
 */
package hydraulic.conveyor.mac

import hydraulic.cryptography.DelimitedBase64

import java.security.cert.X509Certificate


public object CertificateToPEM :
    Function1<X509Certificate, String> {
    public override fun invoke(it: X509Certificate): String = DelimitedBase64("CERTIFICATE", it.encoded).toASCII()
}
