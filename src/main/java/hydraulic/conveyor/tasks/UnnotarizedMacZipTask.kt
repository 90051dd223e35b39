/*
 * Zips a built Mac app through ArchiveTask, naming the archive from the app config and target
 * machine and mapping the configured compression level to the shell's. The cache key also carries
 * the mac skip-symlink-removal list, so the key differs whenever that list changes. Symlink
 * warnings are suppressed for paths that contain a listed component or lie under the runtime's
 * legal directory.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.factory.tasks.std.ArchiveTask
import java.nio.file.Path
import kotlin.io.path.name

@MacMachineScope
class UnnotarizedMacZipTask(
    build: ConveyorBuildContext,
    input: MacAppTask,
    override val appConfig: AppConfig,
    override val machine: Machine,
) : ArchiveTask<MacAppTask>(
    build,
    input,
    appConfig.zipName(machine),
    appConfig.compressionLevel.mapCompressionLevelToShell()
), MacZipTask {
    /**
     * The `!!` throws if the config has no mac section, so this task expects one to be present.
     */
    override fun getCacheKey(): String =
        super.getCacheKey() + "\n\nSkip framework symlink removal list: " +
                appConfig.mac!!.skipFrameworkSymlinkRemoval.joinToString()

    // No warning for symlinks kept on purpose or inside the bundled runtime's legal directory.
    override fun shouldWarnAboutSymlink(path: Path): Boolean {
        // Splits the path into component names, so a listed entry must equal a whole component:
        // "X.framework" matches "Foo/X.framework/Versions" but not "Foo/X.framework2".
        val names = path.map { it.name }
        val willSkipRemoval = willSkipSymlinkRemoval(names)
        // Unlike the component check, this is a substring test on the full path string.
        return !willSkipRemoval && !path.toString().contains("runtime/Contents/Home/legal")
    }

    private fun willSkipSymlinkRemoval(names: List<String>) =
        appConfig.mac!!.skipFrameworkSymlinkRemoval.any { it in names }
}
