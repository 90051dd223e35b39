/*
 * Builds the signing Info.plist for one CPU and keeps it as a cached result. The base plist is
 * picked from config when the task is constructed. Its absence makes the task unavailable, which
 * is what lets build dereference it without a check. The cache key is built from that rendered
 * config and the app type. build merges, sets the minimum OS and writes the file, and loadFrom
 * parses that same file back into a ConfigObject.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.tasks.AppTypeHelper
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.text.ComparableVersion

import java.nio.file.Path
import java.util.function.Supplier
import kotlin.io.path.div
import kotlin.io.path.exists

import org.tinylog.Logger

/**
 * Takes the Info.plist from the app.mac config for this CPU, merges in any Info.plist found in the inputs,
 * and writes out an Info.plist that can be used to sign the app.
 *
 * LSMinimumSystemVersion defaults to the lowest OS version Conveyor supports for the CPU. If it's set to
 * something lower, it's raised to that version.
 */
@MachineScope
class SigningInfoPlistTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val appTypeHelper: AppTypeHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val cpu: CPUArchitecture
) : CachedBuildTask<ConfigObject>(build, 5) {
    /**
     * Only AMD64 and AARCH64 are handled, so any other CPU fails during construction; the value is
     * null when app.mac or its infoPlist block is missing.
     */
    private val infoPlistFromConfig = when (cpu) {
        CPUArchitectures.AMD64 -> appConfig.mac?.infoPlist?.amd64
        CPUArchitectures.AARCH64-> appConfig.mac?.infoPlist?.aarch64
        else -> unreachable()
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        var ret = super.getTaskUnavailability()
        if (ret == null) {
            // Keeps build from running with a null config, since it uses !! on this field.
            if (infoPlistFromConfig == null)
                ret = BuildTask.Unavailable("No app.mac config available.")
        }
        return ret
    }

    /**
     * Only native app types are checked, at Contents/Info.plist inside the base configured inputs;
     * returns null when the file does not exist.
     */
    private fun userProvidedInfoPlist(): Path? {
        if (!appTypeHelper.isNative)
            return null
        val resources = baseConfiguredInputs.result.resolve("Contents")
        val plist = resources.resolve("Info.plist")
        return if (plist.exists()) plist else null
    }

    /**
     * The rendered config plist and app type are part of the key, so changing either one
     * invalidates the cached entry; a null config renders as the text "null".
     */
    override fun getCacheKey() = """
            ## Signing info minimal Info.plist for $cpu
            
            %s
            
            App type: ${appTypeHelper.typeName}
            """.trimIndent().format(
        infoPlistFromConfig?.render()
    )

    /**
     * Reads the Info.plist that build wrote into the cache entry.
     */
    override fun loadFrom(cacheEntry: Path): ConfigObject {
        return plistToConfigValue(cacheEntry / "Info.plist")
    }

    override fun build(shell: Shell) {
        var plist = infoPlistFromConfig!!

        // Parse the Info.plist, add in any extras we need to change like the min OS version.
        val path = userProvidedInfoPlist()
        if (path != null) {
            Logger.debug(Supplier { "Merging in Info.plist file found in inputs." })
            // withFallback keeps config values on conflicting keys, so the inputs file only adds
            // keys that config lacks.
            plist = plist.withFallback(plistToConfigValue(path))
        }

        val finalConfig = plist.toConfig()
        // Assumes the table has an entry for every CPU accepted at construction.
        val minOSVersionForThisArch = CONVEYOR_LS_MINIMUM_SYSTEM_VERSION[cpu]!!

        val finalVersion: String = when {
            !finalConfig.hasPath("LSMinimumSystemVersion") ->
                minOSVersionForThisArch
            else -> {
                val overriddenMinOS = finalConfig.getString("LSMinimumSystemVersion")
                val override = ComparableVersion(overriddenMinOS)
                val minVersionFromConveyor = ComparableVersion(minOSVersionForThisArch)
                // For example, a value below the minimum, such as a config of 10.13 against a
                // minimum of 10.15, is replaced by the minimum; equal or higher values are kept.
                if (override < minVersionFromConveyor) {
                    // Warns for Intel, or for ARM only when the minimum is above 11.0; an ARM
                    // raise to 11.0 or lower is silent.
                    if (cpu == CPUArchitectures.AMD64 || minVersionFromConveyor > ComparableVersion("11.0")) {
                        val cpuName = when (cpu) {
                            CPUArchitectures.AMD64 -> "Intel"
                            CPUArchitectures.AARCH64 -> "ARM"
                            else -> error(cpu)
                        }
                        PrintUtils.warnOnce("Overriding macOS $cpuName minimum OS requirement to $minOSVersionForThisArch. This is the lowest OS version currently supported by Conveyor.")
                    }
                    minOSVersionForThisArch
                } else
                    overriddenMinOS
            }
        }
        // Written back unconditionally, so the key is present even when neither source set it.
        plist = plist.withValue("LSMinimumSystemVersion", ConfigValueFactory.fromAnyRef(finalVersion))

        shell.write("Info.plist", ConfigAsPList.asApplePList(plist, 4))
    }
}
