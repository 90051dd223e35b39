package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.tasks.RenderedIconsTask

/**
 * Builds a .deb file.
 */
@LinuxMachineScope
class DebianPackageTask(
    build: ConveyorBuildContext,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    releaseConfig: LinuxReleaseConfigAccess,
    remoteSiteCheckTask: RemoteSiteCheckTask,
    renderedIconsTask: RenderedIconsTask,
    rootInputsTask: LinuxPackageRootInputsTask,
) : AbstractDebianPackageTask(
    build,
    linuxAppTask,
    machine,
    config,
    releaseConfig,
    remoteSiteCheckTask,
    renderedIconsTask,
    rootInputsTask,
), CanRequireSigningKey
