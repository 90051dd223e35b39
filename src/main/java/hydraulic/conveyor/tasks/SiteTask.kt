/*
 * Builds the downloadable site directory for an app. It copies the output of each available
 * per-platform packaging task into the work directory. When download-page languages are
 * configured, it also copies the user's site inputs and builds a map of download URLs. It may then
 * write a Mac launcher script, writes metadata.properties, copies a logo and renders one or more
 * download pages. The cache key covers the site URL, web server, page parameters, version,
 * built-in template hash, signing flag, theme, exported metadata and extra header HTML, so a
 * change to any of these invalidates the cached tree.
 */
package hydraulic.conveyor.tasks

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValueType
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.SiteScope
import hydraulic.conveyor.app.stableToString
import hydraulic.conveyor.config.models.findNearestSize
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.conveyor.tasks.DownloadPageParams.Download
import hydraulic.conveyor.tasks.linux.AptRepositoryTask
import hydraulic.conveyor.tasks.mac.MacUpdatesTask
import hydraulic.conveyor.tasks.win.AppInstallerTask
import hydraulic.conveyor.tasks.win.WindowsMetadataTask
import hydraulic.conveyor.tasks.win.WindowsSiteCheckTask
import hydraulic.conveyor.tasks.win.WindowsUpdateCheckEXETask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.xxhash64
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import org.tinylog.kotlin.Logger
import org.unbescape.uri.UriEscape

/**
 * A cached tree task (cache format 18) whose platform inputs are optional task fields. These are
 * resolved per machine or per operating system from the build context. build() reads them in a
 * fixed order: copy artifacts, fill the download map, write metadata, fix the logo, render the
 * pages.
 */
@SiteScope
class SiteTask(
    private val build: ConveyorBuildContext,
    private val appConfig: AppConfig,
    conveyorBuild: ConveyorBuildContext,
    private val siteIcons: SiteLogoTask
) : CachedTreeTask(build, cacheFormatVersion = 18) {
    /**
     * Created only when site inputs are configured; a null value makes build() skip copying inputs
     * and always use the built-in download template.
     */
    private val siteInputs = if (appConfig.site.inputs.isNotEmpty()) SiteInputsTask(appConfig) else null

    /**
     * Each optional dependency may be null. build() filters out null tasks before copying and adds
     * no download entry for them, so the page only lists platforms that were actually packaged.
     */
    @OptionalDependency
    private val windowsZipTask = conveyorBuild.objectForMachine<WindowsZipTask>(Machine.WINDOWS_AMD64)

    @OptionalDependency
    private val windowsArmZipTask = conveyorBuild.objectForMachine<WindowsZipTask>(Machine.WINDOWS_AARCH64)

    @OptionalDependency
    private val windowsSiteCheckTask = conveyorBuild.objectForMachine<WindowsSiteCheckTask>(Machine.WINDOWS_AMD64)


    @OptionalDependency
    private val windowsArmSiteCheckTask = conveyorBuild.objectForMachine<WindowsSiteCheckTask>(Machine.WINDOWS_AARCH64)

    @OptionalDependency
    private val linuxTarballIntelTask = conveyorBuild.objectForMachine<LinuxTarballTask>(Machine.LINUX_AMD64)
    @OptionalDependency
    private val linuxTarballArmTask = conveyorBuild.objectForMachine<LinuxTarballTask>(Machine.LINUX_AARCH64)

    /**
     * Unlike the machine-specific fields, the APT repository task is looked up once for the whole
     * Linux operating system and yields one entry per CPU from its package paths.
     */
    @OptionalDependency private val aptTask = conveyorBuild.objectForOperatingSystem<AptRepositoryTask>(OperatingSystems.Linux)
    @OptionalDependency private val appInstaller = conveyorBuild.objectForMachine<AppInstallerTask>(Machine.WINDOWS_AMD64)
    @OptionalDependency private val appInstallerArm = conveyorBuild.objectForMachine<AppInstallerTask>(Machine.WINDOWS_AARCH64)
    @OptionalDependency private val windowsUpdateCheckEXETask = conveyorBuild.objectForOperatingSystem<WindowsUpdateCheckEXETask>(OperatingSystems.Windows)
    @OptionalDependency private val windowsMetadata = conveyorBuild.objectForOperatingSystem<WindowsMetadataTask>(OperatingSystems.Windows)
    @OptionalDependency private val sparkleIntel = conveyorBuild.objectForMachine<MacUpdatesTask>(Machine.MACOS_AMD64)
    @OptionalDependency private val sparkleArm = conveyorBuild.objectForMachine<MacUpdatesTask>(Machine.MACOS_AARCH64)

    private val siteURL = appConfig.site.baseURL
    private val siteLanguages = appConfig.site.languages
    /**
     * Null when there is no Windows config; the cache key then records "<n/a>" instead of a
     * boolean.
     */
    private val isWindowsSelfSigned = appConfig.windows?.isSelfSigned
    private val appDisplayName = appConfig.displayName
    private val appVersion = appConfig.version
    private val isApache = appConfig.site.webServer == SiteConfig.WebServer.APACHE2

    /**
     * Base page parameters with an empty download map, no logo and logo size 0; build() fills
     * these in later through copy() calls, so this value stays unchanged.
     */
    private val params = run {
        // Only Apache gets the configured languages; other web servers get English only.
        val languages = if (isApache) appConfig.site.languages else listOf("en")
        val extraHeaderHTML = appConfig.site.extraHeaderHTML
        val generator = "${ConveyorApplication.metadata.displayName}: ${ConveyorApplication.metadata.version}"
        val showConveyorBadge = appConfig.site.showConveyorBadge
        val theme = appConfig.site.theme ?: ""
        DownloadPageParams(appDisplayName, appVersion, emptyMap(), null, 0, languages, siteURL,
            extraHeaderHTML, generator, showConveyorBadge, theme)
    }

    /**
     * The superclass verdict takes priority. Beyond that, an Apple Silicon Mac update task without
     * an Intel one makes the whole site task unavailable.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        val r = super.getTaskUnavailability()
        if (r != null) return r

        if (sparkleArm != null && sparkleIntel == null)
            return Unavailable("You requested a build for Apple Silicon but not Intel Macs, which is currently unsupported (and a bad idea anyway).")
        return null
    }

    /**
     * Hashes the bytes of the bundled download.html resource with xxhash64 and renders the result
     * in hex. Because this is a getter, the resource is re-read on every access; the !! throws if
     * the resource cannot be found.
     */
    private val downloadTemplateFingerprint: String get() {
        val bytes = javaClass.getResourceAsStream("download.html")!!.use { it.readBytes() }
        val hash = bytes.xxhash64()
        return hash.toString(16)
    }

    /**
     * Computed once per instance. First, every export key that exists in the outer config is
     * copied, and missing keys are silently skipped. Then each available contributor among the
     * task dependencies is layered on top with withFallback, so a contributor's value beats an
     * exported key of the same path and beats earlier contributors.
     */
    private val metadataProperties: Properties by lazy {
        var c = ConfigFactory.empty()
        for (keyPath in appConfig.site.exportKeys) {
            if (appConfig.outerConfig.hasPath(keyPath)) {
                c = c.withValue(keyPath, appConfig.outerConfig.getValue(keyPath))
            }
        }

        for (contributor in taskDependencies.filterIsInstance<MetadataPropertiesFileContributor>()
            .filter { build.isAvailable(it) }) {
            c = contributor.metadataPropertiesContribution.withFallback(c)
        }

        val p = Properties()
        for ((key, value) in c.entrySet()) {
            // Config entry sets yield leaf paths only, which is why OBJECT is treated as
            // unreachable. A list value throws, a null value becomes the literal text "null", and
            // every other type is read as a string.
            p.put(key, when (value.valueType()!!) {
                ConfigValueType.LIST -> TODO("Keys containing lists cannot currently be exported to metadata.properties")
                ConfigValueType.OBJECT -> unreachable()
                ConfigValueType.NULL -> "null"
                else -> c.getString(key)
            })
        }
        p
    }

    /**
     * The template uses two %s slots, filled by the stable form of the metadata properties and by
     * an optional extra-header section. A blank extra header contributes an empty string, so it
     * leaves the key the same as having no header at all.
     */
    override fun getCacheKey(): String {
        val webServer = appConfig.site.webServer.name
        val version = appConfig.version
        val downloadTemplateFingerprint = this.downloadTemplateFingerprint
        val windowsSelfSigned = isWindowsSelfSigned ?: "<n/a>"
        val theme = appConfig.site.theme ?: "<none selected>"
        return """
        URL: $siteURL
        Web server: $webServer
        Download page params: $params
        Version: $version        
        Built-in HTML template: $downloadTemplateFingerprint
        Windows is self signed: ${windowsSelfSigned}
        Theme: $theme

        ## metadata.properties
        
        %s
                
        %s
    """.trimIndent().format(
            metadataProperties.stableToString(oneLine = false),
            appConfig.site.extraHeaderHTML.let {
                if (it.isNotBlank()) {
                    "## Extra header HTML\n\n$it"
                } else
                    ""
            }
        )
    }

    /**
     * Gathers the configured site input files into a tree; zeroImportsAreAnError is cleared so
     * inputs that match no files yield an empty result rather than a failure.
     */
    inner class SiteInputsTask(private val appConfig: AppConfig) : ConveyorLayoutTreeTask(build, 2) {
        override fun calculateImports() {
            zeroImportsAreAnError = false
            importFromInputDefinitions(appConfig.site.inputs)
        }
    }

    override fun build(shell: Shell) {
        val workDir = shell.dir()
        // Artifacts are copied before the language check, so they land in the site even when no
        // download page is produced; each result is cast to Path.
        for (task in listOf(appInstaller, appInstallerArm, aptTask, windowsZipTask, windowsArmZipTask,
            linuxTarballIntelTask, linuxTarballArmTask, windowsUpdateCheckEXETask).filterNotNull()) {
            shell.cp(task.result as Path, workDir)
        }
        for (sparkle in listOf(sparkleIntel, sparkleArm).filterNotNull()) {
            shell.cp(sparkle.pathToGet, workDir)
        }

        // No languages means no download page.
        if (siteLanguages.isEmpty())
            // Returning here also skips metadata.properties, the Mac launcher script and the logo.
            return

        // Copy site inputs in.
        val siteInputs = siteInputs?.result
        if (siteInputs != null)
            // Inputs are copied into the work directory before rendering, so the rendered page
            // files written later overwrite any input files with the same names.
            shell.cp(siteInputs, ".")

        // Use download template from the inputs if available.
        val customHTML = if (siteInputs != null && Files.exists(with(shell) { siteInputs / "download.html" })) siteInputs else null
        val generator = DownloadPageGenerator(customHTML)

        // Fill out downloads.
        val downloads = mutableMapOf<String, Download>()

        // The map keys here are the names the page template sees; the ARM variants use separate
        // keys so both architectures can appear side by side.
        appInstaller?.let { appInstaller ->
            val fileName = appInstaller.msix.appInstallerFileURL.toString()
            addDownload(downloads, "appinstaller", fileName)
            addDownload(downloads, "msix", appInstaller.msix.fileName)
        }
        windowsZipTask?.let { addDownload(downloads, "winzip", it.fileName) }
        windowsUpdateCheckEXETask?.let { addDownload(downloads, "exe", it.pathToGet.name) }

        appInstallerArm?.let { appInstallerArm ->
            val fileName = appInstallerArm.msix.appInstallerFileURL.toString()
            addDownload(downloads, "appinstallerArm", fileName)
            addDownload(downloads, "msixArm", appInstallerArm.msix.fileName)
        }
        windowsArmZipTask?.let { addDownload(downloads, "winzipArm", it.fileName) }

        aptTask?.let { aptTask ->
            for ((cpu, path) in aptTask.packagePaths) {
                addDownload(downloads, debianDownloadName(cpu), path)
            }
            // Adds one more entry, alongside the per-CPU Debian entries, whose path comes from
            // pathToDebFor called with these fixed arguments.
            addDownload(downloads, "debian-auto", aptTask.pathToDebFor("DETECT-CPU", ""))
        }
        linuxTarballIntelTask?.let { addDownload(downloads, "tarballAmd64", it.fileName) }
        linuxTarballArmTask?.let { addDownload(downloads, "tarballAarch64", it.fileName) }
        sparkleIntel?.let { addDownload(downloads, "macAmd64", it.zipTask.result.fileName.toString()) }
        sparkleArm?.let { addDownload(downloads, "macAarch64", it.zipTask.result.fileName.toString()) }

        // For self-signed Mac builds, this copies the bundled launch.mac.sh as launch.mac. It
        // rewrites only the lines that assign the two zip URLs and the app name. An architecture
        // that was not built gets an empty quoted URL, and all other lines pass through unchanged.
        if (appConfig.mac?.isSelfSigned == true) {
            val outPath = shell.path("launch.mac")
            SiteTask::class.java.copyResourceTo("launch.mac.sh", outPath)
            val lines = shell.readLines(outPath)
            val modifiedLines = lines.map {
                when {
                    it.startsWith("mac_amd64_zip_url=") -> {
                        sparkleIntel?.let { "mac_amd64_zip_url=\"${siteURL.resolve(it.zipTask.result.fileName.toString())}\"" } ?: "mac_amd64_zip_url=\"\""
                    }
                    it.startsWith("mac_aarch64_zip_url=") -> {
                        sparkleArm?.let { "mac_aarch64_zip_url=\"${siteURL.resolve(it.zipTask.result.fileName.toString())}\"" } ?: "mac_aarch64_zip_url=\"\""
                    }
                    it.startsWith("app_name=") -> {
                        "app_name=\"$appDisplayName\""
                    }
                    else -> it
                }
            }
            // Joined with "\n" so the shell script keeps Unix line endings whatever the host
            // platform.
            shell.write(outPath, modifiedLines.joinToLines(separator = "\n"))
            addDownload(downloads, "macScript", outPath.fileName.toString())
        }

        createMetadataDotPropertiesFile(shell)

        // Partially apply them, and then generate the download page(s), and copy the logo to the site root.
        //
        // Subsequent changes to params must be done before calling this method.
        val partialParams = copyLogo(shell, params.copy(downloadURLs = downloads))

        // And begin our generation...
        generateDownloadPage(shell, generator, partialParams)
    }

    private fun createMetadataDotPropertiesFile(shell: Shell) {
        // The UTF-8 writer is wrapped in UnixNewlineWriter, and the use block ends once store()
        // finishes writing the properties without a custom header comment.
        val writer = OutputStreamWriter(Files.newOutputStream(shell.path("metadata.properties")), Charsets.UTF_8)
        UnixNewlineWriter(writer).use {
            metadataProperties.store(it, null)
        }
    }

    private fun generateDownloadPage(
        shell: Shell,
        gen: DownloadPageGenerator,
        params: DownloadPageParams
    ) {
        Logger.debug { "Rendering download HTML for:\n$params" }
        val outputs = gen.generate(params)

        // One rendered page becomes download.html, whatever language key it carries.
        if (outputs.size == 1) {
            // Single page: write it as download.html.
            val output = outputs.entries.single()
            with(shell) { dir() / "download.html" }.writeText(output.value)
        } else {
            // We're generating multiple page versions (in multiple languages), so multiviews is needed.
            PrintUtils.printInfo("Generating a multi-lingual site that requires Apache2 MultiViews. \n" +
                    "To render a regular site with just one language, set site.download-page.languages = [ en ]")
            // Multi-page output requires Apache; with any other web server this check throws
            // IllegalStateException.
            check(isApache)
            for ((lang, html) in outputs.entries) {
                // A blank language key gets no suffix. For example, outputs for "en" and "de"
                // produce download.html.en and download.html.de.
                val langSuffix = if (lang.isNotBlank()) ".$lang" else ""
                with(shell) { dir() / ("download.html" + langSuffix) }.writeText(html)
            }

            // Write a .htaccess that enables Apache language negotiation for the generated pages.

            //language=apache
            val languages = outputs.keys.filter { it != "en" }
            // English is always listed first in LanguagePriority, with the other languages after
            // it in output order. Every output language, including en, gets an AddLanguage line;
            // for en and de that is "LanguagePriority en de" plus two AddLanguage lines.
            val htaccess = """
                    Options MultiViews
                    LanguagePriority en ${languages.joinToString(" ")}
                    ForceLanguagePriority Fallback
                    DirectoryIndex download.html
                """.trimIndent() +
                    "\n" +
                    outputs.keys.joinToLines { "AddLanguage $it .$it" }

            with(shell) { dir() / ".htaccess" }.writeText(htaccess)
        }
    }

    /**
     * An SVG wins over PNGs. single() throws if the logo task produced more than one SVG, and an
     * SVG is always advertised with size 256.
     */
    private fun copyLogo(shell: Shell, params: DownloadPageParams): DownloadPageParams {
        val inputs = siteIcons.result
        Logger.trace { "Site inputs, resolved:\n" + inputs.listDirectoryEntries().bulletedList() }
        val svgFiles = inputs.listDirectoryEntries("*.svg")
        if (svgFiles.isNotEmpty()) {
            // Copy the icon to the site root.
            shell.cp(svgFiles.single(), "./icon.svg")
            return params.copy(logo = "icon.svg", logoSize = 256)
        }

        val resolved = siteIcons.resolved
        // With no SVG and no resolved PNGs, the parameters keep logo null and size 0.
        if (resolved.isEmpty()) return params
        // Picks the resolved icon whose size is nearest to 256 and reports that icon's real size.
        val icon = findNearestSize(resolved, 256)

        // Copy the icon to the site root.
        if (icon.path != with(shell) { dir() / "icon.png" }) {
            shell.cp(icon.path, "icon.png")
        }

        return params.copy(logo = "icon.png", logoSize = icon.size)
    }

    private fun addDownload(
        downloads: MutableMap<String, Download>,
        name: String,
        path: String
    ) {
        // The path is URI-escaped before being resolved against the site URL, so a file name such
        // as "My App.zip" becomes "My%20App.zip". put() overwrites, so a repeated name keeps only
        // the last URL.
        val url = siteURL.resolve(UriEscape.escapeUriPath(path)).toString()
        downloads.put(name, Download(url))
    }


}
