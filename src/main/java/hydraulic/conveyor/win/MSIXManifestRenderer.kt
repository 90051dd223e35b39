/*
 * Builds the text of an MSIX package manifest from an MSIXConfig, a CPU architecture and a list of
 * launchers. render calls renderUnvalidated and, when validation is on, passes the finished string
 * to validateMSIXManifest. renderUnvalidated builds XML fragments (resources, file system
 * virtualization, capabilities, application extensions, one Application per launcher) and fills
 * them into a single template with String.format. If the config supplies its own content, that
 * text is returned in place of the generated one, but only after the launcher checks pass. The
 * output lines are joined with CRLF.
 */
package hydraulic.conveyor.win

import dev.hydraulic.types.machines.CPUArchitecture
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.config.views.FileAssociation
import hydraulic.conveyor.config.views.MSIXConfig
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.utils.error.UserError
import javax.security.auth.x500.X500Principal

class MSIXManifestRenderer(
    val msixConfig: MSIXConfig,
    private val validate: Boolean,
    private val cpu: CPUArchitecture,
    private val startOnLogin: Boolean = false,
    private val urlSchemes: List<String> = listOf(),
    private val fileAssociations: List<FileAssociation> = listOf(),
    private val extraFSVirtExclusions: List<String> = listOf()
) {
    /**
     * The default alias is the file name after the last '/' or '\', lowercased, with spaces turned
     * into dashes, so "bin\My App.exe" gives "my-app.exe". Ordering and comparison use exeName
     * alone.
     */
    class Launcher(val exeName: String, val gui: Boolean, val alias: String? = exeName.substringAfterLast('/').substringAfterLast('\\').lowercase().replace(' ', '-')) : Comparable<Launcher> {
        override fun compareTo(other: Launcher): Int = exeName.compareTo(other.exeName)
    }

    fun render(x500Principal: X500Principal, launchers: List<Launcher>): String {
        // When validate is set, the validation also runs on text taken from msixConfig.content.
        return renderUnvalidated(x500Principal, launchers).also {
            if (validate) validateMSIXManifest(it)
        }
    }

    private fun renderUnvalidated(x500Principal: X500Principal, launchers: List<Launcher>): String {
        // Both checks run before the content override, so even a hand-written manifest needs a
        // non-empty launcher list with exactly one GUI launcher; single throws on zero or several.
        require(launchers.isNotEmpty())
        val mainLauncher = launchers.single { it.gui }
        msixConfig.content?.let { return it }
        // Languages and namespaces are sorted so the same config always renders the same text.
        val resources = msixConfig.languages.sorted().map { "    <Resource Language=\"$it\" />" }.joinToLines().trimEnd()
        val fsVirt = computeFSVirtualization(msixConfig)
        // Must come after computeFSVirtualization, because non-blank virtualization XML adds the
        // unvirtualizedResources capability.
        val caps = computeCaps(msixConfig, fsVirt)
        val namespaces = msixConfig.namespaces.toSortedMap()

        val namespacesText = namespaces.map { (k, v) -> "xmlns:$k=\"$v\"" }.joinToString(" ")
        // This is a plain substring search over the rendered declarations, so any occurrence of
        // the ignorable prefix's text in that string passes.
        for (ignorableNamespace in msixConfig.ignorableNamespaces) {
            UserError.verify(namespacesText.contains(ignorableNamespace), "Namespace $ignorableNamespace in `app.windows.manifests.msix.ignorable-namespaces` isn't declared in the namespace map.")
        }
        val ignorableNamespaces = msixConfig.ignorableNamespaces.joinToString(" ")
        val displayName = msixConfig.displayName.xmlEscape()
        val description = msixConfig.description?.xmlEscape()
        val descriptionXml = if (description != null) "<Description>$description</Description>" else ""
        val architecture = cpu.microsoftName
        // Only the exact value "UTF-8" emits the element; any other code page is silently left
        // out.
        val codePageElement = if (msixConfig.codePage == "UTF-8") "<uap8:ActiveCodePage>${msixConfig.codePage}</uap8:ActiveCodePage>" else ""
        // The startup task always points at the single GUI launcher. The trailing newline keeps
        // the next fragment on its own line once the pieces are joined.
        val startOnLoginElement = if (startOnLogin) {
            """
                <desktop:Extension Category="windows.startupTask" Executable="${mainLauncher.exeName}" EntryPoint="Windows.FullTrustApplication">
                  <desktop:StartupTask TaskId="${msixConfig.identityName}.StartupTask" Enabled="true" DisplayName="$displayName" />
                </desktop:Extension>
            """.trimIndent() + "\n"
        } else ""
        val urlSchemesElement = if (urlSchemes.isEmpty()) {
            ""
        } else {

            // Each URL scheme gets its own protocol extension, all sharing the package display
            // name.
            urlSchemes.joinToString("\n") {
                """
                    <uap:Extension Category="windows.protocol">
                      <uap:Protocol Name="$it"><uap:DisplayName>$displayName</uap:DisplayName></uap:Protocol>
                    </uap:Extension>
                """.trimIndent()
            }
        }

        // Extensions from every association are merged into one group named "file-associations",
        // so per-association names or settings are not kept.
        val fileAssociationsElement = if (fileAssociations.isEmpty()) {
            ""
        } else {
            // All extensions are flattened into a single file type association group.
            """
            <uap:Extension Category="windows.fileTypeAssociation">
              <uap3:FileTypeAssociation Name="file-associations">
                <uap:SupportedFileTypes>
            %s                          
                </uap:SupportedFileTypes>
              </uap3:FileTypeAssociation>
            </uap:Extension>""".trimIndent().format(
                fileAssociations.flatMap { it.extensions }.joinToString("\n") { "      <uap:FileType>.$it</uap:FileType>" }
            )
        }
        // Hand-written extension XML is appended last, after the generated startup, protocol and
        // file type fragments.
        val handWritten = msixConfig.extensionsXML?.trimIndent() ?: ""
        val applicationExts = startOnLoginElement + urlSchemesElement + fileAssociationsElement + handWritten
        // Every line gets eight spaces so the block sits at the depth of the Extensions element in
        // buildApplication.
        val fullApplicationExts = applicationExts.splitToLineSequence().map { "        " + it }.joinToLines().trimEnd()

        val applications = StringBuilder()
        // Only the GUI launcher receives the shared extensions. The index decides the Id: index 0
        // keeps the configured applicationId.
        launchers.forEachIndexed { index, launcher ->
            val appExtensions = if (launcher.gui) fullApplicationExts else ""
            applications.appendLine(buildApplication(msixConfig, displayName, description, codePageElement, launcher.exeName, appExtensions, launcher.gui, launcher.alias, index))
        }
        // Format arguments fill the %s slots in order: namespaces, publisher, display name,
        // publisher display name, description, virtualization, extra properties, resources,
        // applications, capabilities, dependencies, package extensions. The publisher display name
        // falls back from vendor to a name taken from the principal, then to "Self published".
        val manifest = """
                <?xml version="1.0" encoding="utf-8"?>
                <Package IgnorableNamespaces="$ignorableNamespaces" xmlns="http://schemas.microsoft.com/appx/manifest/foundation/windows10" %s>
                  <Identity Name="${msixConfig.identityName}" Version="${msixConfig.versionQuad}" 
                            Publisher="%s" ProcessorArchitecture="$architecture" />
                  <Properties>
                    <DisplayName>%s</DisplayName>
                    <PublisherDisplayName>%s</PublisherDisplayName>
                    %s
                    <Logo>ConveyorMsixResources/StoreLogo.png</Logo>
                %s
                %s
                  </Properties>
                  <Resources>
                %s
                  </Resources>
                  <Applications>
                %s
                  </Applications>
                  <Capabilities>
                %s
                  </Capabilities>
                  <Dependencies>
                    <TargetDeviceFamily Name="Windows.Desktop" MinVersion="${msixConfig.minVersion}" MaxVersionTested="${msixConfig.maxVersionTested}" />
                %s
                  </Dependencies>
                  <Extensions>
                %s
                  </Extensions>
                </Package>
            """.trimIndent().format(
            namespacesText,
            MSIXPackageIdentity.formatX500NameForWindows(x500Principal).xmlEscape(), displayName,
            msixConfig.vendor ?: MSIXPackageIdentity.publisherDisplayNameFromPrincipal(x500Principal) ?: "Self published", descriptionXml,
            fsVirt.prependIndent("    "),
            msixConfig.additionalPropertiesXML?.trimIndent()?.prependIndent("    ") ?: "",
            resources, applications, caps, msixConfig.dependencies.prependIndent("    "),
            msixConfig.packageExtensionsXML?.trimIndent()?.prependIndent("    ") ?: ""
        )
        // Re-joins every line with CRLF, whatever line endings the fragments used.
        return manifest.splitToLineSequence().joinToString("\r\n")    // Windows line endings.
    }

    private fun computeCaps(msixConfig: MSIXConfig, virtualizationTags: String): String {
        // The configured set is merged with the virtualization capability when needed. Being a
        // set, it cannot yield a duplicate.
        val capsSet = msixConfig.capabilities + (if (virtualizationTags.isNotBlank()) setOf("rescap:unvirtualizedResources") else emptySet())

        return capsSet.sorted().map {
            // "rescap:unvirtualizedResources" renders as <rescap:Capability
            // Name="unvirtualizedResources" />; "internetClient" has no colon, so it renders as a
            // plain <Capability Name="internetClient" />.
            val prefix = if (it.indexOf(':') != -1) {
                it.substringBefore(':') + ':'
            } else {
                ""
            }
            "    <${prefix}Capability Name=\"${it.substringAfter(':')}\" />"
        }.joinToLines().trimEnd()
    }

    private fun computeFSVirtualization(msixConfig: MSIXConfig): String {
        // An empty result means no virtualization XML and no extra capability, whether the
        // virtualization block is missing or lists no directories.
        val virtualization = msixConfig.virtualization ?: return ""
        // Config exclusions come first, then those passed to the constructor; duplicates are not
        // removed.
        val excludedDirectories = virtualization.excludedDirectories + extraFSVirtExclusions
        if (excludedDirectories.isEmpty()) return ""

        val directories = excludedDirectories.map {
            formatDirectoryVirtualizationExclusion(it)
        }.joinToLines().prependIndent("    ")
        // Besides the exclusion list, this also emits the desktop6 element that sets write
        // virtualization to disabled.
        return """
            <virtualization:FileSystemWriteVirtualization>
              <virtualization:ExcludedDirectories>
            %s
              </virtualization:ExcludedDirectories>
            </virtualization:FileSystemWriteVirtualization>
            
            <desktop6:FileSystemWriteVirtualization>disabled</desktop6:FileSystemWriteVirtualization>
        """.trimIndent().format(directories)
    }

    /**
     * The first path segment names a known folder and the rest stays a relative path.
     * "LocalAppData/MyApp/cache" becomes $(KnownFolder:LocalAppData)\MyApp\cache, while
     * "LocalAppData" alone has an empty postfix and gets no trailing backslash.
     */
    private fun formatDirectoryVirtualizationExclusion(s: String): String {
        val dos = s.replace("/", "\\")
        val region = dos.substringBefore("\\")
        val postfix = dos.substringAfter("\\", "")
        return """<virtualization:ExcludedDirectory>$(KnownFolder:$region)""" + (if (postfix.isNotEmpty()) """\$postfix""" else "") + "</virtualization:ExcludedDirectory>"
    }

    private fun buildApplication(
        msixConfig: MSIXConfig, displayName: String, description: String?, codePageElement: String,
        launcher: String, applicationExts: String, gui: Boolean, alias: String?, index: Int
    ): String {
        // Forward slashes become backslashes, so the Executable attribute and the alias both use
        // Windows separators.
        val exePath = launcher.replace('/', '\\')
        // Later launchers derive their Id from the exe path so that each Application Id in the
        // package differs from the main one.
        val appId = if (index > 0)
            MSIXPackageIdentity.exeNameToAppId(exePath, msixConfig.applicationId)
        else
            msixConfig.applicationId
        val exeFileName = exePath.substringAfterLast('\\')
        // A null alias leaves out the execution alias extension; the Launcher default makes it
        // non-null unless the caller passes null.
        val aliasElement = alias?.let {
            """
                    |        <uap3:Extension Category="windows.appExecutionAlias" Executable="$exePath" EntryPoint="Windows.FullTrustApplication">
                    |          <uap3:AppExecutionAlias><uap8:ExecutionAlias Alias="$alias"/></uap3:AppExecutionAlias>
                    |        </uap3:Extension>
                """.trimMargin()
        } ?: ""
        // A GUI launcher is listed in the app list and carries the shared extensions. Any other
        // launcher is hidden (AppListEntry="none") and its display name gets the exe file name in
        // parentheses, e.g. "My App (tool.exe)". Both fall back to "Application" when there is no
        // description.
        return if (gui) {
            """
                    |    <Application Id="${appId}" EntryPoint="Windows.FullTrustApplication" Executable="%s">
                    |      <uap:VisualElements AppListEntry="default" DisplayName="%s" Description="%s" BackgroundColor="${msixConfig.backgroundColor}" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>$codePageElement</uap7:Properties>
                    |      <Extensions>
                    |%s
                    |%s
                    |      </Extensions>
                    |    </Application>            
                """.trimMargin().format(
                exePath, displayName, description ?: "Application",
                aliasElement,
                applicationExts // Exts will already be indented.
            )
        } else {
            """
                    |    <Application Id="${appId}" EntryPoint="Windows.FullTrustApplication" Executable="%s">
                    |      <uap:VisualElements AppListEntry="none" DisplayName="%s (%s)" Description="%s" BackgroundColor="${msixConfig.backgroundColor}" Square150x150Logo="ConveyorMsixResources/Square150x150Logo.png" Square44x44Logo="ConveyorMsixResources/Square44x44Logo.png"/>
                    |      <uap7:Properties>$codePageElement</uap7:Properties>
                    |      <Extensions>
                    |%s
                    |      </Extensions>
                    |    </Application>
                """.trimMargin().format(exePath, displayName, exeFileName, description ?: "Application", aliasElement)
        }
    }
}
