/*
 * Plugs ICNS output into the shared icon-conversion task for macOS builds, passing it the "icns"
 * label and the rendered-icons task, and encoding icon lists through the toICNS extension.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.toICNS
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import java.io.OutputStream

@MacOsScope
class AppleIconsTask(build: ConveyorBuildContext, appConfig: AppConfig, renderedIcons: RenderedIconsTask)
    : AbstractIconConversionTask(build, appConfig, "icns", 1, renderedIcons) {
    /**
     * Writes the whole icon list into the single given stream as ICNS data.
     */
    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        icons.toICNS(resultFile)
    }
}
