/*
 * Imports the macOS bundle-extras input definitions into a layout tree, choosing the amd64 or
 * aarch64 set by the task's CPU architecture.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.MacConfig
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.utils.grabbag.unreachable

/**
 * Each instance is tied to one CPU architecture, so it imports exactly one architecture's extras.
 */
@MacMachineScope
class MacBundleExtrasTask(
    build: ConveyorBuildContext, private val macConfig: MacConfig,
    private val cpu: CPUArchitecture
) : ConveyorLayoutTreeTask(build, 2) {

    override fun calculateImports() {
        // Only AMD64 and AARCH64 have configured extras, so any other architecture falls through
        // to unreachable.
        when (this.cpu) {
            CPUArchitectures.AMD64 -> importFromInputDefinitions(
                macConfig.bundleExtras.amd64
            )

            CPUArchitectures.AARCH64 -> importFromInputDefinitions(
                macConfig.bundleExtras.aarch64
            )

            else -> unreachable("Unsupported CPU architecture " + this.cpu)
        }
    }
}
