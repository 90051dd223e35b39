package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/** The zip of a Mac app for one machine, notarized or not. */
interface MacZipTask : BuildTaskWithResult<Path> {
    val appConfig: AppConfig
    val machine: Machine
}
