/*
 * Builds and caches a HOCON fragment, windows-metadata.conf, for a Windows app. The fragment holds
 * the MSIX package family name, the publisher, the EXE installer name and the site base URL. It
 * also holds a flag saying whether the package family name differs from the one in metadata
 * downloaded from an earlier build. The lazily computed flag is shared by the fragment, the cache
 * key, the dependency summary and appInstallerFileName. metadataPropertiesContribution reads the
 * written file back from the task result, so it only works after build has run.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigFactory.parseFile
import com.typesafe.config.ConfigValueFactory.fromAnyRef

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures

import hydraulic.config.ConfigUtilities
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsOsScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.microsoftName
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell

import java.util.Properties

/**
 * A cached tree task that produces a `.conf` snippet with metadata about an app for Windows.
 */
@WindowsOsScope
class WindowsMetadataTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val metadataTask: DownloadMetadataTask,
) : CachedTreeTask(build, 1), MetadataPropertiesFileContributor, CanRequireSigningKey {
    private val siteURL = appConfig.site.baseURL
    val exeInstallerFileName: String = windowsConfig.exeInstallerBasename + ".exe"
    /**
     * Only self-signed configurations get a certificate file name, which is the fsname with .crt
     * appended; otherwise it is null.
     */
    val selfSignedCertificateFile: String? = if (windowsConfig.isSelfSigned) "${appConfig.fsname}.crt" else null
    private val appInstallerFileBaseName = appConfig.fsname

    /**
     * Once a previous build has recorded the changed flag as true, it stays true even if the names
     * now match again. With no previous metadata the flag is false. For example, a previous name A
     * and a current name B give true, while a missing previous name gives false.
     */
    val packageFamilyNameChangedEntryValue by lazy {
        metadataTask.ignoringKnownCornerCases?.run {
            if (getProperty(PACKAGE_FAMILY_NAME_CHANGED_ENTRY).toBoolean()) return@lazy true

            // Metadata without the changed flag set is checked by comparing the package family names directly.
            packageFamilyNameChanged(this)
        } ?: false
    }

    /**
     * Reads the file written by build from the task result, so this is only valid once the task
     * output exists.
     */
    override val metadataPropertiesContribution: Config get() {
        val file = result.resolve("windows-metadata.conf")
        return parseFile(file.toFile())
    }

    fun appInstallerFileName(cpu: CPUArchitecture): String {
        // An explicit appendPublisherIdToAppinstaller setting wins; only when it is null does the
        // changed flag decide. AMD64 gets no architecture suffix. For example, fsname app, cpu
        // AARCH64 and a changed name give app-<publisherId>-<microsoftName>.appinstaller.
        val publisherId = if (windowsConfig.manifests.msix.appendPublisherIdToAppinstaller ?: packageFamilyNameChangedEntryValue) "-${msixPackageIdentity.publisherId}" else ""
        val architecture = if (cpu == CPUArchitectures.AMD64) "" else "-${cpu.microsoftName}"
        return "${appInstallerFileBaseName}${publisherId}${architecture}.appinstaller"
    }

    /**
     * A missing previous name returns false, so a first build never counts as a change.
     */
    fun packageFamilyNameChanged(metadata: Properties): Boolean {
        val previousPackageFamilyName = previousPackageFamilyName(metadata)
        return previousPackageFamilyName != null && previousPackageFamilyName != msixPackageIdentity.packageFamilyName
    }

    fun previousPublisher(metadata: Properties): String? {
        return metadata.getProperty(PUBLISHER_ENTRY)
    }

    fun previousPackageFamilyName(metadata: Properties): String? {
        return metadata.getProperty(PACKAGE_FAMILY_NAME_ENTRY)
    }

    private fun generateMetadataFragment(): Config = ConfigFactory.empty()
        .withValue(PACKAGE_FAMILY_NAME_ENTRY, fromAnyRef(msixPackageIdentity.packageFamilyName))
        // Records whether the package family name has changed compared to a previous build.
        .withValue(PACKAGE_FAMILY_NAME_CHANGED_ENTRY, fromAnyRef(packageFamilyNameChangedEntryValue))
        .withValue(PUBLISHER_ENTRY, fromAnyRef(msixPackageIdentity.publisher))
        .withValue(EXE_INSTALLER_NAME_ENTRY, fromAnyRef(exeInstallerFileName))
        .withValue(SITE_BASE_URL_ENTRY, fromAnyRef(siteURL.toString()))

    /**
     * The flag is part of the key, so a flip in it regenerates the fragment even when every other
     * input stays the same.
     */
    override fun getCacheKey() = """
            Windows Metadata
            
            EXE installer file name: $exeInstallerFileName
            Site URL: $siteURL
            Package family name: ${msixPackageIdentity.packageFamilyName}
            Package family name ever changed: ${packageFamilyNameChangedEntryValue}
        """.trimIndent()

    override fun build(shell: Shell) {
        val fragment = generateMetadataFragment()
        val hocon = ConfigUtilities.getHocon(fragment)
        // The file name must match the one resolved in metadataPropertiesContribution.
        shell.write("windows-metadata.conf", hocon)
    }

    override fun summarizeDependency(dependency: Summarizable): String {
        return when (dependency) {
            // The downloaded metadata is summarised by the single value this task takes from it.
            metadataTask -> packageFamilyNameChangedEntryValue.toString()
            else -> super.summarizeDependency(dependency)
        }
    }
}

/**
 * The publisher and package family name keys are both written into the fragment and read back from
 * previous metadata Properties.
 */
private const val PACKAGE_FAMILY_NAME_ENTRY = "windows.package-family-name"

private const val SITE_BASE_URL_ENTRY = "windows.site-base-url"

private const val EXE_INSTALLER_NAME_ENTRY = "windows.exe-installer-name"

private const val PUBLISHER_ENTRY = "windows.publisher"

// Set when the package family name differs from the one recorded by a previous build.
private const val PACKAGE_FAMILY_NAME_CHANGED_ENTRY = "internal.windows.package-family-name-changed"
