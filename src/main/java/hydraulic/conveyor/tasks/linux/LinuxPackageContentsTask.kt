/*
 * Assembles the file tree of a Linux package. LinuxPackageContentsBuilder first lays out the Linux
 * app tree and the rendered icons in this task's output directory. The files from the root inputs
 * task are then copied into that same directory. The cached result is keyed on the string form of
 * the config access object.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.linux.LinuxPackageContentsBuilder
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

@LinuxMachineScope
class LinuxPackageContentsTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linuxConfig: LinuxConfig,
    private val linuxApp: LinuxAppTask,
    machine: Machine,
    keys: LinuxKeys,
    private val renderedLinuxIconsTask: RenderedIconsTask,
    private val rootInputsTask: LinuxPackageRootInputsTask,
) : CachedTreeTask(build, 2) {

    /**
     * Built lazily on first use, so the config access object is not created while the task is
     * being constructed.
     */
    private val config: LinuxConfigAccess by lazy {
        LinuxConfigAccess(appConfig, linuxConfig, machine, keys)
    }

    override fun getCacheKey(): String =
        config.toString()

    override fun build(shell: Shell) {
        LinuxPackageContentsBuilder(config, linuxApp.result.root, renderedLinuxIconsTask.resolved)
            .also { it.build(shell.dir()) }
        // This copy runs only after the builder has written its layout.
        shell.cp(rootInputsTask.result, shell.dir())
    }

}
