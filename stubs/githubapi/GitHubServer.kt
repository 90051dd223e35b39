// Stand-in for GitHub's REST API, on loopback: repositories, their releases and the releases' uploaded assets.
package githubapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serves the [repositories] ("owner/name"), which start without releases: GET of a repository, GET of a release by
 * tag, POST of a new release, PATCH of a release and POST of an asset to the upload URL a release hands out. It keeps
 * the releases and assets it is sent and answers from them.
 */
class GitHubServer(port: Int = 0, repositories: List<String>) : AutoCloseable {
    private class Asset(val id: Int, val name: String, val contentType: String, val bytes: ByteArray)
    private class Release(val id: Int, var fields: JsonObject, val assets: MutableList<Asset> = mutableListOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val releases = repositories.associateWith { mutableListOf<Release>() }
    private var lastId = 0

    /** The address to point Conveyor at, with the system property `conveyor.github-api`. */
    val url: URI get() = URI.create("http://127.0.0.1:${server.address.port}")

    init {
        server.createContext("/") { exchange ->
            try {
                synchronized(this) { handle(exchange) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removeSuffix("/").split("/").drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val method = exchange.requestMethod
        val repo = path.getOrNull(1) + "/" + path.getOrNull(2)
        val list = releases[repo]?.takeIf { path.first() == "repos" } ?: return reply(exchange, 404, message("Not Found"))
        val rest = path.drop(3)
        val release = rest.getOrNull(1)?.toIntOrNull()?.let { id -> list.find { it.id == id } }
        when {
            rest.isEmpty() && method == "GET" -> reply(exchange, 200, repositoryJson(repo))
            rest.size == 3 && rest[1] == "tags" && method == "GET" ->
                list.find { it.tag == rest[2] }?.let { reply(exchange, 200, releaseJson(repo, it)) }
                    ?: reply(exchange, 404, message("Not Found"))
            rest == listOf("releases") && method == "POST" -> {
                val fields = readJson(exchange)
                val tag = fields["tag_name"]?.jsonPrimitive?.content
                if (tag == null || list.any { it.tag == tag })
                    return reply(exchange, 422, validationFailed(if (tag == null) "missing_field" else "already_exists"))
                val created = Release(++lastId, fields)
                list += created
                reply(exchange, 201, releaseJson(repo, created))
            }
            release != null && rest.size == 2 && method == "PATCH" -> {
                release.fields = JsonObject(release.fields + readJson(exchange))
                reply(exchange, 200, releaseJson(repo, release))
            }
            release != null && rest.size == 3 && rest[2] == "assets" && method == "POST" -> {
                val name = exchange.requestURI.query.orEmpty().split("&").find { it.startsWith("name=") }
                    ?.let { URLDecoder.decode(it.removePrefix("name="), "UTF-8") }
                if (name == null || release.assets.any { it.name == name })
                    return reply(exchange, 422, validationFailed(if (name == null) "missing_field" else "already_exists"))
                val asset = Asset(++lastId, name, exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream",
                    exchange.requestBody.readAllBytes())
                release.assets += asset
                reply(exchange, 201, assetJson(repo, asset))
            }
            else -> reply(exchange, 404, message("Not Found"))
        }
    }

    private val Release.tag: String get() = fields["tag_name"]!!.jsonPrimitive.content

    private fun readJson(exchange: HttpExchange): JsonObject =
        Json.parseToJsonElement(exchange.requestBody.readAllBytes().decodeToString()).jsonObject

    private fun repositoryJson(repo: String) = buildJsonObject {
        put("id", repo.hashCode())
        put("name", repo.substringAfter("/"))
        put("full_name", repo)
        putJsonObject("owner") { put("login", repo.substringBefore("/")) }
        put("url", "$url/repos/$repo")
        put("html_url", "$url/$repo")
        put("default_branch", "main")
    }

    private fun releaseJson(repo: String, release: Release) = buildJsonObject {
        release.fields.forEach { (key, value) -> put(key, value) }
        put("id", release.id)
        put("draft", release.fields["draft"]?.jsonPrimitive?.booleanOrNull ?: false)
        put("url", "$url/repos/$repo/releases/${release.id}")
        put("upload_url", "$url/repos/$repo/releases/${release.id}/assets{?name,label}")
        put("html_url", "$url/$repo/releases/tag/${release.tag}")
        putJsonArray("assets") { release.assets.forEach { add(assetJson(repo, it)) } }
    }

    private fun assetJson(repo: String, asset: Asset) = buildJsonObject {
        put("id", asset.id)
        put("name", asset.name)
        put("content_type", asset.contentType)
        put("size", asset.bytes.size)
        put("state", "uploaded")
        put("url", "$url/repos/$repo/releases/assets/${asset.id}")
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }

    private fun validationFailed(code: String) = buildJsonObject {
        put("message", "Validation Failed")
        putJsonArray("errors") { add(buildJsonObject { put("resource", "Release"); put("code", code) }) }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)

    companion object {
        /** Runs the stand-in on a port (default 8124) for the repositories named after it, until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = GitHubServer(args.firstOrNull()?.toInt() ?: 8124, args.drop(1))
            println("GitHub API stand-in listening at ${server.url} for ${args.drop(1).joinToString(", ")}")
        }
    }
}
