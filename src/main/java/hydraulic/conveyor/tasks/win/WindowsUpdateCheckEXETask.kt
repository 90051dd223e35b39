/*
 * Writes one Windows executable, the update stub, into the task's output directory and signs it
 * when a signing key is loaded. The task is cached: getCacheKey turns the site URL, display name,
 * update mode, escape-hatch flag and installer config into a text key, and getPathToGet points at
 * the same file name that build writes. The AMD64 and AArch64 app tasks are each optional.
 * buildAmdValue and buildArmValue pass an empty string for whichever architecture is absent.
 * Signing runs only after generateMSIXStub has written the file.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.generateMSIXStub
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import org.tinylog.Logger

/**
 * Builds a small Windows .exe stub that checks for and installs MSIX updates from the download site.
 * The stub is signed when a signing key is available.
 */
@WindowsOsScope
class WindowsUpdateCheckEXETask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsIcon: WindowsIconTask,
    @OptionalDependency private var rootCertificatesTask: WindowsRootCertificatesTask?,
    private val signerFactory: WindowsSignerFactory,
    private val keys: WindowsKeys,
    private val windowsMetadataTask: WindowsMetadataTask,
    private val msixPackageIdentity: MSIXPackageIdentity
) : CachedTreeTask(build, 12) {

    /**
     * Read once at construction. It goes into the cache key and generateMSIXStub, and build checks
     * its scheme when the escape hatch is on.
     */
    private val siteURL = appConfig.site.baseURL

    private val appDisplayName = appConfig.displayName

    /**
     * Resolved lazily per machine. Either may be null when that architecture isn't built, so the
     * dependency, availability and build code all treat them as optional.
     */
    private val windowsAmdAppTask by lazy { build.objectForMachine<WindowsAppTask>(Machine.WINDOWS_AMD64) }
    private val windowsArmAppTask by lazy { build.objectForMachine<WindowsAppTask>(Machine.WINDOWS_AARCH64) }

    /**
     * Any change to these values changes the key text and so forces a rebuild. Only the AMD64
     * AppInstaller file name is part of the key.
     */
    override fun getCacheKey(): String {
        val appInstallerFileName = windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64)
        val escapeHatch = windowsConfig.manifests.msix.useUpdateEscapeHatch

        return """
            MSIX Install Stub.
            
            Site URL: %s            
            AppInstaller file name: $appInstallerFileName
            Display name: %s            
            Aggressive mode: ${windowsConfig.updates?.aggressive ?: false}
            Using escape hatch: $escapeHatch
            
            # Installer config:
            %s
        """.trimIndent().format(siteURL, appDisplayName, windowsConfig.installer)
    }

    /**
     * listOfNotNull drops whichever architecture task is null, so only app tasks that exist become
     * dependencies.
     */
    override fun getTaskDependencies(): TaskDependencies = super.getTaskDependencies() + listOfNotNull(windowsAmdAppTask, windowsArmAppTask)

    /**
     * The checks run in order and the first match wins. For example, with signing requested,
     * external signing on and only the AMD64 app present, every check passes and null (buildable)
     * is returned.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        return if (!windowsConfig.signingRequested)
            BuildTask.DisabledByConfiguration("app.windows.sign")
        // Externally signed builds skip the key file check.
        else if (!windowsConfig.isExternallySigned && !keys.hasKeyQuickCheck)
            // The key doesn't exist so this can't be built.
            BuildTask.Unavailable("Key/certificate file not found.")
        else if ((listOfNotNull(windowsAmdAppTask, windowsArmAppTask)).isEmpty()) {
            BuildTask.Unavailable("Not building a Windows app.")
        } else {
            null
        }
    }

    override fun getPathToGet() = super.getPathToGet().resolve(windowsMetadataTask.exeInstallerFileName)

    override fun build(shell: Shell) {

        // Same file name that getPathToGet resolves, so the cached output and the written file
        // match.
        val path = shell.dir().resolve(windowsMetadataTask.exeInstallerFileName)

        // With the escape hatch on and an http base URL, this throws a UserError before any file
        // is written.
        UserError.verify(
            !windowsConfig.manifests.msix.useUpdateEscapeHatch || siteURL.scheme == "https",
            "The update escape hatch can only be used with HTTPS download sites. Please either modify your `app.site.base-url` to use HTTPS or set `app.windows.manifests.msix.use-update-escape-hatch` to false."
        )

        // Exactly one icon of each required size must be present.
        val icons = windowsIcon.resolved
        // singleOrNull yields null for zero or for two or more icons of a size, so duplicates also
        // fail here.
        val small = UserError.verifyNotNull(icons.singleOrNull { it.size == 64 }, "You must have a 64x64 icon image.")
        val big = UserError.verifyNotNull(icons.singleOrNull { it.size == 128 }, "You must have a 128x128 icon image.")

        Logger.debug { "Generating MSIX stub for ${windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64)} with identity name ${msixPackageIdentity.identityName}"}

        // Arguments are positional. A missing architecture gets "" for both its AppInstaller name
        // and its entry point. .single() throws unless an app has exactly one start-menu entry
        // point.
        generateMSIXStub(
            path,
            listOf(small.path, big.path),
            siteURL,
            buildAmdValue { windowsMetadataTask.appInstallerFileName(CPUArchitectures.AMD64) },
            buildArmValue { windowsMetadataTask.appInstallerFileName(CPUArchitectures.AARCH64) },
            msixPackageIdentity,
            windowsIcon.result,
            buildAmdValue { windowsAmdAppTask!!.exes.startMenuEntryPoints.single() },
            buildArmValue { windowsArmAppTask!!.exes.startMenuEntryPoints.single() },
            windowsMetadataTask.selfSignedCertificateFile ?: "",
            windowsMetadataTask.exeInstallerFileName,
            appDisplayName,
            windowsConfig.updates,
            windowsConfig.manifests.msix.useUpdateEscapeHatch,
            windowsConfig.installer.theme ?: "",
            windowsConfig.console ?: false
        )

        // Without a loaded key the stub stays unsigned. rootCertificatesTask may be null because
        // it is an optional dependency.
        if (keys.signingKey != null) {
            Logger.debug { "Signing MSIX stub" }
            signerFactory.getSigner(rootCertificatesTask, cache).sign(path)
        }
    }

    /**
     * The lambda runs only when the AMD64 task exists, so the !! inside the callers' lambdas is
     * never reached with null.
     */
    private fun buildAmdValue(buildValue: () -> String) = if (windowsAmdAppTask != null) {
        buildValue()
    } else ""

    /**
     * Same guard for AArch64, returning "" when that app isn't built.
     */
    private fun buildArmValue(buildValue: () -> String) = if (windowsArmAppTask != null) {
        buildValue()
    } else ""
}
