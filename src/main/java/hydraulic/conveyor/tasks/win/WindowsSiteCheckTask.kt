/*
 * Checks, before a Windows MSIX build is published, that the remote download site agrees with this
 * build. It skips local hosts, insists on the reinstall setting when the site is moving, and
 * compares the built package's fingerprint with the hash recorded in previously downloaded
 * metadata for this CPU. It also checks whether the package family name or publisher has changed.
 * Problems go to RemoteSiteCheckTask.siteCheckFailure along with the configured consistency-check
 * setting, while UserError passes through unchanged.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.RemoteSiteCheckTask
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException
import hydraulic.utils.hashing.fingerprint

import java.net.ConnectException

import org.tinylog.Logger

/**
 * The cpu parameter selects which per-architecture hash key is read from the uploaded metadata.
 */
@WindowsMachineScope
class WindowsSiteCheckTask (
    private val config: AppConfig,
    private val msixPackageIdentity: MSIXPackageIdentity,
    private val windowsMSIXTask: WindowsMSIXTask,
    private val windowsMetadataTask: WindowsMetadataTask,
    private val metadataTask: DownloadMetadataTask,
    private val cpu: CPUArchitecture
) : BuildTask, Summarizable {
    override fun build(shell: Shell) {
        val baseURL = config.site.baseURL

        try {
            // Sites on the local machine are not checked at all, so the method returns before any
            // network request is made.
            if (baseURL.host in listOf("localhost", "127.0.0.1"))
                return

            // The key is checked with hasPath first, so getBoolean is never called on a missing
            // key, and an absent setting counts as false.
            val reinstallIfRequired =
                config.config.hasPath("windows.manifests.msix.reinstall-if-required") &&
                    config.config.getBoolean("windows.manifests.msix.reinstall-if-required")

            // A moved site is only allowed when the reinstall setting is on. In that case the move
            // gets a one-time warning.
            if (config.site.moveFrom != null) {
                if (!reinstallIfRequired)
                    throw UserError(
                        "Moving the download site for Windows apps requires setting `app.windows.manifests.msix.reinstall-if-required` to `true`.",
                        isMarkdown = true
                    )

                PrintUtils.warnOnce(
                    MimeTypedString.markdown(
                        """The site base URL is moving from '${config.site.moveFrom!!.baseURL}' to '${config.site.baseURL}'. The app will be reinstalled next time users launch it."""
                    )
                )
            }

            // Check the app version hasn't already been uploaded.
            val uploadedArchive = baseURL.resolve(windowsMSIXTask.fileName)
            // The hashes are compared only when the archive already exists on the site and the
            // metadata holds a hash for this CPU. For example, the first upload for a new
            // architecture has no stored hash, so it is never flagged.
            if (HTTP.exists(uploadedArchive)) {
                val hashCode = windowsMSIXTask.pathToGet.fingerprint()
                val uploadedHashCode = metadataTask.ignoringKnownCornerCases?.getProperty(WindowsMSIXTask.hashMetadataKey(cpu))
                if (uploadedHashCode != null && hashCode != uploadedHashCode) {
                    RemoteSiteCheckTask.siteCheckFailure(
                        exception = null,
                        consistencyChecks = config.site.consistencyChecks,
                        msg = "You are regenerating an already uploaded version. This can cause problems with updates and installs. Please see the 'download sites' section of the docs for more information. Tip: increment your version or revision number."
                    )
                }
            }

            // getOrThrow re-raises any failure from the metadata download, so that failure reaches
            // the catch blocks below. A null result means there is no earlier metadata, and the
            // family-name check is skipped.
            val oldProps = metadataTask.result.getOrThrow()
            if (oldProps != null) {
                val packageFamilyNameChanged = windowsMetadataTask.packageFamilyNameChanged(oldProps)
                if (packageFamilyNameChanged) {
                    val prevPublisher = windowsMetadataTask.previousPublisher(oldProps)
                    // A publisher change is reported when the previous publisher is known and
                    // differs. Otherwise the message names the old and new package family names.
                    val highLevelDesc =
                        if (prevPublisher != null && prevPublisher != msixPackageIdentity.publisher)
                            "The site publisher is changing from '$prevPublisher' to '${msixPackageIdentity.publisher}'"
                        else
                            "The package family name is changing from '${
                                windowsMetadataTask.previousPackageFamilyName(
                                    oldProps
                                )
                            }' to '${msixPackageIdentity.packageFamilyName}'"

                    // With reinstall enabled, a family-name change is only a warning. Without it,
                    // the change goes through the site-check failure path.
                    if (reinstallIfRequired)
                        PrintUtils.warnOnce("$highLevelDesc. The app will be reinstalled next time users launch it.")
                    else
                        RemoteSiteCheckTask.siteCheckFailure(
                            exception = null,
                            consistencyChecks = config.site.consistencyChecks,
                            msg = "$highLevelDesc. Reinstallation on family name changes is disabled, so users won't be able to get updates."
                        )
                }
            }
        } catch (e: ConnectException) {
            // A refused connection means the site can't be reached, so no consistency facts could
            // be gathered.
            RemoteSiteCheckTask.siteCheckFailure(
                exception = null,
                consistencyChecks = config.site.consistencyChecks,
                msg = "Unable to check download site for consistency due to connection failure (not being served)."
            )
        } catch (e: HTTPException) {
            Logger.error { e.message!! }

            // A 403 gets its own explanation because some storage buckets answer 403 instead of
            // 404 for missing files.
            if (e.statusCode == 403) {
                RemoteSiteCheckTask.siteCheckFailure(
                    exception = null,
                    consistencyChecks = config.site.consistencyChecks,
                    msg = "Unable to check download site for consistency due to receiving 403 Permission Denied when we expected 404 Not Found or 200 OK. This can happen when using Amazon S3 buckets that don't have the s3:ListBucket permission. "
                )
            } else
                RemoteSiteCheckTask.siteCheckFailure(
                    exception = null,
                    consistencyChecks = config.site.consistencyChecks,
                    msg = "Unable to check download site for consistency due to getting HTTP ${e.statusCode}."
                )
        } catch (e: UserError) {
            // The UserError thrown above for a moved site must not fall into the generic Exception
            // handler. Rethrowing it keeps its message and markdown flag intact.
            throw e
        } catch (e: Exception) {
            // Any other error is logged in full and passed on as the exception, unlike the cases
            // above, which pass null.
            Logger.error(e)
            RemoteSiteCheckTask.siteCheckFailure(
                exception = e,
                consistencyChecks = config.site.consistencyChecks,
                msg = "Unable to check download site for consistency."
            )
        }
    }

    override fun summarize(): String {
        return "checked"
    }
}
