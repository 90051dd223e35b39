// Stand-in for the Microsoft login and Store submission API, on loopback: it keeps the apps, submissions and uploads it is sent.
package msstore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json

/**
 * One tenant whose client [clientId] signs in with [clientSecret] (`POST <login>/<tenant>/oauth2/token`), then works on
 * the apps under `<api>/my/applications/<id>`: reads an app, creates, reads, updates, deletes and commits submissions, and
 * uploads a zip of the packages to the submission's `fileUploadUrl`. A commit is accepted when every package marked
 * PendingUpload is in the uploaded zip; the submission then reads as committed (PreProcessing), otherwise CommitFailed.
 */
class MsStoreServer(private val clientId: String, private val clientSecret: String, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = mutableSetOf<String>()
    private val apps = mutableMapOf<String, JsonObject>()
    private val submissions = mutableMapOf<String, JsonObject>()
    private var lastId = 0

    /** The zip files uploaded, by submission id. */
    val uploads = mutableMapOf<String, ByteArray>()

    /** The login address, for the system property `conveyor.ms-login`. */
    val loginURL: URI get() = URI.create("http://127.0.0.1:${server.address.port}/login/")

    /** The Store API address, for the system property `conveyor.ms-store-api`. */
    val apiURL: URI get() = URI.create("http://127.0.0.1:${server.address.port}/v1.0/")

    init {
        server.createContext("/login/") { exchange -> synchronized(this) { token(exchange) } }
        server.createContext("/v1.0/my/applications/") { exchange -> synchronized(this) { api(exchange) } }
        server.createContext("/blob/") { exchange ->
            synchronized(this) {
                val id = exchange.requestURI.path.substringAfterLast('/')
                if (exchange.requestMethod != "PUT" || id !in submissions) return@createContext reply(exchange, 404, "The blob doesn't exist.")
                // Any PUT body is kept without looking at the request headers; Azure Blob Storage
                // refuses a Put Blob that lacks the x-ms-blob-type header.
                uploads[id] = exchange.requestBody.readAllBytes()
                reply(exchange, 201, "")
            }
        }
        server.start()
    }

    /** Registers an app as made at the Partner Center, with its first (manual) submission published. */
    fun addApp(id: String, primaryName: String, packageIdentityName: String, publisherName: String) = synchronized(this) {
        val first = newSubmission(JsonArray(listOf()))
        submissions[first["id"]!!.jsonPrimitive.content] = JsonObject(first + ("status" to JsonPrimitive("Published")))
        apps[id] = buildJsonObject {
            put("id", id)
            put("primaryName", primaryName)
            put("packageIdentityName", packageIdentityName)
            put("publisherName", publisherName)
            put("lastPublishedApplicationSubmission", buildJsonObject { put("id", first["id"]!!) })
        }
    }

    /** The submission with this id, as last updated. */
    fun submission(id: String): JsonObject? = synchronized(this) { submissions[id] }

    private fun token(exchange: HttpExchange) {
        val form = exchange.requestBody.readAllBytes().decodeToString().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        if (form["grant_type"] != "client_credentials" || form["client_id"] != clientId || form["client_secret"] != clientSecret)
            return reply(exchange, 401, """{"error":"invalid_client","error_description":"Invalid client secret provided for client '${form["client_id"]}'."}""")
        val token = UUID.randomUUID().toString()
        tokens += token
        // The reply has no expires_in, which Azure AD's token reply carries, and tokens are never
        // removed from the set here, so they never expire.
        reply(exchange, 200, buildJsonObject { put("token_type", "Bearer"); put("access_token", token); put("resource", form["resource"]) }.toString())
    }

    private fun newSubmission(packages: JsonArray): JsonObject {
        val id = (++lastId).toString()
        return buildJsonObject {
            put("id", id)
            put("status", "PendingCommit")
            put("applicationPackages", packages)
            put("fileUploadUrl", "http://127.0.0.1:${server.address.port}/blob/$id")
        }
    }

    private fun api(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens)
            return reply(exchange, 401, """{"code":"Unauthorized","message":"The access token is missing or not valid."}""")
        val path = exchange.requestURI.path.removePrefix("/v1.0/my/applications/").split('/')
        val app = apps[path[0]] ?: return reply(exchange, 404, """{"code":"NotFound","message":"No application ${path[0]}."}""")
        val submission = path.getOrNull(2)?.let { submissions[it] ?: return reply(exchange, 404, """{"code":"NotFound","message":"No submission $it."}""") }
        val pending = app["pendingApplicationSubmission"]?.jsonObject?.get("id")?.jsonPrimitive?.content
        when (exchange.requestMethod to path.drop(1).map { if (it == submission?.get("id")?.jsonPrimitive?.content) "*" else it }) {
            "GET" to listOf<String>() -> reply(exchange, 200, app.toString())
            "POST" to listOf("submissions") -> {
                if (pending != null) return reply(exchange, 409, """{"code":"InvalidState","message":"Submission $pending is still pending."}""")
                val published = submissions[app["lastPublishedApplicationSubmission"]!!.jsonObject["id"]!!.jsonPrimitive.content]!!
                val created = newSubmission(published["applicationPackages"]!!.jsonArray)
                submissions[created["id"]!!.jsonPrimitive.content] = created
                apps[path[0]] = JsonObject(app + ("pendingApplicationSubmission" to buildJsonObject { put("id", created["id"]!!) }))
                reply(exchange, 201, created.toString())
            }
            "GET" to listOf("submissions", "*") -> reply(exchange, 200, submission.toString())
            "PUT" to listOf("submissions", "*") -> {
                val sent = Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject
                val updated = JsonObject(sent + submission!!.filterKeys { it in listOf("id", "status", "fileUploadUrl") })
                submissions[path[2]] = updated
                reply(exchange, 200, updated.toString())
            }
            "DELETE" to listOf("submissions", "*") -> {
                submissions.remove(path[2])
                if (pending == path[2]) apps[path[0]] = JsonObject(app - "pendingApplicationSubmission")
                reply(exchange, 204, "")
            }
            "POST" to listOf("submissions", "*", "commit") -> {
                val uploaded = uploads[path[2]]?.let { zip ->
                    ZipInputStream(ByteArrayInputStream(zip)).use { generateSequence { it.nextEntry }.map { e -> e.name.substringAfterLast('/') }.toSet() }
                } ?: emptySet()
                val wanted = submission!!["applicationPackages"]!!.jsonArray.map { it.jsonObject }
                    .filter { it["fileStatus"]?.jsonPrimitive?.content == "PendingUpload" }.map { it["fileName"]!!.jsonPrimitive.content }
                // The outcome is set at once, so the submission never reads CommitStarted, as the
                // Store's does while it checks the packages.
                val outcome = if (wanted.isNotEmpty() && uploaded.containsAll(wanted)) "PreProcessing" else "CommitFailed"
                submissions[path[2]] = JsonObject(submission + ("status" to JsonPrimitive(outcome)))
                reply(exchange, 202, buildJsonObject { put("status", "CommitStarted") }.toString())
            }
            else -> reply(exchange, 405, """{"code":"MethodNotAllowed","message":"${exchange.requestMethod} ${exchange.requestURI.path}"}""")
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        /** Runs the stand-in on a port for one client and one app: PORT CLIENT-ID CLIENT-SECRET STORE-ID NAME IDENTITY-NAME PUBLISHER. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = MsStoreServer(args[1], args[2], args[0].toInt())
            server.addApp(args[3], args[4], args[5], args[6])
            println("Microsoft Store stand-in: -Dconveyor.ms-login=${server.loginURL} -Dconveyor.ms-store-api=${server.apiURL}")
        }
    }
}
