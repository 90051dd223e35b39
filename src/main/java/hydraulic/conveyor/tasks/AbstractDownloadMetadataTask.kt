/*
 * Fetches metadata.properties from a download site's base URL and stores the outcome as a Result.
 * build must run first, because until then the result is a failure saying the metadata is not
 * initialized. summarize renders the stored outcome as text. ignoringKnownCornerCases turns a 403,
 * or a connection failure to a listed host, into a warning and null, and raises UserError
 * otherwise.
 */
package hydraulic.conveyor.tasks

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.stableToString
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.config.views.SiteConfig
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.io.StringReader
import java.net.ConnectException
import java.net.URI
import java.util.Properties

import org.tinylog.kotlin.Logger

public abstract class AbstractDownloadMetadataTask(
    siteInfoOrNull: DownloadSiteInfo?,
    private val consistencyCheckMode: SiteConfig.ConsistencyCheckMode,
    private val ignoreConnectionErrorForHosts: List<String>
) : BuildTaskWithResult<Result<Properties?>> {
    /**
     * Resolved on first use, so a null site info fails with NullPointerException only when build
     * or ignoringKnownCornerCases reaches it.
     */
    private val siteInfo: DownloadSiteInfo by lazy {
        siteInfoOrNull!!
    }

    private var result: Result<Properties?> = Result.failure(IllegalStateException("Metadata not initialized"))

    public override fun build(shell: Shell) {
        this.result = try {
            val uri = siteInfo.baseURL.resolve("metadata.properties")
            val text = HTTP.requestAsString(uri)
            val properties = Properties()
            properties.load(StringReader(text))
            Result.success(properties)
        } catch (e: HTTPException) {
            // A missing file yields success with null, which summarize shows as <not found>.
            if (e.statusCode == 404)
                Result.success(null)
            else {
                Logger.error(e)
                Result.failure(e)
            }
        } catch (e: Exception) {
            // Other exceptions, such as ConnectException, are stored without logging, and
            // ignoringKnownCornerCases rethrows them.
            Result.failure(e)
        }
    }

    private fun getHostPort(uri: URI): String {
        // The port is -1 when the URI has none, so a host with port 8080 gives host:8080 and a
        // host without a port gives just the host.
        return uri.host + (if (uri.port >= 0) ":" + uri.port else "")
    }

    public override fun summarize(): String {
        if (this.result.isSuccess) {
            val properties = this.result.getOrNull() ?: return "<not found>"
            return properties.stableToString()
        }
        // Safe to assert non-null, since a Result that is not a success always holds an exception.
        val e = this.result.exceptionOrNull()!!
        return if (e is HTTPException)
            "HTTP error ${e.statusCode} fetching ${e.uri}"
        else
            e.toString()
    }

    /**
     * Remaps errors caused by common problems into text warnings, so uploading a site for the very first time is
     * smooth.
     */
    public val ignoringKnownCornerCases: Properties? get() {
        // getOrThrow rethrows the stored exception so the catches below can classify it.
        // Exceptions of any other type propagate unchanged.
        return try {
            result.getOrThrow()
        } catch (e: HTTPException) {
            if (e.statusCode == 403) {
                RemoteSiteCheckTask.siteCheckFailure(null, consistencyCheckMode,"Could not download ${siteInfo.baseURL.resolve("metadata.properties")} due to receiving 403 Permission Denied. This can happen when using Amazon S3 buckets that don't have the s3:ListBucket permission.")
                PrintUtils.warnOnce("Assuming this will be the first release.")
                null
            } else
                throw UserError("Could not download ${siteInfo.baseURL.resolve("metadata.properties")}.", e)
        } catch (e: ConnectException) {
            if (siteInfo.baseURL.host in ignoreConnectionErrorForHosts) {
                PrintUtils.warnOnce("Could not connect to ${getHostPort(siteInfo.baseURL)}. Assuming this will be the first release.")
                null
            } else {
                throw UserError("Could not connect to ${getHostPort(siteInfo.baseURL)}. If the site doesn't exist yet and you're testing Conveyor, you can bypass this check by adding `app.site.ignore-connection-error-for-hosts += ${siteInfo.baseURL.host}` to your config.", e)
            }
        }
    }

    public override fun getResult(): Result<Properties?> = this.result
}
