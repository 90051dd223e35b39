/*
 * Builds, on demand, a message naming the path a certificate was written to.
 */
package hydraulic.conveyor.mac

import java.nio.file.Path


public class CertificateWrittenMessage(private val certOnDisk: Path) :
    Function0<String> {
    override fun invoke(): String {
        return "Written certificate to $certOnDisk"
    }
}
