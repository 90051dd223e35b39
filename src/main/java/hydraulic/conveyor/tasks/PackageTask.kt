/*
 * Stands in for the packaging task of one machine. It picks the Debian task on Linux, a Mac zip
 * task on macOS and the MSIX task on Windows. It adds that task to its dependencies and returns
 * that task's result path, with no build work of its own. Any other operating system throws
 * IllegalStateException when dependencies or the result are requested.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.tasks.linux.DebianPackageTask
import hydraulic.conveyor.tasks.win.WindowsMSIXTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell

import java.nio.file.Path
import java.util.ResourceBundle

/** Delegates to the package task that fits the machine's operating system. */
@MachineScope
class PackageTask(
    val machine: Machine,
    private val conveyorBuild: ConveyorBuildContext
) : BuildTaskWithResult<Path> {

    override fun description(translations: ResourceBundle?): String {
        return "Build for $machine"
    }

    /**
     * Each getter looks the task up again on every access, and !! throws if no task is registered
     * for this machine.
     */
    private val debian: DebianPackageTask
        get() = conveyorBuild.objectForMachine(machine)!!
    private val zipNotarized: NotarizedMacZipTask
        get() = conveyorBuild.objectForMachine(machine)!!
    private val zipUnnotarized: UnnotarizedMacZipTask
        get() = conveyorBuild.objectForMachine(machine)!!
    /**
     * The notarized zip is preferred; the unnotarized one is used whenever the notarized task
     * reports any unavailability.
     */
    private val mac: BuildTaskWithResult<Path>
        get() = if (zipNotarized.taskUnavailability == null) zipNotarized else zipUnnotarized
    private val windows: WindowsMSIXTask
        get() = conveyorBuild.objectForMachine(machine)!!

    private val selectedDependency: BuildTaskWithResult<Path>
        get() = when (machine.os) {
            OperatingSystems.Linux -> debian
            OperatingSystems.macOS -> mac
            OperatingSystems.Windows -> windows
            else -> throw IllegalStateException("Unsupported OS: ${machine.os}")
        }

    override fun getTaskDependencies(): TaskDependencies =
        super.getTaskDependencies() + selectedDependency

    /**
     * This uses the same selection as getTaskDependencies, so the returned path belongs to the
     * task that was declared as a dependency.
     */
    override fun getResult(): Path =
        selectedDependency.result

    override fun build(shell: Shell) {
        // nothing to do.
    }
}
