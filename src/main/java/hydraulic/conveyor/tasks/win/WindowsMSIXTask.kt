/*
 * Builds one MSIX package for one CPU architecture from the file tree that WindowsAppTask
 * produces. The cache key joins the file names, launch settings, signer description, rendered
 * manifest and MIME map, so a change to any of them reruns the build. build first rejects a
 * user-supplied updatecheck.exe. It then gives MSIXBuilder the manifest, an internal signer if
 * there is one, the MIME map, the update stub and the resources, and signs afterwards if the
 * signer is external. The finished package's fingerprint is then published under a metadata key
 * for that architecture.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXBuilder
import hydraulic.conveyor.win.MSIXManifestRenderer
import hydraulic.conveyor.win.MSIXManifestRenderer.Launcher
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.addResources
import hydraulic.conveyor.win.microsoftName
import hydraulic.conveyor.win.signing.ExternalWindowsSigner
import hydraulic.conveyor.win.signing.InternalWindowsSigner
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.conveyor.win.signing.WindowsSigner
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.fingerprint

import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.notExists

import org.tinylog.kotlin.Logger

/**
 * rootCertificatesTask may be null, and it is handed to the signer factory as it is.
 */
@WindowsMachineScope
class WindowsMSIXTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val windowsApp: WindowsAppTask,
    private val windowsIcon: WindowsIconTask,
    val cpu: CPUArchitecture,
    private val keys: WindowsKeys,
    private val msixPackageIdentity: MSIXPackageIdentity,
    @OptionalDependency private var rootCertificatesTask: WindowsRootCertificatesTask?,
    private val signerFactory: WindowsSignerFactory,
    private val windowsMetadataTask: WindowsMetadataTask,
    private val msixStubTask: WindowsUpdateCheckEXETask
) : CachedTreeTask(build, 42), CanRequireSigningKey,
    MetadataPropertiesFileContributor {
    private val compatLevel: Int = appConfig.compatibilityLevel
    val exes: WindowsAppTask.ExeSet by lazy { windowsApp.exes }
    /**
     * For example, fsname "myapp" gives "myapp.crt". The value is null when the configuration is
     * not self-signed.
     */
    val selfSignedCertificateFile: String? = if (windowsConfig.isSelfSigned) appConfig.fsname + ".crt" else null
    private val urlSchemes: List<String> = appConfig.urlSchemes
    private val siteURL = appConfig.site.baseURL
    private val appDisplayName = appConfig.displayName
    private val appInstallerFileBaseName = appConfig.fsname
    private val supportsUpdates = (windowsConfig.updates != null)
    /**
     * Only AARCH64 gets a suffix, and every other architecture gets none.
     */
    private val cpuSuffix: String = if (cpu == CPUArchitectures.AARCH64) "-arm64" else ""
    /**
     * An explicit appendPublisherIdToAppinstaller setting wins; the metadata task's value is used
     * only when that setting is null. For example, fsname "myapp", with the publisher id appended,
     * on AARCH64 gives "myapp-<publisherId>-arm64.appinstaller".
     */
    val appInstallerFileName: String by lazy {
        appInstallerFileBaseName + run {
            val appendPublisherIdToAppinstaller = windowsConfig.manifests.msix.appendPublisherIdToAppinstaller ?: windowsMetadataTask.packageFamilyNameChangedEntryValue
            (if (appendPublisherIdToAppinstaller) "-" + msixPackageIdentity.publisherId else "") + cpuSuffix
        } + ".appinstaller"
    }
    val appInstallerFileURL by lazy { appConfig.site.packagesDirectoryURL(appInstallerFileName) }
    /**
     * A revision of 0 or less is left out of the name. For example, fsname "app", version "1.2"
     * and revision 3 give "app-1.2-3.<microsoftName>.msix".
     */
    val fileName: String = if (appConfig.revision > 0)
        "${appConfig.fsname}-${appConfig.version}-${appConfig.revision}.${cpu.microsoftName}.msix"
    else
        "${appConfig.fsname}-${appConfig.version}.${cpu.microsoftName}.msix"

    /**
     * The getter asks the factory again on every access, so getCacheKey and build each get their
     * own signer.
     */
    private val signer: WindowsSigner
        get() = signerFactory.getSigner(rootCertificatesTask, cache)

    /**
     * An unsigned configuration disables the task before any key check is made. Externally signed
     * builds skip the local key check completely.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        return if (!windowsConfig.signingRequested)
            DisabledByConfiguration("app.windows.sign")
        else if (!windowsConfig.isExternallySigned && !keys.hasKeyQuickCheck)
            Unavailable("Key/certificate file not found.")
        else
            null
    }

    /**
     * The manifest is rendered again on every access, so the cache key and build each render it.
     */
    private val manifest: String
        get() {
            val userEscapeHatches = mutableListOf<String>()
            // This applies only to JVM apps at compatibility levels 8 through 11 inclusive.
            if (windowsApp.isJVMApp && compatLevel >= 8 && compatLevel < 12) {
                Logger.warn("Automatically excluding LocalAppData\\Temp from Windows FS virtualization to work around a JDK/Windows kernel interaction bug related to UNIX domain sockets and the NIO networking stack. Please contact support if you have questions about this.")
                userEscapeHatches += "LocalAppData\\Temp"
            }
            val renderer = MSIXManifestRenderer(
                windowsConfig.manifests.msix,
                windowsConfig.manifests.validate,
                cpu,
                windowsConfig.startOnLogin,
                urlSchemes,
                windowsConfig.fileAssociations,
                userEscapeHatches
            )

            // With update checks forced at startup, the start menu entry runs the update checker instead of the app.
            val startMenuLaunchers = if (supportsUpdates && (windowsConfig.updates?.aggressive == true || windowsConfig.manifests.msix.useUpdateEscapeHatch)) {
                // single() throws unless there is exactly one start menu entry point. For example,
                // "bin\My App.exe" becomes "my app.exe" here and then "my-app.exe" as the
                // launcher's third argument.
                val originalName = exes.startMenuEntryPoints.single().substringAfterLast('/').substringAfterLast('\\').lowercase(Locale.ROOT)

                listOf(Launcher(UPDATE_CHECK_EXE_NAME, true, originalName.replace(' ', '-')))
            } else {
                exes.startMenuEntryPoints.map { Launcher(it, gui = true) }
            }

            // Start menu launchers come first, then entry points added to PATH, then internal-only
            // ones.
            val launchers = startMenuLaunchers +
                    exes.entryPointsToAddToSystemPath.map { Launcher(it, gui = false) } +
                        exes.entryPointsInternalOnly.map { Launcher(it, false, null) }

            return renderer.render(msixPackageIdentity.x500Principal(), launchers)
        }

    private val mimeMap: Config
        get() = windowsConfig.manifests.msix.mimeTypes

    /**
     * Any change in these values changes the key and forces a rebuild. The site URL, display name,
     * signer and manifest are put in through the %s slots by format, in that order.
     */
    override fun getCacheKey(): String {
        return """
            Package for CPU architecture $cpu
            
            File name: $fileName
            AppInstaller file name: $appInstallerFileName
            Start at login: ${windowsConfig.startOnLogin}
            URL Schemes: ${urlSchemes.joinToString()}
            File associations: ${windowsConfig.fileAssociations}
            Site URL: %s
            Supports updates: $supportsUpdates
            Display name: %s
            
            ## Signing
            
            %s
             
            ## Manifest
            
            %s
            
            ## MIME types
            
            %s
        """.trimIndent().format(siteURL, appDisplayName, signer, manifest, ConfigUtilities.renderToFlatProperties(mimeMap))
    }

    /**
     * The package file sits inside the task's output directory under fileName.
     */
    override fun getPathToGet(): Path = super.getPathToGet().resolve(fileName)

    override fun build(shell: Shell) {
        // This is checked before building, because the update stub is added to the package root
        // under this same name.
        UserError.verify(windowsApp.result.root.resolve(UPDATE_CHECK_EXE_NAME).notExists(), "You may not include a file called updatecheck.exe in your package, because that file is created by Conveyor.")

        val builder = MSIXBuilder(windowsApp.result.root)
        builder.manifest = manifest

        val signingKey = keys.signingKey
        val signer = signer
        // The internal signer is attached only when a signing key exists. An external signer is
        // applied only after the package file has been written.
        if (signingKey != null && signer is InternalWindowsSigner) builder.setSigner(signer)
        builder.setMimeMap(mimeMap)

        // The stub is added only when updates are configured. The update-check launcher in the
        // manifest is created only under the same condition.
        if (supportsUpdates) {
            builder.additionalFilesForRoot += MSIXBuilder.FileEntry(msixStubTask.pathToGet, UPDATE_CHECK_EXE_NAME)
        }

        // The build runs inside the block passed to addResources, and progress reporting is set
        // before it.
        builder.addResources(windowsConfig.manifests.msix, windowsIcon.resolved, shell.dir()) {
            builder.setProgress(progressTracker)
            builder.build(shell.dir().resolve(fileName))
        }

        // The external signer works on the finished package in place, at the same path that
        // getPathToGet returns.
        if (signer is ExternalWindowsSigner)
            signer.signMSIX(shell.dir().resolve(fileName))
    }

    /**
     * The getter produces one entry, such as "windows.msix.<identifier>.hash", whose value is the
     * built package's fingerprint. It is worked out again on each access.
     */
    override val metadataPropertiesContribution: Config get() {
        val config = ConfigFactory.empty()
        return ConfigUtilities.withValue(config, hashMetadataKey(cpu), pathToGet.fingerprint())
    }

    companion object {
        /**
         * The same name is used for the forbidden-file check, the stub's place in the package and
         * the update-check launcher.
         */
        const val UPDATE_CHECK_EXE_NAME = "updatecheck.exe"
        fun hashMetadataKey(arch: CPUArchitecture) = "windows.msix.${arch.identifier}.hash"
    }
}
