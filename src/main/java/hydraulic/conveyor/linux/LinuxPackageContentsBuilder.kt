/*
 * Lays out a Linux package's file tree under a given root, and finds the shared libraries its ELF
 * files need from outside the package. build copies the app files into the install path and
 * deletes ELF files built for other systems. It marks bin entries executable and, when icons
 * exist, writes desktop, MIME, icon and AppStream files. It then writes systemd units and nginx or
 * Apache site configs, adds symlinks and removes group write permission. findDSODependencies walks
 * a tree, keeps the ELF files that classify as Linux, and reads each one's needed libraries with
 * progress reporting. All settings come through ConfigAccess; subclasses may override build and
 * createSymLinks.
 */
package hydraulic.conveyor.linux

import com.typesafe.config.Config
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.CPUArchitectures
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressEmitter

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAsINIFile
import hydraulic.conveyor.config.models.Icon
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.HTTPServerConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.cryptography.PGPClearSigner
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError
import hydraulic.utils.os.CurrentOperatingSystem

import java.net.URI
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.notExists

import net.fornwall.jelf.ElfFile

import org.tinylog.kotlin.Logger

open class LinuxPackageContentsBuilder(
    protected val config: ConfigAccess,
    private val files: Path,
    private val icons: List<Icon>
) {
    /**
     * Lazily turns the absolute prefix into a path relative to the package root, e.g. "/usr"
     * becomes "usr". check throws IllegalStateException when the value does not start with '/',
     * and an empty value fails on get(0).
     */
    protected val prefix: String by lazy {
        config.prefix.apply {
            check(get(0) == '/')
        }.drop(1)
    }
    /**
     * Same rule as prefix: "/opt/app" becomes "opt/app", so the result can be joined under the
     * root with dir() / installPath.
     */
    protected val installPath: String by lazy {
        config.installPath.apply {
            check(get(0) == '/')
        }.drop(1)
    }
    /**
     * Relative to the package root. maybeRelocateConf creates a symlink at this path when a conf
     * directory exists.
     */
    private val etcPathRelative: String by lazy {
        "etc/" + config.longFsnameDir
    }
    /**
     * Relative to the package root, like apacheDir below; createNginxConfig writes the site file
     * here.
     */
    protected val nginxDir: String by lazy {
        "etc/nginx/sites-available/"
    }
    protected val apacheDir: String by lazy {
        "etc/apache2/sites-available/"
    }

    /**
     * Returns a map with the keys SERVICE_NAMES, NGINX_CONFIG_FILE and APACHE_CONFIG_FILE. A value
     * is null when that kind of file was not written. The Shell is closed by use on return or on
     * error.
     */
    open fun build(fsRoot: Path): Map<String, String?> {
        Shell.at(fsRoot).use { shell ->
            with(shell) {
                val appPath = (dir() / fsRoot / installPath).createDirectories()
                cp(files, appPath)
                // Runs right after the copy, so it only touches the copied app tree. It runs
                // before the chmod, so deleted files are never made executable.
                deleteNonLinuxFiles(appPath)
                markBinariesAsExecutable(appPath)
                if(icons.isNotEmpty()) maybeCreateDesktopMetadata()
                val buildResult = hashMapOf<String, String?>()
                buildResult["SERVICE_NAMES"] = createServiceUnits()
                buildResult["NGINX_CONFIG_FILE"] = createNginxConfig()
                buildResult["APACHE_CONFIG_FILE"] = createApacheConfig()

                // Runs after the service, nginx and Apache files are written, so a requested
                // symlink can replace any of them; addExtraRequestedSymlinks deletes an existing
                // entry with a warning.
                createSymLinks()

                // Set after the links exist, so the chmod below changes the links themselves
                // rather than reaching through them to their targets.
                symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
                Logger.debug {"Setting permissions in ${dir()}"}
                chmod(".", "g-w", "g-w")
                return buildResult
            }
        }
    }

    /**
     * Returns ELF for an ELF file whose flavor is unknown, linux or linux-muslc. Returns SCRIPT
     * for a file starting with "#!". Anything else, and any file shorter than two bytes, gives
     * null. An ELF file of another flavor falls through to the shebang test; the ELF magic begins
     * with 0x7F, so it yields null.
     */
    private fun isExecutableOnLinux(path: Path): LinuxExecutable? {
        if (!path.isRegularFile()) return null
        if (ElfDetector.isElf(path)) {
            when (ElfDetector(path).getUnixFlavor()) {
                "unknown", "linux", "linux-muslc" -> return LinuxExecutable.ELF
            }
        }
        // Check for shebang.
        // Get the first two bytes of the file.
        val firstTwo = Files.newInputStream(path).use { it.readNBytes(2) }
        if (firstTwo.size < 2) return null
        if (firstTwo[0] == '#'.code.toByte() && firstTwo[1] == '!'.code.toByte())
            return LinuxExecutable.SCRIPT
        return null
    }

    private enum class LinuxExecutable {
        ELF, SCRIPT
    }

    /**
     * Adds +x to every entry listed in bin without classifying it. A missing bin directory is a
     * no-op.
     */
    private fun Shell.markBinariesAsExecutable(appPath: Path) {
        if (path("$appPath/bin").notExists()) return
        for (p in ls("$appPath/bin"))
            chmod(p, "+x", "")
    }

    /**
     * Deletes only ELF files that isExecutableOnLinux rejects, so scripts and non-ELF data stay. A
     * detection exception is logged and the file is kept. use closes the walk stream.
     */
    private fun deleteNonLinuxFiles(dir: Path) {
        Files.walk(dir).use { paths ->
            paths
                .filter {
                    try {
                        ElfDetector.isElf(it) && isExecutableOnLinux(it) == null
                    } catch (e: Exception) {
                        Logger.error(e, "ELF detection failure whilst attempting to examine $it")
                        false
                    }
                }
                .forEach {
                    Logger.debug("Deleting ELF file ${it.fileName} because it is not intended for Linux")
                    it.deleteExisting()
                }
        }
    }

    private fun Shell.maybeCreateDesktopMetadata() {
        if (icons.isEmpty()) return

        var desktopFile: Config = config.linux.desktopFile

        // Gathers the MIME type of each file association so it is merged into the desktop entry's
        // MimeType key below.
        val explicitMimeTypes = mutableSetOf<String>()
        if (config.linux.fileAssociations.isNotEmpty()) {
            // Writes one shared-mime-info XML file, named longFsname.xml, with one mime-type
            // element per association and one glob per extension, e.g. extensions foo and bar give
            // *.foo and *.bar.
            write(
                dir() / prefix / "share" / "mime" / "packages" / (config.longFsname + ".xml"),
                """
                    |<?xml version="1.0" encoding="UTF-8"?>
                    |<mime-info xmlns="http://www.freedesktop.org/standards/shared-mime-info">
                    |%s
                    |</mime-info>
                   """.trimMargin().format(
                    config.linux.fileAssociations.joinToString("\n") { fa ->
                        // Ensure it has a mimeType we can refer to.
                        val mimeType = fa.mimeType ?: run {
                            // Example: rdnsName "com.acme.app" with first extension "doc" gives
                            // "application/vnd.com.acme.app.doc". first() throws if an association
                            // lists no extensions.
                            val made = "application/vnd.${config.rdnsName}.${fa.extensions.first()}"
                            PrintUtils.warnOnce("No MIME type defined for file extension(s) ${fa.extensions.joinToString(", ") { "\".$it\"" }}, using \"$made\".")
                            made
                        }
                        explicitMimeTypes.add(mimeType)
                        """
                    <mime-type type="$mimeType">
                    %s
                    </mime-type>""".trimIndent().format(fa.extensions.joinToString("\n") { """<glob pattern="*.$it"/>""" }.prependIndent("    "))
                    }.prependIndent("    ")
                )
            )

            // Ensure Exec passes the file argument when it has no field code.
            val key = """"Desktop Entry".Exec"""
            // Only done when file associations exist. An Exec without a whitespace-preceded %f,
            // %F, %u or %U gets " %f" appended, e.g. "app" becomes "app %f", while "app %U" is
            // left as is.
            if (desktopFile.hasPath(key)) {
                val exec = desktopFile.getString(key)
                val fileFieldCode = Regex("""\s%[fFuU]\b""")
                if (!fileFieldCode.containsMatchIn(exec))
                    desktopFile = desktopFile.withValue(key, ConfigValueFactory.fromAnyRef("$exec %f"))
            }
        }
        val mimeTypeKey = """"Desktop Entry".MimeType"""
        val currentDesktopMimeTypes = if (!desktopFile.hasPath(mimeTypeKey)) null else
            desktopFile.getString(mimeTypeKey)
        // Empty pieces are dropped, so a trailing ";" such as "text/plain;" gives just
        // {text/plain}.
        val currentMimeTypesList: Set<String> = currentDesktopMimeTypes?.split(";")?.filter { it.isNotEmpty() }?.toSet() ?: setOf()

        // Merge the existing MIME types with the URL scheme handlers and the file association MIME types.
        val combinedMimeTypes = (currentMimeTypesList +
                config.urlSchemes.map { "x-scheme-handler/$it" }.toSet() +
                explicitMimeTypes).sorted().joinToString(";").ifEmpty { null }

        // The union is sorted and joined with ";", and an empty union becomes null. E.g. existing
        // "text/plain;" plus URL scheme "acme" gives "text/plain;x-scheme-handler/acme". The key
        // is rewritten only when that string differs from the current one, so a reordering alone
        // also triggers a rewrite.
        if (combinedMimeTypes != currentDesktopMimeTypes)
            desktopFile = desktopFile.withValue(mimeTypeKey, ConfigValueFactory.fromAnyRef(combinedMimeTypes))

        val desktopFileEntry = ConfigAsINIFile(desktopFile, listOf("Desktop Entry"), null, false, null)
        write(
            dir() / prefix / "share" / "applications" / desktopFileEntry.fileName,
            desktopFileEntry.content.trimIndent()
        )

        // Each icon goes to hicolor/<size>x<size>/apps/<longFsname>.png, e.g. size 64 gives the
        // folder "64x64".
        for (icon in icons) {
            val size = "${icon.size}x${icon.size}"
            cp(icon.path, "${dir()}/$prefix/share/icons/hicolor/$size/apps/" + config.longFsname + ".png")
        }
        write("${dir()}/$prefix/share/metainfo/" + config.linux.appstream.fileName, config.linux.appstream.content)
    }

    /**
     * Returns null when no nginx text is configured or the HTTP port is 0. Otherwise it returns
     * only the written file name, "<longFsname>.conf".
     */
    private fun Shell.createNginxConfig(): String? {
        val nginxConf: String = config.http?.nginx ?: return null
        if(config.http?.port == 0) return null
        return write(
            dir() / nginxDir / "${config.longFsname}.conf",
            nginxConf.trimIndent()
        ).fileName.toString()
    }

    /**
     * Same rules as createNginxConfig, written under apacheDir.
     */
    private fun Shell.createApacheConfig(): String? {
        val apacheConf: String = config.http?.apache ?: return null
        if(config.http?.port == 0) return null
        return write(
            dir() / apacheDir / "${config.longFsname}.conf",
            apacheConf.trimIndent()
        ).fileName.toString()
    }

    /**
     * Writes each unit under <prefix>/lib/systemd/system. Returns their file names joined by
     * spaces, e.g. "a.service b.service", or null when there are none.
     */
    private fun Shell.createServiceUnits(): String? {
        // Put any requested service unit definitions into package systemd units folder if we found any
        if(config.linux.services.isEmpty()) return null

        val servicesDir = dir() / prefix / "lib/systemd/system"
        val fileNames = mutableListOf<String>()
        config.linux.services.forEach { serviceUnit ->
            fileNames.add(serviceUnit.fileName)
            write(servicesDir / serviceUnit.fileName, serviceUnit.content.trimIndent())
        }
        return fileNames.joinToString(" ")
    }

    /**
     * Conf relocation runs first. A requested symlink with the same destination therefore replaces
     * the relocation link, with a warning.
     */
    protected open fun Shell.createSymLinks() {
        maybeRelocateConf()
        addExtraRequestedSymlinks()
    }

    /**
     * Entries map destination to source, and a blank source is skipped. A destination starting
     * with '/' is placed under the package root; any other destination is placed under the install
     * path.
     */
    private fun Shell.addExtraRequestedSymlinks() {
        for ((destination, source) in config.linux.symlinks) {
            if(source.isBlank()) continue
            try {
                val absolute = if (destination.startsWith('/')) dir() / destination.drop(1)
                                else dir() / installPath / destination
                if(Files.exists(absolute)) {
                    PrintUtils.printWarning("An entry for the symlink $destination already exists in the working directory, deleting.")
                    rm(absolute)
                }
                // Create the parent directories if they don't exist yet.
                Files.createDirectories(absolute.parent)
                // On a Windows build host an absolute source is turned into a backslash path under
                // c:\ before the link is made; on other hosts it is used unchanged.
                val fixedSource = if(source.startsWith('/') && CurrentOperatingSystem.isRunningOnWindows()) "c:\\" + source.replace('/', '\\') else source
                Logger.debug { "Creating requested symlink $absolute -> $fixedSource" }
                Files.createSymbolicLink(absolute, Paths.get(fixedSource))
            }
            catch (e: FileAlreadyExistsException) {
                throw UserError("A requested symlink name already exists in one of the inputs: $destination")
            }
        }
    }

    /**
     * Files stay where they are. For installPath "opt/app" and confDir "conf", etc/<longFsnameDir>
     * links to "/opt/app/conf", a path valid on the installed system. Nothing is done unless that
     * directory exists in the tree.
     */
    private fun Shell.maybeRelocateConf() {
        val conf = config.linux.confDir ?: return
        val realConfDir = dir() / installPath / conf
        if (!realConfDir.isDirectory()) return
        val newDir = dir() / etcPathRelative
        newDir.parent.createDirectories()
        Files.createSymbolicLink(newDir, Paths.get("/" + installPath + "/" + conf))
    }

    protected fun findDSODependencies(tracker: ProgressReport.Tracker, fsRoot: Path): Set<Dependency> {
        val elfFiles = findELFFiles(fsRoot)
        Logger.debug { "${elfFiles.size} ELF files found: " + elfFiles.joinToString { it.fileName.toString() } }
        return readLibraryDependencies(elfFiles, tracker)
    }

    /**
     * Does not override equals, so sets of Dependency compare by identity and keep two instances
     * with the same fields.
     */
    protected class Dependency(
        /** The file name of the ELF file that has the dependency. */
        val library: String,
        /** The needed library, as named in the ELF dynamic section, like libm.so.6. */
        val dependsOn: String
    )

    /**
     * Exceptions during classification count as "not ELF" through runCatching, and scripts are
     * excluded. The walk is filtered in parallel.
     */
    private fun findELFFiles(fsRoot: Path): Set<Path> {
        return Files.walk(fsRoot).use { paths ->
            paths
                .parallel()
                .filter {
                    runCatching { isExecutableOnLinux(it) }.getOrNull() == LinuxExecutable.ELF
                }
                .toList()
                .toSet()
        }
    }

    private fun readLibraryDependencies(
        elfFiles: Set<Path>,
        tracker: ProgressReport.Tracker
    ): Set<Dependency> {
        // Returns before any progress report is created.
        if (elfFiles.isEmpty()) return emptySet()
        // Holds only file names, so an ELF file in any folder counts as inside the package.
        val inPackageFileNames: Set<String> = elfFiles.map { it.fileName.toString() }.toSet()
        val report = ProgressReport.create(
            "Reading ELF library dependencies",
            elfFiles.size.toLong()
        )
        // The emitter counts one step per ELF file read and is closed by use when the stream
        // completes or fails.
        val emitter = ProgressEmitter(report, tracker)
        return emitter.use {
            elfFiles.safeParallelStream()
                .flatMap { readLibraryDependenciesFromFile(it, inPackageFileNames).also { emitter.increment() }.stream() }
                .toList()
                .toSet()
        }
    }

    private fun readLibraryDependenciesFromFile(
        elfPath: Path,
        inPackage: Set<String>
    ): List<Dependency> {
        // The file is parsed before the arch check below, so a parse error from an ELF file for
        // another CPU still propagates.
        val cpuArch = getLinuxCPUArch(elfPath)
        val elfFile = Files.newInputStream(elfPath).use { stream -> ElfFile.from(stream) }
        // Ignore ELF objects intended for other CPUs.
        if(cpuArch == null) return emptyList()
        // A null dynamic section is treated as statically linked and gives no dependencies.
        val neededLibraries = elfFile.dynamicSection?.neededLibraries
        return if (neededLibraries != null) {
            // A needed library is dropped when any in-package file name starts with it. E.g.
            // needed "libfoo.so" matches the file "libfoo.so.1", but needed "libfoo.so.1" does not
            // match the file "libfoo.so".
            val dependenciesOutsidePackage = neededLibraries.filterNot {
                inPackage.any { fname -> fname.startsWith(it) }
            }
            Logger.debug("${elfPath.fileName} needs " + dependenciesOutsidePackage.joinToString(", "))
            dependenciesOutsidePackage.map { Dependency(elfPath.fileName.toString(), it) }
        } else {
            Logger.trace("ELF file $elfPath is statically linked.")
            listOf()
        }
    }

    /**
     * Maps the detected CPU to Debian-style architecture names. Any other CPU gives null, which
     * readLibraryDependenciesFromFile uses to skip the file.
     */
    private fun getLinuxCPUArch(elfFile: Path): String? = when (ElfDetector(elfFile).architecture) {
            CPUArchitectures.AMD64 -> "amd64"
            CPUArchitectures.X86 -> "i386"
            CPUArchitectures.AARCH64 -> "arm64"
            CPUArchitectures.ARM7 -> "arm"
            else -> { Logger.debug { "Unknown CPU architecture for ELF file $elfFile" }; null }
        }

    interface ConfigAccess {
        val prefix: String
        val installPath: String
        val fsname: String
        val longFsname: String
        val longFsnameDir: String
        val rdnsName: String
        val vendor: String?
        val version: String
        val revision: Int
        val linux: LinuxConfig
        val http: HTTPServerConfig?
        val repoBaseURL: URI
        val compressionLevel: AppConfig.CompressionLevel
        val pgpSigner: PGPClearSigner
        val urlSchemes: List<String>
        val debianDistro: LinuxConfig.DebianDistroConfig
        val updatesMode: AppConfig.UpdatesMode

        companion object {
            /**
             * The revision is appended only when it is above 0, e.g. "1.2" with 3 gives "1.2-3"
             * and with 0 gives "1.2". An invalid result throws UserError.
             */
            fun versionString(version: String, revision: Int): String {
                val versionString = if (revision > 0) "$version-$revision" else version
                if (!isVersionStringOK(versionString))
                    throw UserError("""
                        |Linux package version `$versionString` is invalid. Version strings must obey these rules:
                        |
                        |• If there's a dash, that separates the version from the optional revision.
                        |• Both version and revision may consist of a digit then digits, letters and . + ~ 
                    """.trimMargin())
                return versionString
            }
        }
        /**
         * Computed on each access, so the version is checked again every time it is read.
         */
        val versionString: String
            get() = versionString(version, revision)
    }

    companion object {
        /** A Debian version: a digit then digits, letters and . + ~, optionally followed by a dash and a revision of the same form. */
        private val linuxVersionRegex = Regex("""[0-9][A-Za-z0-9.+~]*(-[0-9][A-Za-z0-9.+~]*)?""")

        /**
         * Rejects a version whose dot-separated parts are all "0", such as "0" or "0.0", then
         * requires a full regex match. "0.0-1" splits into "0" and "0-1", so it passes both
         * checks, as does "1.0~beta-2".
         */
        internal fun isVersionStringOK(versionString: String): Boolean {
            // Check if there is at least one nonzero
            if (versionString.split(".").all { it == "0" }) return false
            // Check format
            return linuxVersionRegex.matchEntire(versionString) != null
        }
    }
}
