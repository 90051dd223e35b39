/*
 * Writes the rendered Windows icons into one ICO stream. The icons are filtered to the permitted
 * sizes and put in ascending size order. After a check that no more than eight remain, each is
 * written as a PNG-compressed entry through an ImageIO writer sequence.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.utils.error.UserError
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

@WindowsOsScope class WindowsIconTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    renderedWindowsIcons: RenderedIconsTask,
) : AbstractIconConversionTask(build, appConfig, "ico", 1, renderedWindowsIcons) {
    /**
     * Only these pixel sizes are kept, so a 48-pixel icon, for example, is silently dropped.
     */
    private val sizes = arrayOf(16, 32, 64, 128, 256)

    override fun convert(resultFile: OutputStream, icons: List<Icon>) {
        val scaledIcons = loadIcons(icons)
        // The count is taken after filtering. With five allowed sizes, it can exceed eight only
        // when several icons share a size.
        UserError.verify(scaledIcons.size <= 8, "There are too many icons provided of the same size. The ICO format doesn't support this. Please change your input definition to remove excess icons.")
        // next() takes the first registered ICO writer and throws if none is registered.
        val writer = ImageIO.getImageWritersByFormatName("ICO").next()

        ImageIO.createImageOutputStream(resultFile).use { imageOutputStream ->
            writer.output = imageOutputStream
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            param.compressionType = "BI_PNG"
            // prepareWriteSequence must come before writeToSequence, and endWriteSequence
            // completes the file; use closes the stream afterwards.
            writer.prepareWriteSequence(null)
            for (image in scaledIcons) {
                writer.writeToSequence(image, param)
            }
            writer.endWriteSequence()
        }
    }

    private fun loadIcons(icons: List<Icon>): List<IIOImage> {
        // Sorting happens before filtering, so the ICO entries appear smallest first.
        return icons.sortedBy { it.size }
            .filter { it.size in sizes }
            .map { IIOImage(it.image, null, null) }
    }
}
