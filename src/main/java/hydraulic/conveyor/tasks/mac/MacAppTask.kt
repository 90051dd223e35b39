/*
 * Assembles a macOS .app bundle for one CPU architecture under an "app" subdirectory of the task's
 * working directory. It fills the bundle as a JVM, Electron or native app, then signs it and
 * corrects permissions. build drives the sequence: layoutAppFolder picks one populate method, and
 * the executable list it returns is checked as Mach-O and feeds the Info.plist, whose
 * CFBundleExecutable is the first entry. Common resources, icons and bundle extras are added next,
 * framework symlinks are flattened, and the binaries are optionally scanned for the minimum macOS
 * version they require. Mach-O parsing goes through applyToEachMachOArch, which serves both the
 * version scan and the decision whether to inject libconveyor.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import dev.progress4j.api.ProgressReport
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.mac.asApplePList
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.conveyor.mac.injectMacDylib
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.verifyExists
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.text.ComparableVersion
import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream
import java.net.URI
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteExisting
import kotlin.io.path.div
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger

/**
 * Shared by getTaskUnavailability, which reports it before the build, and maybeSign, which throws
 * it as a UserError when an AARCH64 bundle would end up unsigned.
 */
private const val MISSING_DEVELOPER_ID_MESSAGE =
    "No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory."

/**
 * These Info.plist keys are rewritten for the main bundle and for each renamed Electron helper.
 */
private const val CFBundleExecutable = "CFBundleExecutable"
private const val CFBundleName = "CFBundleName"
private const val CFBundleIdentifier = "CFBundleIdentifier"
private const val INTERNAL_APP_DIR_NAME = "app"

/**
 * electron is null when no Electron task is injected. Its presence selects the Electron path only
 * when the JVM helper is unavailable, because every branch tests isJVMApp first.
 */
@MacMachineScope
class MacAppTask(
    private val build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val appleICNS: AppleIconsTask,
    private val cpu: CPUArchitecture,
    private val bundleExtras: MacBundleExtrasTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val infoPlistTask: InfoPlistTask,
    @OptionalDependency
    var electron: ElectronTask?,
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build, 25), CanRequireSigningKey {
    init {
        // Construction fails with IllegalArgumentException for any machine whose OS is not macOS.
        require(machine.os == OperatingSystems.macOS)
    }

    /**
     * Built on first access, in getCacheKey or maybeSign. infoPlistTask must already have a result
     * by then, because its Info.plist config is passed to the signer.
     */
    private val signer by lazy {
        val plist = infoPlistTask.result.toConfig()
        MacSigner(appConfig, keys, plist)
    }

    /**
     * Compared case-insensitively, so "MAS" also matches. This flavour downloads a separate
     * launcher and places libconveyor directly in Frameworks instead of replacing Squirrel.
     */
    private val isElectronMAS = appConfig.electron.macDistribution.lowercase() == "mas"

    /**
     * The JVM path wins whenever the helper reports no unavailability, even if an Electron task is
     * also present.
     */
    private fun isJVMApp() = jvmHelper.unavailability == null
    private fun isElectronApp() = electron != null

    override fun getTaskDependencies(): TaskDependencies {
        // The JVM helper's dependencies are added only for JVM apps; otherwise takeIf yields null
        // for the extra term.
        return super<ExecutableProgramDirectoryTask>.getTaskDependencies() + jvmHelper.dependencies.takeIf { isJVMApp() }
    }

    /**
     * Checks run in order and the first non-null wins: the base task's own reason, then (AARCH64
     * only) signing switched off in config, then signing requested but not available. Example: an
     * AMD64 build with signing off passes both extra checks and stays available.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        // Apple Silicon refuses to run unsigned native code, so signing is mandatory there.
        return super<ExecutableProgramDirectoryTask>.getTaskUnavailability()
            ?: BuildTask.DisabledByConfiguration("app.mac.sign")
                .takeIf { cpu == CPUArchitectures.AARCH64 && !config.signingRequested }
            ?: BuildTask.Unavailable(MISSING_DEVELOPER_ID_MESSAGE)
                .takeIf { cpu == CPUArchitectures.AARCH64 && !config.signingAvailable }
    }

    /**
     * The header names the app kind with the same JVM, then Electron, then native precedence as
     * layoutAppFolder. It is interpolated before format, so only the three %s slots take values.
     * Any change to the config text, JVM cache key, Electron config or signer summary yields a new
     * key.
     */
    override fun getCacheKey(): String =
        """
        ## Config
                
        %s
        
        ## ${if (isJVMApp()) "JVM" else if (isElectronApp()) "Electron" else "Native"}
            
        %s
        
        ## Signing
        
        %s
    """.trimIndent().format(
            config.toString(),
            if (isJVMApp()) {
                jvmHelper.cacheKey
            } else if (isElectronApp()) {
                electron!!.config.toString()
            } else {
                ""
            },
            signer.summarize(),
        )

    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()

        // The bundle is written inside "app", matching getPathToGet and getRootFromCacheEntry,
        // which both append "app".
        shell.cd("app") {
            layoutAppFolder(shell)
        }
        // Signing starts only after every file is in place. Permissions are then adjusted on the
        // same app/<appFolderName> path.
        maybeSign(shell)
        correctPermissionsAndXAttrs(with(shell) { shell.dir() / "app" / config.appFolderName })
    }

    /**
     * Everything in this method runs with the shell inside "<displayName>.app".
     */
    private fun layoutAppFolder(shell: Shell) = shell.cd(config.appFolderName) {
        val exeNames = if (isJVMApp()) {
            populateJVMApp(shell)
        } else if (isElectronApp()) {
            populateElectronApp(shell)
        } else {
            populateNativeApp(shell)
        }

        // An empty list means Contents/MacOS has no entries. Each entry must also be Mach-O, so a
        // script or other file placed there fails the build with a UserError.
        UserError.verify(
            exeNames.isNotEmpty(),
            "No executables were found in the Contents/MacOS directory for $machine."
        )

        for (exe in exeNames) {
            UserError.verify(
                MacBundle.isMachOFile(exe),
                "File `${exe.name}` is not a Mach-O binary. Only binaries are meant to be placed under directory Contents/MacOS of your bundle."
            )
        }

        shell.cd("Contents") {
            shell.mkdir("Resources")

            shell.cp(appleICNS.result, "Resources/app.icns")
            // Only the first executable becomes CFBundleExecutable. Native apps move the one named
            // after displayName to the front, and JVM apps list the GUI launcher first.
            writeAppInfoPList(shell, exeNames.first().fileName.toString())
            generatePkgInfo(shell)

            shell.cp(bundleExtras.result, ".")

            if (config.updateMode == AppConfig.UpdatesMode.NONE) {
                // Sparkle isn't needed when updates are disabled.
                shell.rm("Frameworks/Sparkle.framework")
            }

            // Runs after the bundle extras are copied, so frameworks from the inputs, Electron and
            // the extras are all considered.
            tryRemovingFrameworkSymlinks(shell)
        }

        // Runs after Contents is complete, so the scan sees every Mach-O file, including copied
        // frameworks and injected executables.
        maybeCheckBinariesAreCompatibleWithDeclaredMinVersion(shell)
    }

    // See docs for app.mac.skip-framework-symlink-removal
    private fun tryRemovingFrameworkSymlinks(shell: Shell) {
        // Precondition: the shell must be inside Contents, because the Frameworks path below is
        // relative to it.
        check(shell.dir().name == "Contents")

        shell.cd("Frameworks") {
            val frameworkDirs = shell.ls("*.framework")
            for (frameworkDir in frameworkDirs) {
                check(frameworkDir.isDirectory())

                // Frameworks listed by directory name, e.g. "Foo.framework", in
                // app.mac.skip-framework-symlink-removal keep their symlinks.
                if (frameworkDir.name in config.skipFrameworkSymlinkRemoval) {
                    Logger.warn {
                        "Skipping ${frameworkDir.name} for symlink removal as it is specified in `app.mac.skip-framework-symlink-removal`. Developer will see a warning."
                    }
                    continue
                }

                shell.cd(frameworkDir) {
                    val symlinks = shell.ls().filter { it.isSymbolicLink() }
                    // A framework with no top-level symlinks is already flat and is left as is.
                    if (symlinks.isEmpty()) return@cd

                    // We want to protect against edge cases like a framework dir which has symlinks that point
                    // in different directions, or a mixture of files and symlinks, etc.
                    if (shell.ls().all { it.isSymbolicLink() || it.isDirectory() }) {
                        // readSymbolicLink returns each target as stored. For example, Foo ->
                        // Versions/Current/Foo and Resources -> Versions/Current/Resources both
                        // have parent Versions/Current, which becomes common.
                        val symlinkDestDirs = symlinks.map { it.readSymbolicLink().parent }
                        val common = symlinkDestDirs.distinct().singleOrNull()
                        if (common != null) {
                            Logger.info {
                                "Relocating $common in ${frameworkDir.name} to avoid hitting bugs in third party zip utilities."
                            }
                            // common is relative to the framework directory, which is the shell's
                            // current directory here.
                            val commonFiles = shell.ls(common)
                            for (file in commonFiles) {
                                // Move the file out.
                                val destPath = with(shell) { shell.dir() / file.fileName }
                                // The top-level symlink with the same name is removed first, so
                                // the real file can take its place.
                                if (destPath.isSymbolicLink()) {
                                    destPath.deleteExisting()  // Will be overwritten
                                }
                                shell.mv(file, destPath)
                            }

                            // Delete what's left under Versions, then Versions itself.
                            for (dir in shell.ls("Versions")) {
                                dir.deleteExisting()
                            }
                            shell.path("Versions").deleteExisting()
                        } else {
                            Logger.warn {
                                "Not relocating symlinks in ${frameworkDir.name} for third party zip util compatibility, because they point to different directories:\n" +
                                        symlinkDestDirs.bulletedList()
                            }
                        }
                    } else {
                        Logger.warn {
                            "Not relocating symlinks in ${frameworkDir.name} for third party zip util compatibility, because there are regular files at the top level as well:\n" +
                                    shell.ls().filterNot { it.isSymbolicLink() || it.isDirectory() }.bulletedList()
                        }
                    }
                }
            }
        }
    }

    private fun maybeCheckBinariesAreCompatibleWithDeclaredMinVersion(shell: Shell) {
        if (!config.checkBinaryVersions) {
            Logger.debug { "Binary version check is disabled by config." }
            return
        }
        // The stated minimum comes from the generated Info.plist and must be a string; any other
        // value fails the cast.
        val statedMinOSVersion = infoPlistTask.result.toConfig().getValue("LSMinimumSystemVersion").unwrapped() as String
        // Filled by the scan with a version per Mach-O file and used only to list offending files
        // in the error.
        val infoMap = HashMap<Path, ULong>()
        val progressTracker = shell.progressTracker
        val progressMessage = "Scanning app to calculate min required OS version"
        // The report is completed in finally, so a scan failure still closes the indeterminate
        // progress entry.
        val requiredVersion = try {
            progressTracker?.report(ProgressReport.createIndeterminate(progressMessage))
            val bundle = MacBundle.from(shell.dir())
            scanMacBundleForMinRequiredOSVersion(bundle, infoMap)
        } finally {
            progressTracker?.report(ProgressReport.create(progressMessage, 1, 1))
        }
        val prettyRequiredVersion = requiredVersion.toLong().formatLCBuildVersionToString()

        Logger.debug {
            "Min declared OS version is $statedMinOSVersion and min required version is $prettyRequiredVersion"
        }
        val statedVersionC = ComparableVersion(statedMinOSVersion)
        val requiredVersionC = ComparableVersion(prettyRequiredVersion)
        // Both versions go through ComparableVersion, e.g. stated "11.0" against required "12.0.0"
        // throws. A scan that finds no version commands returns 0, formatted as "0.0.0".
        if (requiredVersionC > statedVersionC) {
            val exemplars = infoMap
                .filter { ComparableVersion(it.value.toLong().formatLCBuildVersionToString()) > statedVersionC }
                .map { (path, version) -> path.relativeTo(shell.dir()) to version }
            throw UserError(
                "Required macOS version mismatch. Your app.mac.info-plist.LSMinimumSystemVersion key is $statedMinOSVersion (possibly set automatically), but there are files that declare in their MachO headers that they require at least $prettyRequiredVersion:\n" +
                        exemplars.bulletedList { (path, version) -> "$path (${version.toLong().formatLCBuildVersionToString()})" }
            )
        }
    }

    /**
     * Unpacks the Mach-O version encoding: major above bit 16, minor in bits 8–15, release in bits
     * 0–7. Infix and/ushr bind left to right, so the mask applies before the shift. Example:
     * 0x0B0203 gives 11, (0x0200 ushr 8) = 2 and 3, so "11.2.3".
     */
    private fun Long.formatLCBuildVersionToString(): String {
        val major = this ushr 16
        val minor = this and 0x0000_ff00 ushr 8
        val release = this and 0xff
        return "$major.$minor.$release"
    }

    /**
     * Calls body once per slice whose CPU type maps to AMD64 or AARCH64; other slices are logged
     * and skipped. The file must be Mach-O, otherwise check throws IllegalStateException.
     */
    private fun applyToEachMachOArch(file: Path, body: (MachO, CPUArchitecture) -> Unit) {
        fun cpuConvert(type: MachO.CpuType): CPUArchitecture? = when (type) {
            MachO.CpuType.X86_64 -> CPUArchitectures.AMD64
            MachO.CpuType.ARM64 -> CPUArchitectures.AARCH64
            else -> null
        }

        val fileName = file.absolutePathString()
        check(MacBundle.isMachOFile(file))
        // The file is first parsed as a universal binary. When that header fails validation,
        // Kaitai throws ValidationNotEqualError and the file is reopened as a single-architecture
        // Mach-O.
        try {
            RandomAccessFileKaitaiStream(fileName).use {
                val fatMachO = MachOFat(it)
                for (machOPart in fatMachO.fatArchs()) {
                    val cpuType = cpuConvert(machOPart.cputype())
                    if (cpuType != null) {
                        val obj = machOPart.`object`()
                        body(obj, cpuType)
                    } else {
                        Logger.warn("Skipping unknown MachO CPU for version analysis ${machOPart.cputype()}")
                    }
                }
            }
        } catch (e: KaitaiStream.ValidationNotEqualError) {
            // Not in fat format.
            RandomAccessFileKaitaiStream(fileName).use {
                val obj = MachO(it)
                val cpuType = cpuConvert(obj.header().cputype())
                if (cpuType != null) {
                    body(obj, cpuType)
                } else {
                    Logger.warn("Skipping unknown MachO CPU for version analysis ${obj.header().cputype()}")
                }
            }
        }
    }

    private fun scanMacBundleForMinRequiredOSVersion(
        bundle: MacBundle,
        fileMap: MutableMap<Path, ULong>
    ) : ULong {
        // Starts at 0, so a bundle with no version commands anywhere reports 0.
        var oldest: ULong = 0.toULong()
        for (file in bundle.scanResults.machOFiles) {
            // MAX_VALUE means no version command was seen for this file, so the file cannot raise
            // the bundle minimum.
            var oldestSupportedForThisBinary = ULong.MAX_VALUE
            try {
                applyToEachMachOArch(file) { obj, cpu ->
                    if (cpu != machine.cpu) return@applyToEachMachOArch

                    for (cmd in obj.loadCommands()) {
                        // BUILD_VERSION already holds the packed value. VERSION_MIN_MACOSX parts
                        // are packed the same way, e.g. 10.13.0 becomes (10 shl 16) or (13 shl 8)
                        // = 0x0A0D00. Commands of any other type give null and are skipped by
                        // continue.
                        val minVerForThisCommand = if (cmd.type() == MachO.LoadCommandType.BUILD_VERSION) {
                            val body = cmd.body() as MachO.BuildVersionCommand
                            body.minos().toULong()
                        } else if (cmd.type() == MachO.LoadCommandType.VERSION_MIN_MACOSX) {
                            val body = cmd.body() as MachO.VersionMinCommand
                            val ver = body.version()
                            ((ver.major() shl 16) or (ver.minor() shl 8) or ver.release()).toULong()
                        } else {
                            null
                        } ?: continue

                        Logger.debug {
                            "Min required OS version for $file ($cpu) is ${minVerForThisCommand.toLong().formatLCBuildVersionToString()}"
                        }

                        fileMap[file] = minVerForThisCommand
                        // We're looking up the oldest version that *any* supported platform will run,
                        // so if the file has multiple blobs, take the oldest.
                        oldestSupportedForThisBinary =
                            minOf(oldestSupportedForThisBinary, minVerForThisCommand)
                    }

                }

                // The apparent minimum version of the bundle is the newest version code required by one
                // of its binaries to work.
                if (oldestSupportedForThisBinary != ULong.MAX_VALUE) {
                    // Example: binaries needing 11.0 and 12.3 make the bundle need 12.3.
                    oldest = maxOf(oldest, oldestSupportedForThisBinary)
                }
            } catch (e: Exception) {
                // A file that cannot be parsed is logged and left out of the result instead of
                // failing the build.
                Logger.error(e, "Could not scan $file to determine min required macOS version.")
            }
        }

        for (nested in bundle.scanResults.nestedBundles) {
            // Nested bundles are scanned recursively into the same map, and each one's minimum can
            // raise this bundle's.
            oldest = maxOf(oldest, scanMacBundleForMinRequiredOSVersion(nested, fileMap))
        }

        Logger.debug {
            "Min OS version for ${bundle.contentRoot} is ${oldest.toLong().formatLCBuildVersionToString()}"
        }

        return oldest
    }

    /**
     * Fetches the list of launcher versions and requires HTTP 200, otherwise check throws
     * IllegalStateException. Each line maps to a relative "v<version>/electron-bootstrap-<cpu>"
     * path, and the match nearest the app's Electron version is downloaded to dest. electron must
     * be non-null.
     */
    private fun copyElectronLauncher(shell: Shell, dest: Path) {
        // Downloads the launcher built for the Electron version nearest to the one the app uses.
        val electron = checkNotNull(this.electron)
        val versionsUri = URI("https://downloads.launchers.example/electron/launchers/")
        val versionsUriList = versionsUri.resolve("versions.txt")
        val versionsResp = shell.stringGET(versionsUriList)

        check(versionsResp.statusCode() == 200) {
            "Failed to download version list of custom Electron launchers, cannot proceed (${versionsResp.statusCode()})."
        }

        val versions = versionsResp.body().splitToLineList()
            .associate {
                // If a version appears twice, associate keeps the last path for it.
                ComparableVersion(it) to "v${it}/electron-bootstrap-${cpu.identifier}"
            }

        val targetVersion = ComparableVersion(electron.getElectronVersion())
        // Picks the exact version if listed, else the smallest newer one, else the newest older
        // one.
        val (id, path) = selectNearestPreferringGreater(versions, targetVersion)

        // path is relative, so it resolves under the launchers directory URI.
        val uri = versionsUri.resolve(path)

        Logger.debug {
            "Selected binary for Electron version $id (user is using $targetVersion): $uri"
        }

        shell.wget(uri, dest)
    }

    /**
     * Starts from the prebuilt Electron app, then removes its stock icon and default app archive.
     * Next it wires libconveyor and copies the configured inputs into Contents/Resources/app, and
     * moveOrBuildASAR processes Contents/Resources. Returns every entry of Contents/MacOS.
     */
    private fun populateElectronApp(shell: Shell): List<Path> {
        val electron = checkNotNull(this.electron)
        val electronApp = electron.result

        // Copy over the dummy app so all paths in "Contents/Frameworks/..." etc are already correct.
        shell.cp(electronApp, ".")
        shell.rm("Contents/Resources/electron.icns")
        shell.rm("Contents/Resources/default_app.asar")

        if (isElectronMAS) {
            // For MAS builds the downloaded launcher is written as Contents/MacOS/<displayName>.
            copyElectronLauncher(shell, shell.path("Contents/MacOS/${config.displayName}"))
        }

        // Wire up libConveyor.
        placeLibConveyorForElectron(shell)

        // Populate Contents/Resources/app from the configured inputs.
        shell.cp(baseConfiguredInputs.result, shell.mkdir("Contents/Resources/app"))

        shell.moveOrBuildASAR(build, electron.config, "Contents/Resources")

        // Rename the helpers to match the app's display name.
        for (helperPath in shell.ls("Contents/Frameworks/Electron Helper*.app")) {
            // Example: "Electron Helper (GPU).app" with displayName "Foo" gives oldExeName
            // "Electron Helper (GPU)", exeName "Helper (GPU)" and helperKind "GPU". The helper
            // gets executable "Foo Helper (GPU)", id "<rdnsName>.ElectronHelperGPU" and folder
            // "Foo Helper (GPU).app". For "Electron Helper.app", removeSurrounding finds no match,
            // so helperKind is "Helper".
            val helper = helperPath.fileName.toString()
            // The helper name is of the form: Electron Helper (Foobar).app
            val oldExeName = helper.removeSuffix(".app")
            val exeName = oldExeName.removePrefix("Electron ")
            val helperKind = exeName.removeSurrounding("Helper (", ")")

            // Rename the helper executable.
            shell.mv(
                "Contents/Frameworks/$helper/Contents/MacOS/$oldExeName",
                "Contents/Frameworks/$helper/Contents/MacOS/${config.displayName} $exeName"
            )

            // Update the plist.
            val helperPList = shell.path("Contents/Frameworks/$helper/Contents/Info.plist")
            // The executable and plist are updated before the folder rename, because these paths
            // still use the old helper folder name.
            val helperPListCV = plistToConfigValue(helperPList)
            val updatedHelperPListCV = helperPListCV
                .withValue(CFBundleExecutable, ConfigValueFactory.fromAnyRef("${config.displayName} $exeName"))
                .withValue(CFBundleName, ConfigValueFactory.fromAnyRef("${config.displayName} $exeName"))
                .withValue(
                    CFBundleIdentifier,
                    ConfigValueFactory.fromAnyRef("${config.rdnsName}.ElectronHelper$helperKind")
                )
            // Rendered with an indent of 4, like the main Info.plist.
            shell.write(helperPList, asApplePList(updatedHelperPListCV, 4))

            // Rename the helper now we're done fiddling.
            shell.mv("Contents/Frameworks/$helper", "Contents/Frameworks/${config.displayName} $exeName.app")
        }

        // Done, return list of executables now.
        return shell.ls("Contents/MacOS")
    }

    /**
     * Outside MAS builds, libconveyor overwrites the Squirrel framework binary, and
     * libconveyor.dylib becomes a symlink to it, so both names reach the same file. The
     * framework's Info.plist is replaced with a fixed one naming Squirrel as its executable.
     */
    private fun placeLibConveyorForElectron(shell: Shell) {
        if (isElectronMAS) {
            copyLibConveyorIntoBundle(shell, "Contents/Frameworks/libconveyor.dylib")
        } else {
            // Replace the Squirrel framework binary with libconveyor and link it under its own name.
            copyLibConveyorIntoBundle(shell, "Contents/Frameworks/Squirrel.framework/Squirrel")
            // The target is relative to Contents/Frameworks, where the link itself lives.
            shell.symLink("Squirrel.framework/Squirrel", "Contents/Frameworks/libconveyor.dylib")
            // Replace the framework's Info.plist.
            shell.write("Contents/Frameworks/Squirrel.framework/Resources/Info.plist", """
                <?xml version="1.0" encoding="UTF-8"?>
                <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
                <plist version="1.0">
                <dict>
                    <key>CFBundleDevelopmentRegion</key>
                    <string>English</string>
                    <key>CFBundleExecutable</key>
                    <string>Squirrel</string>
                    <key>CFBundleIconFile</key>
                    <string></string>
                    <key>CFBundleIdentifier</key>
                    <string>com.github.Squirrel</string>
                    <key>CFBundleInfoDictionaryVersion</key>
                    <string>6.0</string>
                    <key>CFBundleName</key>
                    <string>Squirrel</string>
                    <key>CFBundlePackageType</key>
                    <string>FMWK</string>
                    <key>CFBundleShortVersionString</key>
                    <string>1.0</string>
                    <key>CFBundleSignature</key>
                    <string>????</string>
                    <key>CFBundleVersion</key>
                    <string>1</string>
                    <key>DTCompiler</key>
                    <string>com.apple.compilers.llvm.clang.1_0</string>
                    <key>DTSDKBuild</key>
                    <string>23A334</string>
                    <key>DTSDKName</key>
                    <string>macosx14.0</string>
                    <key>DTXcode</key>
                    <string>1501</string>
                    <key>DTXcodeBuild</key>
                    <string>15A507</string>
                    <key>NSHumanReadableCopyright</key>
                    <string>Copyright © 2013 GitHub. All rights reserved.</string>
                    <key>NSPrincipalClass</key>
                    <string></string>
                </dict>
                </plist>
                """.trimIndent())
        }
    }

    /**
     * The configured inputs must already have bundle shape, since injectLibConveyor reads
     * Contents/MacOS through getExeNames.
     */
    private fun populateNativeApp(shell: Shell): List<Path> {
        shell.cp(baseConfiguredInputs.result, ".")

        // Bundle libconveyor inside the app.
        copyLibConveyorIntoBundle(shell, "Contents/Frameworks/libconveyor.dylib")

        return injectLibConveyor(shell)
    }

    /**
     * Throws if Contents/MacOS is missing or not a directory; every entry in it is returned, not
     * only regular files.
     */
    private fun getExeNames(bundleRoot: Path): List<Path> {
        val exeDirectory = bundleRoot / "Contents" / "MacOS"
        return verifyExists(exeDirectory, "a macOS bundle requires a Contents/MacOS directory.")
            .also { check(it.isDirectory()) }
            .listDirectoryEntries()
            .toMutableList()
    }

    /**
     * Mirrors build writing the bundle under "app".
     */
    override fun getRootFromCacheEntry(cacheEntry: Path) = cacheEntry / "app"

    override fun getPathToGet() = super.getPathToGet() / "app"

    /**
     * Reads the executable name back from the built Info.plist, which writeAppInfoPList set to the
     * first entry of exeNames.
     */
    override fun getEntryPointFromRoot(root: Path): Path {
        val contents = (root / "${config.appFolderName}" / "Contents").verifyIsExistingDirectory()
        val contentsMacOS = contents / "MacOS"
        val infoPList = contents / "Info.plist"
        val plistConfig = plistToConfigValue(infoPList)
        val cfBundleExecutable = plistConfig.toConfig().getString(CFBundleExecutable)
        return contentsMacOS / cfBundleExecutable
    }

    private fun injectLibConveyor(shell: Shell): MutableList<Path> {
        val exeNames = getExeNames(shell.dir()).toMutableList()
        // Move the executable named after the app to the start of the list if present.
        val i = exeNames.indexOfFirst { it.fileName.toString() == config.displayName }
        if (i > 0)
            exeNames.add(0, exeNames.removeAt(i))

        // Inject libconveyor into executables that use Cocoa.
        if (config.injectSparkleLoader) {
            for (exe in exeNames) {
                if (shouldSkipInjection(exe)) {
                    Logger.info { "Skipping ${exe.fileName} for libconveyor injection, as it either doesn't use Cocoa/AppKit or it already uses Sparkle." }
                } else {
                    Logger.info { "${exe.fileName} uses Cocoa, injecting libconveyor" }
                    // The library is referenced relative to the executable.
                    injectMacDylib(exe, "@executable_path/../Frameworks/libconveyor.dylib", false)
                }
            }
        }
        return exeNames
    }

    /**
     * Creates the parent directory first, then copies the libconveyor resource chosen by the
     * lowercased CPU name to dest.
     */
    private fun copyLibConveyorIntoBundle(shell: Shell, destStr: String) {
        val dest = shell.path(destStr)
        val frameworksDir = dest.parent
        shell.mkdir(frameworksDir)
        shell.javaClass.copyResourceTo("/launchers/mac/${cpu.toString().lowercase()}/libconveyor", dest)
        deobfuscateBinary(dest)
    }

    private fun shouldSkipInjection(exe: Path): Boolean {
        // Injection is skipped unless at least one AMD64 or AARCH64 slice reports GUI libraries; a
        // slice that loads Sparkle reports none.
        try {
            var guiLibraries = false
            applyToEachMachOArch(exe) { machO, _ ->
                if (searchMachOForGUILibraries(machO, exe))
                    guiLibraries = true
            }
            return !guiLibraries
        } catch (e: Exception) {
            // If the Mach-O can't be parsed, assume the app uses Cocoa.
            Logger.error(e, "Mach-O parse failure in $exe")
            PrintUtils.warnOnce("Could not determine if ${exe.fileName} uses Cocoa due to Mach-O parsing failure. Assuming it does!")
            return true
        }
    }

    /**
     * Looks only at LOAD_DYLIB and LOAD_WEAK_DYLIB names. A Sparkle match returns false at once,
     * even if AppKit or Cocoa was already seen in this slice.
     */
    private fun searchMachOForGUILibraries(obj: MachO, exe: Path): Boolean {
        var guiLibraries = false
        for (cmd in obj.loadCommands()) {
            if (cmd.type() == MachO.LoadCommandType.LOAD_DYLIB || cmd.type() == MachO.LoadCommandType.LOAD_WEAK_DYLIB) {
                val lib = cmd.body() as MachO.DylibCommand
                val name = lib.name()
                Logger.trace { "$exe: load $name" }
                if (name.endsWith("AppKit") || name.endsWith("Cocoa")) {
                    guiLibraries = true
                }
                if (name.endsWith("Electron Framework")) {
                    // It's an electron app.
                    guiLibraries = true
                }
                if (name.contains("Sparkle")) {
                    // Apps already using Sparkle don't need libconveyor injected.
                    return false
                }
            }
        }
        return guiLibraries
    }

    /**
     * Signs app/<appFolderName> with the shell at the task root, creating "attrs" beside "app".
     * When signing is off or no key exists, AARCH64 builds fail with a UserError, while other CPUs
     * continue unsigned.
     */
    private fun maybeSign(shell: Shell) {
        if (willSign()) {
            signer.signBundle(
                with(shell) { shell.dir() / "app" / config.appFolderName },
                shell.mkdir("attrs"),
                progressTracker
            )
        } else if (cpu == CPUArchitectures.AARCH64) {
            throw UserError(MISSING_DEVELOPER_ID_MESSAGE)
        }
    }

    /**
     * Needs both the config flag and an actual code signing key; populateJVMApp passes the same
     * answer to the launcher template.
     */
    private fun willSign() = config.signingRequested && keys.codeSigningKey != null

    /**
     * Uses a separate shell rooted at the bundle, then gives every Contents/MacOS entry mode 755.
     */
    private fun correctPermissionsAndXAttrs(appFolder: Path) {
        val shell = Shell.at(appFolder)
        shell.chmod(appFolder, "u+rw,g-w", "g-w,o-w")
        for (exe in shell.path("Contents/MacOS/").listDirectoryEntries()) {
            shell.chmod(exe, "755", "")
        }
    }

    private fun writeAppInfoPList(shell: Shell, exeName: String) =
        shell.write(
            "Info.plist",
            asApplePList(
                infoPlistTask.result.withValue(CFBundleExecutable, ConfigValueFactory.fromAnyRef(exeName)),
                4,
            )
        )

    private fun generatePkgInfo(shell: Shell) {
        // Bundle type and creator codes.
        shell.path("PkgInfo").writeText("APPL????")
    }

    /**
     * The template has an empty name and is copied once per entry point. The GUI launcher defaults
     * to displayName when no exeName is set, while a CLI entry point without exeName makes
     * checkNotNull throw.
     */
    private fun populateJVMApp(shell: Shell): List<Path> {
        val enhancedConfig = jvmHelper.enhancedConfig

        val defaultTemplate = JVMLauncher(
            "",
            machine,
            enhancedConfig.gui,
            willSign(),
            config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE,
        )
        val app = defaultTemplate.copy(enhancedConfig.gui.exeName ?: config.displayName)

        // A missing GUI main class is a UserError even for CLI-only apps.
        UserError.verifyNotNull(
            app.jvmConfig.mainClass,
            "Your application must have a GUI entry point for macOS. If your app is CLI only, try setting its entry point as the GUI entry point anyway."
        )

        val cli = enhancedConfig.cli.map { entryPoint ->
            val exe = checkNotNull(entryPoint.exeName)
            defaultTemplate.copy(exe, jvmConfig = entryPoint)
        }

        // The paths are relative to Contents, the directory where jvmHelper.build runs below.
        val options = JVMAppTaskHelper.Options(
            Path("MacOS"),
            Path("Resources"),
            Path("runtime"),
            app,
            cli,
            Path("Contents", "Home")
        )

        return shell.cd("Contents") {
            jvmHelper.build(shell.dir(), options, shell.progressTracker)

            shell.cd("runtime/Contents/Home") {
                // Listed JDK files are removed from the bundled runtime after the helper build;
                // names that don't exist are ignored.
                for (unwanted in jvmHelper.enhancedConfig.unwantedJDKFiles) {
                    if (shell.exists(unwanted)) {
                        Logger.debug { "Deleting unwanted file $unwanted" }
                        shell.rm(unwanted)
                    }
                }
            }
            // The GUI launcher comes first, so it becomes CFBundleExecutable, followed by the CLI
            // launchers in entry point order.
            val names = listOf(app.launcherName) + cli.map { it.launcherName }
            names.map { with(shell) { shell.dir() / options.launcherPath / it } }
        }
    }

    /**
     * Returns the exact key if present, else the smallest key above it, else the largest key below
     * it. Example with keys 20, 22 and 25: key 21 gives 22, key 23 gives 25, key 26 gives 25. An
     * empty map fails the check.
     */
    private fun <K : Comparable<K>, V> selectNearestPreferringGreater(
        map: Map<K, V>,
        key: K
    ): Pair<K, V> {
        check(map.isNotEmpty())
        var lowest: Pair<K, V>? = null
        for ((electronVersion, path) in map) {
            val pair = Pair(electronVersion, path)
            if (pair.first == key) {
                lowest = pair
                break
            }
            // Trace for key 21 visiting 25, 20, 22: lowest starts at 25. 20 is not above 21, so 25
            // stays. 22 lies between 21 and 25, so it wins. While lowest is at or below key, any
            // larger entry replaces it.
            lowest = if (lowest == null) {
                pair
            } else if (lowest.first > key) {
                if (key < pair.first && pair.first < lowest.first) {
                    pair
                } else {
                    lowest
                }
            } else {
                if (pair.first > lowest.first) pair else lowest
            }
        }
        return checkNotNull(lowest)
    }
}
