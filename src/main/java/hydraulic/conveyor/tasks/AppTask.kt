/*
 * Picks the per-OS app task for the machine Conveyor runs on and reports that task's output root
 * as its own result. It adds the chosen task as a dependency, so the build runs it first, and its
 * own build step does nothing.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.tasks.linux.LinuxAppTask
import hydraulic.conveyor.tasks.mac.MacAppTask
import hydraulic.conveyor.tasks.win.WindowsAppTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.ResourceBundle

/** Delegates to the task that lays out the unpackaged app for the machine Conveyor runs on. */
@BaseScope
class AppTask(private val conveyorBuild: ConveyorBuildContext) : BuildTaskWithResult<Path> {
    private val machine: Machine get() = Machine.current()

    override fun description(translations: ResourceBundle?): String = "Build the app for this machine ($machine)"

    /**
     * This is recomputed on every read, so each call checks again that the current machine is
     * among the app's configured machines and throws a UserError if it isn't. A null from
     * objectForMachine ends in a NullPointerException at the !!.
     */
    private val selectedDependency: CachedBuildTask<out ExecutableProgramDirectory<*>>
        get() {
            UserError.verify(machine in conveyorBuild.appConfig.machines, "This machine ($machine) isn't among the machines your app targets.")
            return when (machine.os) {
                OperatingSystems.Linux -> conveyorBuild.objectForMachine<LinuxAppTask>(machine)!!
                OperatingSystems.macOS -> conveyorBuild.objectForMachine<MacAppTask>(machine)!!
                OperatingSystems.Windows -> conveyorBuild.objectForMachine<WindowsAppTask>(machine)!!
                else -> throw IllegalStateException("Unsupported OS: ${machine.os}")
            }
        }

    /**
     * Adding the chosen task to the inherited dependencies makes the build run it before getResult
     * reads its result.
     */
    override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies() + selectedDependency

    override fun getResult(): Path = selectedDependency.result.root

    override fun build(shell: Shell) {
        // Nothing to do: the app is built by the task for this machine.
    }
}
