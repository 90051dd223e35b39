/*
 * Signs Mac bundles and embedded Mach-O files by running user-configured external scripts. Both
 * entry points pick a script from the config and build a map of absolute paths to substitute into
 * it. They then hand off to runSigner, which writes the entitlements XML to a temporary file and
 * adds its path as ENTITLEMENTS before running the script through a shell. The class serves as its
 * own signing context.
 */
package hydraulic.conveyor.mac

import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.absolutePathString

// Support for invoking an external script that will sign code in an app.
class ExternalMacSignerImpl(private val config: MacConfig.SigningScripts) : MacSignerLibrary, MacSignerLibrary.SigningContext {
    override fun signingContext(block: MacSignerLibrary.SigningContext.() -> Unit) {
        // The block runs at once on this instance, with no setup or teardown around it.
        this.block()
    }

    override fun signBundle(
        bundle: MacBundle,
        entitlementsPListXML: String,
        attrsDir: Path,
        progress: ProgressReport.Tracker
    ) {
        // Fails with a UserError before any work if no app script is configured.
        val appSigningCmd = UserError.verifyNotNull(config.app,
            "No script for signing Mac apps specified (app.mac.sign.scripts.app) but a bundle needs to be signed.")

        // The script runs inside retainBundlePermissions, with BUNDLE set to the bundle
        // directory's absolute path.
        retainBundlePermissions(bundle, progress) {
            val substitutions = mapOf(
                "BUNDLE" to bundle.directory.absolutePathString()
            )

            runSigner(
                entitlementsPListXML,
                appSigningCmd,
                substitutions,
                "Signing ${bundle.type.name.lowercase()} bundle ${bundle.displayName}",
                progress
            )
        }
    }

    override fun signFile(machO: Path, entitlementsPListXML: String, binaryID: String?, traceId: String) {
        val binarySigningCmd = UserError.verifyNotNull(config.binary,
            "No script for signing Mac binaries specified (app.mac.sign.scripts.binary) but an embedded Mach-O file needs to be signed.")

        // binaryID is required here, and a null value throws NullPointerException.
        val substitutions = mapOf(
            "FILE" to machO.absolutePathString(),
            "IDENTIFIER" to binaryID!!
        )
        // No tracker is passed, so signing a single file reports no progress.
        runSigner(
            entitlementsPListXML,
            binarySigningCmd,
            substitutions,
            "Executing signing script"
        )
    }

    private fun runSigner(
        entitlementsPListXML: String,
        appSigningCommand: String,
        substitutions: Map<String, String>,
        progressMessage: String,
        tracker: ProgressReport.Tracker? = null
    ) {
        // The signing command is run from the current directory.
        Shell.at(Path.of(".")).use { sh ->
            if (tracker != null)
                // Progress is hooked up only when a tracker is given.
                sh.trackProgressWith(tracker)

            // Put the entitlements into a file in a temporary directory and pass its path as ENTITLEMENTS.
            val entitlementsFileName = sh.cd(sh.mktmp()) {
                val f = sh.path("entitlements.plist").toAbsolutePath()
                sh.write(f, entitlementsPListXML)
                f.toAbsolutePath()
            }.toString()

            // ENTITLEMENTS is added last with the plus operator, so it replaces any key of the
            // same name in substitutions.
            sh.runExternalMacSigningCommand(
                appSigningCommand,
                config.obj,
                substitutions + mapOf("ENTITLEMENTS" to entitlementsFileName),
                progressMessage
            )
        }
    }
}
