/*
 * Assembles the Windows app directory for a JVM, Electron or plain native app, then patches and
 * signs its executables. build switches into "app", fills it through one of three populate
 * methods, and each returns WindowsEntryPoint records describing the EXEs it produced. Each EXE
 * then gets its PE subsystem flipped when a console mode is given, plus the rendered manifest and
 * icon. If the EXE has no .rsrc section, a sibling .manifest file is written instead. The icon and
 * extras are copied next, code files are signed, and the entry points are saved as
 * entrypoints.json beside "app". loadFrom reads that JSON back, and ExeSet groups the loaded
 * result by role.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.NoRSRCSectionException
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.peHeaderOffset
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encodeToString
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import net.jsign.pe.PEFile
import net.jsign.pe.Subsystem
import org.tinylog.kotlin.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.io.path.absolute
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.relativeTo

@WindowsMachineScope
class WindowsAppTask(
    private val build: ConveyorBuildContext,
    private val machine: Machine,
    appConfig: AppConfig,
    private val windowsIcon: WindowsIconTask,
    private val windowsConfig: WindowsConfig,
    private val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val packageExtras: WindowsPackageExtrasTask,
    @OptionalDependency private var rootCertificatesTask: WindowsRootCertificatesTask?,
    private val signerFactory: WindowsSignerFactory,
    @OptionalDependency private var electron: ElectronTask?,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val appUserModelIdTask: AppUserModelIdTask,
) : CachedBuildTask<ExecutableProgramDirectory<WindowsAppTask.WindowsEntryPoint>>(build, 18), Gettable,
    CanRequireSigningKey {
    init {
        // Construction throws IllegalArgumentException for any non-Windows machine.
        require(machine.os == OperatingSystems.Windows)
    }

    private val fsname = appConfig.fsname
    private val appDisplayName = appConfig.displayName
    /**
     * Null when no update settings exist; it is shown as "<not set>" in the cache key and compared
     * with true in populateJVMApp.
     */
    private val blockStart = windowsConfig.updates?.blockStart
    private val overrideIcon = windowsConfig.overrideIcon

    /**
     * Created on first use; getCacheKey, signAllCodeFiles, findAllCodeFiles and populateJVMApp all
     * share this one instance.
     */
    private val signer by lazy { signerFactory.getSigner(rootCertificatesTask, cache) }

    /**
     * ExeSet reads result in its initialisers, so it is only built on first access rather than
     * when the task is constructed.
     */
    val exes by lazy { ExeSet() }

    /**
     * A JVM app is one the helper reports no unavailability reason for; this test runs before the
     * Electron test in build and getCacheKey, so it wins if both hold.
     */
    val isJVMApp: Boolean get() = jvmHelper.unavailability == null
    private val isElectronApp: Boolean get() = electron != null

    /**
     * The JVM helper's dependencies are only added for JVM apps; otherwise takeIf yields null.
     */
    override fun getTaskDependencies() = super<CachedBuildTask>.getTaskDependencies().plus(jvmHelper.dependencies.takeIf { isJVMApp })

    /**
     * JVM apps keep launchers under bin and app files under app; Electron and native apps use the
     * app root for both.
     */
    private val launcherPath get() = Paths.get(if (isJVMApp) "bin" else ".")
    private val appFilesPath get() = Paths.get(if (isJVMApp) "app" else ".")

    /**
     * The template's %s slots are filled in order by format: display name, the signer's string
     * form, the manifest rendered with the MSIX identity whenever signing is on, then the JVM
     * cache key, Electron config or an empty string. Values passed through format are inserted
     * after the template is built, so a % inside them is not read as a directive. Rendering the
     * manifest here can also print the code page warning.
     */
    override fun getCacheKey() = """
            Editing the EXE to produce a ${when (windowsConfig.console) { null -> "cli-autodetected"; true -> "console mode"; else -> "GUI"}} Windows app.
            
            FS Name: $fsname
            Display name: %s
            Block start? ${blockStart ?: "<not set>"}
            Override icon: $overrideIcon

            ## Signing            
            
            %s
            
            ## Manifest
            
            %s
            
            ## ${ if (isJVMApp) "JVM" else if (isElectronApp) "Electron" else "Native"}
            
            %s            
        """.trimIndent().format(
        appDisplayName,
        signer,
        getRenderedEXEManifest(signer.willSign, fsname),
        if (isJVMApp) jvmHelper.cacheKey else if (isElectronApp) electron!!.config.toString() else ""
    )

    /**
     * build wrote paths relative to the app directory, so each is re-rooted under cacheEntry/app;
     * for example "bin/App.exe" becomes <entry>/app/bin/App.exe.
     */
    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<WindowsEntryPoint> {
        val json = cacheEntry.resolve("entrypoints.json").readText()
        val root = cacheEntry.resolve("app")
        val entryPoints = Json.decodeFromString<List<WindowsEntryPoint>>(json)
        val newList = entryPoints.map { it.copy(entryPointPath = root.resolve(it.entryPointPath)) }
        return ExecutableProgramDirectory(root, newList)
    }

    /**
     * Callers of get receive the app directory, not the cache entry holding entrypoints.json.
     */
    override fun getPathToGet(): Path = result.root

    /**
     * A null consoleMode means the EXE's subsystem is left as it is; primaryGUIEntryPoint marks
     * the one EXE given the start menu entry.
     */
    @Serializable
    data class WindowsEntryPoint(
        @Serializable(with = PathAsStringSerializer::class)
        override val entryPointPath: Path,
        val consoleMode: Boolean?,
        val primaryGUIEntryPoint: Boolean,
        val addedToSystemPath: Boolean
    ) : ExecutableProgramDirectory.EntryPoint {
        /**
         * Used in debug listings; for example a JVM GUI launcher prints as "bin/App.exe
         * [console=false] (primary) (added to system path)".
         */
        override fun toString(): String {
            return buildString {
                append(entryPointPath)
                if (consoleMode != null)
                    append(" [console=$consoleMode]")
                if (primaryGUIEntryPoint)
                    append(" (primary)")
                if (addedToSystemPath)
                    append(" (added to system path)")
            }
        }
    }

    /**
     * Working inside "app" keeps every relative path under it, and puts entrypoints.json one level
     * up. Signing comes after all EXE edits because changing a file after signing would break its
     * signature.
     */
    override fun build(shell: Shell) {
        jvmHelper.maybeVerifyWeHaveAJVM()
        shell.cd("app")

        val windowsEntryPoints = when {
            isJVMApp -> populateJVMApp(shell)
            isElectronApp -> populateElectronApp(shell)
            else -> {
                // For native apps the console mode setting is set to the user's requested value.
                // A null value means the user did not configure it.
                shell.cp(baseConfiguredInputs.result, ".")
                // Passed through unchanged, so null leaves every native EXE's subsystem alone.
                val consoleMode = windowsConfig.console
                // Sorting gives a stable order for the entry point list and the error listing.
                val exes = shell.ls("*.exe").sorted()
                UserError.verify(exes.isNotEmpty(), "No EXE files were found in the root of the Windows inputs.")
                val primaryEntryPointName = "${fsname}.exe"
                // A lone EXE is primary whatever its name; with several, singleOrNull gives null
                // and the name must decide.
                val primaryEntryPointPath = exes.singleOrNull()
                // Example: with fsname "tool" and inputs a.exe and tool.exe, this passes and
                // tool.exe becomes primary; with a.exe and b.exe it fails with both listed.
                UserError.verify(primaryEntryPointPath != null || exes.any { it.fileName.toString() == primaryEntryPointName },
                    "When there is more than one EXE you must name one $primaryEntryPointName to disambiguate the primary entry point:\n" +
                            exes.bulletedList { it.toString() })
                // Native EXEs are never marked as added to the system path.
                exes.map { p ->
                    WindowsEntryPoint(p.fileName, consoleMode, p == primaryEntryPointPath || p.fileName.toString() == primaryEntryPointName, false)
                }
            }
        }

        UserError.verify(windowsEntryPoints.isNotEmpty(), "No Windows executables were found in the inputs.")
        // Throws IllegalStateException if zero or several entry points claim to be primary, for
        // example when an Electron build has no EXE named after the display name.
        check(windowsEntryPoints.count { it.primaryGUIEntryPoint } == 1)

        Logger.debug {
            "Entry point EXEs:\n" + windowsEntryPoints.bulletedList()
        }

        for (entryPoint in windowsEntryPoints) {
            // Entry point paths are relative to the app directory, so they are resolved against
            // the shell's current directory.
            val p = shell.run { dir() / entryPoint.entryPointPath }
            if (!Files.exists(p))
                error("Entry point ${entryPoint.entryPointPath} does not exist.")
            require(p.extension.lowercase() == "exe")

            // One read/write channel is shared by the subsystem patch and the resource edit, and
            // it is closed after both.
            FileChannel.open(p, StandardOpenOption.READ, StandardOpenOption.WRITE).use { peFileChannel ->
                val newManifest = getRenderedEXEManifest(false, entryPoint.entryPointPath.name)

                // Modify the EXE subsystem to flip between GUI and console mode.
                if (entryPoint.consoleMode != null)
                    // The subsystem is patched before resources are rewritten. The manifest above
                    // is rendered without the MSIX identity and is keyed on this EXE's own file
                    // name.
                    modifySubsystemID(peFileChannel, entryPoint.consoleMode)

                // Only failures from embedding reach the handlers below; a failure in
                // modifySubsystemID propagates out of build.
                try {
                    Logger.debug {
                        "Embedding icon and manifest into ${entryPoint.entryPointPath.name}:\n$newManifest"
                    }

                    embedIconsAndManifest(peFileChannel, newManifest)
                } catch (e: NoRSRCSectionException) {
                    // Without a resource section the manifest goes beside the EXE, for example
                    // App.exe.manifest.
                    Logger.debug { "Unable to embed icon/manifest directly due to lack of pre-existing .rsrc section, writing manifest to separate file." }

                    val dest = p.resolveSibling(p.name + ".manifest")
                    shell.write(dest, newManifest)
                } catch (e: Exception) {
                    // Warn and log rather than failing the build.
                    PrintUtils.warnOnce("Could not enhance ${p.fileName}. ${e.message}")
                    // The build continues, so this EXE keeps whatever manifest and icon it already
                    // had.
                    Logger.error(e, "Could not embed icons/manifest or flip subsystem ID for  ${p.fileName}")
                }
            }
        }

        // Copy the icon to a predefined location.
        shell.cp(windowsIcon.result, "${appFilesPath}/app.ico")

        // Sign all native code files including the JVM.
        shell.cp(packageExtras.result, ".")
        // Extras are copied first so their code files are signed too.
        signAllCodeFiles(shell)

        // Write entry points to the exe directory for later use.
        shell.write("../entrypoints.json", Json.encodeToString(windowsEntryPoints))
    }

    /**
     * Copies the Electron runtime to the root, puts the app inputs in resources/app, records the
     * AppUserModelID in package.json, then hands resources to moveOrBuildASAR.
     */
    private fun populateElectronApp(shell: Shell): List<WindowsEntryPoint> {
        // We handle Electron apps in a mostly similar way to non-JVM apps.
        check(isElectronApp)
        shell.cp(electron!!.result, shell.dir())

        // Copy the app inputs in a resources/app directory.
        val appDir = shell.mkdir("resources/app")
        shell.cp(baseConfiguredInputs.result, appDir)
        // A missing package.json, invalid JSON or a non-object root only produces a warning; the
        // build goes on without the ID.
        try {
            val json = Json { prettyPrint = true }
            val rawPackageJson = shell.read(shell.run { appDir / "package.json" })
            val packageJson = json.parseToJsonElement(rawPackageJson).jsonObject.toMutableMap()
            // Overwrites any appUserModelID already in package.json.
            packageJson["appUserModelID"] = JsonPrimitive(appUserModelIdTask.result)
            shell.write(shell.run { appDir / "package.json" }, json.encodeToString(packageJson))
        } catch (e: Exception) {
            PrintUtils.warnOnce("Failed to update package.json: ${e.message}")
            Logger.error("Failed to update package.json", e)
        }
        shell.moveOrBuildASAR(build, electron!!.config, "resources")

        // The primary EXE is the one in the root named after the display name; it is compared by
        // absolute path.
        val primaryEntryPointPath = shell.path("$appDisplayName.exe")
        // There should normally be only one EXE but we glob just in case.
        return shell.find("**.exe").map { p ->
            val isPrimaryEntryPoint = p.absolute() == primaryEntryPointPath
            // Only the primary EXE gets the configured console mode; every EXE found is marked as
            // added to the system path.
            WindowsEntryPoint(
                p.relativeTo(shell.dir()),
                if (isPrimaryEntryPoint) windowsConfig.console else null,
                isPrimaryEntryPoint,
                true
            )
        }
    }

    /**
     * Skipped entirely when the signer won't sign. Files already carrying our signature are left
     * alone rather than signed again.
     */
    private fun signAllCodeFiles(shell: Shell) {
        if (!signer.willSign)
            return

        // The file list is gathered before signing starts; the progress report is indeterminate.
        val filesToSign = ProgressGenerators.withProgress(findAllCodeFiles(shell.dir()), progressTracker, ProgressReport.createIndeterminate("Signing"))
        for (path in filesToSign) {
            if (!signer.fileIsAlreadySignedByUs(path))
                signer.sign(path)
            else
                Logger.debug { "Skipping signing of ${path.name} because it's already signed by us." }
        }
    }

    /**
     * Walks the whole tree and keeps what the signer accepts; sorting makes the signing order
     * deterministic, and use closes the walk stream.
     */
    private fun findAllCodeFiles(cacheEntry: Path): List<Path> =
        Files.walk(cacheEntry).use { stream ->
            stream.filter { signer.isSignable(it) }.toList().sorted()
        }

    /**
     * Builds the EXE manifest by replacing two placeholder comments in the configured template; a
     * placeholder that is absent leaves the template unchanged at that spot.
     */
    private fun getRenderedEXEManifest(addMSIXIdentity: Boolean, exeName: String): String {
        var manifest = windowsConfig.manifests.exe.content
        // Splice in the code page.
        val codePage = windowsConfig.manifests.exe.codePage
        when (codePage) {
            "host" -> { /* we leave it out of the manifest, and it gets inherited from the OS */ }
            "UTF-8" -> { /* no warning needed */ }
            else -> {
                // Any value other than "host" or "UTF-8" is still inserted, after this warning.
                PrintUtils.printWarning("Code page '$codePage' is only supported on Windows 11.")
            }
        }
        // For "UTF-8" the placeholder becomes <ws3:activeCodePage>UTF-8</ws3:activeCodePage>;
        // "host" leaves the placeholder comment in place.
        if (codePage != "host") {
            val codePageElement = "<ws3:activeCodePage>$codePage</ws3:activeCodePage>"
            manifest = manifest.replace("<!-- Code page insertion point -->", codePageElement)
        }
        // Embed MSIX identity into the intermediate executable manifest, and the AppID.
        val rawIdentity = MSIXPackageIdentity.exeNameToAppId(exeName, msixPackageIdentity.applicationId)
        val assemblyIdentity = """
            <assemblyIdentity name="$rawIdentity" version="${windowsConfig.manifests.msix.versionQuad}" type="win32"/>
        """.trimIndent()
        // build always passes false, so the msix element only reaches the cache key text, and only
        // when signing is on.
        val identityElements = if (addMSIXIdentity) {
            "$assemblyIdentity\n  <msix xmlns=\"urn:schemas-microsoft-com:msix.v1\" publisher=\"${msixPackageIdentity.publisher}\" " +
                    "packageName=\"${msixPackageIdentity.identityName}\" " +
                    "applicationId=\"$rawIdentity\"/>"
        } else {
            assemblyIdentity
        }
        manifest = manifest.replace("<!-- identity insertion point -->", identityElements)
        return manifest
    }

    /**
     * Replaces the manifest, sets our icon when the EXE has none or overrideIcon is on, drops the
     * Version resource, and writes the result back through the same channel.
     */
    private fun embedIconsAndManifest(file: FileChannel, exeManifest: String) {
        val icoPath = windowsIcon.result
        check(icoPath.toString().lowercase().endsWith(".ico"))

        val resFile = PEResourceEditor.loadFrom(file).also {
            // Now edit the resources a bit. First update the manifest.
            it.manifest = exeManifest
        }
        // If the EXE has no icon use ours.
        // Don't override it if the user didn't ask for that.
        if (resFile.icons.isEmpty() || windowsConfig.overrideIcon) {
            Logger.debug("First icon ID is ${resFile.firstIconID}")
            val iconBytes: ByteArray = Files.readAllBytes(icoPath)
            resFile.setIcons(listOf(ByteBuffer.wrap(iconBytes)))
        }
        resFile.removeResource("Version")  // Drop the version info resource.
        resFile.saveTo(file)
    }

    /**
     * Reads the current subsystem with jsign and writes the two-byte field only when it differs,
     * so an EXE already in the right mode is not touched.
     */
    private fun modifySubsystemID(file: FileChannel, isConsoleApp: Boolean) {
        val peFile = PEFile(file)
        val subsystem = if (isConsoleApp) Subsystem.WINDOWS_CUI else Subsystem.WINDOWS_GUI
        if (peFile.subsystem != subsystem) {
            Logger.debug { "Setting console mode to $isConsoleApp" }
            // Our assumption is that GUI = WINDOWS_GUI (2) and console = WINDOWS_CUI (3).
            val id = if (isConsoleApp) 3.toShort() else 2.toShort()
            // 0x5C is the subsystem field's distance from the PE signature: 4 signature bytes plus
            // the 20-byte COFF header gives 0x18, plus 0x44 into the optional header.
            val disp = peFile.peHeaderOffset + 0x5C
            // flip sets the limit to 2 and the position to 0 so both bytes are written, and a
            // positional write leaves the channel's own position unchanged.
            val buffer = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(id).flip()
            file.write(buffer, disp)
        }
    }

    /**
     * Case-insensitive: "App.EXE" is kept as is, and "app" becomes "app.exe".
     */
    private fun String.ensureExeSuffix(): String {
        return if (lowercase().endsWith(".exe")) this else "$this.exe"
    }

    /**
     * Splits the loaded entry points into three disjoint sets of root-relative path strings. The
     * primary always goes to the start menu set, whatever its addedToSystemPath flag, and single
     * throws unless exactly one primary exists.
     */
    inner class ExeSet {
        // The primary GUI entry point, which gets the start menu entry.
        val startMenuEntryPoints: Set<String> = sortedSetOf(
            result.entryPoints.single { it.primaryGUIEntryPoint }
                .entryPointPath.relativeTo(result.root).toString()
        )
        // Non-primary entry points that are added to the system path.
        val entryPointsToAddToSystemPath: Set<String> = result.entryPoints
            .filter { !it.primaryGUIEntryPoint && it.addedToSystemPath }
            .map { it.entryPointPath.relativeTo(result.root).toString() }
            .toSortedSet()
        // Entry points that are added neither to the system path nor to the start menu.
        val entryPointsInternalOnly: Set<String> = result.entryPoints
            .filter { !it.primaryGUIEntryPoint && !it.addedToSystemPath }
            .map { it.entryPointPath.relativeTo(result.root).toString() }
            .toSortedSet()
    }

    /**
     * Stores a Path as its toString text; decoding uses Path.of, so the default filesystem's rules
     * apply.
     */
    object PathAsStringSerializer : KSerializer<Path> {
        override val descriptor = PrimitiveSerialDescriptor("Path", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Path) =
            encoder.encodeString(value.toString())

        override fun deserialize(decoder: Decoder) =
            Path.of(decoder.decodeString())
    }

    /**
     * Console mode is resolved in order: the launcher's own setting, then the Windows setting,
     * then false for the GUI launcher or true for CLI launchers.
     */
    private fun populateJVMApp(shell: Shell): List<WindowsEntryPoint> {
        // This copies the JVM launchers and runs the JVM app build for us.

        // The GUI launcher defaults to the display name.
        val guiLauncherName = jvmHelper.enhancedConfig.gui.exeName ?: "$appDisplayName.exe"
        val guiLauncherExeName = guiLauncherName.ensureExeSuffix()

        val guiLauncher = JVMLauncher(
            guiLauncherExeName,
            machine,
            jvmHelper.enhancedConfig.gui,
            signer.willSign,
            consoleMode = jvmHelper.enhancedConfig.gui.console ?: windowsConfig.console ?: false,
            overrideAPPDATAEnv = jvmHelper.enhancedConfig.windows.overrideAPPDATAEnv
        )

        // Fails the build with a user error when the GUI entry has no main class.
        UserError.verifyNotNull(guiLauncher.jvmConfig.mainClass, "Your application must have a GUI entry point for Windows. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")

        val guiLaunchName = guiLauncher.launcherName

        // Each CLI launcher copies the GUI launcher's settings and needs exeName to be set, or !!
        // throws.
        val cliLaunchers = jvmHelper.enhancedConfig.cli.map { cliLauncher ->
            guiLauncher.copy(
                launcherName = cliLauncher.exeName!!.ensureExeSuffix(),
                jvmConfig = cliLauncher,
                consoleMode = cliLauncher.console ?: windowsConfig.console ?: true,
            )
        }

        val options = JVMAppTaskHelper.Options(
            launcherPath,
            appFilesPath,
            Paths.get("."),
            guiLauncher,
            cliLaunchers,
            Paths.get(".")
        )

        if (guiLauncher.jvmConfig.mainClass == null && blockStart == true)
            throw UserError("Windows CLI applications cannot use aggressive updates. Windows doesn't check for updates during the CLI launch code path. Try setting `app.windows.updates` to `background` or `manual`.")

        // The helper writes the runtime and launchers into the current directory using the paths
        // in options.
        jvmHelper.build(shell.dir(), options, progressTracker)

        // Move server/jvm.dll to bin/jvm.dll so we can get rid of the nested server dir.
        val bin = shell.run { dir() / options.runtimePath / "bin" }
        val server = shell.run { bin / "server" }
        val nestedJVM = shell.run { server / "jvm.dll" }
        val topLevelJVM = shell.run { bin / "jvm.dll" }
        // Files.move throws if bin/jvm.dll already exists or server/jvm.dll is missing.
        Files.move(nestedJVM, topLevelJVM)
        // The server directory is only removed once nothing else is left in it.
        if (server.listDirectoryEntries().isEmpty())
            Files.delete(server)

        // Entries are resolved relative to the app directory and skipped when absent.
        for (unwantedFile in jvmHelper.enhancedConfig.unwantedJDKFiles) {
            if (shell.exists(unwantedFile)) {
                Logger.debug { "Deleting unwanted file $unwantedFile" }
                shell.rm(unwantedFile)
            }
        }

        val guiEntryPoint = WindowsEntryPoint(
            entryPointPath = shell.run { launcherPath / guiLaunchName },
            consoleMode = guiLauncher.consoleMode,
            primaryGUIEntryPoint = true,
            addedToSystemPath = true
        )
        // Every JVM launcher is marked as added to the system path; any other EXE found below is
        // also added, with its subsystem left untouched.
        val cliEntryPoints = options.cliLaunchers.map { cli ->
            WindowsEntryPoint(
                entryPointPath = shell.run { options.launcherPath / cli.launcherName },
                consoleMode = cli.consoleMode,
                primaryGUIEntryPoint = false,
                addedToSystemPath = true
            )
        }

        // Any other EXEs become extra entry points.
        val others = shell.run { find("**.exe") }
            .filter { path ->
                path != shell.run { dir() / guiEntryPoint.entryPointPath } && cliEntryPoints.none { path == shell.run { dir() / it.entryPointPath } }
            }
            .map { sibling ->
                WindowsEntryPoint(
                    entryPointPath = sibling.relativeTo(shell.dir()),
                    consoleMode = null, /* Leave the subsystem alone. */
                    primaryGUIEntryPoint = false,
                    addedToSystemPath = true
                )
            }
        if (others.isNotEmpty())
            Logger.debug("Extra entry points:\n" + others.bulletedList())
        // The primary GUI entry point comes first, then CLI launchers, then the other EXEs.
        return listOf(guiEntryPoint) + cliEntryPoints + others
    }

}
