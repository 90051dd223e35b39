/*
 * Renders icons for one operating system, square on Windows and rounded elsewhere, passing the
 * base task a short per-system name.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.OsScope
import hydraulic.conveyor.config.views.AppConfig

@OsScope
class RenderedIconsTask(build: ConveyorBuildContext, private val os: OperatingSystem, appConfig: AppConfig)
    : AbstractRenderedIconsTask(build, if (os === OperatingSystems.Windows) IconStyle.SQUARE else IconStyle.ROUNDED, appConfig, when (os) {
    OperatingSystems.Windows -> "windows"
    OperatingSystems.macOS -> "mac"
    OperatingSystems.Linux -> "linux"
    else -> TODO(os.toString())
}) {
    // Suffixed with the lowercased OS identifier, giving one command-line name per system.
    override fun getCliName() = super.getCliName() + "/${os.identifier.lowercase()}"
    override fun getTaskDisplayName() = "Rendered icons for ${os.displayName}"
}
