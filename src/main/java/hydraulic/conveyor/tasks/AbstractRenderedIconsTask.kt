package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.renderIcon
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * The icons of one config section (`<section>.icons`) as PNGs in every size the packages use. The icons the user
 * gives are kept and missing sizes are scaled from the nearest larger one; without any, icons are drawn from the
 * section's label and gradient in the given [style].
 */
abstract class AbstractRenderedIconsTask(
    build: ConveyorBuildContext,
    private val style: IconStyle,
    appConfig: AppConfig,
    configSection: String,
) : CachedTreeTask(build, 1) {
    private val fetchIcons = FetchIconsTask(build, appConfig, configSection)

    override fun getCacheKey(): String = "Icons in the $style style from ${fetchIcons.iconDefinition}"

    override fun build(shell: Shell) {
        val given = Icon.loadFrom(fetchIcons.result).associateBy { it.size }
        val options = fetchIcons.iconDefinition.generationOptions
        for (size in SIZES) {
            val image = given[size]?.image
                ?: (given.values.filter { it.size > size }.minByOrNull { it.size } ?: given.values.maxByOrNull { it.size })?.let { scale(it.image, size) }
                ?: renderIcon(size, style.option, options.label, options.gradient)
            ImageIO.write(image, "png", shell.dir().resolve("icon-$size.png").toFile())
        }
    }

    private fun scale(image: BufferedImage, size: Int): BufferedImage {
        val scaled = BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR)
        val g = scaled.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(image, 0, 0, size, size, null)
        g.dispose()
        return scaled
    }

    /** The icons, smallest first. */
    val resolved: List<Icon> get() = Icon.loadFrom(result)

    private companion object {
        val SIZES = listOf(16, 24, 32, 44, 48, 64, 128, 150, 256, 512, 1024)
    }
}
