/*
 * Submits zip files to Apple's notary REST API, polls their status and fetches the resulting issue
 * logs. Each call builds a request with `request`, which adds the JSON content type and the token
 * generator's headers, and sends it through `sendAndReceive`. That method fetches a bearer token
 * lazily, caches it for the instance, and refetches it once on a 401. `sendAndReceive0` retries
 * server errors and turns 403 replies into user errors. `notarize` registers the submission first
 * and then uploads the zip to S3 using temporary credentials from that reply. Tokens come either
 * from exchanging an app-specific password or from an ES256 JWT signed with an App Store Connect
 * key.
 */
package hydraulic.conveyor.mac

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.app.printables.PrintUtils
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.UnrecognizedCryptographicFormatException
import hydraulic.cryptography.ensureIsJCAKey
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.PrivateKey
import java.security.Signature
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.io.ResettableInputStream
import software.amazon.awssdk.core.sync.RequestBody
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.PutObjectRequest

/*
 * Client for Apple's notary REST API, used to get zips notarized.
 */

class NotarizationClient private constructor(private val tokenGenerator: TokenGenerator, private val progress: ProgressReport.Tracker) {

    /**
     * Uses Apple ID credentials; the team ID is sent as a header on every request, including the
     * token exchange.
     */
    constructor(appleID: String, teamID: String, appSpecificPassword: String, progress: ProgressReport.Tracker) :
            this(LegacyTokenGenerator(appleID, teamID, appSpecificPassword), progress)
    /**
     * The key file is parsed when the generator is built, so an unreadable or keyless file fails
     * here with a UserError before any network call.
     */
    constructor(keyId: String, issuerId: String, privateKeyFile: Path, progress: ProgressReport.Tracker) :
            this(AppStoreConnectKeyTokenGenerator(keyId, issuerId, privateKeyFile), progress)

    /**
     * Supplies the bearer token and any per-request headers; the default `addHeaders` leaves the
     * builder unchanged.
     */
    private interface TokenGenerator {
        fun fetchAuthToken(): String

        fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder = req
    }

    /**
     * Null until the first request; after that it is reused by every later call on this instance.
     */
    private var authToken: String? = null
    /**
     * Passing the same builder to the retry is fine because `sendAndReceive0` copies it before
     * adding Authorization, so the stale token header is not carried over.
     */
    private fun sendAndReceive(builder: HttpRequest.Builder): ServerResponse {
        if (authToken == null) {
            // The auth token is fetched lazily, on first use.
            authToken = tokenGenerator.fetchAuthToken()
        }
        try {
            return sendAndReceive0(builder, authToken)
        } catch (e: AppleServerException) {
            // Only one refresh is attempted; a second 401 propagates. 403 replies never get here
            // because `sendAndReceive0` already turns them into UserError or Unauthorized.
            if (e.statusCode == 401) {
                // The token may have expired, so fetch a fresh one and try once more.
                Logger.debug { "Retrying with fresh authentication token." }
                authToken = tokenGenerator.fetchAuthToken()
                return sendAndReceive0(builder, authToken)
            } else {
                throw e
            }
        }
    }

    companion object {
        /**
         * Relative paths resolve under the base path because it ends with a slash, e.g.
         * "submissions/abc" becomes ".../notary/v2/submissions/abc".
         */
        private val uri = URI.create(System.getProperty("conveyor.notary-server") ?: "https://appstoreconnect.apple.com/notary/v2/")

        private val http = HttpClient.newHttpClient()

        private val json: Json get() = Json { ignoreUnknownKeys = true }

        /**
         * A null token adds no Authorization header; the legacy token exchange relies on this.
         */
        private fun sendAndReceive0(origBuilder: HttpRequest.Builder, authToken: String?): ServerResponse {
            // Copy so that the caller's builder isn't modified.
            val builder = origBuilder.copy()
            if (authToken != null)
                builder.header("Authorization", "Bearer $authToken")
            val request = builder.build()
            Logger.trace { "Sending request to Apple: $request" }

            // Only 5xx replies are retried, and 2xx and 4xx replies return at once. With 30
            // attempts there are 29 waits of 120 s, so up to 58 minutes of sleeping. If every
            // attempt fails, the last 5xx reply is returned and ends in AppleServerException
            // below.
            fun sendWithRetries(request: HttpRequest, maxAttempts: Int = 30): HttpResponse<String> {
                var response: HttpResponse<String>? = null
                for (attempt in 1..maxAttempts) {
                    if (attempt > 1) {
                        Logger.trace("Will retry in two minutes (${maxAttempts - attempt} attempts left).")
                        Thread.sleep(120_000)   // Wait two mins.
                    }
                    response = http.send(request, HttpResponse.BodyHandlers.ofString())
                    if (response.statusCode() >= 500) {
                        Logger.trace { "Attempt #$attempt failed with (HTTP ${response!!.statusCode()}): ${response!!.body()}" }
                    } else {
                        break
                    }
                }
                return response!!
            }

            val response = sendWithRetries(request)

            // Only exactly 200 is decoded; any other status, other 2xx codes included, raises
            // AppleServerException with the raw body, except 403.
            return when (val statusCode = response.statusCode()) {
                200 -> {
                    val body = response.body()
                    // The body carries credentials, so only its size is logged.
                    Logger.trace { "Got response from Apple (${body.length} chars)." }
                    json.decodeFromString<ServerResponse>(body)
                }

                // Only the first listed error is used; an unparsable body or an empty list
                // (first() throws) is reported as a plain AppleServerException with the raw body.
                403 -> {
                    val errorInfo = try {
                        val serverErrors = json.decodeFromString<ServerErrors>(response.body())
                        serverErrors.errors.first()
                    } catch (e: Throwable) {
                        throw AppleServerException(statusCode, response.body())
                    }

                    // Matched by substring of the error title; any other 403 becomes Unauthorized.
                    if ("required agreement" in errorInfo.title) {
                        throw UserError("Apple requires you to agree to an updated terms of service. Please visit https://developer.apple.com/account and log in to do so.")
                    } else {
                        throw Unauthorized(errorInfo.title, errorInfo.detail)
                    }
                }

                else -> throw AppleServerException(statusCode, response.body())
            }
        }
    }

    @Serializable
    private class ServerErrors(val errors: List<ServerError>)

    @Serializable
    private class ServerError(val title: String, val detail: String)

    /**
     * Only the title is kept as a property; the detail survives only inside the message.
     */
    class Unauthorized(val title: String, detail: String) : UserError("The Apple notarization service is refusing access: $title\n$detail")

    /**
     * Envelope with the payload under `data.attributes`; the decoder ignores unknown keys, so
     * extra fields Apple adds don't break decoding.
     */
    @Serializable
    private class ServerResponse(val data: ServerResponseData, val meta: Map<String, String>) {
        /**
         * A missing attribute is reported as AppleServerException carrying status 200, since the
         * HTTP call itself succeeded.
         */
        operator fun get(name: String): String {
            return data.attributes[name] ?: throw AppleServerException(200, "Response did not contain the $name attribute.")
        }
    }

    @Serializable
    private class ServerResponseData(val type: String, val id: String? = null, val attributes: Map<String, String>)

    @JvmInline
    value class SubmissionID(val value: String) {
        /**
         * Returns the bare ID so it can be interpolated directly into URL paths such as
         * "submissions/$id".
         */
        override fun toString() = value
    }

    class UnknownSubmission(submissionID: SubmissionID) : Exception("Submission $submissionID isn't recognized by Apple")

    /**
     * Returns an unsent builder, a GET unless the caller sets a method.
     */
    private fun request(path: String): HttpRequest.Builder {
        return HTTP.httpRequest(uri.resolve(path))
            .header("Content-Type", "application/json")
            .also { tokenGenerator.addHeaders(it) }
    }

    /**
     * True for "Accepted", false for "Invalid", and null for any other status, which callers treat
     * as still pending; a 404 becomes UnknownSubmission.
     */
    fun status(submissionID: SubmissionID): Boolean? {
        Logger.debug { "Requesting submission status from Apple for $submissionID" }
        try {
            val builder = request("submissions/$submissionID")
            val response = sendAndReceive(builder)
            val status = response["status"]
            Logger.debug { "Submission is $status" }
            return when (status) {
                "Accepted" -> true
                "Invalid" -> false
                else -> null
            }
        } catch (e: AppleServerException) {
            if (e.statusCode == 404)
                throw UnknownSubmission(submissionID)
            else
                throw e
        }
    }

    @Serializable
    class Issue(val severity: String, val path: String, val message: String, val docUrl: String?) {
        override fun toString(): String {
            return "There was a problem of severity '$severity' with $path: $message" + if (docUrl != null) " See $docUrl" else ""
        }
    }

    @Serializable
    class IssueLog(val logFormatVersion: Int, val jobId: String, val status: String, val issues: List<Issue>?)

    /**
     * Two steps: the API reply gives a `developerLogUrl`, which is then fetched directly with no
     * Authorization header and no 5xx retries.
     */
    fun fetchIssueLog(id: SubmissionID): IssueLog {
        val builder = request("submissions/$id/logs")
        val url = sendAndReceive(builder)["developerLogUrl"]
        val response = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200)
            throw AppleServerException(response.statusCode(), "Could not fetch notarization log from $url")
        val body = response.body()
        val log = json.decodeFromString<IssueLog>(body)
        /**
         * An unknown format version is only warned about, and the decoded log is still returned.
         */
        if (log.logFormatVersion != 1) {
            PrintUtils.printWarning("Unknown Apple notarization log format version: ${log.logFormatVersion}")
        }
        return log
    }

    fun notarize(zipPath: Path): SubmissionID {
        // The raw MD5 bytes are used twice: hex-encoded in the submission JSON and Base64-encoded
        // as S3's Content-MD5, which S3 checks against the uploaded bytes.
        val md5 = zipPath.digestToByteArray("MD5")
        val md5Hex = md5.toHexString()
        val sha256 = zipPath.digestToByteArray("SHA-256").toHexString()
        // Quoted and escaped as a JSON string.
        val submissionName = JsonPrimitive(zipPath.fileName.toString()).toString()

        val requestBody = """
            {
              "submissionName": $submissionName,
              "md5": "$md5Hex",
              "sha256": "$sha256",
              "notifications": []
            }
        """.trimIndent()

        // The registration reply carries both the submission ID and the temporary S3 credentials,
        // bucket and object key used for the upload.
        val response = progress.wrapOneShotTask("Negotiating with Apple servers") {
            val builder = request("submissions")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            sendAndReceive(builder)
        }

        // The submission ID must be present in `data.id` for this reply; if it is absent, `!!`
        // throws.
        val id = SubmissionID(response.data.id!!)
        Logger.debug { "Uploading ZIP for submission $id" }

        val zipSize = Files.size(zipPath)
        val tNotarize = ProgressReport.create("Uploading to Apple", zipSize, 0L, ProgressReport.Units.BYTES)
        progress.report(tNotarize)
        // The stream supports mark and reset, which the AWS SDK needs to rewind the body if it
        // retries the upload. The endpoint system property switches to path-style addressing. The
        // stream is wrapped so bytes read advance the "Uploading to Apple" progress report, and
        // the size is given up front for Content-Length.
        ResettableInputStream(zipPath.toFile()).use { content ->
            S3Client.builder().region(Region.US_WEST_2)
                .apply { System.getProperty("conveyor.notary-s3-endpoint")?.let { endpointOverride(URI.create(it)).forcePathStyle(true) } }
                .credentialsProvider(StaticCredentialsProvider.create(
                    AwsSessionCredentials.create(
                        response["awsAccessKeyId"], response["awsSecretAccessKey"], response["awsSessionToken"]
                    )
                ))
                .build().use { s3 ->
                    val req = PutObjectRequest.builder()
                        .bucket(response["bucket"])
                        .key(response["object"])
                        .contentMD5(Base64.getEncoder().encodeToString(md5))
                        .build()
                    s3.putObject(req, RequestBody.fromInputStream(ProgressGenerators.withProgress(content, progress, tNotarize), zipSize))
                }
        }
        return id
    }

    /** Generates JWT tokens signed with an App Store Connect API key. */
    class AppStoreConnectKeyTokenGenerator(private val keyId: String, private val issuerId: String, privateKeyFile: Path) : TokenGenerator {
        /**
         * A UserError is rethrown unchanged and format errors are wrapped. The file must hold
         * exactly one KeyPair whose private half is a JCA PrivateKey; none, several or another key
         * type all fail with "Could not find private key".
         */
        private val privateKey = (try {
            CryptographicFiles.loadFrom(privateKeyFile, null, true)
        } catch (e: UserError) {
            throw e
        } catch (e: UnrecognizedCryptographicFormatException) {
            throw UserError("Could not load Apple notarization access key.", e)
        })
            .filterIsInstance<KeyPair>().singleOrNull()?.private?.ensureIsJCAKey() as? PrivateKey
            ?: throw UserError("Could not find private key in file: $privateKeyFile")

        /**
         * The JWT path needs only the Accept header; identity comes from the token itself.
         */
        override fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder {
            req.header("Accept", "application/json")

            return req
        }

        @Serializable
        private class Header(val kid: String) {
            /**
             * kotlinx.serialization omits properties that still hold their default values unless
             * they are marked this way, so without the annotation `alg` and `typ` would be dropped
             * from the header.
             */
            @EncodeDefault
            val alg = "ES256"

            @EncodeDefault
            val typ = "JWT"
        }

        @Serializable
        private class Payload(val iss: String, val iat: Long, val exp: Long) {
            @EncodeDefault
            val aud = "appstoreconnect-v1"
        }

        /**
         * Builds a compact JWS: base64url without padding of header and payload joined by ".",
         * then the signature over those exact bytes. The token expires five minutes after `iat`; a
         * later 401 triggers a new one in `sendAndReceive`.
         */
        override fun fetchAuthToken(): String {
            val base64UrlEncoder = Base64.getUrlEncoder().withoutPadding()
            val header = base64UrlEncoder.encodeToString(json.encodeToString(Header(keyId)).toByteArray())
            val now = Instant.now()
            val payload = Payload(issuerId, now.epochSecond, now.plus(Duration.ofMinutes(5)).epochSecond)
            val headerAndPayload = header + "." + base64UrlEncoder.encodeToString(json.encodeToString(payload).toByteArray())
            // P1363 format yields the raw r‖s concatenation that JWS requires instead of DER; for
            // a P-256 key that is 64 bytes, or 86 base64url characters.
            val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply {
                initSign(privateKey)
                update(headerAndPayload.toByteArray())
            }.sign()
            return headerAndPayload + "." + base64UrlEncoder.encodeToString(signature)
        }
    }

    /** Generates tokens the old, username and password based way */
    class LegacyTokenGenerator(private val appleID: String, private val teamID: String, private val appSpecificPassword: String) : TokenGenerator {
        override fun addHeaders(req: HttpRequest.Builder): HttpRequest.Builder {
            req.header("X-Developer-Team-ID", teamID)

            return req
        }

        /**
         * Sent as a GET to "asp" through `sendAndReceive0`, so it gets the same 5xx retries and
         * 403 handling; the token is read from the reply's `attributes.token`.
         */
        override fun fetchAuthToken(): String {
            // Exchange HTTP Basic credentials for an auth token.
            val basicAuth = Base64.getEncoder().encodeToString("$appleID:$appSpecificPassword".toByteArray())
            val builder = HTTP.httpRequest(uri.resolve("asp"))
                .header("Content-Type", "application/json")
                .also { addHeaders(it) }
                .header("X-Developer-Authorization", "Basic $basicAuth")
            return sendAndReceive0(builder, null)["token"]
        }
    }
}
