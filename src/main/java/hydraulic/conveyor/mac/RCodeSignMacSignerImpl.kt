/*
 * Signs Mac Mach-O files and bundle directories through LibRCodeSign, using the developer
 * certificate and private key from an X509SigningKey. The same object acts as both the library and
 * its signing context, so callers get it back from signingContext and call signFile or signBundle
 * on it. File signing keeps the file's permissions, and bundle signing keeps the bundle's
 * permissions while reporting progress.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.types.machines.Machine
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path

/** Signs Mac binaries and bundles with the rcodesign library. */
class RCodeSignMacSignerImpl(signingKey: X509SigningKey) : MacSignerLibrary, MacSignerLibrary.SigningContext {

    private val privateKey = signingKey.keyPair.private
    /**
     * singleOrNull gives null for zero or several certificates, so construction fails with a
     * UserError unless exactly one certificate is present.
     */
    private val developerCertificate =
        signingKey.certificates.singleOrNull() ?: throw UserError("The Apple certificates file either doesn't contain a certificate or contains more than one. It should contain only the developer certificate, not any Apple intermediates or roots.")

    /**
     * Resolved at construction from the host machine, so an unlisted host throws UserError there;
     * on Linux amd64 this becomes app.dir/linux/amd64/glibc/rcodesign.
     */
    private val rCodeSignPath: Path = run {
        val platformFolder = when (Machine.current()) {
            Machine.WINDOWS_AMD64 -> "windows/amd64/rcodesign.exe"
            Machine.MACOS_AMD64 -> "mac/amd64/rcodesign"
            Machine.MACOS_AARCH64 -> "mac/aarch64/rcodesign"
            Machine.LINUX_AMD64 -> "linux/amd64/glibc/rcodesign"
            else -> throw UserError("Unsupported host architecture: ${Machine.current()}")
        }

        Path.of(System.getProperty("app.dir")).resolve(platformFolder)
    }

    /**
     * Runs the block once with this same object, so every context shares one key and certificate.
     */
    override fun signingContext(block: (MacSignerLibrary.SigningContext) -> Unit) = block(this)

    override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
        Shell.at(Path.of(".")).use { shell ->
            val perms = shell.getPermissions(machO)
            LibRCodeSign.sign(machO, entitlementsPListXML, developerCertificate, privateKey)
            shell.chmod(machO, perms, setOf())
        }
    }

    override fun signBundle(
        bundle: MacBundle, entitlementsPListXML: String, attrsDir: Path,
        progress: ProgressReport.Tracker
    ) = retainBundlePermissions(bundle, progress) {
        val bundleName = bundle.type.name.lowercase()
        val progressMessage = "Signing $bundleName bundle ${bundle.displayName}"

        try {
            progress.report(ProgressReport.createIndeterminate(progressMessage))

            // Sign the bundle directory.
            LibRCodeSign.sign(bundle.directory, entitlementsPListXML, developerCertificate, privateKey)
        } finally {
            // Inside finally, so progress shows complete, 1 of 1, even when signing throws.
            progress.report(ProgressReport.create(progressMessage, 1, 1))
        }
    }
}
