/*
 * Copies the built MSIX package into this task's output and writes an .appinstaller XML file
 * beside it. The XML points at the package URL and, when automatic updates are on, adds update
 * settings. When the Windows config is self-signed and a signing key is present, the task also
 * writes the certificate and a PowerShell install script. The script is rendered from a bundled
 * template by replacing its marked VARS and LAUNCH blocks. The cache key embeds the rendered XML
 * and script, so any change to the inputs they read invalidates cached output.
 */
package hydraulic.conveyor.tasks.win

import com.typesafe.config.Config

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.app.powerShellQuoteAndEscape
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.tasks.MetadataPropertiesFileContributor
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.conveyor.win.microsoftName
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.shell.Shell

import java.net.URI

import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

// Produces an app installer from the MSIX file and any self-signing keys.
@WindowsMachineScope
class AppInstallerTask constructor(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val windowsConfig: WindowsConfig,
    private val keys: WindowsKeys,
    val msix: WindowsMSIXTask,
    private val msixPackageIdentity: MSIXPackageIdentity
) : CachedTreeTask(build, 4), MetadataPropertiesFileContributor {
    /**
     * Checked for null before the certificate is written.
     */
    private val selfSignedCertificateFile: String? = msix.selfSignedCertificateFile

    /**
     * Also decides whether the template is loaded, which in turn decides whether
     * renderPowerShellScript returns a script or null.
     */
    val powerShellFile: String? = if (windowsConfig.isSelfSigned) "install.ps1" else null
    private val powerShellTemplate: String? = powerShellFile?.let {
        // The resource is looked up relative to this class's package, and the !! throws at
        // construction if it is missing.
        AppInstallerTask::class.java.getResourceAsStream(it)!!.use { stream -> stream.bufferedReader().readText() } }

    override val metadataPropertiesContribution: Config get() = msix.metadataPropertiesContribution
    private val key: X509SigningKey? get() = keys.signingKey

    override fun getCacheKey(): String = """
            URL: %s
            AppInstaller file name: ${msix.appInstallerFileName}
            Certificate: ${key?.certificatesFingerprint ?: "<none>"}
            Compatibility level: ${compatibilityLevel}
            FSName: ${fsname}
            Manual updates: ${manualUpdates}
            
            ## AppInstaller XML
            
            %s
            
            ## PowerShell script
            
            %s
        """.trimIndent().format(msix.appInstallerFileURL, renderAppInstallerXML(), renderPowerShellScript() ?: "<not self signed>")

    override fun build(shell: Shell) {
        with(shell) {
            // The package is copied first so that the .appinstaller file and any self-signing
            // files sit beside it in the same directory.
            cp(msix.result, ".")
            val xml = renderAppInstallerXML()
            Logger.debug { "AppInstaller XML:\n${xml}" }
            (dir() / msix.appInstallerFileName).writeText(xml)
            maybeWriteSelfSigningFiles()
        }
    }

    private val compatibilityLevel = appConfig.compatibilityLevel

    private fun Shell.maybeWriteSelfSigningFiles() {
        val key = key
        // Both conditions are required, so a self-signed config without a key writes only the
        // package and the XML.
        if (windowsConfig.isSelfSigned && key != null) {
            checkNotNull(selfSignedCertificateFile)
            checkNotNull(powerShellFile)

            Logger.debug { "Written self signed certificate to ${selfSignedCertificateFile}" }
            // single() throws unless the key holds exactly one certificate.
            val encoded = key.certificates.single().encoded
            write(selfSignedCertificateFile, encoded)

            // The !! holds here because a non-null powerShellFile means the template was loaded.
            val script = renderPowerShellScript()!!
            write(powerShellFile, script)
        }
    }

    private val packageURL: URI = appConfig.site.packagesDirectoryURL(msix.fileName)
    private val siteURL: URI = appConfig.site.baseURL
    private val fsname: String = appConfig.fsname
    private val manualUpdates: Boolean = (appConfig.updates == AppConfig.UpdatesMode.MANUAL)

    private fun renderAppInstallerXML(): String {
        val updateSettings = windowsConfig.updates
        // With no update settings, updatesConfig is null and the update section renders empty.
        val updatesConfig = updateSettings?.let {
            if (it.automaticUpdates) {
                val hours =  it.launchCheckFrequency
                val blockStart = it.blockStart
                buildString {
                    appendLine("<UpdateSettings>")
                    // OnLaunch checks are emitted only when a check frequency is set and
                    // aggressive mode is off.
                    if (hours != null && !it.aggressive)
                        appendLine("""    <OnLaunch HoursBetweenUpdateChecks="${hours}" ShowPrompt="false" UpdateBlocksActivation="$blockStart"/>""")
                    appendLine("    <AutomaticBackgroundTask />")

                    // Only compatibility levels below 7 force updates from any version.
                    if (compatibilityLevel < 7)
                        appendLine("    <ForceUpdateFromAnyVersion>true</ForceUpdateFromAnyVersion>")

                    append("</UpdateSettings>")
                }
            } else {
                ""  // Automatic updates mode off.
            }
        }

        val packageXML = """
            <MainPackage
                    Name="${msixPackageIdentity.identityName}"
                    Publisher="${msixPackageIdentity.publisher.xmlEscape()}"
                    Version="${windowsConfig.manifests.msix.versionQuad}"
                    ProcessorArchitecture="${msix.cpu.microsoftName}"
                    Uri="${packageURL}" />
            """.trimIndent() + "\n"

        // format fills the Uri attribute, then inserts the package block and the update block,
        // each indented by four spaces.
        val xml = """
            <?xml version="1.0" encoding="utf-8"?>
            <AppInstaller xmlns="http://schemas.microsoft.com/appx/appinstaller/2018" Version="${windowsConfig.manifests.msix.versionQuad}" Uri="%s">
            %s

            %s
            </AppInstaller>
        """.trimIndent().format(msix.appInstallerFileURL, packageXML.prependIndent("    "), (updatesConfig ?: "").prependIndent("    "))

        // Pad the file with spaces up to 4098 bytes.
        val bytes = xml.toByteArray()
        // toByteArray() encodes as UTF-8, and each padding space is one byte, so a 3000-byte XML
        // gets 1098 spaces and ends at exactly 4098 bytes. If the XML is longer than 4098 bytes,
        // the negative count makes repeat throw.
        val padding = 4098 - bytes.size
        return xml + " ".repeat(padding)
    }

    private fun renderPowerShellScript(): String? {
        if (powerShellTemplate == null)
            return null

        // Made mutable so the marked blocks can be spliced out and replaced in place.
        val lines = powerShellTemplate.splitToLineList().toMutableList()

        // Fill in vars.
        val beginTag = lines.indexOf("# BEGIN VARS")
        val endTag = lines.indexOf("# END VARS")

        // Trailing slashes are stripped so the Site value never ends in '/'.
        val siteDir = siteURL.toString().dropLastWhile { it == '/' }
        val varMap = mapOf(
            "CertName" to msixPackageIdentity.publisher.powerShellQuoteAndEscape(),
            "FSName" to fsname,
            "AppInstaller" to msix.appInstallerFileName.removeSuffix(".appinstaller").removeSuffix("-arm64"),
            "PackageName" to msixPackageIdentity.identityName,
            "Site" to siteDir,
        )
        // Removing at beginTag repeatedly deletes the whole block, markers included; markers at 3
        // and 6 remove four lines.
        for (n in beginTag..endTag) lines.removeAt(beginTag)
        // Each entry becomes a line of the form $Name = "value", and all of them are inserted as
        // one CRLF-joined element where the block was.
        lines.add(beginTag, varMap.entries.joinToLines(separator = "\r\n") { (key: String, value: String) -> "$$key = \"$value\"" })

        // Fill in start op.
        val beginLaunchTag = lines.indexOf("# BEGIN LAUNCH")
        val endLaunchTag = lines.indexOf("# END LAUNCH")
        for (n in beginLaunchTag..endLaunchTag) lines.removeAt(beginLaunchTag)
        // singleOrNull is null for zero or several entry points, so a launch line is added only
        // when there is exactly one.
        if (msix.exes.startMenuEntryPoints.singleOrNull() != null) {
            val uri = msixPackageIdentity.startURL
            lines.add(beginLaunchTag, "start \"$uri\"")
        }

        // Lines are joined with CRLF line endings, and the result is trimmed.
        return lines.joinToLines(separator = "\r\n").trim()
    }
}
