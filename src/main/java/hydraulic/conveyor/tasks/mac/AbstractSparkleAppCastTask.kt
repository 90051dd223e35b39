/*
 * Builds a Sparkle appcast RSS feed for one CPU's Mac ZIP, taken from the notarized ZIP task if
 * present and otherwise the unnotarized one. Earlier versions and their package fingerprints come
 * from downloaded site metadata, with the current site's entries overriding the old site's. For
 * the newest of those versions, the old ZIP is fetched through the task cache, checked against its
 * fingerprint, unzipped and diffed against the new app into a .delta file. build copies the new
 * ZIP into the contents folder, seeds the cache with it, computes deltas and writes
 * appcast-<cpu>.rss next to them. Versions that can't be downloaded or don't match are skipped
 * with a warning instead of failing the build.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.SparkleDeltaGenerator
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.checkNonBlank
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.text.ComparableVersion
import java.net.URI
import java.util.Properties
import java.util.SortedMap
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.use
import org.tinylog.Logger
import java.nio.file.Path

/**
 * Renders a Sparkle appcast for a Mac ZIP, including deltas from previously published versions.
 */
abstract class AbstractSparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val keys: MacKeys,
    private val machine: Machine,
    private val metadataTask: DownloadMetadataTask,
    @OptionalDependency private var oldMetadataTask: DownloadOldSiteMetadataTask?,
    @OptionalDependency private var unnotarized: UnnotarizedMacZipTask?,
    @OptionalDependency private var notarized: NotarizedMacZipTask?,
    private val siteConfig: DownloadSiteInfo?,
    private val enclosureSite: DownloadSiteInfo
) : CachedTreeTask(build, 19) {
    private val fsname = appConfig.fsname
    private val appDisplayName = appConfig.displayName

    /**
     * For example, version "1.2" and revision "3" give "1.2.3"; this string is compared against
     * the known-version keys to detect a rebuild of an already published version.
     */
    protected val sparkleFullVersion: String = appConfig.version + "." + appConfig.revision

    /** The version of the app that is used in the appcast stuff. */
    private val sparkleDisplayVersion: String = appConfig.version

    /**
     * Defaults to 0 when there is no mac section or no deltas setting.
     */
    protected val maxPreviousVersions: Int = appConfig.mac?.deltas ?: 0

    /**
     * Both being null is the case getTaskUnavailability reports as disabled, so unreachable marks
     * a state the task should not be built in.
     */
    val zipTask: MacZipTask
        get() = notarized ?: unnotarized ?: unreachable()

    /**
     * Throws if siteConfig is null; the cache key, delta URLs and renderer all depend on it.
     */
    private val siteBaseURL: URI get() = siteConfig!!.baseURL

    /**
     * The metadata property name has the form "mac-<cpu identifier>.known-versions", so each CPU
     * keeps its own version list.
     */
    protected val knownVersionsMetadataKey = "mac-" + machine.cpu.identifier + ".known-versions"

    companion object {
        /**
         * Null properties or a missing key give an empty map; on duplicate versions toMap keeps
         * the last entry.
         */
        private fun loadPreviousVersions(task: AbstractSparkleAppCastTask, props: Properties?): Map<String, String> {
            return if (props == null) mapOf()
            else {
                val str = props.getProperty(task.knownVersionsMetadataKey)
                if (str == null) mapOf()
                else {
                    // Splits on the first colon only, so "1.2.3:app.zip:abc" becomes "1.2.3" to
                    // "app.zip:abc"; the value is split again in computeDeltas into package name
                    // and fingerprint.
                    str.split(",").map { s -> s.substringBefore(":").checkNonBlank() to s.substringAfter(":").checkNonBlank() }.toMap()
                }
            }
        }

        /**
         * Strips a single trailing ".0": "1.2.0" becomes "1.2" and "1.0.0" becomes "1.0".
         */
        private fun normalize(str: String): String {
            return str.removeSuffix(".0")
        }
    }

    /**
     * Returns the map of app versions to fingerprints that has been downloaded from the
     * update site.
     */
    protected val previousVersionHashes: SortedMap<String, String> by lazy {
        (
            loadPreviousVersions(this, oldMetadataTask?.ignoringKnownCornerCases) +
            loadPreviousVersions(this, metadataTask.ignoringKnownCornerCases)
        ).toSortedMap { thisOne: String, otherOne: String -> ComparableVersion(thisOne).compareTo(ComparableVersion(otherOne)) }
    }

    /**
     * Any change to notarization, names, version, site URLs, ZIP name or delta count yields a
     * different key and therefore a rebuild.
     */
    override fun getCacheKey(): String {
        return """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for $fsname $sparkleFullVersion: $appDisplayName
            URL: $siteBaseURL
            Delta site: ${enclosureSite.baseURL}
            ZIP name: ${zipTask.result!!.fileName}
            Max number of deltas: $maxPreviousVersions            
        """.trimIndent()
    }

    /**
     * A parent-level reason for unavailability takes precedence over the missing ZIP task check.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable? {
        super.getTaskUnavailability()?.let { return it }
        if (notarized == null && unnotarized == null)
            return BuildTask.DisabledByConfiguration("app.machines")
        else
            return null
    }

    /**
     * Thrown inside the cache loader so that no entry is stored, then caught per version so only
     * that delta is skipped.
     */
    private class CacheMiss : Exception()

    private fun computeRealURL(url: URI, version: String): URI {
        // Resolve GitHub's /latest/download/ URLs to the release of the given version.
        return if (url.host == "github.com" && url.path.contains("/latest/download/"))
            /**
             * For example, ".../releases/latest/download/app.zip" with version "1.2.0" becomes
             * ".../releases/download/1.2/app.zip".
             */
            URI(url.toASCIIString().replace("/latest/download/", "/download/" + normalize(version) + "/"))
        else
            url
    }

    /**
     * Generates deltas from the previous versions in previousVersionHashes and returns them.
     */
    private fun Shell.computeDeltas(): List<AppCastRenderer.Delta> {
        // previousVersionHashes is ordered oldest first by ComparableVersion, and toMutableMap
        // keeps that order before trimToLast is applied with maxPreviousVersions.
        val versions = previousVersionHashes.toMutableMap().trimToLast(maxPreviousVersions)
        if (versions.isEmpty()) return listOf()

        // Delta files go into the current directory, which in build is the contents folder beside
        // the appcast.
        val deltasDir = dir()
        val deltas = arrayListOf<AppCastRenderer.Delta>()

        val workspace = mktmp()
        cd(workspace) {
            val appDir = mkdir("dest")
            unzip(zipTask.result!!, appDir)
            // single throws unless the new ZIP contains exactly one .app entry at its top level.
            val newAppPath = ls(appDir).single { it.toString().endsWith(".app") }
            val tmpApp = path("src")
            val builder = SparkleDeltaGenerator()
            for ((version, fingerprint) in versions) {
                if (version == sparkleFullVersion) {
                    // The value is "package:fingerprint"; only the fingerprint part is compared
                    // with the new ZIP, and a mismatch just warns.
                    if (fingerprint.substringAfter(":") != zipTask.result!!.fingerprint())
                        PrintUtils.warnOnce(
                            "There's already version $sparkleFullVersion of your Mac app uploaded, are you re-building an existing version?"
                        )
                    continue
                }

                // Download the old app and unzip it
                rm(tmpApp)
                mkdir(tmpApp)
                val oldPackageName = fingerprint.substringBefore(":").checkNonBlank()
                val oldPackageFingerprint = fingerprint.substringAfter(":").checkNonBlank()
                val siteURLWithPackageName = siteBaseURL.resolve(oldPackageName)
                // Uses the same "url:fingerprint" key format that build uses when it seeds the
                // cache with the freshly built ZIP.
                val verifiedKey = "$siteURLWithPackageName:$oldPackageFingerprint"
                try {
                    // The loader runs only on a cache miss and fills tmp; returning null after
                    // moving the file in stores the entry.
                    cache.get(verifiedKey) { tmp ->
                        Logger.debug { "Cache miss for $verifiedKey, downloading" }
                        val downloadPath = mktmp() / oldPackageName
                        val urlWithPackageName = computeRealURL(siteURLWithPackageName, version)
                        try {
                            wget(urlWithPackageName, downloadPath)
                        } catch (e: Shell.HttpException) {
                            // A 403 or 404 skips this version, warning only when there is no
                            // old-site metadata or the two sites differ; any other HTTP failure
                            // aborts with a UserError.
                            if (e.statusCode in 403..404) {
                                if (oldMetadataTask == null || siteBaseURL != enclosureSite.baseURL)
                                    PrintUtils.warnOnce(
                                        MimeTypedString.markdown(
                                            "File $urlWithPackageName not found, no delta from version ${normalize(version)} will be generated" +
                                                    if (siteBaseURL != enclosureSite.baseURL) " for the old site." else "."
                                        )
                                    )
                                throw CacheMiss()
                            } else {
                                throw UserError("Download failed for $urlWithPackageName", e)
                            }
                        }

                        // A download whose fingerprint differs from the metadata is discarded
                        // rather than cached.
                        if (downloadPath.fingerprint() != oldPackageFingerprint) {
                            PrintUtils.warnOnce(MimeTypedString.markdown("The contents of $urlWithPackageName don't match the fingerprint, no delta from version ${normalize(version)} will be generated for this site."))
                            throw CacheMiss()
                        } else {
                            mv(downloadPath, tmp / oldPackageName)
                            null
                        }
                    }.use { entry ->
                        val zip = entry.directory / oldPackageName
                        zip.verifyIsExistingFile()
                        unzip(zip, tmpApp)

                        // Generate the delta
                        val oldAppPath = ls(tmpApp).single { it.toString().endsWith(".app") }
                        // For example, fsname "app", old version "1.1.0" and new "1.2.3" give
                        // "app-1.1-1.2.3-mac-<cpu>.delta".
                        val deltaPackageFilename = fsname + "-" + normalize(version) + "-" + normalize(sparkleFullVersion) + "-mac-" + machine.cpu.identifier + ".delta"
                        val deltaFileDest = deltasDir / deltaPackageFilename
                        Logger.info {"Generating delta for $verifiedKey ($version -> $sparkleFullVersion)"}
                        builder.createDelta(oldAppPath, newAppPath, deltaFileDest, progressTracker, "Delta from ${normalize(version)} to ${normalize(sparkleFullVersion)}: ")
                        // Only the file name is resolved against the site base URL, so the delta
                        // is expected at the same location as the appcast.
                        val deltaURL = siteBaseURL.resolve(deltaFileDest.name)
                        deltas += AppCastRenderer.Delta(deltaURL, version, deltaFileDest)
                    }
                } catch (e: CacheMiss) {
                    // Continue
                    Logger.warn { "Unable to retrieve app for delta generation ($verifiedKey), skipping" }
                }
            }
        }
        // Holds only the deltas that were generated; skipped versions leave no entry.
        return deltas
    }

    /**
     * The task's output is the contents subfolder of its result directory.
     */
    override fun getPathToGet(): Path = result!!.resolve("contents")

    override fun build(shell: Shell) {
        with(shell) {
            // Everything inside runs with contents as the current directory, including
            // computeDeltas.
            shell.cd("contents") {
                // Copy the ZIP file into the contents folder next to the appcast.
                shell.cp(zipTask.result!!, shell.dir())

                // Add the freshly built ZIP to the local cache under its download URL and fingerprint.
                val urlLastTime = enclosureSite.packagesDirectoryURL(zipTask.result!!.fileName.toString())
                // Matches the verifiedKey format in computeDeltas, so later builds can take this
                // ZIP from the cache without downloading it.
                val cacheKey = "${urlLastTime}:${zipTask.result!!.fingerprint()}"
                // The hard link fills the entry, and close releases it at once since nothing here
                // reads it.
                cache.edit(cacheKey) {
                    Logger.debug {"Creating hard link for freshly built $cacheKey"}
                    shell.hardLink(zipTask.result!!, it / zipTask.result!!.fileName)
                    null
                }.close()

                // Requires siteConfig; the signing key comes from the Mac keys.
                val renderer = AppCastRenderer(siteConfig!!, appDisplayName, fsname, machine.cpu, keys.sparkleSigningKey)
                // Deltas are computed here, after the ZIP copy, and passed with the cached
                // download URL into the single appcast entry.
                renderer.addVersion(sparkleFullVersion, sparkleDisplayVersion, zipTask.result!!, urlLastTime, shell.computeDeltas(), shell.progressTracker)
                (shell.dir() / ("appcast-" + machine.cpu.identifier + ".rss")).writeText(renderer.render())
            }
        }
    }
}
