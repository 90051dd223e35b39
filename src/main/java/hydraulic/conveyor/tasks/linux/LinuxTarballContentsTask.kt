/*
 * Builds the contents of a Linux tarball in a directory named from the fsname and version. That
 * directory is filled by a LinuxPackageContentsBuilder subclass that creates no symlinks. The
 * config access overrides installPath and prefix to "/.". The app files come from the Linux app
 * task when it is present and otherwise from the base configured inputs.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import kotlin.io.path.createDirectories

@LinuxMachineScope
class LinuxTarballContentsTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linuxConfig: LinuxConfig,
    @field:OptionalDependency
    var linuxJVMApp: LinuxAppTask?,
    private val fetchBaseInputs: BaseConfiguredInputsTask,
    machine: Machine,
    keys: LinuxKeys,
    private val renderedIconsTask: RenderedIconsTask,
) : CachedTreeTask(build, 3) {

    private val config: LinuxConfigAccess by lazy {
        object : LinuxConfigAccess(appConfig, linuxConfig, machine, keys) {
            override val installPath = "/."

            override val prefix = "/."
        }
    }

    /**
     * This is a getter, so it is evaluated each time it is read, which here is when TarballBuilder
     * is constructed inside build.
     */
    private val appBase get() = linuxJVMApp?.result?.root ?: fetchBaseInputs.result

    override fun getCacheKey(): String =
        config.toString()

    override fun build(shell: Shell) {
        // For example, fsname "app" and version "1.0" give the directory "app-1.0", which is
        // created along with any missing parents.
        val dir = shell.dir().resolve("${config.fsname}-${config.version}").createDirectories()
        TarballBuilder(renderedIconsTask.resolved).build(dir)
    }

    private inner class TarballBuilder(
        icons: List<Icon>,
    ) : LinuxPackageContentsBuilder(config, appBase, icons) {
        override fun Shell.createSymLinks() {
            // The tarball gets no symlinks.
        }
    }
}
