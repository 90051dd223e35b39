/*
 * Base for cached tasks that turn the icons resolved by a rendered-icons task into one file, named
 * from the app's long filesystem name plus an extension. The cache key lists those icons, so it
 * changes with the icon set. build writes the file in the shell's directory, and getResult points
 * inside the cached tree.
 */
package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

public abstract class AbstractIconConversionTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    extension: String,
    version: Int,
    private val renderedIcons: AbstractRenderedIconsTask
) : CachedTreeTask(build, version) {
    private val outputFileName = appConfig.longFsname + "." + extension

    public override fun getCacheKey(): String =
        "Converting icons to $outputFileName\n\n${resolved.bulletedList()}"

    public override fun build(shell: Shell) {
        // An empty icon list throws IllegalStateException before any file is created.
        check(resolved.isNotEmpty())
        val path = shell.dir().resolve(outputFileName)
        // use closes the buffered stream even if convert throws, so the written bytes are flushed.
        Files.newOutputStream(path).buffered().use { out ->
            convert(out, resolved)
        }
    }

    protected abstract fun convert(resultFile: OutputStream, icons: List<Icon>);

    public override fun getResult(): Path = super.getResult().resolve(outputFileName)

    public val resolved: List<Icon> get() = renderedIcons.resolved
}
