/*
 * Imports the root inputs that the Linux config lists for this machine, as a layout tree task.
 * Having no inputs is allowed and only logs a trace line.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.config.InputDefinition

import org.tinylog.kotlin.Logger

@LinuxMachineScope
class LinuxPackageRootInputsTask(
    build: ConveyorBuildContext,
    linuxConfig: LinuxConfig,
    machine: LinuxMachine,
) : ConveyorLayoutTreeTask(build, 1) {
    private val inputs: List<InputDefinition> = linuxConfig.rootInputs(machine)

    init {
        // Without this setting, a machine with no root inputs would make the import fail.
        zeroImportsAreAnError = false
    }

    override fun calculateImports() {
        importFromInputDefinitions(inputs)
        // The import step always runs first, even when the list is empty.
        if (inputs.isEmpty()) {
            Logger.trace("There are no root inputs.")
        }
    }
}
