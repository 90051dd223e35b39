/*
 * Wraps the Microsoft Store submission API for one app, identified by the store ID in the supplied
 * credentials. Every API call goes through query, which builds a request under the app's URL,
 * attaches a bearer token and reports progress to the tracker. The token is obtained by a
 * client-credentials login the first time any query runs. A caller typically creates or reads a
 * submission, sends its edited JSON and package through updateSubmission, and then calls
 * commitSubmission.
 */
package hydraulic.conveyor.msstore

import dev.progress4j.api.ProgressReport

import hydraulic.shell.Shell
import hydraulic.utils.grabbag.HTTPException
import hydraulic.utils.grabbag.httpClient
import hydraulic.utils.grabbag.httpRequest
import hydraulic.utils.grabbag.urlEncodeMap

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration

import kotlin.io.path.name

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The Microsoft login and Store API addresses; the system properties `conveyor.ms-login` and `conveyor.ms-store-api` point them elsewhere. */
private val msLoginURL: String get() = System.getProperty("conveyor.ms-login") ?: "https://login.microsoftonline.com/"
private val msStoreAPIURL: String get() = System.getProperty("conveyor.ms-store-api") ?: "https://manage.devcenter.microsoft.com/v1.0/"

class MsStoreAPI(private val credentials: MsStoreCredentials, private val progressTracker: ProgressReport.Tracker) {
    /**
     * Fetched on first use and then reused for this object's lifetime, with no refresh. If the
     * login throws, lazy stays uninitialised, so the next query tries the login again.
     */
    private val token: String by lazy {
        val url = URI("$msLoginURL${credentials.tenantId}/oauth2/token")
        val request = httpRequest(url)
        request.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        request.POST(
            HttpRequest.BodyPublishers.ofString(
                urlEncodeMap(
                    mapOf(
                        "grant_type" to "client_credentials",
                        "client_id" to credentials.clientId,
                        "client_secret" to credentials.clientSecret,
                        "resource" to "https://manage.devcenter.microsoft.com",
                    ),
                ),
            ),
        )
        val response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString())
        // Only status 200 is accepted here. The error carries the login URL and the response body.
        if (response.statusCode() != 200) {
            throw HTTPException(response.statusCode(), url, response.body())
        }
        val tokenJson = Json.parseToJsonElement(response.body()).jsonObject
        // A response that lacks access_token fails with a NullPointerException rather than an
        // HTTPException.
        tokenJson["access_token"]!!.jsonPrimitive.content
    }

    /**
     * Built once at construction, so the conveyor.ms-store-api property must be set before the
     * object is created. For example, action "/submissions" yields
     * ".../my/applications/<storeId>/submissions".
     */
    private val msStoreAppURL: String = "${msStoreAPIURL}my/applications/${credentials.storeId}"

    /**
     * The request defaults to GET. Because block runs after the timeout and Authorization header
     * are set, it can change the method, add headers or override either of them.
     */
    private fun query(action: String, description: String = "Querying MS Store", block: (HttpRequest.Builder.() -> Unit) = {}): JsonObject {
        val uri = URI(msStoreAppURL + action)
        val builder = httpRequest(uri)
        builder.timeout(Duration.ofMinutes(5))
        builder.header("Authorization", "Bearer $token")
        block(builder)
        val response = try {
            progressTracker.report(ProgressReport.createIndeterminate(description))
            httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        } finally {
            // Runs in finally, so the step is reported as complete (1 of 1) even when send throws.
            progressTracker.report(ProgressReport.create(description, 1, 1))
        }
        // Any status of 300 or above counts as failure, including redirects.
        if (response.statusCode() >= 300) {
            throw HTTPException(response.statusCode(), uri, "$description: ${response.body()}")
        }

        // An empty body, such as a DELETE reply, becomes an empty JSON object so that callers
        // always receive an object.
        return if (response.body().isEmpty())
            buildJsonObject {}
        else
            Json.parseToJsonElement(response.body()).jsonObject
    }

    fun getAppInfo(): JsonObject {
        return query("", description = "Getting app info")
    }

    fun deleteSubmission(submission: String) {
        query("/submissions/$submission", description = "Deleting incomplete submission") {
            DELETE()
        }
    }

    fun getSubmission(submission: String): JsonObject {
        return query("/submissions/$submission", description = "Reading submission")
    }

    fun createSubmission(): JsonObject {
        return query("/submissions", description = "Creating new submission") {
            POST(HttpRequest.BodyPublishers.noBody())
        }
    }

    /**
     * The upload URL is read from the submission passed in, not from the PUT response. The JSON is
     * stored before the package is uploaded, and the changes take effect only after a separate
     * commitSubmission call.
     */
    fun updateSubmission(submission: JsonObject, blob: Path, shell: Shell) {
        val id = submission["id"]!!.jsonPrimitive.content

        query("/submissions/$id", description = "Updating submission") {
            header("Content-Type", "application/json")
            PUT(HttpRequest.BodyPublishers.ofString(submission.toString()))
        }

        val fileUploadUrl = submission["fileUploadUrl"]!!.jsonPrimitive.content
        shell.uploadBlob(URI(fileUploadUrl), blob)
    }

    fun commitSubmission(submissionId: String): JsonObject {
        return query("/submissions/$submissionId/commit", description = "Committing submission") {
            POST(HttpRequest.BodyPublishers.noBody())
        }
    }

    private fun Shell.uploadBlob(uploadURL: URI, file: Path, description: String = "Uploading ${file.name} to the Microsoft Store") {
        cd(mktmp()) {
            val zipFile = div(dir(), "${file.name}.zip")
            val zipDir = mkdir("uploads")
            cp(file, zipDir)
            zip(zipDir, zipFile)

            // Uploads get a longer timeout than API queries.
            val uploadRequest = httpRequest(uploadURL)
            // Azure Blob Storage requires this header on a Put Blob request.
            uploadRequest.header("x-ms-blob-type", "BlockBlob")
            uploadRequest.timeout(Duration.ofHours(2))
            uploadRequest.PUT(HttpRequest.BodyPublishers.ofFile(zipFile))

            val uploadResponse = try {
                progressTracker.report(ProgressReport.createIndeterminate(description))
                httpClient.send(uploadRequest.build(), HttpResponse.BodyHandlers.ofString())
            } finally {
                progressTracker.report(ProgressReport.create(description, 1, 1))
            }
            if (uploadResponse.statusCode() >= 300) {
                throw HTTPException(uploadResponse.statusCode(), uploadURL, "$description: ${uploadResponse.body()}")
            }
        }
    }
}
