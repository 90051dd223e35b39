/*
 * Repackages the app's input JARs for one target machine and records which JDK modules and
 * packages they need. build lists the JARs under the base inputs and rewrites each one through
 * processJars into a "jars" directory. That rewrite sorts entries, zeroes their metadata, and can
 * strip debug info and move native libraries into per-machine folders. It then runs `jar
 * --describe-module` on the output JARs to separate explicit modules from the rest, and with
 * detection on it runs jdeps over the rest and writes the merged results as text files. loadFrom
 * reads those files back into a JarInfo, so both sides must agree on file names and line formats.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path
import dev.hydraulic.types.machines.CLibraries
import dev.hydraulic.types.machines.CLibrary
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.LinuxMachine
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystem
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JARClassification
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.conveyor.osdetect.cpuArchitectureFromPE
import hydraulic.conveyor.osdetect.cpuArchitecturesFromMachO
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.concurrency.safeParallelForEachWithProgress
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.Locale
import java.util.SortedSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.absolute
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.outputStream
import kotlin.io.path.pathString
import kotlin.io.path.readLines
import kotlin.io.path.reader
import kotlin.io.path.relativeTo
import kotlin.io.path.writeLines
import kotlin.io.readLines
import kotlin.random.Random
import kotlin.random.nextULong
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.jetbrains.annotations.VisibleForTesting
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.tinylog.kotlin.Logger

/**
 * build writes these three cache files and loadFrom reads them, so renaming one side alone makes
 * cached entries unreadable.
 */
private const val REQUIRED_JDK_MODULES_CACHE_FILE = "required-jdk-modules.txt"
private const val PACKAGES_TO_OPEN_CACHE_FILE = "packages-to-open.txt"
private const val MODULAR_JARS_CACHE_FILE = "modular-jars.txt"

/**
 * Native libraries live under "native/<machine>" in the given directory. copyToMachineDir and
 * JarInfo.libsForMachine both resolve through this, so writers and readers agree.
 */
private fun nativeLibsDir(cacheEntry: Path): Path = cacheEntry.resolve("native")

@MachineScope
class ProcessedJarsTask(
    private val build: ConveyorBuildContext,
    val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    private val appConfig: AppConfig,
    private val macKeys: MacKeys,
    @OptionalDependency private var signingInfoPlistTask: SigningInfoPlistTask?,    // Used only on macOS.
    private val machine: Machine,
    private val windowsSignerFactory: WindowsSignerFactory,
    @OptionalDependency var windowsRootCertificatesTask: WindowsRootCertificatesTask?,
) : CachedBuildTask<ProcessedJarsTask.JarInfo>(build, 18), CanRequireSigningKey {
    // Created lazily on first use, so signingInfoPlistTask is only dereferenced on macOS, where it
    // must be present or the !! throws. On Windows the root-certificates task is passed only when
    // it reports no unavailability, otherwise null. Every other OS gets no signer, and processJars
    // then leaves its copies unsigned.
    private val jarSigner: JarSigner? by lazy {
        when (machine.os) {
            OperatingSystems.macOS -> MacSigner(appConfig, macKeys, signingInfoPlistTask!!.result.toConfig())
            OperatingSystems.Windows -> {
                val task = windowsRootCertificatesTask?.takeIf { it.taskUnavailability == null }
                windowsSignerFactory.getSigner(task, cache)
            }
            else -> null
        }
    }

    // The JDK tools are run with these flags so their text output is in English. The parsing below
    // depends on that: it matches " jar:file:", "requires " and "JDK removed internal API".
    private val setToEnglish = "-J-Duser.language=en -J-Dfile.encoding=utf-8"    // Force English

    /** Map of extracted native library paths to the JAR entries they came from. */
    private val nativesToSourceJars = mutableMapOf<String, String>()

    // True only when the modules list contains "detect" and not "-detect". For example ["detect",
    // "java.sql"] turns scanning on, while ["detect", "-detect"] turns it off.
    @get:VisibleForTesting
    val autoDetectJDKDependencies: Boolean
        get() = "detect" in appConfig.jvm.modules && "-detect" !in appConfig.jvm.modules

    // Declares the optional Windows root-certificates task as a dependency alongside the inherited
    // ones.
    override fun getTaskDependencies(): TaskDependencies =
        super<CachedBuildTask>.getTaskDependencies() + windowsRootCertificatesTask

    // A missing mac or windows config section counts as not requesting signing, as does any other
    // OS.
    override val requestingSigningKeyAccess: Boolean
        get() = when (machine.os) {
            OperatingSystems.macOS -> appConfig.mac?.signingRequested == true
            OperatingSystems.Windows -> appConfig.windows?.signingRequested == true
            else -> false
        }

    // Requires JDK detection to have found a JDK; otherwise the !! throws.
    private val jdk: JDK
        get() = jdkInputsTask.detectedJDK!!

    private val javaVer get() = jdk.javaVersion.feature()

    private val javaHome: Path get() = jdk.path!!

    // jdeps runs from the linker JDK. --system points at the detected target JDK and
    // --multi-release uses its feature version, so dependencies are resolved against the JDK being
    // shipped.
    private val jdepsCmd: String get() {
        val jdk = linkerJDK.result.path!!
        return "'$jdk/bin/jdeps' $setToEnglish -quiet --multi-release $javaVer --list-deps " +
                "--ignore-missing-deps --system '$javaHome'"
    }

    // The jar tool also comes from the linker JDK and uses the same English/UTF-8 flags.
    private val jarCmd: String get() {
        val jdk = linkerJDK.result.path!!
        return "'$jdk/bin/jar' $setToEnglish"
    }

    // The key folds in the full jdeps command, which embeds both JDK paths and the Java version.
    // It also includes the strip and extract flags and the signer summary. The %s placeholders are
    // filled after trimIndent, so the inserted summary keeps its own indentation.
    override fun getCacheKey(): String =
        """
        ${if (autoDetectJDKDependencies) "Scan for dependencies using command: $jdepsCmd" else "JDeps scan not requested"}
        
        Stripping debug info: ${appConfig.jvm.stripDebugInfo}
        Extracting native libraries: ${appConfig.jvm.extractNativeLibraries}
        
        ## Signing
        
        ### %s
        
        %s
    """.trimIndent().format(machine.os.displayName, jarSigner?.summarize() ?: "No signing")

    // The order matters. JARs are repacked first, the repacked copies are classified, and only
    // those not found to be explicit modules go to jdeps.
    override fun build(shell: Shell) {
        val jarsIn = arrayListOf<Path>()

        // JARs come from the inputs root plus an optional defaultgui subfolder. The paths are made
        // relative so processJars can mirror that layout: defaultgui/app.jar becomes
        // jars/defaultgui/app.jar.
        shell.cd(baseInputs.result) {
            jarsIn += shell.ls("*.jar")
            if (shell.exists("defaultgui"))
                jarsIn += shell.ls("defaultgui/*.jar")
        }
        val extracted = shell.mkdir("jars")
        val jarNamesRelativeToInputs = jarsIn.map { it.relativeTo(baseInputs.result) }

        reprocessAndExtractNatives(jarNamesRelativeToInputs, extracted)

        // Directory entries in the listing, such as native or defaultgui, are dropped so only
        // files are classified.
        val jars = shell.ls(extracted).filter { it.isRegularFile() }

        val classification = readJARDependencyInfo(jars, jarCmd, shell.progressTracker, javaVer)
        // Each line reads "<module name> <path relative to the cache entry>", for example
        // "com.example.app jars/app.jar". Lines are ordered by the pair's second element, the
        // module name. loadFrom splits each line at the first space.
        shell.write(MODULAR_JARS_CACHE_FILE, classification.explicitModulePathsAndNames
            .sortedWith(PairBySecondComparator())
            .joinToLines { "${it.second} ${it.first.relativeTo(shell.dir())}" })

        if (autoDetectJDKDependencies) {
            // Explicit modules declare their requirements in module-info, so only the remaining
            // JARs need jdeps.
            val toScanWithJDeps = jars - classification.explicitModulePathsAndNames.map { it.first }.toSet()
            Logger.trace { "To scan with jdeps:\n${toScanWithJDeps.bulletedList { it.relativeTo(shell.dir()).pathString }}" }

            val scanResult = jdepsScan(toScanWithJDeps)
            val allDepStatements = scanResult.allRequiredSpecs
            Logger.trace { "Deps from jdeps: $allDepStatements" }

            // Modules can have dependencies on platform modules, that we
            // should take into account. Otherwise when we use our jlink to
            // produce a new JDK distribution, linking will fail.
            val depsFromModuleInfos = classification.dependencies.values.flatten().toSet()
            Logger.trace { "Deps from module infos: $depsFromModuleInfos" }

            // Keeps only names that are JDK modules available for linking. Requirements between
            // application modules therefore stay out of the JDK module list.
            val fullDeclaredDepsSet = depsFromModuleInfos.intersect(jdkInputsTask.detectedJDK!!.modulesForLinking.toSet())
            Logger.trace { "JDK deps from module infos: $fullDeclaredDepsSet" }

            // Each spec is either a module name or "module/package". For example {"java.sql",
            // "jdk.unsupported/sun.misc"} gives requires {java.sql, jdk.unsupported} and opens
            // {jdk.unsupported/sun.misc}, each written sorted, one per line.
            val allDeps = (allDepStatements + fullDeclaredDepsSet).toList()
            val allRequires = allDeps.map { it.substringBefore('/') }.toSortedSet()
            val allOpens = allDeps.filter { '/' in it }.toSortedSet()
            shell.write(REQUIRED_JDK_MODULES_CACHE_FILE, allRequires.joinToLines())
            shell.write(PACKAGES_TO_OPEN_CACHE_FILE, allOpens.joinToLines())

            // For diagnostics only.
            shell.mkdir("analysis")
            // Writes one file per required module, listing the names of the JARs that need it;
            // loadFrom prints these at debug level.
            scanResult.dependencyMap.forEach { (dep, accTo) ->
                shell.path("analysis/$dep.txt").writeLines(accTo.toSortedSet())
            }
        }
    }

    // requiredJDKModules and requiredOpenPackages are null when the build that made the cache
    // entry did no jdeps scan. Otherwise they may be empty sets.
    class JarInfo(private val cacheEntry: Path, val jars: List<Path>, val explicitModules: List<ExplicitModule>,
                  val requiredJDKModules: Set<String>?, val requiredOpenPackages: Set<String>?) : Gettable {
        override fun getPathToGet(): Path =
            cacheEntry / "jars"

        /**
         * Returns the libraries extracted for this machine, or an empty list when its directory
         * doesn't exist.
         */
        fun libsForMachine(machine: Machine): List<Path> {
            return nativeLibsDir(pathToGet).resolve(machine.toString())
                .takeIf { it.isDirectory() }?.listDirectoryEntries() ?: listOf()
        }

        data class ExplicitModule(val moduleName: String, val path: Path)
    }

    // Rebuilds the result purely from files on disk, so it works on cache entries from earlier
    // runs. It warns once when the entry holds no JARs.
    override fun loadFrom(cacheEntry: Path): JarInfo {
        val jars = (cacheEntry / "jars").listDirectoryEntries("*.jar")
        if (jars.isEmpty())
            PrintUtils.warnOnce("There are no JAR files in your inputs. Did you forget to add some?")
        // Parses the lines build wrote. "com.example.app jars/app.jar" becomes module
        // com.example.app at the absolute path of cacheEntry/jars/app.jar.
        val explicitModules = cacheEntry.resolve(MODULAR_JARS_CACHE_FILE).readLines(Charsets.UTF_8)
            .filter { it.isNotBlank() }
            .map { JarInfo.ExplicitModule(
                moduleName = it.substringBefore(' '),
                path = (cacheEntry / it.substringAfter(' ')).absolute()
            ) }

        val reqdJDKModsPath = cacheEntry.resolve(REQUIRED_JDK_MODULES_CACHE_FILE)
        val reqdOpensPathMaybe = cacheEntry.resolve(PACKAGES_TO_OPEN_CACHE_FILE)
        val reqdJDKModules: SortedSet<String>?
        val reqdOpenPackages: SortedSet<String>?
        if (reqdJDKModsPath.exists()) {
            reqdJDKModules = reqdJDKModsPath.readLines(Charsets.UTF_8).filter { it.isNotBlank() }.toSortedSet()
            val reqdOpensPath = if (reqdOpensPathMaybe.exists()) reqdOpensPathMaybe else null
            reqdOpenPackages = reqdOpensPath?.readLines(Charsets.UTF_8)?.filter { it.isNotBlank() }?.toSortedSet()
            // The message lists the analysis folder build wrote: a heading per module, followed by
            // the JARs that depend on it.
            Logger.debug {
                val buf = StringBuilder()
                for (analysisFile in (cacheEntry / "analysis").listDirectoryEntries())
                    with (buf) {
                        append("Dependencies on ${analysisFile.fileName.toString().removeSuffix(".txt")}:")
                        append('\n')
                        for (acc in analysisFile.readLines(Charsets.UTF_8))
                            append("• $acc\n")
                    }
                buf.toString()
            }
        } else {
            reqdJDKModules = null
            reqdOpenPackages = null
        }
        return JarInfo(cacheEntry, jars, explicitModules, reqdJDKModules, reqdOpenPackages)
    }

    private class ScanResult (val allRequiredSpecs: Set<String>, val dependencyMap: Map<String, Set<String>>)

    // Scans each JAR with jdeps and caches the raw output per JAR, keyed on its fingerprint and
    // the full command, so unchanged JARs are not rescanned. Returns the union of all specs plus a
    // map from module to the JARs that need it.
    private fun jdepsScan(jars: List<Path>): ScanResult {
        Logger.trace { "To scan with jdeps:\n${jars.bulletedList { it.fileName.toString() }}" }
        // This is a central list that accumulates all the deps together.
        val allRequiredSpecs = HashSet<String>()
        // This is a map of module name → set of dependent JARs to allow for troubleshooting jdeps problems.
        val dependencyMap = HashMap<String, MutableSet<String>>()

        ProgressGenerators.forEachWithProgress(jars, progressTracker, "Scanning with jdeps") { jarToScan ->
            Shell.at(Path.of(".")).use { tmpShell ->
                try {
                    // Because the fingerprint is in the key, a changed JAR misses the cache even
                    // under the same file name.
                    val fingerprint = tmpShell.hash(jarToScan, "fingerprint")
                    val cmd = "# JDeps for ${jarToScan.fileName}\nFile hash: $fingerprint\n${jdepsCmd}"
                    Logger.debug(cmd)
                    // The lambda runs only on a cache miss. It writes jdeps output to a file named
                    // jdeps in the new entry and returns null; the entry is then opened and read
                    // below in both cases.
                    cache.get(cmd) { entry ->
                        tmpShell.cd(entry)
                        tmpShell.invoke("$jdepsCmd '$jarToScan' >jdeps")
                        null
                    }.use {
                        tmpShell.cd(it.directory)
                        // Load the result.
                        val jdepsResult = if (tmpShell.exists("jdeps")) {
                            tmpShell.path("jdeps").readLines(Charsets.UTF_8).map { it.trim() }.toMutableList()
                        } else mutableListOf()
                        Logger.trace { "JDeps result for ${jarToScan.fileName} is:\n${jdepsResult.bulletedList()}" }
                        // Runs under the dependencyMap lock. It edits jdepsResult in place, and
                        // lines whose module part is "JDK removed internal API" are warned about
                        // and removed, so they never reach allRequiredSpecs.
                        synchronized(dependencyMap) {
                            // Drop dependencies on removed internal JDK APIs and warn about them.
                            jdepsResult.listIterator().apply {
                                while (hasNext()) {
                                    val acc = next()
                                    val module = acc.substringBefore('/')
                                    if (module == "JDK removed internal API") {
                                        PrintUtils.warnOnce("Usage of removed internal API." +
                                                " Your app may not run correctly." +
                                                " ${jarToScan.fileName} depends on package `${acc.substringAfter('/')}`")
                                        remove()
                                    } else {
                                        dependencyMap.getOrPut(module) { mutableSetOf() }.add(jarToScan.fileName.toString())
                                    }
                                }
                            }
                        }
                        allRequiredSpecs += jdepsResult
                    }
                } catch (e: SubprocessFailed) {
                    // A failed run only skips this JAR, leaving its dependencies out of the
                    // result. The user is warned unless the process was stopped by SIGINT.
                    Logger.error(e, "jdeps failure in JAR ${jarToScan.fileName}")
                    if (e.signalName != "SIGINT")
                        PrintUtils.warnOnce("Couldn't scan ${jarToScan.fileName} with jdeps. Consider removing `detect` from the app.jvm.modules list (it's there by default), or augmenting it with the known dependencies.")
                }
            }
        }

        return ScanResult(allRequiredSpecs, dependencyMap)
    }

    // Rewrites every JAR entry by entry into outputPath, trying the branches in order. Those are
    // native extraction, ICU data, debug stripping of classes, dropping signature and index files,
    // and finally a raw copy. The two flags feed a warning for JARs whose native code targets only
    // other operating systems.
    private fun reprocessAndExtractNatives(jars: List<Path>, outputPath: Path) {
        processJars(jars, outputPath) { sourceZip, zipOutput, jarPath ->
            val sortedEntries = sortZipEntries(sourceZip)
            var containsCompatiblePlatformLibs = false
            var containsIncompatiblePlatformLibs = false
            // Sorted entries give the output JAR a stable order whatever the source order was.
            for (entry in sortedEntries) {
                safetyChecks(entry)
                val guessedOS = guessOSFromName(entry)
                // Any non-directory entry outside META-INF that isn't a recognised native library,
                // such as a class file, counts as compatible. So a JAR with classes plus only DLLs
                // packaged for macOS gives no warning, while a JAR holding only the DLLs does.
                if (guessedOS != null) {
                    if (guessedOS == machine.os) {
                        containsCompatiblePlatformLibs = true
                    } else {
                        containsIncompatiblePlatformLibs = true
                    }
                } else if (!entry.isDirectory && !entry.name.startsWith("META-INF/")) {
                    containsCompatiblePlatformLibs = true
                }
                // Native libraries taken down this branch are never written into the output JAR.
                if (guessedOS != null && appConfig.jvm.extractNativeLibraries) {
                    // Don't include the native library in the output JAR, as we're asking the launcher to sort out
                    // extracting and loading them for us.
                    extractToMachineDir(outputPath, guessedOS, sourceZip, entry, jarPath)
                } else if (entry.name == "icudtl.dat" && appConfig.jvm.extractNativeLibraries) {
                    // Special handling for built-in ICU data.
                    val out = extract(outputPath, sourceZip, entry)
                    // ICU data goes only into the Machine.WINDOWS_AMD64 folder, and the temporary
                    // extract is removed afterwards.
                    copyToMachineDir(outputPath, Machine.WINDOWS_AMD64, out, entry.name, jarPath)
                    Files.delete(out)
                } else if (appConfig.jvm.stripDebugInfo && entry.name.endsWith(".class")) {
                    // Reparses the class with ASM and drops debug attributes; COMPUTE_MAXS
                    // recomputes stack and local sizes. If reading or writing fails, the original
                    // compressed bytes are copied instead.
                    val out = createCanonicalEntry(entry)
                    sourceZip.getInputStream(entry).use {
                        try {
                            val rd = ClassReader(it.readAllBytes())
                            val writer = ClassWriter(ClassWriter.COMPUTE_MAXS)
                            rd.accept(writer, ClassReader.SKIP_DEBUG)
                            val newData = writer.toByteArray()
                            zipOutput.putArchiveEntry(out)
                            zipOutput.write(newData)
                            zipOutput.closeArchiveEntry()
                            Logger.trace { "Stripped debug info from ${entry.name} in ${jarPath.fileName}" }
                        } catch (e: Exception) {
                            Logger.error(e, "Error whilst processing ${entry.name}")
                            PrintUtils.warnOnce("Failed to strip debug info from class files (app.jvm.strip-debug-info = true): ${e.message}")
                            // Copy the original class file but with new metadata
                            sourceZip.getRawInputStream(entry).use {
                                zipOutput.addRawArchiveEntry(out, it)
                            }
                        }
                    }
                } else if (appConfig.jvm.stripDebugInfo && entry.name.startsWith("META-INF/") &&
                    (entry.isSignatureFile() || entry.name == "META-INF/INDEX.LIST")
                ) {
                    // If we stripped debug info from class files we also need to (at least) remove the signature files,
                    // because they're now invalid. INDEX.LIST files have a similar status.
                    Logger.debug("Stripping ${entry.name} from ${jarPath.fileName} as it is invalidated by changed class files and debug info stripping is active.")
                } else {
                    // The raw stream writes the raw (unmodified) bytes of the file into the output JAR file.
                    val out = createCanonicalEntry(entry)
                    // addRawArchiveEntry reuses the compressed bytes without recompressing. This
                    // is why createCanonicalEntry carries over the method, sizes and CRC.
                    sourceZip.getRawInputStream(entry).use {
                        zipOutput.addRawArchiveEntry(out, it)
                    }
                }
            }

            // Warns only when the JAR has foreign native libraries and nothing usable for this
            // machine.
            if (!containsCompatiblePlatformLibs && containsIncompatiblePlatformLibs) {
                PrintUtils.warnOnce("${jarPath.fileName} doesn't seem to contain artifacts for $machine")
            }
        }
    }

    // Both checks apply only with extraction on. The JavaCV case warns once. The JNA case stops
    // the build with a UserError unless the system property jna.nosys is exactly "false"; an unset
    // property also fails.
    private fun safetyChecks(entry: ZipArchiveEntry) {
        if ("jniopenblas" in entry.name && appConfig.jvm.extractNativeLibraries) {
            // JavaCPP relies on specific library names and/or relative paths to those libraries, which won't work if
            // they are all moved into the same directory.
            PrintUtils.warnOnce(MimeTypedString.markdown("You appear to be packaging an app that uses JavaCV. It's a good idea to set `app.jvm.extract-native-libraries = false` in your config due to an incompatibility between extraction and the JavaCPP library aliasing mechanism."))
        }
        if ("jnidispatch" in entry.name && appConfig.jvm.extractNativeLibraries && appConfig.jvm.systemProperties["jna.nosys"] != "false") {
            // Extracted JNA native libraries only work if JNA is allowed to load them from the system library path.
            throw UserError("Configuration error. You appear to be packaging an app that uses JNA with " +
                    "`app.jvm.extract-native-libraries = true`, but without `app.jvm.system-properties.jna.nosys = false`." +
                    " This configuration won't work. Please see the documentation on how to import the shared `extract-native-libraries.conf` file which configures popular libraries for you: https://docs.example/latest/configs/jvm/#library-compatibility-generic")
        }
    }

    // Matches by case-sensitive suffix only, for example META-INF/CERT.RSA.
    private fun ZipArchiveEntry.isSignatureFile(): Boolean =
        name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA")

    // Extracts the library to a temp file, reads its binary header to find the machines it
    // targets, and copies it into each matching machine folder. Libraries it can't classify are
    // skipped. The finally block deletes the temp file on every path, including the early returns.
    private fun extractToMachineDir(cacheEntry: Path, guessedOS: OperatingSystem, sourceZip: ZipFile, entry: ZipArchiveEntry,
                                    jarPath: Path) {
        val out = extract(cacheEntry, sourceZip, entry)
        try {
            var libc: CLibrary = CLibraries.GLIBC

            // For Linux the ELF header decides the C library. "linux-muslc" maps to musl and
            // "linux" to glibc; any other flavour, or a file that isn't ELF, is skipped.
            val elf: ElfDetector? = if (guessedOS == OperatingSystems.Linux) ElfDetector.forFile(out) else null
            if (guessedOS == OperatingSystems.Linux) {
                if (elf != null) {
                    libc = if (elf.unixFlavor == "linux-muslc")
                        CLibraries.MUSLC
                    else if (elf.unixFlavor != "linux") {
                        // We're on linux, and the lib is for Linux in general and not MUSL specifically. If it's anything
                        // else, e.g. FreeBSD or Solaris, then ignore.
                        Logger.debug {
                            "Ignoring ${entry.name} because it seems to be for ${elf.unixFlavor}, not linux."
                        }
                        return
                    } else {
                        CLibraries.GLIBC
                    }
                } else {
                    // We thought it looked like an ELF file, but it isn't. Just ignore it.
                    Logger.debug { "Ignoring ${entry.name} because we thought it looked like an ELF file, but it's actually not." }
                    return
                }
            }

            // A Mach-O file can name several architectures, while Linux and Windows files give
            // one.
            val cpu =
                if (guessedOS == OperatingSystems.Linux) setOf(elf!!.architecture) else if (guessedOS == OperatingSystems.macOS) out.cpuArchitecturesFromMachO() else if (guessedOS == OperatingSystems.Windows) setOf(out.cpuArchitectureFromPE()) else {
                    PrintUtils.printWarning("Stripping ${entry.name} from JAR because the format isn't recognized.")
                    return
                }
            // Only a lone UNKNOWN counts as unrecognised. With two or more entries singleOrNull is
            // null, so a two-architecture Mach-O file is copied into two machine folders.
            if (cpu.singleOrNull() != CPUArchitectures.UNKNOWN) {
                for (arch in cpu) {
                    val libMachine =
                        if (guessedOS == OperatingSystems.Linux) LinuxMachine.of(arch, libc) else Machine.of(guessedOS, arch)
                    Logger.debug { "Native library ${entry.name} supports $libMachine" }
                    copyToMachineDir(cacheEntry, libMachine, out, entry.name, jarPath)
                }
            } else {
                val msg = "${entry.name}: Unrecognized CPU architecture"
                // Unrecognised Linux libraries are only logged, not warned about.
                if (guessedOS != OperatingSystems.Linux)
                    PrintUtils.warnOnce(msg)
                else
                    Logger.debug { msg }
            }
        } finally {
            out.deleteIfExists()
        }
    }

    // The random number keeps temp names apart when several JARs extract same-named entries at
    // once. The original file name is kept at the end, so lib/x/libfoo.so becomes
    // tmp-<n>-libfoo.so in cacheEntry.
    private fun extract(cacheEntry: Path, sourceZip: ZipFile, entry: ZipArchiveEntry): Path {
        // Extract to a temp file & give it an appropriately named filename.
        val tmpName = Random.nextULong().toString()
        val tmpFile = cacheEntry.resolve("tmp-$tmpName-${Paths.get(entry.name).fileName}")
        tmpFile.outputStream().use { fos -> sourceZip.getInputStream(entry).use { input -> input.transferTo(fos) } }
        return tmpFile
    }

    // Flattens the entry path to its last segment under native/<machine>, so libraries from
    // different folders or JARs can collide by name. The first copy wins, and its source
    // "<jar>/<entry>" is recorded for later messages.
    private fun copyToMachineDir(cacheEntry: Path, machine: Machine, file: Path, name: String, jarPath: Path) {
        // Copy into a per-machine directory, keyed by the library's file name.
        val destination: Path = nativeLibsDir(cacheEntry).resolve(machine.toString())
        destination.createDirectories()
        val out = destination.resolve(name.split('/').last())

        // The lock turns the exists check, the copy and the map update into one step across the
        // parallel JAR workers.
        synchronized(nativesToSourceJars) {
            if (!out.exists()) {
                file.copyTo(out)
                nativesToSourceJars[out.relativeTo(cacheEntry).pathString] = "$jarPath/$name"
                return@synchronized
            }

            // A file with this name already exists. Warn if it isn't just an identical file, as we may be loading
            // the wrong one.
            if (appConfig.machines.contains(machine)) {
                // Collisions are only examined for machines in the app config; for other machines
                // the later file is dropped silently. The files are compared by fingerprint, so
                // identical duplicates raise no warning.
                val sourceJar = nativesToSourceJars[out.relativeTo(cacheEntry).pathString]

                Shell.at(destination).use { shell ->
                    val existingChecksum = shell.hash(out, "fingerprint")
                    val newChecksum = shell.hash(file, "fingerprint")
                    if (existingChecksum != newChecksum) {
                        // Two different libs have ended up with the same name, and we're not sure which one will be used!
                        PrintUtils.warnOnce("Conflicting native libraries." +
                                " $name in ${jarPath.fileName} for $machine has a different version in $sourceJar. Consider removing one of them.")
                        Logger.warn("Conflict was in $destination")
                    }
                }
            }
        }
    }

    // Judges by the lowercased entry name alone. "Foo.DLL" gives Windows, "libx.jnilib" gives
    // macOS, and "libx.so.1" or "libx.so" give Linux. Anything else returns null, meaning not a
    // native library.
    private fun guessOSFromName(entry: ZipArchiveEntry): OperatingSystem? {
        val fileName = entry.name.lowercase(Locale.ROOT)
        return if (fileName.endsWith(".dll"))
            OperatingSystems.Windows
        else if (fileName.endsWith(".dylib") || fileName.endsWith(".jnilib"))
            OperatingSystems.macOS
        else if (fileName.contains(".so.") || fileName.endsWith(".so"))
            OperatingSystems.Linux
        else
            null
    }

    /** Resets creation/modification times, normalizes file modes.  */
    private fun createCanonicalEntry(entry: ZipArchiveEntry): ZipArchiveEntry {
        // Fixed timestamps and mode bits make the metadata independent of the source JAR's times
        // and permissions. The method, sizes and CRC are copied because raw copies reuse the
        // source's compressed data.
        val out = ZipArchiveEntry(entry.name)
        out.lastModifiedTime = FileTime.fromMillis(0)
        out.creationTime = FileTime.fromMillis(0)
        // Default mode including the regular file bit.
        var perms = 0b1000000100100100
        perms = perms or 0b010000000
        out.unixMode = perms
        if (entry.isUnixSymlink) {
            out.unixMode = out.unixMode or (1 shl 15) or (1 shl 13)
        } else {
            out.externalAttributes = out.externalAttributes or 0x80000000L
        }
        out.method = entry.method
        out.size = entry.size
        out.compressedSize = entry.compressedSize
        out.crc = entry.crc
        return out
    }

    // Calls process once per JAR in parallel, reading the input and writing to the same relative
    // path under cacheEntry. check enforces that each path is relative and that its output doesn't
    // exist yet.
    private fun processJars(jars: List<Path>, cacheEntry: Path, process: (ZipFile, ZipArchiveOutputStream, Path) -> Unit) {
        val signedCopiesDir = cacheEntry / "signed"
        signedCopiesDir.createDirectories()

        jars.safeParallelForEachWithProgress(progressTracker, "Repacking JARs") { jar ->
            check(!jar.isAbsolute)
            Logger.trace { "Repacking JAR $jar" }

            val outputJarPath = cacheEntry.resolve(jar)
            check(!outputJarPath.exists())
            outputJarPath.parent.createDirectories()

            val inputPath: Path

            // With extraction off, the input is copied into signed/ and signed before repacking.
            // With extraction on, the original is read here as it is.
            val alreadySigned = signedCopiesDir.resolve(jar)
            // When native libraries are extracted the original JAR is used as input. Otherwise a copy is made
            // and signed first, and that copy is used instead.

            if (appConfig.jvm.extractNativeLibraries) {
                inputPath = baseInputs.result.resolve(jar)
            } else {
                check(!alreadySigned.exists())
                alreadySigned.parent.createDirectories()
                val input = baseInputs.result.resolve(jar)
                input.copyTo(alreadySigned)
                jarSigner?.signJarContents(alreadySigned, progressTracker)
                inputPath = alreadySigned
            }

            ZipArchiveOutputStream(outputJarPath).use { output ->
                Files.newByteChannel(inputPath).use { ins ->
                    ZipFile(ins).use { zf -> process(zf, output, jar) }
                }
            }
            // deleteIfExists also covers the extraction case, where no copy was made.
            alreadySigned.deleteIfExists()
        }
        // Removing the empty defaultgui folder first lets deleteExisting remove signed/, since
        // deleting a non-empty directory fails. deleteExisting also throws if signed/ is missing.
        val defaultguiSignedCopiesDir = signedCopiesDir / "defaultgui"
        defaultguiSignedCopiesDir.deleteIfExists()
        signedCopiesDir.deleteExisting()
    }

    // Non-directories come first, because false sorts before true, and then entries go in name
    // order. For example ["a/", "z.class", "b.class"] becomes ["b.class", "z.class", "a/"].
    private fun sortZipEntries(sourceZip: ZipFile): List<ZipArchiveEntry> {
        return Collections.list(sourceZip.entries).sortedWith { e1, e2 ->
            val cmp1 = e1.isDirectory.compareTo(e2.isDirectory)

            if (cmp1 != 0) {
                cmp1
            } else e1.name.compareTo(e2.name)
        }
    }

    // Runs `jar --describe-module` per JAR, caches the output by JAR fingerprint, then parses the
    // saved text. Returns explicit modules as (path, name) pairs and, for each module JAR, the
    // non-static modules it requires. JARs without a module line are left out of both.
    private fun readJARDependencyInfo(
        jars: List<Path>, withJarCmd: String, progress: ProgressReport.Tracker, releaseVer: Int
    ): JARClassification {
        // This map's iteration order is unspecified, which is why build sorts the module list
        // before writing it.
        val output = ConcurrentHashMap<Path, List<String>>()

        ProgressGenerators.forEachWithProgress(jars, progress, "Scanning JARs") { jar ->
            val key = "JAR scan for ${jar.fingerprint()}"
            val moduleTxt = cache.get(key) { tmp ->
                Shell.at(tmp).use { tmpShell ->
                    val cmd = "$withJarCmd --describe-module -f '$jar' --release $releaseVer >module.txt >log:trace"
                    tmpShell.invoke(cmd)
                }
                null
            }.use {
                val moduleTxtPath = it.directory.resolve("module.txt")
                moduleTxtPath.reader().readLines()
            }
            output[jar] = moduleTxt
        }

        val explicitModulePathsAndNames = ArrayList<Pair<Path, String>>()
        val liveness = LinkedHashMap<Path, MutableSet<String>>()

        for ((jar, moduleTxt) in output) {
            // A line containing " jar:file:" means the JAR is an explicit module. Its first token is the module
            // name, possibly followed by an @version suffix.
            val firstLine = moduleTxt.find { " jar:file:" in it }
            if (firstLine != null) {
                val moduleName = firstLine.substringBefore(" ").substringBefore('@')
                Logger.trace { "Module $moduleName: $jar" }
                explicitModulePathsAndNames.add(jar to moduleName)
                for (line in moduleTxt) {
                    // "requires java.sql" adds java.sql. Lines ending " static" are skipped, since
                    // static requirements are optional at run time.
                    if (line.startsWith("requires ") && !line.endsWith(" static")) {
                        val dep = line.split(" ")[1]
                        liveness.getOrPut(jar) { HashSet() }.add(dep)
                    }
                }
            }
        }

        return JARClassification(explicitModulePathsAndNames, liveness)
    }
}
