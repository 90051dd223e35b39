/*
 * Adds the Debian-specific parts of a Linux package image on top of the generic layout produced by
 * the superclass. build runs the superclass first, which returns the script variables. It then
 * opens a shell on the image root and, if apt support is enabled, writes the apt key and source.
 * Next it derives shared-library dependencies by querying a Debian index, and writes
 * DEBIAN/control, the maintainer scripts and conffiles. The control text is also kept in
 * controlFile, which can only be read after build has run.
 */
package hydraulic.conveyor.linux

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.progress4j.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.models.Icon
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.relativeTo
import org.tinylog.kotlin.Logger

/**
 * Suite directory named in the generated apt source for NESTED support; FLAT uses "." instead.
 */
const val APT_SUBDIRECTORY_NAME = "debian"

/**
 * Builds a folder laid out like a standard Linux OS image, with apt/dpkg-related additions.
 */
class DebianPackageContentsBuilder(
    private val fsRoot: Path,
    config: LinuxPackageContentsBuilder.ConfigAccess,
    files: Path,
    private val progress: ProgressReport.Tracker,
    private val cpu: CPUArchitecture,
    private val debianIndex: DebianIndexAccess,
    icons: List<Icon>,
    private val aptSupport: AptSupport
) : LinuxPackageContentsBuilder(config, files, icons) {

    /**
     * Assigned by writeControlFile during build; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controlFile: String

    override fun build(fsRoot: Path): Map<String, String?> {
        // The superclass lays out the files and returns variables that are later substituted into
        // maintainer scripts as %NAME% placeholders.
        val packageScriptVars = super.build(fsRoot)
        Shell.at(fsRoot).use { shell ->
            if (aptSupport != AptSupport.NONE)
                // Apt files are written before the control file, so they are counted in the
                // Installed-Size that writeControlFile measures with du.
                createAptFiles(shell)
            createDebianControlFiles(
                shell, progress, packageScriptVars
            )
        }
        return packageScriptVars
    }

    private fun createAptFiles(shell: Shell) {
        check(aptSupport != AptSupport.NONE)

        val path = "etc/apt/trusted.gpg.d/${config.longFsname}.asc"
        // The key is made world-readable, and the same path with a leading slash becomes the
        // Signed-By value below.
        shell.write(path, config.pgpSigner.publicKeyText).let { shell.chmod(it, "rw-r--r--", "") }

        val repoBaseURL = config.repoBaseURL.toString()
        // The base URL must end in "/", since the suite path is appended to it relative to the
        // base; without one this fails with IllegalStateException.
        check(repoBaseURL.endsWith('/'))

        // deb822 stanza whose Suites value ends in "/", so apt treats it as an exact path with no
        // Components: "./" for FLAT, "debian/" for NESTED.
        val contents = """
            Types: deb
            URIs: ${config.repoBaseURL}
            Suites: ${if (aptSupport == AptSupport.FLAT) "." else APT_SUBDIRECTORY_NAME}/
            Signed-By: /$path
        """.trimIndent()
        shell.write("etc/apt/sources.list.d/${config.longFsname}.sources", contents)
            .let { shell.chmod(it, "rw-r--r--", "") }
    }

    private fun createDebianControlFiles(
        shell: Shell,
        tracker: ProgressReport.Tracker,
        packageScriptVars: Map<String, String?>
    ) {
        val dependencies = calculateDependencies(tracker, shell.dir())
        writeControlFile(shell, dependencies)
        // Only scripts the config supplies are written; a null script is skipped by continue.
        for (filename in listOf("postinst", "postrm", "preinst", "prerm")) {
            val scriptText = config.linux.debianPackageScript(filename) ?: continue
            writePackageScripts(shell, packageScriptVars, filename, scriptText)
        }
        writeConfFiles(shell, packageScriptVars["NGINX_CONFIG_FILE"], packageScriptVars["APACHE_CONFIG_FILE"])
    }

    private fun writeConfFiles(shell: Shell, nginxConfig: String?, apacheConfig: String?) {
        val anyExistingContent = mutableListOf<String>()
        if (config.linux.confDir != null) {
            // The conf directory is resolved inside the image under installPath.
            val confDir = with(shell) { fsRoot / installPath / config.linux.confDir!! }
            if (Files.exists(confDir)) {
                Files.walk(confDir).use { stream ->
                    stream.filter { Files.isRegularFile(it) }.map { it.relativeTo(fsRoot).toString() } .toList().let {
                        anyExistingContent += it
                    }
                }
            } else {
                // A missing directory is only tolerated for the default "conf" name.
                if (config.linux.confDir != "conf")
                    throw UserError("Requested conf files directory ${config.linux.confDir} does not exist.")
            }
        }

        // Web server config files generated by the superclass are also registered as conffiles.
        nginxConfig?.let { anyExistingContent += (nginxDir + it) }
        apacheConfig?.let { anyExistingContent += (apacheDir + it) }

        // conffiles is only written when something was found; each entry gets one line with a
        // leading "/".
        if (anyExistingContent.isNotEmpty())
            writeDebianFile(shell, "conffiles", anyExistingContent.joinToString(
                separator = "\n",
                transform = { "/$it" }
            ))
    }

    /**
     * Scans the tree for needed shared libraries, maps the libc family to libc6 and looks the rest
     * up in a Debian file index. It returns Debian dependency strings and warns about libraries
     * that could not be resolved.
     */
    private fun calculateDependencies(tracker: ProgressReport.Tracker, dir: Path): Set<String> {
        val deps = HashSet<String>()

        val depSet = findDSODependencies(tracker, dir)

        // Group dependents by the library they depend on
        val librariesToDependees = depSet.groupBy { it.dependsOn }
            .mapValues { it.value.map { qr -> qr.library } }
            .toMutableMap()
        Logger.trace { "Libraries to dependees:\n" + librariesToDependees.entries.bulletedList { (library, dependees) ->
            "$library: ${dependees.toSet().joinToString()}"
        } }

        // Commonly seen libraries that are provided by libc6.
        for (base in listOf(
            "libc.so.6",
            "libdl.so.2",
            "librt.so.1",
            "libpthread.so.0",
            "libm.so.6",
            "ld-linux-x86-64.so.2"
        )) {
            // remove returns non-null only if some file needs the library; deps is a set, so libc6
            // is added at most once.
            if (librariesToDependees.remove(base) != null) {
                deps.add("libc6")
            }
        }
        // If every need was met by libc6, the index scan is skipped.
        if (librariesToDependees.isEmpty()) {
            return deps
        }

        // Candidate locations of the remaining libraries inside Debian packages
        val paths = mutableListOf<String>()
        for (library in librariesToDependees.keys) {
            val archStr = when (cpu) {
                CPUArchitectures.AMD64 -> "x86_64"
                CPUArchitectures.AARCH64 -> "aarch64"
                CPUArchitectures.X86 -> "i386"
                else -> throw IllegalStateException("Unknown CPU architecture $cpu")
            }
            // Each library gets two candidate paths; for example libz.so.1 on AMD64 gives
            // lib/x86_64-linux-gnu/libz.so.1 and usr/lib/x86_64-linux-gnu/libz.so.1.
            paths.add("lib/${archStr}-linux-gnu/${library}")
            paths.add("usr/lib/${archStr}-linux-gnu/${library}")
        }

        val pathsSet = paths.toSet()
        val scanStart = System.nanoTime()
        val queryResults = try {
            // Returns the matched paths, each mapped to the index entries that contain it.
            debianIndex.scan(pathsSet, progress)
        } finally {
            // Nanoseconds are converted to milliseconds; the trace is skipped if the clock yields
            // a negative difference.
            val elapsed = (System.nanoTime() - scanStart) / 1000000
            if (elapsed >= 0)
                Logger.trace { "Index scan [finished, took $elapsed msec]" }
        }

        // Group by file name and prefer the shortest path i.e. /lib before /usr/lib
        val filenamesToPaths = queryResults.keys
            .groupBy { it.substringAfterLast('/') }
            .toList()
            .map { (filename, paths) -> filename to paths.sortedBy { it.length } }
            .onEach {
                if (it.second.size > 1)
                    Logger.trace { "More than one library with the same name for dependency calculation, " +
                            "assuming the first/shortest: ${it.second.joinToString()}" }
            }
            .map { (filename, paths) -> filename to paths.first() }
            .toMap()

        Logger.trace { "File names to shortest paths:\n" + filenamesToPaths.entries.bulletedList { (k, v) -> "$k = $v"  } }

        // Map file names -> packages
        val filenamesToPkgs = filenamesToPaths.mapValues { path ->
            val pkgs = queryResults[path.value]!!
            // Each entry keeps only the text after its last "/", and the entries are joined as
            // Debian alternatives; for example "a/p1" and "b/p2" become "p1 | p2".
            pkgs.joinToString(" | ", transform = { it.split('/').last() })
        }

        // Remove "resolved" libraries
        filenamesToPkgs.keys.forEach { librariesToDependees.remove(it) }

        for ((k, v) in librariesToDependees) {
            // Libraries listed in ignoreDanglingDependencies stay unresolved without a warning.
            if (!config.linux.ignoreDanglingDependencies.contains(k)) {
                PrintUtils.printWarning("Library $k required by ${v.joinToString()} isn't in inputs nor any known package, " +
                        "no dependency will be added.")
            }
        }

        // toSet merges identical alternative strings produced for different libraries.
        deps.addAll(filenamesToPkgs.values.toSet())
        Logger.trace { "Results:\n" + deps.bulletedList() }
        return deps
    }

    private fun writeControlFile(shell: Shell, dependencies: Set<String>) {
        val vars = mutableMapOf(
            "Version" to config.versionString,
            "Installed-Size" to (shell.du(fsRoot, hardLinkDiskUsageMode = Shell.HardLinkDiskUsageMode.INCLUDED) / 1024).toString(),
            "Built-With" to "Hydraulic Conveyor",
            "Architecture" to cpu.dpkgName
        )
        // The config builds the final text from these fields plus the dependency list.
        val controlFileText = config.linux.debianControlFile(vars, dependencies.toList())
        writeDebianFile(shell, "control", controlFileText)
        controlFile = controlFileText
    }

    private fun writeDebianFile(shell: Shell, name: String, content: String): Path {
        // Uses the constructor's fsRoot, not the build parameter.
        val debianDir = with(shell) { fsRoot / "DEBIAN" }
        // Indentation is stripped and exactly one trailing newline is added.
        return (content.trimIndent() + "\n").let {
            shell.write(with(shell) { debianDir / name }, it)
        }.also {
            // Every DEBIAN file, control and conffiles included, gets r-xr-xr-x.
            shell.chmod(it, "r-xr-xr-x", "")
        }
    }

    private fun writePackageScripts(
        shell: Shell,
        vars: Map<String, String?>,
        scriptName: String,
        script: String
    ) {
        var contents = script.trimIndent().trim() + "\n"
        // The shebang is checked on the raw script, before placeholders are replaced.
        UserError.verify(contents.startsWith("#!"), "Package script $scriptName doesn't start with a shebang line.")
        // Each %KEY% is replaced and null values become empty; placeholders with no matching
        // variable stay as written.
        for ((k, v) in vars) contents = contents.replace("%$k%", v ?: "")
        writeDebianFile(shell, scriptName, contents)
    }

    enum class AptSupport {
        /** No apt repository files are installed. */
        NONE,
        /** Installs the signing key and an apt source pointing at the repository root as a flat repository. */
        FLAT,
        /** Installs the signing key and an apt source pointing at the debian/ suite of the repository. */
        NESTED
    }
}
