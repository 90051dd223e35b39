package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.inputsFor
import java.nio.file.Files
import kotlin.io.path.extension

/** The app's own files for a machine: `app.inputs` plus the inputs of the machine's OS, CPU and C library sections. */
@MachineScope
class BaseConfiguredInputsTask(
    build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val machine: Machine,
) : ConveyorLayoutTreeTask(build, 1) {
    override fun calculateImports() {
        appConfig.config.inputsFor(machine, appConfig.config.origin())?.let { importFromInputDefinitions(it) }
    }

    /** Whether any JAR was among the imported files. */
    val jarFilesWereImported: Boolean
        get() = Files.walk(result).use { files -> files.anyMatch { it.extension == "jar" } }

    override fun getTaskDisplayName() = "Inputs for $machine"
}
