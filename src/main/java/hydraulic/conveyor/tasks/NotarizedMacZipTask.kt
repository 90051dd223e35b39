/*
 * Archives the notarized Mac app with ArchiveTask, under the name the app config gives for the
 * target machine. The compression level is mapped by mapCompressionLevelToShell. The task also
 * exposes its config and machine as MacZipTask requires.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.mac.NotarizedMacAppTask
import hydraulic.factory.tasks.std.ArchiveTask

@MacMachineScope
class NotarizedMacZipTask(build: ConveyorBuildContext,
                          input: NotarizedMacAppTask,
                          override val appConfig: AppConfig,
                          override val machine : Machine
) : ArchiveTask<NotarizedMacAppTask>(
    build,
    input,
    appConfig.zipName(machine),
    appConfig.compressionLevel.mapCompressionLevelToShell()
), MacZipTask
