/*
 * Produces the JVM shipped with the app. If the imported JDK offers modules for linking, it runs
 * jlink through LinkJVMComponent over a computed module list and module path. Otherwise it passes
 * the imported JDK through unchanged. The module list is built from a fixed crypto module, an
 * accessibility module, the configured modules with "detect" expanded from the processed jars'
 * required modules, and "-" removals, with the launcher and control modules added at the end.
 * useJLink chooses the mode for build, cache path, loading, cache key and version alike, so they
 * all agree.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.jvm.JDK
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError
import org.tinylog.kotlin.Logger
import java.nio.file.Path
import kotlin.io.path.name

@MachineScope
class JVMTask(
    build: ConveyorBuildContext,

    appConfig: AppConfig,

    linkerJDK: LinkerJDKTask,

    private val jdkInputs: JDKInputsTask,

    machine: Machine,

    private val processedJarsTask: ProcessedJarsTask

): CachedBuildTask<JDK>(build, 9) {
    /**
     * Removals run after "detect" is expanded, so a "-" entry can also drop a detected module. The
     * launcher and control names are appended after the removals, so configuration cannot remove
     * them.
     */
    private val moduleNamesToLinkIn: List<String> by lazy {
        val list = mutableListOf<String>()

        list += "jdk.crypto.ec"

        // jdk.accessibility is added when java.desktop is configured explicitly or when detection
        // reported it. A null detection result counts as not needing it.
        if (!appConfig.jvm.modules.contains("java.desktop")) {
            val requiredJDKModules = processedJarsTask.result.requiredJDKModules
            if (requiredJDKModules?.contains("java.desktop") == true) {
                list += "jdk.accessibility"
            }
        } else {
            list += "jdk.accessibility"
        }

        list += appConfig.jvm.modules.flatMap { m ->
            val moduleNames = if (m == "detect") {
                // A "-detect" entry turns expansion off, so "detect" adds nothing. Otherwise
                // detection must have run, or this fails. The set is sorted so the order is stable
                // between builds.
                if (!appConfig.jvm.modules.contains("-detect")) {
                    val requiredJDKModules = processedJarsTask.result.requiredJDKModules ?: error("'detect' in modules list but jdeps wasn't run.")
                    requiredJDKModules.toSortedSet()
                } else {
                    setOf()
                }
            } else {
                setOf(m)
            }
            moduleNames
        }

        // Subtract items that are prefixed with a - sign.
        val moduleNames = ConfigReaders.applyItemRemovalsPrefixedWith(list, "-")

        val moduleNamesWithLauncher = mutableListOf<String>().apply {
            this += "hydraulic.conveyor.launcher"
            // The control module is added only if it is absent, which avoids a duplicate name in
            // --limit-modules.
            if (!moduleNames.contains("dev.hydraulic.conveyor.control"))
                this += "dev.hydraulic.conveyor.control"
        }

        // Merge the two module name lists.
        moduleNames + moduleNamesWithLauncher
    }

    /**
     * Explicit module jars are kept only if their module name survived the name list. Because the
     * result is a set, duplicate paths collapse.
     */
    val modulePathsToLinkIn: Set<Path> by lazy {
        val (launcherJAR, controlJAR) = launcherAndControlJARs
        val moduleNames = moduleNamesToLinkIn
        val explicitModules = processedJarsTask.result.explicitModules
        val explicitPaths = explicitModules.mapNotNull {
            if (moduleNames.contains(it.moduleName)) it.path else null
        }
        buildSet {
            add(launcherJAR)
            add(jdk.path!!.resolve("jmods"))
            addAll(explicitPaths)
            add(controlJAR)
        }
    }

    /**
     * The request's getters read the task's current values on each access instead of capturing
     * them when it is created.
     */
    private val linkJVMComponent: LinkJVMComponent by lazy {
        LinkJVMComponent(appConfig, linkerJDK, machine, "distribution JVM") {
            object : LinkJVMComponent.Request {
                override val jdk: JDK
                    get() = this@JVMTask.jdk
                override val modulePaths: Set<Path>
                    get() = modulePathsToLinkIn
                override val jlinkFlagsBase: List<String>
                    get() = this@JVMTask.jlinkFlags
            }
        }
    }

    /**
     * Returns the JDK that was imported as an input.
     */
    internal val jdk: JDK get () = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")

    /**
     * --add-modules ALL-MODULE-PATH takes every module on the module path. --limit-modules then
     * narrows resolution to the computed names.
     */
    internal val jlinkFlags: List<String> get() {
        return mutableListOf(
            "--strip-native-commands",
            "--no-man-pages",
            "--no-header-files",
            "--compress=1",
            "--add-modules", "ALL-MODULE-PATH",
            "--limit-modules", moduleNamesToLinkIn.joinToString(","),
        )
    }

    /**
     * Both jars are resolved under the "launchers" directory of the app.dir system property.
     */
    val launcherAndControlJARs: Pair<Path, Path> get() {
        val appDir = Path.of(System.getProperty("app.dir"))
        val launcherDir = appDir.resolve("launchers")
        val launcherJAR = launcherDir.resolve("launcher.jar")
        val controlJAR = launcherDir.resolve("control.jar")
        return Pair(launcherJAR, controlJAR)
    }

    /**
     * This is re-evaluated on every access, and it throws a UserError through jdk if no JDK was
     * imported.
     */
    val useJLink get() = jdk.modulesForLinking.isNotEmpty()

    override fun build(shell: Shell) {
        if (useJLink) {
            Logger.trace { "JMods are available, using jlink to create distribution JVM." }
            // Link failures are reported to the user as user errors.
            try {
                linkJVMComponent.build(shell)
            } catch (e: Throwable) {
                if (e is UserError) throw e
                if (e is LinkJVMComponent.LinkException) throw UserError(e)
                throw e
            }
        } else {
            Logger.trace { "JMods are not available, just using JDK as produced by inputs." }
            // Nothing to do.
        }
    }

    /**
     * Without jlink, the cache path is the imported JDK's own path.
     */
    override fun getPathToGet(): Path = if (useJLink) super.getPathToGet() else jdk.pathToGet
    override fun loadFrom(cacheEntry: Path): JDK = if (useJLink) linkJVMComponent.loadFrom(cacheEntry) else jdk

    override fun getCacheKey(): String =
        if (useJLink) linkJVMComponent.cacheKey else "Using unlinked JDK from inputs.\n$jdk"
    
    /**
     * In jlink mode the component's version is added, so a change to it alters the combined
     * version.
     */
    override fun getVersion(): Int =
        super.getVersion() + if (useJLink) linkJVMComponent.version else 0

    override fun summarizeDependency(dependency: Summarizable): String {
        return if (dependency == processedJarsTask) {
            summarizeRepackedJars()
        } else {
            super.summarizeDependency(dependency)
        }
    }

    private fun summarizeRepackedJars(): String {
        val requiredJDKModules = processedJarsTask.result.requiredJDKModules
        val requiredDesc = requiredJDKModules?.joinToString() ?: "<detection not requested>"
        // Each module path is fingerprinted in parallel. The entries are then sorted, so the
        // summary does not depend on the order in which the parallel work completes.
        val explicitDesc = Shell.at(Path.of(".")).use { shell ->
            modulePathsToLinkIn
                .safeParallelStream()
                .map { path -> "${path.name} [${shell.hash(path, "fingerprint")}]" }
                .toList()
                .sorted().joinToString()
        }
        return "Required: $requiredDesc\nExplicit: $explicitDesc"
    }
}
