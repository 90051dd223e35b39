/*
 * Chooses, for a single Windows machine, the package-extras input definitions that match its CPU
 * and imports them into a layout tree.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.utils.grabbag.unreachable

@WindowsMachineScope
class WindowsPackageExtrasTask(
        build: ConveyorBuildContext,
        private val config: WindowsConfig,
        private val cpu: CPUArchitecture,
) : ConveyorLayoutTreeTask(build, 1) {
    init {
        // Having no package extras configured is allowed, so an empty import leaves the tree empty
        // instead of failing.
        zeroImportsAreAnError = false
    }

    override fun calculateImports() {
        if (cpu == CPUArchitectures.AMD64) {
            importFromInputDefinitions(config.packageExtras.amd64)
        } else if (cpu == CPUArchitectures.AARCH64) {
            importFromInputDefinitions(config.packageExtras.aarch64)
        } else {
            // Only AMD64 and AARCH64 have package-extras settings.
            unreachable("Unsupported CPU architecture $cpu")
        }
    }
}
