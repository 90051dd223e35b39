/*
 * Packs the output of the Linux tarball contents task into a tar.gz archive, and ArchiveTask does
 * the archiving. The app config names the archive for the target machine, and the configured
 * compression level is mapped by mapCompressionLevelToShell.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.linux.LinuxTarballContentsTask
import hydraulic.factory.tasks.std.ArchiveTask

@LinuxMachineScope
class LinuxTarballTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    contents: LinuxTarballContentsTask,
    machine : Machine,
) : ArchiveTask<LinuxTarballContentsTask>(
    build,
    contents,
    appConfig.zipName(machine, "tar.gz"),
    appConfig.compressionLevel.mapCompressionLevelToShell()
)
