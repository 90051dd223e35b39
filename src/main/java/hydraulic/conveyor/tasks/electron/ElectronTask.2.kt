package hydraulic.conveyor.tasks.electron

import dev.progress4j.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.BuildContext
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

fun Shell.moveOrBuildASAR(buildContext: BuildContext, config: ElectronConfig, baseDirectory: String) {
    val appDir = path("$baseDirectory/app")

    // Check if the user has already generated an app.asar file, and if so, move it to the
    // correct location.
    val possibleASAR = appDir / "app.asar"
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
        try {
            checkForModuleSymlinks(appDir)
        } catch (e: Exception) {
            PrintUtils.printWarning("Unable to check node_modules for symlink nodes: ${e.message}")
        }

        // Prune the app down to just prod deps if that was requested in the config file.
        if (config.prune) {
            val tracker = progressTracker
            try {
                tracker?.report(ProgressReport.createIndeterminate("Pruning dev only nodes"))
                cd(appDir) {
                    try {
                        invoke("npm prune --install-links --omit=dev >log:info")
                    } catch (e: SubprocessFailed) {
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
        val flags = mutableListOf<String>()
        asar.ordering?.let {
            flags += "'--ordering=${it.absolutePathString()}'"
        }
        if (asar.unpack.isNotEmpty()) {
            flags += "--unpack"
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
                invoke(npx("@electron/asar p $flagsStr '${appDir}' '$baseDirectory/app.asar'"))
                Logger.info { bulletedList(ls(baseDirectory)) }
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
    cd(appDir) {
        val version = try {
            (invoke("npm --version >return:string") as String).trim()
        } catch (e: Throwable) {
            if (e is UserError) throw e
            if (e is SubprocessFailed) {
                throw UserError("Unable to determine the installed version of NPM. Do you have it installed?", e)
            }
            throw e
        }
        val major = version.substringBefore(".").toIntOrNull() ?: 0
        if (major < 7) {
            PrintUtils.warnOnce("You seem to be using an unsupported version of npm ($version). Consider upgrading to a newer version.")
        }

        // `npm ls --package-lock-only` needs a lock file, so generate a temporary one if it's missing.
        val lockFile = path("package-lock.json")
        val lockFileExists = lockFile.exists()
        if (!lockFileExists) {
            invoke("npm --silent i --package-lock-only")
        }
        @Suppress("UNCHECKED_CAST")
        val localDependencies = invoke("npm ls --link --parseable --omit=dev --package-lock-only >return:lines") as List<String>
        val basePath = localDependencies.first()
        val deps = localDependencies.drop(1).map { dep -> dep.removePrefix(basePath).replace("\\", "/").removePrefix("/node_modules/") }
        if (deps.isNotEmpty()) {
            throw UserError("Nodes set as symbolic links are not supported. You can use `npm i --install-links` to install those nodes as regular dependencies:\n${bulletedList(deps)}")
        }
        if (!lockFileExists)
            rm("package-lock.json")
    }
}

private fun Shell.checkForSymlinks(appDir: Path): Boolean {
    // A concurrent collection is used because the app dir is walked in parallel.
    val symlinks = ConcurrentLinkedQueue<Path>()
    appDir.parallelWalk { file ->
        if (file.isSymbolicLink()) symlinks += file.relativeTo(appDir)
    }
    return if (symlinks.isNotEmpty()) {
        PrintUtils.warnOnce("The following files are symbolic links, disabling ASAR generation (your package may not work properly when installed):\n" +
            "${bulletedList(symlinks)}\n\nCheck that `app.electron.prune = true`")
        true
    } else {
        false
    }
}
