/*
 * Builds the installed JVM app layout for one machine. build() copies the processed JARs and
 * configured inputs into the app files directory and the runtime from JVMTask into the runtime
 * path. It then moves native libraries into the runtime's library directory and generates the GUI
 * and CLI launchers. The launchers receive enhancedConfig, which adds inferred --add-opens flags,
 * module-path flags when jlink isn't used, and the Windows AppUserModelID. An owning task uses
 * dependencies, cacheKey and unavailability to declare inputs and cache identity. cacheKey covers
 * a version number plus the raw and enhanced JVM config.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems.Linux
import dev.hydraulic.types.machines.OperatingSystems.Windows
import dev.hydraulic.types.machines.OperatingSystems.macOS
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.win.AppUserModelIdTask
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.BuffersAndStreams
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.text.ComparableVersion
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import org.tinylog.kotlin.Logger

/**
 * Appended to UserErrors raised when JAR files were imported but no JDK is available for a
 * machine.
 */
val didYouImportAJDKMessage = """    Did you import a JDK? Try adding `include "/stdlib/jdk/17/amazon.conf"` to your 
    config file if not.
                
    Alternatively:
                
    • If using Gradle, did you specify a Java toolchain version in your 
      `build.gradle` file?  
    • Does your chosen JDK offer builds for this platform? If not, try setting the 
      app.machines key to exclude it, or switch to another JDK vendor. Be aware 
      that OpenJDK may not offer Mac builds for old releases, where other vendors
      like Amazon do.""".trimIndent()

@MachineScope
class JVMAppTaskHelper(
    private val build: ConveyorBuildContext,
    private val machine: Machine,
    private val appConfig: AppConfig,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val jvmTask: JVMTask,
    private val processedJarsTask: ProcessedJarsTask,
    private val jdkInputsTask: JDKInputsTask
) {
    companion object {
        /**
         * Held in the companion, so it is shared by every helper instance; getAndSet(true) lets
         * only the first caller print the tip.
         */
        private val displayedEnhancementsTip: AtomicBoolean = AtomicBoolean()
    }

    // Part of cacheKey, so changing this number changes the key of every cached result built with
    // this helper.
    val version = 4

    // Computed once per instance on first access, which reads processedJarsTask, jdkInputsTask and
    // the optional AUMID task results, so those must already have run.
    val enhancedConfig: JVMConfigWrapper by lazy {
        val list = mutableListOf<String>()
        val allNeededPackages = processedJarsTask.result.requiredOpenPackages
        if (allNeededPackages != null) {
            val addOpens: MutableList<String> = ArrayList()
            for (pkg in allNeededPackages) {
                // Each required package p becomes the single flag "--add-opens=p=ALL-UNNAMED".
                addOpens += listOf("--add-opens=$pkg=ALL-UNNAMED")
            }
            Logger.debug { "Inferred flags from jdeps: " + addOpens.joinToString(" ") }
            val toAdd = addOpens.toSet()
            val suggestedOptions: Set<String> = appConfig.jvm.getOptions(machine).filter { it.startsWith("--add-opens=") }.toSet()
            // The warning lists only inferred flags the user's options don't already contain, but
            // every inferred flag is still added below.
            val missing = toAdd - suggestedOptions
            if (missing.isNotEmpty())
                PrintUtils.warnOnce("Application accesses internal Java APIs, inferring:\n" + missing.joinToLines())
            list.addAll(addOpens)
        }

        if (!jvmTask.useJLink) {
            // Without jlink, the launcher and control modules are found in the conveyor-modules
            // directory that copyAppFiles fills.
            list += "--module-path=&&/conveyor-modules"
            list += "--add-modules=hydraulic.conveyor.launcher,dev.hydraulic.conveyor.control"
        }

        val aumid = getAumidTask()
        if (aumid != null) {
            list.add("-Dapp.windows.userModelID=" + aumid.result)
        }

        JVMConfigWrapper(
            baseConfiguredInputs.result,
            jdkInputsTask.detectedJDK!!.javaVersion,
            list,
            appConfig.jvm
        )
    }

    val unavailability: BuildTask.Unavailable? get() {
        val unavailable = BuildTask.Unavailable("No JVM inputs provided")
        // Non-null only when the JDK inputs task has no imports, marking the owning task as
        // unavailable instead of failing.
        return unavailable.takeIf { !jdkInputsTask.hasImports() }
    }

    fun maybeVerifyWeHaveAJVM() {
        // Fails only when JARs were imported without a JDK; having neither passes this check.
        if (baseConfiguredInputs.jarFilesWereImported && !jdkInputsTask.hasImports())
            throw UserError(
                "JAR files were imported but no JVM inputs were supplied for '$machine'.\n\n" +
                        didYouImportAJDKMessage
            )
    }

    // Any failure to look up an icon task becomes null, so machines without one simply get no icon
    // dependency and no default GUI icon.
    private fun getIconsTask(): AbstractIconConversionTask? = runCatching {
        build.objectForMachine(machine, AbstractIconConversionTask::class)
    }.getOrNull()

    // The AUMID task is resolved per operating system, and only for Windows machines that have JVM
    // inputs.
    private fun getAumidTask(): AppUserModelIdTask? = if (unavailability == null && machine.os == Windows)
        build.objectForOperatingSystem(Windows, AppUserModelIdTask::class) else null

    // ofNotNull drops the optional icon and AUMID tasks when they resolve to null.
    val dependencies: TaskDependencies get() = TaskDependencies.ofNotNull(
        baseConfiguredInputs,
        jvmTask,
        processedJarsTask,
        getIconsTask(),
        jdkInputsTask,
        getAumidTask()
    )

    // The first placeholder receives the raw JVM config as JSON and the second the enhanced
    // config; reading this forces enhancedConfig.
    val cacheKey get() = """
        JVM task component version ${version}
        Compatibility level ${appConfig.compatibilityLevel}
        
        ## Raw JVM config object
        
        %s
        
        ## Enhanced JVM config
        
        %s
    """.trimIndent().format(ConfigUtilities.getJson(appConfig.jvm.obj), enhancedConfig.asString(machine))

    class Options(
        val launcherPath: Path,
        val appFilesPath: Path,
        val runtimePath: Path,
        val guiLauncher: JVMLauncher?,
        val cliLaunchers: List<JVMLauncher>,
        val jdkOffsetPath: Path
    ) {
        // Every path is resolved against the shell's working directory, so absolute paths are
        // rejected.
        init {
            check(!launcherPath.isAbsolute)
            check(!appFilesPath.isAbsolute)
            check(!runtimePath.isAbsolute)
            check(!jdkOffsetPath.isAbsolute)
        }
    }

    fun build(to: Path, options: Options, progress: ProgressReport.Tracker?) {
        Shell.at(to).use { shell ->
            shell.trackProgressWith(progress ?: IgnoreProgress.INSTANCE)
            Logger.debug {
                "Building JVM app.\nGUI launcher: ${options.guiLauncher}\nCLI launchers:\n${options.cliLaunchers.bulletedList()}"
            }

            if (appConfig.outerConfig.hasPath("internal.conveyor.client-enhancements-version") && !displayedEnhancementsTip.getAndSet(true))
                println(
                    Notice.Info("Tip. The /stdlib/jvm/enhancements/client/v1.conf include can be deleted. The settings it contained are now applied by default.")
                )
            if (appConfig.outerConfig.hasPath("javafx.version") && appConfig.machines.any { it.os == Windows }) {
                val javaFXVer = appConfig.outerConfig.getString("javafx.version")
                // For example, a javafx.version of 18.0.2 compares below 19.0 and triggers the
                // warning when any target machine runs Windows.
                if (ComparableVersion(javaFXVer) < ComparableVersion("19.0"))
                    PrintUtils.warnOnce("Please upgrade to JavaFX 19 or higher. Earlier versions may fail to launch on some Windows machines. See JDK-8281089 for details.")
            }

            // Order matters: native libraries are moved into the copied runtime, and the GraalVM
            // check reads that runtime's JVM library, so both must follow copyJDK.
            shell.copyAppFiles(options)
            shell.copyJDK(options)
            shell.handleNativeLibraries(options)

            val isBinaryGraalVM = shell.isBinaryGraalVMNativeImage(options)
            if (isBinaryGraalVM)
                PrintUtils.warnOnce("GraalVM native image support is currently experimental and unsupported.")

            shell.mkdir(options.launcherPath)
            with(shell) {
                // The GUI launcher is skipped when a file with its name already exists in the
                // launcher directory; CLI launchers have no such check.
                if (options.guiLauncher != null && !shell.exists(options.launcherPath / options.guiLauncher.launcherName)) {
                    val mainClass = options.guiLauncher.jvmConfig.mainClass
                    UserError.verifyNotNull(
                        mainClass,
                        "The app.jvm.gui.main-class key must be specified or inferred if app.jvm.gui is not null."
                    )
                    // The default GUI needs a 256x256 icon, copied into the app files; if the
                    // icons task is absent or unresolved nothing is copied.
                    if (mainClass == "hydraulic.conveyor.defaultgui.DefaultGUI") {
                        getIconsTask()?.resolved?.let { icons ->
                            val icon256 = UserError.verifyNotNull(
                                icons.singleOrNull { it.size == 256 },
                                "When using the default GUI, an icon of size 256x256 is required."
                            )
                            shell.cp(icon256.path, options.appFilesPath / "app-icon-256.png")
                        }
                    }
                    options.guiLauncher.generate(
                        shell.dir() / options.launcherPath,
                        enhancedConfig,
                        isBinaryGraalVM
                    )
                }

                for (cli in options.cliLaunchers) {
                    cli.generate(
                        shell.dir() / options.launcherPath,
                        enhancedConfig,
                        isBinaryGraalVM
                    )
                }
            }

            // Unix filesystem metadata
            if (machine.os != Windows)
                // Permission changes apply only to non-Windows targets.
                shell.fixPermissions(options)
        }
    }

    private fun Shell.isBinaryGraalVMNativeImage(options: Options): Boolean {
        val libserver = getLibDir(options) / "server"
        // For example, a Linux target checks runtimePath/jdkOffsetPath/lib/server/libjvm.so, while
        // Windows uses bin/server/jvm.dll.
        val sharedLibPath = libserver / when (machine.os) {
            Windows -> "jvm.dll"
            Linux -> "libjvm.so"
            macOS -> "libjvm.dylib"
            else -> unreachable("Unsupported OS ${machine.os}")
        }
        sharedLibPath.verifyIsExistingFile()
        return sharedLibPath.inputStream().buffered().use {
            // Scans the whole library for the marker bytes; any match marks the runtime as a
            // GraalVM native image.
            BuffersAndStreams.findBytes(it, "__svm_version_info".toByteArray()) != -1L
        }
    }

    private fun Shell.fixPermissions(options: Options) {
        // Makes the helper executables runnable when present and removes write permission from the
        // legal directory.
        val libDir = getLibDir(options)
        (libDir / "jspawnhelper").takeIf { it.exists() }?.let { chmod(it, "+x", "") }
        (libDir / "jexec").takeIf { it.exists() }?.let { chmod(it, "+x", "") }
        (dir() / options.runtimePath / options.jdkOffsetPath / "legal").takeIf { it.exists() }
            ?.let { chmod(it, "-w", "") }
    }

    private fun Shell.handleNativeLibraries(options: Options) {
        val jvmLibDir = Files.createDirectories(getLibDir(options))

        // Compatibility level gates this step. For example, a Windows target at level 5 moves only
        // *.dll, while level 7 or above also moves *.exe.
        if (appConfig.compatibilityLevel >= 4) {
            cd(options.appFilesPath) {
                val glob = when (machine.os.vendor) {
                    "Microsoft" -> listOf("*.dll") + (if (appConfig.compatibilityLevel >= 7) listOf("*.exe") else listOf())
                    "Apple" -> listOf("*.dylib", "*.jnilib", "*.metallib")
                    else -> listOf("*.so", "*.so.*")
                }
                val matches = glob.flatMap { globPattern -> ls(globPattern) }
                Logger.debug {
                    "Moving ${matches.size} native libraries/executables to the JVM library directory " +
                            "${dir().relativize(jvmLibDir)}:\n" + matches.map { it.fileName }.bulletedList()
                }
                // Files are moved, not copied, so they no longer remain in the app files
                // directory.
                for (library in matches) mv(library, jvmLibDir)
            }
        }

        // JNI libraries extracted from JARs are copied into the same directory as the moved
        // libraries.
        val jniLibraries = processedJarsTask.result.libsForMachine(machine)
        Logger.trace { "JNI libraries: " + jniLibraries.map { it.fileName } }
        for (library in jniLibraries) {
            cp(library, jvmLibDir)
        }
    }

    private fun Shell.getLibDir(options: Options): Path =
        dir() / options.runtimePath / options.jdkOffsetPath / if (machine.os == Windows) "bin" else "lib"

    private fun Shell.copyJDK(options: Options) {
        val jdk = jvmTask.result
        // bundleRoot is preferred when present, otherwise the JDK path is copied.
        val src = jdk.bundleRoot ?: jdk.path!!
        cp(src, dir() / options.runtimePath)
    }

    private fun Shell.copyAppFiles(options: Options) {
        cd(options.appFilesPath) {
            for (jar in processedJarsTask.result.jars) {
                // JARs already linked into the runtime by jlink are skipped so they are not
                // shipped twice.
                if (jvmTask.useJLink && jar in jvmTask.modulePathsToLinkIn)
                    Logger.debug { "Skipping JAR because it's been jlinked in: $jar" }
                else
                    cp(jar, ".")
            }

            if (!jvmTask.useJLink) {
                val (launcherJar, controlJar) = jvmTask.launcherAndControlJARs
                cp(launcherJar, "conveyor-modules/hydraulic.conveyor.launcher.jar")
                cp(controlJar, "conveyor-modules/dev.hydraulic.conveyor.control.jar")
            }

            // The remap applies only to copying the configured inputs and is reset afterwards so
            // later copies through this shell are unaffected.
            copyOptions.remapSpec = RemapSpec("-*.jar")
            cp(baseConfiguredInputs.result, ".")
            copyOptions.remapSpec = null
        }
    }
}
