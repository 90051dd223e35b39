// Stand-in for GitHub's REST API, on loopback: repositories, their releases and assets, and the Git data (blobs, trees, commits, refs) of branches.
package githubapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import hydraulic.kotlin.utils.text.toHexString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serves the [repositories] ("owner/name"), which start without releases and with one empty commit on branch main:
 * GET of a repository, GET of a release by tag, POST of a new release, PATCH of a release, POST of an asset to the
 * upload URL a release hands out, and of Git's data: POST of blobs, trees and commits, GET of them by SHA, and GET,
 * POST and PATCH of refs. It keeps the releases, assets and Git objects it is sent and answers from them.
 */
class GitHubServer(port: Int = 0, repositories: List<String>) : AutoCloseable {
    private class Asset(val id: Int, val name: String, val contentType: String, val bytes: ByteArray)
    private class Release(val id: Int, var fields: JsonObject, val assets: MutableList<Asset> = mutableListOf())
    private class Repository(val releases: MutableList<Release> = mutableListOf(), val refs: MutableMap<String, String> = mutableMapOf(),
                             val objects: MutableMap<String, JsonObject> = mutableMapOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val repositories = repositories.associateWith { repo ->
        Repository().apply {
            val tree = store(repo, "trees", buildJsonObject { putJsonArray("tree") {} })
            refs["refs/heads/main"] = store(repo, "commits", commit("Initial commit", tree, emptyList()))
        }
    }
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

    /**
     * No Authorization header is read here, so every request is served as if authenticated; GitHub
     * answers writes that come without a token with an error.
     */
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removeSuffix("/").split("/").drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val method = exchange.requestMethod
        val repo = path.getOrNull(1) + "/" + path.getOrNull(2)
        val repository = repositories[repo]?.takeIf { path.first() == "repos" } ?: return reply(exchange, 404, message("Not Found"))
        val list = repository.releases
        val rest = path.drop(3)
        val release = rest.getOrNull(1)?.toIntOrNull()?.takeIf { rest[0] == "releases" }?.let { id -> list.find { it.id == id } }
        val ref = "refs/" + rest.drop(2).joinToString("/")
        when {
            rest.isEmpty() && method == "GET" -> reply(exchange, 200, repositoryJson(repo))
            rest.size == 3 && rest[0] == "releases" && rest[1] == "tags" && method == "GET" ->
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
            rest.size == 2 && rest[0] == "git" && rest[1] in setOf("blobs", "trees", "commits") && method == "POST" -> {
                val fields = readJson(exchange)
                val stored = when (rest[1]) {
                    "commits" -> commit(fields.string("message"), fields.string("tree"), fields["parents"]!!.jsonArray.map { it.jsonPrimitive.content })
                    "trees" -> buildJsonObject {
                        // The base may be a tree or a commit (whose tree is taken).
                        val base = fields["base_tree"]?.let { repository.objects[it.jsonPrimitive.content] }
                            ?.let { it["tree"] as? JsonObject ?: it }?.let { repository.objects[it.string("sha")]!!["tree"]!!.jsonArray }
                        val entries = base.orEmpty() + fields["tree"]!!.jsonArray
                        putJsonArray("tree") { entries.associateBy { it.jsonObject["path"] }.values.forEach { add(it) } }
                    }
                    else -> fields
                }
                reply(exchange, 201, repository.objects[repository.store(repo, rest[1], stored)]!!)
            }
            rest.size == 3 && rest[0] == "git" && rest[1] != "refs" && method == "GET" ->
                repository.objects[rest[2]]?.let { reply(exchange, 200, it) } ?: reply(exchange, 404, message("Not Found"))
            rest.size > 2 && rest[0] == "git" && rest[1] == "refs" && method in setOf("GET", "PATCH") -> {
                if (ref !in repository.refs) return reply(exchange, 404, message("Not Found"))
                // The ref is moved to whatever SHA is sent, with no fast-forward check and no
                // force field read; GitHub refuses an update that isn't a fast-forward unless
                // force is true.
                if (method == "PATCH") repository.refs[ref] = readJson(exchange).string("sha")
                reply(exchange, 200, refJson(repo, ref, repository.refs[ref]!!))
            }
            rest == listOf("git", "refs") && method == "POST" -> {
                val fields = readJson(exchange)
                val name = fields.string("ref")
                if (name in repository.refs) return reply(exchange, 422, message("Reference already exists"))
                repository.refs[name] = fields.string("sha")
                reply(exchange, 201, refJson(repo, name, repository.refs[name]!!))
            }
            else -> reply(exchange, 404, message("Not Found"))
        }
    }

    /** Keeps a Git object of the given kind ("blobs", "trees" or "commits") under the SHA-1 of its fields. */
    private fun Repository.store(repo: String, kind: String, fields: JsonObject): String {
        // The SHA is a SHA-1 of the kind and the JSON text of the fields, not the Git object hash
        // GitHub returns, so it won't match what Git computes for the same content; equal fields
        // of the same kind give the same SHA.
        val sha = MessageDigest.getInstance("SHA-1").digest("$kind $fields".toByteArray()).toHexString()
        objects[sha] = JsonObject(fields + buildJsonObject {
            put("sha", sha)
            put("url", "$url/repos/$repo/git/$kind/$sha")
        })
        return sha
    }

    private fun commit(message: String, tree: String, parents: List<String>) = buildJsonObject {
        put("message", message)
        putJsonObject("tree") { put("sha", tree) }
        putJsonArray("parents") { parents.forEach { add(buildJsonObject { put("sha", it) }) } }
    }

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content

    private fun refJson(repo: String, ref: String, sha: String) = buildJsonObject {
        put("ref", ref)
        put("url", "$url/repos/$repo/git/$ref")
        putJsonObject("object") {
            put("type", "commit")
            put("sha", sha)
            put("url", "$url/repos/$repo/git/commits/$sha")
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
        // The upload URL points at this same server, whereas GitHub's points at its separate
        // uploads host.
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
