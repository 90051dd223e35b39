/*
 * Publishes the package built by the MSIX task as a new Microsoft Store submission. It first
 * checks that the remote app record matches the local configuration and signing identity, and that
 * an earlier submission was published. It then discards any pending submission and creates a new
 * one. The new package list marks every existing package for deletion and adds the new file for
 * upload. Finally it sends the submission with the file, commits it and polls until the status
 * leaves CommitStarted, turning HTTP errors and timeouts into UserError.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.mimetyped.MimeTypedString
import dev.progress4j.api.ProgressReport

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsMachineScope
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.conveyor.msstore.MsStoreAPI
import hydraulic.conveyor.msstore.MsStoreCredentials
import hydraulic.conveyor.win.MSIXPackageIdentity
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTPException

import java.net.http.HttpTimeoutException

import kotlin.io.path.name

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.tinylog.kotlin.Logger

/**
 * The store settings, display name and update settings are copied into fields when the task is
 * constructed, so the checks and the upload all read the same config snapshot.
 */
@WindowsMachineScope
class MsStoreReleaseTask(
    windowsConfig: WindowsConfig,
    private val msix: WindowsMSIXTask,
    private val msixPackageIdentity: MSIXPackageIdentity,
): BuildTask {

    override fun getTaskDisplayName(): String
        = "Microsoft Store Release"

    /**
     * The base class's reason takes priority; only when it returns null does this task check its
     * own store configuration.
     */
    override fun getTaskUnavailability(): BuildTask.Unavailable?
        = super.getTaskUnavailability() ?: run {
            val required = BuildTask.DisabledByConfiguration("app.windows.store", "Please provide app.windows.store configuration. $MS_RELEASE_HELP")
            val items = listOf(storeConfig, storeConfig?.publisherDisplayName, storeConfig?.storeId, storeConfig?.tenantId, storeConfig?.clientId, storeConfig?.clientSecret)
            // For example, a store config with every field set except clientSecret yields the
            // DisabledByConfiguration reason, while a missing store block (storeConfig null)
            // yields it too.
            if (items.any {it == null} ) required else null
        }

    private val displayName: String = windowsConfig.manifests.msix.displayName
    private val storeConfig: WindowsConfig.StoreConfig? = windowsConfig.store
    private val updates: WindowsConfig.Updates? = windowsConfig.updates

    override fun build(shell: Shell) {
        try {
            // Passes when updates is null or not aggressive; aggressive updates stop the release
            // before any network call.
            UserError.verify(updates == null || !updates.aggressive,
                """Releases to the Microsoft Store currently don't support aggressive updates. $MS_RELEASE_HELP""")

            // Check that config matches remote app info.
            val storeConfig = storeConfig!!
            // The non-null assertions here rely on getTaskUnavailability having found these four
            // fields set.
            val api = MsStoreAPI(
                MsStoreCredentials(storeConfig.tenantId!!, storeConfig.clientId!!, storeConfig.clientSecret!!, storeConfig.storeId!!),
                shell.progressTracker
            )
            val appInfo = api.getAppInfo()
            // A missing key throws NullPointerException, which neither catch block below handles,
            // so it propagates unwrapped.
            val primaryName = appInfo["primaryName"]!!.jsonPrimitive.content
            val packageIdentityName = appInfo["packageIdentityName"]!!.jsonPrimitive.content
            val publisherName = appInfo["publisherName"]!!.jsonPrimitive.content
            // The four checks run in order and the first mismatch stops the release with its own
            // message.
            UserError.verify(
                primaryName == displayName,
                "The display name of your app ($displayName) must match the name of the app in the Microsoft Store ($primaryName). " +
                        "Please either change your `app.display-name` or double check the value of `app.windows.store.store-id`. " +
                        MS_RELEASE_HELP
            )
            UserError.verify(
                packageIdentityName == storeConfig.identityName,
                "The identity name of your app (${storeConfig.identityName}) must match the identity name of the app in the Microsoft Store ($packageIdentityName). " +
                        "Please either change your `app.windows.store.identity-name` or double check the value of `app.windows.store.store-id`. " +
                        MS_RELEASE_HELP
            )
            UserError.verify(
                publisherName == storeConfig.publisher,
                "The publisher of your app (${storeConfig.publisher}) must match the publisher of the app in the Microsoft Store ($publisherName). " +
                     "Please either change your `app.windows.store.publisher` or double check the value of `app.windows.store.store-id`. " +
                     MS_RELEASE_HELP
            )
            // This compares the remote publisher with the identity the MSIX is signed with,
            // separate from the configured publisher checked above; both must match.
            UserError.verify(
                publisherName == msixPackageIdentity.publisher,
                "The publisher signing your app (${msixPackageIdentity.publisher}) must match the publisher of the app in the Microsoft Store ($publisherName). " +
                                "Please check that you're not overriding your `app.windows.certificate`, since Conveyor must sign your app with the correct certificate for it to be accepted by the store. " +
                                MS_RELEASE_HELP
            )

            // Ensure the first submission has been done manually.
            UserError.verify(
                appInfo["lastPublishedApplicationSubmission"] != null,
                "The first submission of your app must be done directly at the Microsoft Partner Center. " +
                    MS_RELEASE_HELP
            )

            // Delete pending submission.
            val pendingSubmission = appInfo["pendingApplicationSubmission"]?.jsonObject?.get("id")?.jsonPrimitive?.content
            // The id is read through safe calls, so a record with no pending submission, or one
            // without an id, skips deletion.
            if (pendingSubmission != null) {
                api.deleteSubmission(pendingSubmission)
            }

            // Create submission.
            val newSubmission = api.createSubmission()
            // This id is reused for the commit and for every status poll.
            val id = newSubmission["id"]!!.jsonPrimitive.content

            // Copy existing packages and mark them to be deleted. If one of them has the same file name as the
            // package being uploaded, that version was already submitted.
            val applicationPackages = newSubmission["applicationPackages"]!!.jsonArray
            // For example, existing packages a.msix (Uploaded) and b.msix (PendingUpload) with new
            // file c.msix give [a.msix PendingDelete, c.msix PendingUpload].
            val newApplicationPackages = buildJsonArray {
                applicationPackages.map {
                    val pkg = it.jsonObject
                    // A package with no fileStatus goes to the else branch and is marked for
                    // deletion like any uploaded one.
                    when (pkg["fileStatus"]?.jsonPrimitive?.content) {
                        "PendingUpload" -> {
                            // packages already pending upload are dropped
                        }
                        else -> {
                            when (pkg["fileName"]?.jsonPrimitive?.content) {
                                // Throwing here leaves the just-created submission in place, since
                                // it happens before updateSubmission and commit.
                                msix.pathToGet.name -> throw UserError("File `${msix.pathToGet.name}` has already been submitted to the Microsoft Store. Don't forget to increase the version or revision number to make a new release.")
                                else -> {
                                }
                            }
                            // replace returns a new object with fileStatus overridden; every other
                            // field of the package is kept.
                            add(pkg.replace(
                                mapOf("fileStatus" to JsonPrimitive("PendingDelete"))
                            ))
                        }
                    }
                }
                // The new package is always appended last, after the retained entries.
                add(buildJsonObject {
                    put("fileName", msix.pathToGet.name)
                    put("fileStatus", "PendingUpload")
                })
            }
            // The submission body, now holding the rebuilt package list, is passed together with
            // the MSIX path and the shell.
            api.updateSubmission(
                newSubmission.replace(mapOf("applicationPackages" to newApplicationPackages)),
                msix.pathToGet,
                shell
            )

            // Submit.
            var commitStatus = api.commitSubmission(id)["status"]!!.jsonPrimitive.content
            // The loop has no attempt limit; it ends as soon as the reported status is anything
            // other than CommitStarted.
            while (commitStatus == "CommitStarted") {
                val progressTracker = shell.progressTracker
                val waitMessage = "Waiting for submission to go through"
                try {
                    // Reports an indeterminate step for each wait and closes it in finally, so the
                    // step is marked complete even if the sleep is interrupted.
                    progressTracker?.report(ProgressReport.createIndeterminate(waitMessage))
                    Thread.sleep(1000)
                } finally {
                    progressTracker?.report(ProgressReport.create(waitMessage, 1, 1))
                }
                commitStatus = api.getSubmission(id)["status"]!!.jsonPrimitive.content
            }
            // Only CommitFailed counts as failure; any other final status is reported as a
            // successful send.
            if (commitStatus == "CommitFailed") {
                throw UserError("Microsoft Store submission has failed. Check the status at:\n${appStoreLink()}", null, true)
            }
            val msg = "Submission sent to the Microsoft Store. You can check the certification of your submission at:\n${appStoreLink()}"
            PrintUtils.printInfo(MimeTypedString.markdown(msg))
        } catch (e: HTTPException) {
            // The full exception is logged before being wrapped, so the user sees the short
            // message while the log keeps the details.
            Logger.error(e)
            throw UserError("Error interacting with the Microsoft Store", e)
        } catch (e: HttpTimeoutException) {
            Logger.error(e)
            throw UserError("Timeout interacting with the Microsoft Store", e)
        }
    }

    /**
     * Builds the dashboard address from storeId; it is only called after storeConfig has been used
     * non-null in build.
     */
    private fun appStoreLink(): String {
        return "https://partner.microsoft.com/dashboard/products/${storeConfig!!.storeId}"
    }

    /**
     * Copies this object's entries and overwrites or adds the given keys, leaving the receiver
     * unchanged; for example, {a:1,b:2} with {b:3,c:4} gives {a:1,b:3,c:4}.
     */
    fun JsonObject.replace(items: Map<String, JsonElement>): JsonObject {
        val newItems = this.toMutableMap()
        for ((key, value) in items) {
            newItems[key] = value
        }
        return JsonObject(newItems)
    }
}

/**
 * Appended to most user-facing errors in this task so each one points to the setup instructions.
 */
const val MS_RELEASE_HELP = "For instructions on setting up Microsoft Store releases, see https://docs.example/redir/ms-store-release"
