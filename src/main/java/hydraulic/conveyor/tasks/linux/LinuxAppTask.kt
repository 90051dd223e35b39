/*
 * Builds the Linux app's program directory in one of three ways: as a JVM app, as an Electron app,
 * or by copying the already configured inputs. The mode is chosen by checking first whether the
 * JVM helper reports no unavailability and then whether an Electron task was injected. The cache
 * key and the build use that same order, so a project that qualifies for both is always treated as
 * a JVM app. The JVM helper's task dependencies are added only in JVM mode, and the entry point
 * comes from the configured Linux main binary.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.LinuxMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Path

import org.tinylog.kotlin.Logger

@LinuxMachineScope
open class LinuxAppTask(private val build: ConveyorBuildContext,
                        appConfig: AppConfig,
                        private val machine: LinuxMachine,
                        private val baseConfiguredInputs: BaseConfiguredInputsTask,
                        private val jvmHelper: JVMAppTaskHelper,
                        @OptionalDependency var electron: ElectronTask?
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build, 7) {
    private val fsname = appConfig.fsname
    private val mainBinary = appConfig.linux?.mainBinary

    init {
        // Construction fails with IllegalArgumentException for any non-Linux machine.
        require(machine.os == OperatingSystems.Linux)
    }

    private fun isJVMApp(): Boolean {
        // A null unavailability means the helper can build this app as a JVM app.
        return jvmHelper.unavailability == null
    }

    private fun isElectronApp(): Boolean {
        return electron != null
    }

    override fun getTaskDependencies(): TaskDependencies {
            val dependencies = jvmHelper.dependencies
            // In JVM mode the helper's dependencies are added; otherwise null is passed instead.
            return super.getTaskDependencies().plus(if (isJVMApp()) dependencies else null)
        }

    /**
     * The key always begins with fsname, so renaming the app invalidates cached output in every
     * mode.
     */
    override fun getCacheKey(): String =
        "FSName: $fsname\n\n" + if (isJVMApp()) jvmHelper.cacheKey else if (isElectronApp()) electron!!.config.toString() else "<not a JVM app>"

    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()
        if (isJVMApp()) {
            populateJVMApp(shell)
        } else if (isElectronApp()) {
            populateElectronApp(shell)
        } else {
            // Just repackaging an existing binary.
            shell.cp(baseConfiguredInputs.result, ".")
            // The copy must leave at least one entry in the working directory, otherwise the user
            // gets an error.
            UserError.verify(shell.ls().isNotEmpty(), "No Linux inputs existed.")
        }
    }

    override fun getEntryPointFromRoot(root: Path): Path {
        // This throws IllegalStateException when no Linux main binary is configured.
        return root.resolve(checkNotNull(mainBinary))
    }

    private fun populateElectronApp(shell: Shell) {
        val task = checkNotNull(electron)
        shell.cp(task.result, ".")
        // The configured inputs become the Electron app sources under resources/app, which the
        // ASAR step then processes within resources.
        shell.cp(baseConfiguredInputs.result, shell.mkdir("resources/app"))
        shell.moveOrBuildASAR(build, task.config, "resources")
    }

    private fun populateJVMApp(shell: Shell) {
        val config = jvmHelper.enhancedConfig
        val mainLauncher = JVMLauncher(fsname, machine, jvmHelper.enhancedConfig.gui)
        // Each CLI entry point gets its own launcher named by its exeName, and a missing exeName
        // throws NullPointerException.
        val cliLaunchers = config.cli.map { cli -> mainLauncher.copy(cli.exeName!!, jvmConfig = cli) }
        // A GUI launcher exists only when a main class is set and it is not the default GUI class.
        // Its name defaults to fsname, so with fsname "foo" and a CLI entry named "foo" the check
        // below fails.
        val guiLauncher: JVMLauncher? = if (config.gui.mainClass != "hydraulic.conveyor.defaultgui.DefaultGUI" && config.gui.mainClass != null) {
            val exeName = config.gui.exeName ?: fsname
            UserError.verify(cliLaunchers.none { it.launcherName == exeName },
                    "The Linux GUI entry point has the same binary name as a CLI entrypoint ($exeName).\n" +
                            "Rename one of them by setting the exe-name key in the entry point object" +
                            " e.g. app.jvm.gui.exe-name = \"$fsname-gui\"")
            mainLauncher.copy(exeName)
        } else null
        // Launchers go in bin, app files in lib/app and the runtime in lib/runtime, all relative
        // to the working directory.
        val options = JVMAppTaskHelper.Options(Path.of("bin"), Path.of("lib", "app"), Path.of("lib", "runtime"), guiLauncher, cliLaunchers, Path.of("."))
        jvmHelper.build(shell.dir(), options, progressTracker)

        // Remove JDK files that the config marks as unwanted.
        for (unwantedPath in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            // Listed paths that are absent are skipped without error.
            if (shell.exists(unwantedPath)) {
                Logger.debug { "Deleting unwanted file $unwantedPath" }
                shell.rm(unwantedPath)
            }
        }
    }
}
