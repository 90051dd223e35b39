/*
 * Gives MacAppTask the Mac settings for one CPU through read-only properties. Each getter reads
 * AppConfig or MacConfig on every access, and signing availability combines MacConfig with
 * MacKeys. MacAppTask puts toString into its cache key, so every line rendered there affects
 * whether a cached bundle is reused.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.utils.grabbag.unreachable
import java.net.URI

@MacMachineScope
class MacConfigAccess(
    val appConfig: AppConfig,
    private val mac: MacConfig,
    private val keys: MacKeys,
    private val cpu: CPUArchitecture
) {
    val displayName: String
        get() = appConfig.displayName

    /**
     * Bundle directory name, e.g. displayName "Foo" gives "Foo.app".
     */
    val appFolderName: String
        get() = "${this.displayName}.app"

    val infoPlist: ConfigObject
        get() {
            // Only AMD64 and AARCH64 have an Info.plist section; any other CPU reaches
            // unreachable().
            return when (cpu) {
                CPUArchitectures.AMD64 -> mac.infoPlist.amd64
                CPUArchitectures.AARCH64 -> mac.infoPlist.aarch64
                else -> unreachable()
            }
        }

    val updateMode: AppConfig.UpdatesMode
        get() = mac.updates
    val sparkleOptions get() = mac.sparkleOptions
    val injectSparkleLoader get() = mac.injectSparkleLoader
    val baseURL: URI
        get() = appConfig.site.baseURL
    val rdnsName: String
        get() = appConfig.rdnsName
    val urlSchemes: List<String>
        get() = appConfig.urlSchemes
    val fileAssociations get() = mac.fileAssociations
    val checkBinaryVersions get() = mac.checkBinaryVersions

    /**
     * Uses the cpu argument, not the injected cpu field.
     */
    fun sparkleURL(cpu: CPUArchitecture): String {
        return appConfig.site.appcastURL(cpu).toString()
    }

    val signingRequested: Boolean
        get() = mac.signingRequested

    /** Whether [MacConfig.signingRequested] is requested, and signing keys are available (or derivable) */
    val signingAvailable: Boolean
        get() = signingRequested && (keys.canNotarizeQuick || mac.isSelfSigned)

    /**
     * True whenever an Electron version is configured, whether or not MacAppTask received an
     * Electron task.
     */
    val isElectronApp: Boolean
        get() = appConfig.electron.version != null

    val entitlementsPList get() = mac.entitlementsPlist

    val skipFrameworkSymlinkRemoval get() = mac.skipFrameworkSymlinkRemoval
    /**
     * Optional lines are null when their feature is off and are dropped by listOfNotNull.
     */
    override fun toString(): String {
        val updateMode = "Update checks: " + this.updateMode
        val baseURL = "Base URL: " + this.baseURL
        val rdns = "Bundle ID: " + this.rdnsName
        val sparkle =
            (if (injectSparkleLoader) "Injecting code into the binaries for loading sparkle." else null)
        val urlSchemes =
            (if (this.urlSchemes.isNotEmpty()) "Handled URL schemes: " + this.urlSchemes.joinToString() else null)
        val fileAssociations =
            (if (this.fileAssociations.isNotEmpty()) "File associations: " + this.fileAssociations.joinToString() else null)
        val checkBinaryVersions =
            (if (this.checkBinaryVersions) "Checking binary versions against Info.plist" else null)
        val settings = listOfNotNull(
            updateMode,
            baseURL,
            rdns,
            sparkle,
            urlSchemes,
            fileAssociations,
            checkBinaryVersions
        )

        val electronSuffix = if (this.isElectronApp) "(Electron)" else ""


        // Every line, including those of the multi-line rendered blocks, is trimmed after
        // interpolation. The output therefore has no indentation, and an empty electronSuffix
        // leaves no trailing space.
        return """
            $appFolderName $electronSuffix
            
            ${settings.joinToLines()}
                        
            ## Info.plist
            
            ${ConfigUtilities.renderToFlatProperties(infoPlist.toConfig())}
           
            ## Entitlements.plist
            
            ${ConfigUtilities.renderToFlatProperties(entitlementsPList.toConfig())}
            
            ## Sparkle.plist
            
            ${ConfigUtilities.renderToFlatProperties(sparkleOptions.toConfig())}
            
            ## Frameworks to skip for symlink removal
            
            ${skipFrameworkSymlinkRemoval.joinToLines()}
        """
                .splitToLineSequence()
                .joinToLines { it.trim() }
    }
}
