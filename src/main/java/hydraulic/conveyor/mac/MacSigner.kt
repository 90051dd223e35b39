/*
 * Decides whether and how a macOS app is code signed, using the app config, the keys and the
 * signing plist. Each signing entry point sends work either to user-supplied external scripts or,
 * through signWithRightImplementation, to zsign or rcodesign, retrying with zsign if rcodesign
 * fails. Backends are built lazily, so a missing key or script only matters once that backend is
 * first used.
 */
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import dev.progress4j.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.factory.builds.Summarizable
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import org.tinylog.kotlin.Logger
import java.io.IOException
import java.nio.file.Path

/** Handles codesigning on macOS. */
class MacSigner(
    appConfig: AppConfig,
    private val keys: MacKeys,
    private val signingPlist: Config
) : Summarizable, JarSigner {
    private val signingRequested = appConfig.mac?.signingRequested ?: false
    /**
     * Signing happens only when the app targets macOS and signing was requested; missing mac
     * config counts as not requested.
     */
    private val willSign = appConfig.targetingMac && signingRequested
    private val isSelfSigned = appConfig.mac?.isSelfSigned == true
    private val signingScripts = appConfig.mac?.sign?.scripts
    private val entitlementsPlist = appConfig.mac?.entitlementsPlist
    private val bundleId by lazy { signingPlist.getString("CFBundleIdentifier") }
    private val useZSign = appConfig.useZSign
    private val useExternalSigning = appConfig.mac?.isExternallySigned == true

    /**
     * This is only reached through signWithRightImplementation, which has already checked that a
     * code signing key exists, so the !! below does not fire on that path.
     */
    private val zSign by lazy {
        val key = keys.codeSigningKey!!
        MacSignerWrapper(ZSignMacSignerImpl(
            key,
            ComparableVersion(signingPlist.getString("LSMinimumSystemVersion"))
        ))
    }

    private val rCodeSign by lazy { MacSignerWrapper(RCodeSignMacSignerImpl(keys.codeSigningKey!!)) }

    private val externalSign by lazy { MacSignerWrapper(ExternalMacSignerImpl(signingScripts!!)) }

    private fun signWithRightImplementation(body: (MacSignerWrapper) -> Unit) {
        // If there is no key, or signing is not wanted, the body is skipped without any message
        // and nothing is signed.
        if (willSign && keys.codeSigningKey != null) {
            if (useZSign) body(zSign)
            else {
                try {
                    body(rCodeSign)
                } catch (e: RCodeSignException) {
                    // Fall back to zsign and report the rcodesign failure.
                    Logger.error(e, "Failed to sign with rcodesign, trying again with zsign")
                    // If zsign also throws, the telemetry below is never sent and the zsign error
                    // propagates to the caller.
                    body(zSign)
                    ConveyorApplication.app.submitAsTelemetry(
                        """Failed to sign app with rcodesign but zsign worked.
                            |
                            |%s
                            |
                            |# Log
                            |
                            |%s""".trimMargin().format(e.stackTraceToString(), e.log),
                        "New macOS code signing implementation failure",
                    )
                } catch (e: IOException) {
                    // Only an IOException from rcodesign is turned into a UserError here.
                    throw UserError(e)
                }
            }
        }
    }

    override fun summarize(): String {
        // Available is true when quick notarization is possible or the app is self-signed. The %s
        // line holds the script description only for external signing; otherwise it is empty, and
        // trim() removes the blank last line.
        return if (willSign) {
            """
            Available: ${keys.canNotarizeQuick || isSelfSigned}
            Self-signing: $isSelfSigned
            With key: ${keys.codeSigningKey?.summarize() ?: "<none>"}
            Library: ${if (useZSign) "zsign" else if (useExternalSigning) "<user provided scripts>" else "rcodesign"}
            %s
        """.trimIndent().format(if (useExternalSigning) signingScripts.toString() else "").trim()
        } else "Signing not requested."
    }


    override fun signJarContents(jarFile: Path, progress: ProgressReport.Tracker) {
        if (useExternalSigning) {
            // External JAR signing needs a binary script. Without one, the binaries inside the JAR
            // are left unsigned and a warning is shown once.
            if (signingScripts!!.binary != null)
                externalSign.signJarContents(
                    jarFile, entitlementsPlist!!, bundleId, progress
                )
            else {
                PrintUtils.warnOnce(
                    "No script for signing macOS binaries specified (app.mac.sign.scripts.binary). Binaries found inside JAR files won't be signed individually. Make sure your app signing script can handle this."
                )
            }
        } else signWithRightImplementation { it.signJarContents(jarFile, entitlementsPlist!!, bundleId, progress) }
    }

    fun signBundle(path: Path, attrsDir: Path, progress: ProgressReport.Tracker) {
        // External scripts are used directly, without the willSign and key checks that
        // signWithRightImplementation applies.
        if (useExternalSigning) {
            externalSign.signBundle(path, entitlementsPlist!!, attrsDir, progress)
        } else signWithRightImplementation { it.signBundle(path, entitlementsPlist!!, attrsDir, progress) }
    }
}
