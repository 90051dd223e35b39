// Stand-in for the maker's utilities: HTTP requests over java.net.http, with non-2xx answers turned into HTTPException.
package hydraulic.utils.grabbag

import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The server answered [uri] with a status outside 2xx. [body] is what it sent back (possibly empty). */
class HTTPException(val statusCode: Int, val uri: URI, body: String?) :
    IOException("HTTP error $statusCode from $uri" + if (body.isNullOrBlank()) "" else ": ${body.trim().take(1000)}")

/** Shared client: follows redirects (but not from https to http), HTTP/1.1, 30 second connect timeout. */
val httpClient: HttpClient by lazy {
    HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(30))
        .build()
}

/** A request builder with the defaults used everywhere: a user agent and a 2 minute timeout (callers may override it). */
fun httpRequest(uri: URI): HttpRequest.Builder =
    HttpRequest.newBuilder(uri).header("User-Agent", "Conveyor").timeout(Duration.ofMinutes(2))

/** Encodes the map as an application/x-www-form-urlencoded body. */
fun urlEncodeMap(map: Map<String, String>): String =
    map.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

/**
 * Simple requests. Connection problems surface as the client's own exceptions (ConnectException, HttpTimeoutException,
 * other IOExceptions); a non-2xx answer is an [HTTPException].
 */
object HTTP {
    @JvmStatic
    fun httpRequest(uri: URI): HttpRequest.Builder = hydraulic.utils.grabbag.httpRequest(uri)

    /** GETs [uri] and returns the body decoded with the charset the server names (UTF-8 by default). */
    @JvmStatic
    fun requestAsString(uri: URI): String =
        checked(uri, httpClient.send(httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofString())) { it }

    /** GETs [uri] and returns the body. */
    @JvmStatic
    fun requestAsBytes(uri: URI): ByteArray =
        checked(uri, httpClient.send(httpRequest(uri).GET().build(), HttpResponse.BodyHandlers.ofByteArray())) { it.toString(Charsets.UTF_8) }

    /** Sends a HEAD request and returns the response whatever its status. The body is empty. */
    @JvmStatic
    fun head(uri: URI): HttpResponse<String> =
        httpClient.send(httpRequest(uri).method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString())

    /**
     * True if [uri] answers 2xx, false if 404 or 410, else [HTTPException]. Asks with HEAD; servers that refuse HEAD
     * (403, 405, 501: e.g. storage URLs signed for GET only) are asked again with a GET whose body isn't read.
     */
    @JvmStatic
    fun exists(uri: URI): Boolean {
        val head = head(uri)
        var status = head.statusCode()
        var body = head.body()
        if (status == 403 || status == 405 || status == 501) {
            val request = httpRequest(uri).header("Range", "bytes=0-0").GET().build()
            val get = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream())
            status = get.statusCode()
            body = get.body().use { if (status in 200..299) "" else it.readAtMost(4096) }
        }
        return when (status) {
            in 200..299 -> true
            404, 410 -> false
            else -> throw HTTPException(status, uri, body)
        }
    }

    private fun <T> checked(uri: URI, response: HttpResponse<T>, describe: (T) -> String): T {
        if (response.statusCode() !in 200..299) throw HTTPException(response.statusCode(), uri, response.body()?.let(describe))
        return response.body()
    }

    private fun InputStream.readAtMost(n: Int): String = readNBytes(n).toString(Charsets.UTF_8)
}
