// Stand-in for Apple's notary service and its ticket lookup, on loopback: hands out an S3 upload, accepts a zip once it's there (anything else is rejected, with a log) and serves tickets for the cdhashes of the apps it accepted.
package notaryserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.core.sync.ResponseTransformer
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.NoSuchKeyException

/** The notary API at [url], whose uploads go to the S3 server at [s3Endpoint], and the ticket lookup at [ticketLookupUrl]. */
class NotaryServer(s3Endpoint: URI, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    // us-east-1, where a new bucket needs no location in the request body.
    private val s3 = S3Client.builder().region(Region.US_EAST_1).endpointOverride(s3Endpoint).forcePathStyle(true)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("notary", "notary"))).build()

    private class Submission(val id: String, val name: String, val sha256: String) {
        var status = "In Progress"
        var issue: String? = null
    }

    private val submissions = ConcurrentHashMap<String, Submission>()
    private val tickets = ConcurrentHashMap<String, String>()  // cdhash in hex -> ticket in base64

    private val base get() = "http://127.0.0.1:${server.address.port}"

    /** The address to point Conveyor at, with the system property `conveyor.notary-server`. */
    val url: URI get() = URI.create("$base/notary/v2/")

    /** The address to point Conveyor at, with the system property `conveyor.gatekeeper-ticket-lookup`. */
    val ticketLookupUrl: URI get() = URI.create("$base/ticket/lookup")

    init {
        s3.createBucket { it.bucket(BUCKET) }
        server.createContext("/notary/v2/submissions") { exchange ->
            if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true)
                return@createContext reply(exchange, 401, """{"errors":[{"title":"Unauthenticated","detail":"No token was sent."}]}""")
            val path = exchange.requestURI.path.removePrefix("/notary/v2/submissions").trim('/').split('/')
            if (exchange.requestMethod == "POST" && path == listOf("")) {
                val request = Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject
                val submission = Submission(UUID.randomUUID().toString(), request.string("submissionName"), request.string("sha256"))
                submissions[submission.id] = submission
                // Fixed keys go out with the submission id as the session token, where Apple hands
                // out temporary AWS credentials.
                val attributes = mapOf("awsAccessKeyId" to "notary", "awsSecretAccessKey" to "notary", "awsSessionToken" to submission.id,
                    "bucket" to BUCKET, "object" to "${submission.id}.zip")
                return@createContext reply(exchange, 200, data("newSubmissions", submission.id, attributes))
            }
            val submission = submissions[path[0]] ?: return@createContext reply(exchange, 404, """{"errors":[{"title":"Not found","detail":"No such submission."}]}""")
            when (path.getOrNull(1)) {
                null -> {
                    // The upload is examined only when the status is fetched, so a submission
                    // stays In Progress until it is polled with its object already in the bucket.
                    if (submission.status == "In Progress") examine(submission)
                    // createdDate is the time of each request rather than a fixed creation time.
                    reply(exchange, 200, data("submissions", submission.id,
                        mapOf("status" to submission.status, "name" to submission.name, "createdDate" to Instant.now().toString())))
                }
                "logs" -> reply(exchange, 200, data("submissionsLog", submission.id, mapOf("developerLogUrl" to "$base/logs/${submission.id}")))
                else -> reply(exchange, 404, """{"errors":[{"title":"Not found","detail":"No such resource."}]}""")
            }
        }
        server.createContext("/logs/") { exchange ->
            val submission = submissions[exchange.requestURI.path.substringAfterLast('/')] ?: return@createContext reply(exchange, 404, "Not found")
            val issues = submission.issue?.let {
                """[{"severity":"error","path":${JsonPrimitive(submission.name)},"message":${JsonPrimitive(it)},"docUrl":null}]"""
            } ?: "null"
            reply(exchange, 200, """{"logFormatVersion":1,"jobId":"${submission.id}","status":"${submission.status}","issues":$issues}""")
        }
        server.createContext("/ticket/lookup") { exchange ->
            val recordName = Regex("\"recordName\"\\s*:\\s*\"([^\"]+)\"").find(exchange.requestBody.readAllBytes().decodeToString())?.groupValues?.get(1)
                ?: return@createContext reply(exchange, 400, """{"serverErrorCode":"BAD_REQUEST"}""")
            val ticket = tickets[recordName.substringAfterLast('/').lowercase()]
            reply(exchange, 200, if (ticket != null)
                """{"records":[{"recordName":"$recordName","fields":{"signedTicket":{"value" : "$ticket","type":"BYTES"}}}]}"""
            else
                """{"records":[{"recordName":"$recordName","reason":"Record not found","serverErrorCode":"NOT_FOUND"}]}""")
        }
        server.start()
    }

    /** Accepts the upload of [submission] once it is in the bucket and is a zip of a Mac app; else rejects it. */
    private fun examine(submission: Submission) {
        val upload = try {
            s3.getObject({ it.bucket(BUCKET).key("${submission.id}.zip") }, ResponseTransformer.toBytes()).asByteArray()
        } catch (e: NoSuchKeyException) {
            return
        }
        val files = HashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(upload)).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { files[it.name] = zip.readAllBytes() }
        }
        val cdHashes = files.keys.filter { Regex("[^/]+\\.app/Contents/Info\\.plist").matches(it) }.flatMap { plist ->
            val info = files.getValue(plist).decodeToString()
            fun key(name: String) = Regex("<key>$name</key>\\s*<string>([^<]+)</string>").find(info)?.groupValues?.get(1)
            val exe = files[plist.replace("Info.plist", "MacOS/${key("CFBundleExecutable")}")] ?: return@flatMap emptyList()
            slices(exe).map { cdHash(key("CFBundleIdentifier") ?: "", it) }
        }
        submission.issue = when {
            files.isEmpty() -> "The upload is not a zip archive."
            upload.sha256().toHexString() != submission.sha256 -> "The upload doesn't match the SHA-256 of the submission."
            cdHashes.isEmpty() -> "The archive holds no Mac app with a Mach-O executable."
            else -> null
        }
        if (submission.issue == null) for (cdHash in cdHashes)
            // The ticket is only text encoded in base64, not a signed ticket such as Apple's
            // lookup returns.
            tickets[cdHash] = Base64.getEncoder().encodeToString("Notarization ticket stand-in for cdhash $cdHash, submission ${submission.id}".toByteArray())
        submission.status = if (submission.issue == null) "Accepted" else "Invalid"
    }

    /** The slices of a thin or fat Mach-O file. */
    private fun slices(file: ByteArray): List<ByteArray> {
        val b = ByteBuffer.wrap(file)
        if (file.size < 8 || b.getInt(0) != 0xcafebabe.toInt()) return listOf(file)
        return (0 until b.getInt(4)).map { i -> file.copyOfRange(b.getInt(16 + 20 * i), b.getInt(16 + 20 * i) + b.getInt(20 + 20 * i)) }
    }

    /** The cdhash of the code directory that the macsigning stand-in hands out: identifier and SHA-256 of the slice. */
    private fun cdHash(identifier: String, slice: ByteArray): String {
        val id = identifier.toByteArray() + 0
        val cd = ByteBuffer.allocate(8 + id.size + 32).order(ByteOrder.BIG_ENDIAN)
            .putInt(0xfade0c02.toInt()).putInt(8 + id.size + 32).put(id).put(slice.sha256()).array()
        return cd.sha256().copyOf(20).toHexString()
    }

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

    private fun data(type: String, id: String, attributes: Map<String, String>) =
        """{"data":{"type":"$type","id":"$id","attributes":${JsonObject(attributes.mapValues { JsonPrimitive(it.value) })}},"meta":{}}"""

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        server.stop(0)
        s3.close()
    }

    companion object {
        private const val BUCKET = "notary-submissions"

        /** Runs the stand-in on the given port (default 8128), uploads going to the S3 server at the given address. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = NotaryServer(URI.create(args.getOrNull(1) ?: "http://127.0.0.1:8126/"), args.firstOrNull()?.toInt() ?: 8128)
            println("Notary stand-in listening at ${server.url}, ticket lookup at ${server.ticketLookupUrl}")
        }
    }
}
