/*
 * Decides whether the new site should use the flat Debian layout and, when an old site is being
 * moved from, validates that old site and probes its Linux layout. The flat decision comes from
 * configuration, the host, and HTTP probes gated on the metadata task's result; the old-site check
 * reads the old metadata task's result and compares versions. Both answers are stored by build and
 * read back through getResult, so getResult must not be called before build runs.
 */
package hydraulic.conveyor.tasks

import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.text.ComparableVersion
import org.tinylog.Logger

@BaseScope
class RemoteSiteCheckTask(appConfig: AppConfig, private val metadataTask: DownloadMetadataTask, @OptionalDependency private var oldMetadataTask: DownloadOldSiteMetadataTask?) : BuildTaskWithResult<RemoteSiteCheckTask.Result> {
    private val config = appConfig.site
    /**
     * Version and revision are joined with a dot, so version 1.2 with revision 3 becomes "1.2.3",
     * the same form built for the old site below.
     */
    private val comparableVersion = ComparableVersion("${appConfig.version}.${appConfig.revision}")
    private val targetingLinux = appConfig.targetingLinux

    data class Result(val shouldUseFlatDebianLayout: Boolean, val oldSiteShouldUseFlatDebianLayout: Boolean?)

    /**
     * Being lateinit, reading this before build has assigned it throws.
     */
    private lateinit var result: Result
    override fun getResult(): Result = result

    // Determine if the site should use 'flat' debian configuration.
    override fun build(shell: Shell) {
        // Earlier branches take precedence: an explicit config value, then loopback hosts, then
        // GitHub release URLs, then the live probe.
        val flat = try {
            if (config.flat != null) {
                config.flat!!
            } else if (config.baseURL.host in arrayOf("localhost", "127.0.0.1")) {
                false
            } else {
                // GitHub release download URLs are always treated as flat.
                val gitHubReleases =
                    config.baseURL.host == "github.com" && config.baseURL.path.contains("/releases/latest/download/")
                if (gitHubReleases) {
                    true
                } else {
                    // getOrThrow rethrows a failure of the metadata task, which lands in the catch
                    // below.
                    val conveyorMetadata = metadataTask.result.getOrThrow()
                    if (conveyorMetadata == null) {
                        false
                    } else {
                        // A site that serves debian/Release under its base URL is non-flat;
                        // without that file it is treated as flat.
                        !HTTP.exists(config.baseURL.resolve("debian/Release"))
                    }
                }
            }
        } catch (e: Exception) {
            siteCheckFailure(
                e, config.consistencyChecks, "Failed to probe ${config.baseURL} to discover the layout in use. " +
                        "If the site isn't reachable yet, try setting key 'app.site.flat = false' in your conveyor.conf file."
            )
            // Only reached in WARN mode, since ERROR mode throws inside siteCheckFailure; the
            // fallback is non-flat.
            false
        }

        Logger.debug { "Concluded that the site should be " + (if (flat) "flat." else "non-flat.") }

        // Checks for oldSite layout
        var oldSiteFlat: Boolean? = null
        if (oldMetadataTask != null) {
            val baseURL = config.moveFrom!!.baseURL
            val failure = oldMetadataTask!!.result.exceptionOrNull()
            if (failure != null)
                throw UserError("Failed to probe the old site $baseURL. If you want to redirect from the old site, it has to still be reachable.", failure, true)
            val metadata = oldMetadataTask!!.result.getOrNull() ?: throw UserError("No metadata.properties found in old site $baseURL.", null, true)
            val oldSiteVersionString = metadata.getProperty("app.version") ?: throw UserError("No app.version in metadata.properties from old site $baseURL.", null, true)
            val oldSiteRevisionString = metadata.getProperty("app.revision") ?: throw UserError("No app.revision in metadata.properties from old site $baseURL.", null, true)
            val oldSiteComparableVersion = ComparableVersion("$oldSiteVersionString.$oldSiteRevisionString")
            // Equal versions are rejected too, e.g. old "1.2.3" against new "1.2.3".
            if (oldSiteComparableVersion >= comparableVersion)
                throw UserError("The old site $baseURL is hosting version '$oldSiteComparableVersion', which isn't older than '$comparableVersion'. You can only redirect from an older version to a newer version.")
            if (targetingLinux) {
                // Both probes run, and an exception in either is captured rather than thrown.
                val hasDebianRelease = runCatching { HTTP.exists(baseURL.resolve("debian/Release")) }
                val hasRootRelease = runCatching { HTTP.exists(baseURL.resolve("Release")) }
                // The debian/Release answer wins whenever that probe completed; the root Release
                // probe is consulted only when the first one threw.
                if (hasDebianRelease.isSuccess)
                    oldSiteFlat = !hasDebianRelease.getOrThrow()
                else if (hasRootRelease.isSuccess)
                    oldSiteFlat = hasRootRelease.getOrThrow()
                else {
                    // oldSiteFlat stays null here, as it does when there is no old site or no
                    // Linux target.
                    PrintUtils.warnOnce(MimeTypedString.markdown("Could not find Linux distribution in the old site $baseURL, not redirecting Linux updates."))
                }
            }
        }

        this.result = Result(flat, oldSiteFlat)
    }

    companion object {
        /**
         * ERROR mode throws with the cause attached; WARN mode turns the message, plus the cause's
         * message if any, into a one-time warning.
         */
        fun siteCheckFailure(exception: Throwable?, consistencyChecks: SiteConfig.ConsistencyCheckMode, msg: String) {
            val warning = when (consistencyChecks) {
                SiteConfig.ConsistencyCheckMode.ERROR -> throw UserError("$msg If you really need to override this, set key `app.site.consistency-checks` to `warn`. Please read the guidebook to understand this check.", exception, true)
                SiteConfig.ConsistencyCheckMode.WARN -> buildString {
                    append(msg)
                    if (exception != null) {
                        append(" ")
                        append("Underlying cause of failure: ${exception.message}")
                    }
                }
            }
            PrintUtils.warnOnce(MimeTypedString.markdown(warning))
        }
    }
}
