/*
 * For one target machine, the task downloads the matching Electron release zip and registers remap
 * rules that shape it into the app layout. Before the layout is built, it checks that the inputs
 * hold a package.json whose "main" file exists, either in the input directory or inside an input
 * app.asar. calculateImports runs the config checks and registers the download, and build runs the
 * input checks before handing over to the superclass. The top-level Shell.moveOrBuildASAR prepares
 * the packaged app directory. It moves a prebuilt app.asar into place, or it optionally prunes dev
 * dependencies and packs the directory with @electron/asar, with the two private helpers checking
 * for symbolic links first.
 */
package hydraulic.conveyor.tasks.electron

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.ConveyorLayoutTreeTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import dev.progress4j.api.ProgressReport
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.kotlin.utils.text.bulletedList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.absolutePathString
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

/**
 * One instance exists per machine: its OS and CPU pick the Electron archive and remap rules, and
 * baseConfiguredInputs supplies the directory that build checks.
 */
@MachineScope
class ElectronTask(build: ConveyorBuildContext, private val machine: Machine, appConfig: AppConfig, private val baseConfiguredInputs: BaseConfiguredInputsTask) : ConveyorLayoutTreeTask(build, 10) {
    val config = appConfig.electron
    private val appDisplayName = appConfig.displayName
    private val fsname = appConfig.fsname
    /**
     * True only when the config has the path internal.electron-stdlib-imported, and
     * calculateImports refuses to continue without it.
     */
    private val stdlibWasImported = appConfig.outerConfig.hasPath("internal.electron-stdlib-imported")
    /**
     * A null version marks a non-Electron app: getTaskUnavailability then reports the task as
     * disabled by app.electron.version, and calculateImports returns at once.
     */
    private val isElectronApp = config.version != null

    /**
     * check throws IllegalStateException for a non-Electron app, so callers must only reach this
     * after isElectronApp is known to be true.
     */
    fun getElectronVersion(): String {
        check(isElectronApp)
        return config.version!!
    }

    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        val disabled = BuildTask.DisabledByConfiguration("app.electron.version")
        return if (config.version == null) disabled else null
    }

    /**
     * Gives the OS token used in the release file name; on macOS it comes from
     * config.macDistribution instead of a fixed string.
     */
    private fun getElectronOS(): String {
        return when (machine.os) {
            OperatingSystems.macOS -> config.macDistribution
            OperatingSystems.Windows -> "win32"
            OperatingSystems.Linux -> "linux"
            else -> unreachable("Unsupported Electron operating system ${machine.os}")
        }
    }

    /**
     * Gives the CPU token in the release file name, for example AMD64 gives "x64"; any other
     * architecture goes to unreachable.
     */
    private fun getElectronCPU(): String {
        return when (machine.cpu) {
            CPUArchitectures.AMD64 -> "x64"
            CPUArchitectures.AARCH64 -> "arm64"
            else -> unreachable("Unsupported Electron CPU architecture ${machine.cpu}")
        }
    }

    /**
     * On macOS the rules drop the Squirrel framework, map Electron.app/Contents to Contents and
     * end with "-**". On Windows and Linux they drop resources/default_app.asar and rename the
     * executable after the display name or fsname. Unlike getElectronOS, an unsupported OS here
     * throws a UserError.
     */
    private fun getRemap(): List<String> {
        return when (machine.os) {
            OperatingSystems.macOS -> listOf(
                "-Electron.app/Contents/Frameworks/Squirrel.framework/**",
                "Electron.app/Contents/** -> Contents",
                "-**"
            )
            OperatingSystems.Windows -> listOf("-resources/default_app.asar", "electron.exe -> $appDisplayName.exe")
            OperatingSystems.Linux -> listOf("-resources/default_app.asar", "electron -> $fsname")
            else -> throw UserError("Unsupported operating system for Electron apps:" + machine.os.displayName)
        }
    }

    /**
     * The checks must pass before importURL runs, because getElectronVersion's value is built into
     * the download URL.
     */
    override fun calculateImports() {
        if (!isElectronApp) return

        UserError.verify(stdlibWasImported, "Electron not configured correctly. You must have 'include required(\"/stdlib/electron/electron.conf\")' in your config at the top level to use Electron.")
        // Kotlin's matches needs the whole string to fit, so "28.1.0" passes while "^28.1.0" or
        // "28.1.0-beta.1" fail with this error.
        UserError.verify(
            versionRegex matches getElectronVersion(),
            "You must set a specific Electron version (currently set to \"${getElectronVersion()}\") for use with Conveyor; " +
                    "semver version ranges aren't supported. " +
                    "The simplest way to do this is to include your `package-lock.json` file in the config. See https://docs.example/redir/electron-version for details."
        )
        // With version 28.1.0 on Linux AMD64, this resolves
        // "v28.1.0/electron-v28.1.0-linux-x64.zip" against downloadBaseURL.
        importURL(
            config.downloadBaseURL.resolve("v${getElectronVersion()}/electron-v${getElectronVersion()}-${getElectronOS()}-${getElectronCPU()}.zip"),
            remap = getRemap()
        )
    }

    /**
     * A missing file and any parse failure both end as a UserError, and the parse error is kept as
     * the cause.
     */
    private fun readPackageJson(dir: Path): JsonElement {
        val file = dir / "package.json"
        UserError.verify(file.exists(), "Electron requires file 'package.json' to be included at the root of your inputs.")
        val text = file.readText()
        try {
            return Json.parseToJsonElement(text)
        } catch (e: Exception) {
            throw UserError("Failed to parse 'package.json'", e)
        }
    }

    private fun validateApp(dir: Path) {
        val entryPointNameElement = readPackageJson(dir).jsonObject["main"]
        // A missing "main" key gives a UserError; the entry is then resolved relative to dir, not
        // to the working directory.
        val entryPointName = entryPointNameElement?.jsonPrimitive?.content ?: throw UserError("Could not find \"main\" entry in 'package.json'")
        UserError.verify(
            (dir / entryPointName).exists(),
            "Could not find file '${entryPointName}', which is defined as the \"main\" entry point in 'package.json'. Did you forget to include it into your inputs?"
        )
    }

    /**
     * An app.asar at the input root takes precedence over checking the directory itself, and both
     * checks run before super.build so bad inputs stop the build early.
     */
    override fun build(shell: Shell) {
        val inputAsarFile: Path = (baseConfiguredInputs.result / "app.asar")
        if (inputAsarFile.exists()) {
            validateAsarFile(shell, inputAsarFile)
        } else {
            validateApp(baseConfiguredInputs.result)
        }

        super.build(shell)
    }

    // Unpacks the archive into a temporary directory and checks it like an unpacked app.
    private fun validateAsarFile(shell: Shell, appAsar: Path) {
        // Only SubprocessFailed is turned into a one-time warning; a UserError from validateApp
        // inside the block still ends the build.
        try {
            val tmpDir: Path = shell.mktmp()
            shell.cd(tmpDir) {
                val extractPath = shell.path("contents")
                // The extraction runs through npx inside NPXRunner.with, which is given the build
                // cache and the @electron/asar package name.
                NPXRunner.with(buildContext.cache, arrayOf("@electron/asar")) {
                    shell(shell.npx("@electron/asar e '${appAsar.toAbsolutePath()}' '${extractPath.toAbsolutePath()}'"))
                }

                validateApp(extractPath)
            }
        } catch (e: SubprocessFailed) {
            PrintUtils.warnOnce("Unable to validate contents of 'app.asar': " + e.localizedMessage)
        }
    }

    companion object {
        /**
         * Three dot-separated digit groups with nothing else around them.
         */
        private val versionRegex = Regex("""\d+\.\d+\.\d+""")
    }
}

/**
 * The steps run in a fixed order: move a prebuilt app.asar, check for linked modules, prune, check
 * for any symlinks, and finally pack. Each early return leaves app/ in place as an unpacked
 * directory.
 */
fun Shell.moveOrBuildASAR(buildContext: BuildContext, config: ElectronConfig, baseDirectory: String) {
    val appDir = path("$baseDirectory/app")

    // Check if the user has already generated an app.asar file, and if so, move it to the
    // correct location.
    val possibleASAR = appDir / "app.asar"
    // A prebuilt app.asar ends the function here, so pruning and packing are skipped even if the
    // config asks for them.
    if (possibleASAR.isRegularFile()) {
        // Move it to the base directory.
        mv(possibleASAR, baseDirectory)
        // Also move the unpacked directory, if there is one.
        val possibleUnpacked = (appDir / "app.asar.unpacked").takeIf { it.isDirectory() }
        if (possibleUnpacked != null)
            mv(possibleUnpacked, "$baseDirectory/app.asar.unpacked")

        // Remove the app dir if nothing is left in it.
        if (appDir.ls().isEmpty()) rm(appDir)
        return
    }

    // Nothing to do if none of our features require building an ASAR.
    if (!config.prune && config.asar == null) {
        Logger.debug("Pruning and ASAR building are disabled.")
        return
    }

    // Check if the user has set up node_modules in symbolic-link mode. If so, complain.
    if ((appDir / "node_modules").isDirectory()) {
        // Only a UserError, meaning a linked dependency or a missing npm, stops the build; any
        // other failure of the check becomes a warning.
        try {
            checkForModuleSymlinks(appDir)
        } catch (e: Exception) {
            if (e is UserError) throw e
            PrintUtils.printWarning("Unable to check node_modules for symlink nodes: ${e.message}")
        }

        // Prune the app down to just prod deps if that was requested in the config file.
        if (config.prune) {
            // The finally block reports completion even when pruning fails, so the indeterminate
            // progress entry is always closed.
            val tracker = progressTracker
            try {
                tracker?.report(ProgressReport.createIndeterminate("Pruning dev only nodes"))
                cd(appDir) {
                    try {
                        invoke("npm prune --install-links --omit=dev >log:info")
                    } catch (e: SubprocessFailed) {
                        // A failed npm run becomes a UserError carrying the subprocess message, or
                        // a fixed text when that message is null.
                        throw UserError(e.message ?: "Failed to prune dev nodes.")
                    }
                }
            } finally {
                tracker?.report(ProgressReport.create("Pruning dev only nodes", 1, 1))
            }
        }
    }

    // Check for any other symlinks. If there are any then we complain again and opt out of generating an ASAR,
    // as the ASAR process can only handle real files.
    if (checkForSymlinks(appDir)) return

    // Generate an ASAR file.
    val asar = config.asar ?: return

    // We have to install the asar executable first.
    NPXRunner.with(buildContext.cache, arrayOf("@electron/asar@${asar.version}")) {
        // The flags are single-quoted so glob characters reach asar unexpanded by the shell.
        val flags = mutableListOf<String>()
        asar.ordering?.let {
            flags += "'--ordering=${it.absolutePathString()}'"
        }
        if (asar.unpack.isNotEmpty()) {
            flags += "--unpack"
            // One pattern is passed as is, and several are brace-joined; for example, ["*.node",
            // "*.dll"] becomes '{*.node,*.dll}'.
            flags += "'${if (asar.unpack.size==1) asar.unpack.single() else asar.unpack.joinToString(",", "{", "}")}'"
        }
        if (asar.unpackDir.isNotEmpty()) {
            flags += "--unpack-dir"
            flags += "'${if (asar.unpackDir.size==1) asar.unpackDir.single() else asar.unpackDir.joinToString(",", "{", "}")}'"
        }
        val flagsStr = flags.joinToString(" ")

        val tracker = progressTracker
        try {
            tracker?.report(ProgressReport.createIndeterminate("Generating app.asar"))
            try {
                // Packs app/ into baseDirectory/app.asar and logs the resulting directory listing;
                // the tracker reports completion in the finally block whether or not packing
                // succeeds.
                invoke(npx("@electron/asar p $flagsStr '${appDir}' '$baseDirectory/app.asar'"))
                Logger.info { ls(baseDirectory).bulletedList() }
            } catch (e: SubprocessFailed) {
                throw UserError(e.message ?: "Failed to generate app.asar")
            }
        } finally {
            tracker?.report(ProgressReport.create("Generating app.asar", 1, 1))
        }

        // Take the pre-asar directory out of the build (or the asar task will re-pack it).
        rm(appDir)
    }
}

/**
 * Fails with a [UserError] if any production dependency in [appDir] is installed as a symbolic link (a local
 * dependency reference), and warns if the installed npm is older than version 7.
 */
private fun Shell.checkForModuleSymlinks(appDir: Path) {
    // Everything runs inside appDir, so the npm commands and the relative package-lock.json path
    // refer to the app's own project.
    cd(appDir) {
        // A UserError is rethrown unchanged, a SubprocessFailed becomes a UserError asking whether
        // npm is installed, and anything else is rethrown.
        val version = try {
            (invoke("npm --version >return:string") as String).trim()
        } catch (e: Throwable) {
            if (e is UserError) throw e
            if (e is SubprocessFailed) {
                throw UserError("Unable to determine the installed version of NPM. Do you have it installed?", e)
            }
            throw e
        }
        // For "10.2.4" the major version is 10; text that does not parse counts as 0, which also
        // triggers the warning.
        val major = version.substringBefore(".").toIntOrNull() ?: 0
        if (major < 7) {
            PrintUtils.warnOnce("You seem to be using an unsupported version of npm ($version). Consider upgrading to a newer version.")
        }

        // `npm ls --package-lock-only` needs a lock file, so generate a temporary one if it's missing.
        val lockFile = path("package-lock.json")
        // Remembered so that the finally block deletes only a lock file this function created.
        val lockFileExists = lockFile.exists()
        if (!lockFileExists) {
            invoke("npm --silent i --package-lock-only")
        }
        try {
            @Suppress("UNCHECKED_CAST")
            val localDependencies = invoke("npm ls --link --parseable --omit=dev --package-lock-only >return:lines") as List<String>
            // The first line is the project root; the rest are linked production dependencies. For
            // example, with root "/p", the line "/p/node_modules/foo" becomes "foo".
            val basePath = localDependencies.first()
            val deps = localDependencies.drop(1).map { dep -> dep.removePrefix(basePath).replace("\\", "/").removePrefix("/node_modules/") }
            if (deps.isNotEmpty()) {
                throw UserError("Nodes set as symbolic links are not supported. You can use `npm i --install-links` to install those nodes as regular dependencies:\n${deps.bulletedList()}")
            }
        } finally {
            if (!lockFileExists)
                rm("package-lock.json")
        }
    }
}

/**
 * Returns true when anything under appDir is a symbolic link, after warning once with their paths
 * relative to appDir; the caller then skips ASAR generation.
 */
private fun Shell.checkForSymlinks(appDir: Path): Boolean {
    // A concurrent collection is used because the app dir is walked in parallel.
    val symlinks = ConcurrentLinkedQueue<Path>()
    appDir.parallelWalk { file ->
        if (file.isSymbolicLink()) symlinks.add(file.relativeTo(appDir))
    }
    return if (symlinks.isNotEmpty()) {
        PrintUtils.warnOnce("The following files are symbolic links, disabling ASAR generation (your package may not work properly when installed):\n" +
            "${symlinks.bulletedList()}\n\nCheck that `app.electron.prune = true`")
        true
    } else {
        false
    }
}
