/*
 * Zips a built Windows app through ArchiveTask, naming the archive from the app config and machine
 * and mapping the compression level. It adds no cache-key or symlink-warning logic of its own.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.tasks.std.ArchiveTask

@WindowsMachineScope
class WindowsZipTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    input: WindowsAppTask,
    machine: Machine,
) : ArchiveTask<WindowsAppTask>(
    build,
    input,
    appConfig.zipName(machine),
    appConfig.compressionLevel.mapCompressionLevelToShell()
)
