/*
 * Sets up the shared Debian packaging base for server use by passing null for both the remote site
 * check and the rendered icons.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder

/**
 * Builds a .deb file for deploying to servers.
 */
@LinuxMachineScope
class DebianServerPackageTask(
    build: ConveyorBuildContext,
    linuxAppTask: LinuxAppTask,
    machine: LinuxMachine,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    releaseConfig: LinuxReleaseConfigAccess,
    rootInputsTask: LinuxPackageRootInputsTask
) : AbstractDebianPackageTask(
    build,
    linuxAppTask,
    machine,
    config,
    releaseConfig,
    null,       // no remote site check
    null,       // no rendered icons
    rootInputsTask,
) {
    /**
     * Reports one more than the inherited version, so if the parent returns 3 this task returns 4.
     */
    override fun getVersion(): Int = super.getVersion() + 1
}
