/*
 * Produces a development JDK for one machine and caches it. A lazily built LinkJVMComponent runs
 * jlink over the detected JDK's jmods directory plus the explicit modules from ProcessedJarsTask.
 * build() then copies src.zip, the API docs and the jmods from the detected JDK into the linked
 * image. When the target machine is the one running the build, build() also dumps a CDS archive
 * with the new java binary. The cache key and cache loading both delegate to the same link
 * component.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.Level
import org.tinylog.kotlin.Logger

@MachineScope
class DevJDKTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    linkerJDK: LinkerJDKTask,
    private val machine: Machine,
    private val processedJarsTask: ProcessedJarsTask,
    private val jdkInputs: JDKInputsTask
) : CachedBuildTask<JDK>(build, 1) {
    private val linkJVMComponent by lazy {
        LinkJVMComponent(
            appConfig,
            linkerJDK,
            machine,
            "development JDK"
        ) {
            // The getters run on each access, so they read the current results of jdkInputs and
            // processedJarsTask rather than values captured when the component is built.
            object : LinkJVMComponent.Request {
                override val jdk: JDK
                    get() = getJdk()
                override val modulePaths: Set<Path>
                    get() = getJmodsDirectoryOrNothing() + getExplicitModules()
                override val jlinkFlagsBase: List<String>
                    get() = listOf("--compress=1", "--add-modules", "ALL-MODULE-PATH")
            }
        }
    }

    private fun getJmodsDirectoryOrNothing(): Set<Path> {
        val detectedJDK = jdkInputs.detectedJDK
        if (detectedJDK != null) {
            return setOf(detectedJDK.path!!.resolve("jmods"))
        }
        return setOf()
    }

    private fun getExplicitModules(): List<Path> {
        return processedJarsTask.result.explicitModules.map { it.path }
    }

    private fun getJdk(): JDK {
        // Throws a UserError with this message when no JDK was detected, which stops both linking
        // and the file copies that use jdkPath.
        return UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")
    }

    override fun getCacheKey(): String = linkJVMComponent.cacheKey

    override fun loadFrom(cacheEntry: Path): JDK = linkJVMComponent.loadFrom(cacheEntry)

    override fun getTaskDependencies(): TaskDependencies {
        // Finding no JARs to import isn't treated as an error for this task.
        processedJarsTask.baseInputs.zeroImportsAreAnError = false
        return super.getTaskDependencies()
    }

    /**
     * Cached output lives in a "jdk" subdirectory of the task's normal output path.
     */
    override fun getPathToGet(): Path = super.getPathToGet().resolve("jdk")

    override fun build(shell: Shell) {
        val path = linkJVMComponent.runJLink(shell)
        shell.cd(path)
        shell.loggingLevel = Level.OFF

        // Include the standard JDK components.
        makeSrcZip(shell)
        makeDocs(shell)
        copyJMods(shell)

        // Runs last, so the CDS archive is dumped from an image that already has its extra files.
        optimizeStartupTimeWithCDS(shell, path)
    }

    private fun optimizeStartupTimeWithCDS(
        shell: Shell,
        output: Path
    ) {
        // Re-jlinking for the current machine? Let's do this step ...
        if (Machine.current() != machine) return
        // The dump runs the linked java binary itself, so it is possible only when the target
        // machine matches the build machine.
        shell.cd(output)
        // Assert that unpacking happened as expected.
        val javaBin = shell.path("bin/java")
        // Either a Unix or a Windows launcher counts; on failure the message is the directory
        // tree, to show what was unpacked.
        check(Files.exists(javaBin) || Files.exists(shell.path("bin/java.exe"))) { shell.tree().toString() }

        shell("bin/java -Xshare:dump >log:warn")

        val libCDSPath = cdsArchivePath(shell, output, "lib")
        // The archive is accepted under lib/server or bin/server, covering both library layouts.
        check(Files.exists(libCDSPath ) || Files.exists(cdsArchivePath(shell, output, "bin"))) { shell.tree(output).toString() }
    }

    private val jdkPath: Path
      get() = getJdk().path!!

    private fun copyJMods(shell: Shell) {
        Logger.trace { "Copying JMods" }
        // Unlike src.zip and the docs, jmods are copied without an existence check.
        shell.cp(shell.div(jdkPath, "jmods"), "jmods")
    }

    private fun makeDocs(shell: Shell) {
        val docsPath = shell.div(shell.div(jdkPath, "docs"), "api")
        // API docs are optional and are copied only when docs/api is a directory in the source
        // JDK.
        if (Files.isDirectory(docsPath)) {
            Logger.trace { "Copying JavaDocs" }
            shell.cp(docsPath, "docs/api")
        }
    }

    private fun makeSrcZip(shell: Shell) {
        val srcZip = shell.div(jdkPath, "src.zip")
        if (Files.exists(srcZip)) {
            Logger.trace { "Copying src.zip" }
            shell.cp(srcZip, "src.zip")
        }
    }

    private fun cdsArchivePath(shell: Shell, jdkPath: Path, dir: String) =
        shell.div(shell.div(shell.div(jdkPath, dir), "server"), "classes.jsa")
}
