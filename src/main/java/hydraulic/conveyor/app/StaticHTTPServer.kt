/*
 * Serves static files over HTTP from a directory produced by the rebuild callback. The first
 * request always calls it, and later requests call it again when the requested file name matches a
 * rebuild glob. Each request is checked for method and path, resolved against the current
 * directory and answered in full or as a single byte range. Because the server uses a
 * single-thread executor, handlers run one at a time and share the servingPath field without
 * overlapping.
 */
package hydraulic.conveyor.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.verifyIsExistingDirectory

import java.net.InetSocketAddress
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Executors

import kotlin.io.path.extension

import org.tinylog.kotlin.Logger

/**
 * Serves files from the directory returned by [rebuild], calling it again whenever a requested
 * file name matches one of the globs in [fileNamesThatTriggerRebuilds].
 */
class StaticHTTPServer(port: Int, val fileNamesThatTriggerRebuilds: Set<String>, val rebuild: (String) -> Path?) : AutoCloseable {
    /**
     * Stays null until the first request, and afterwards holds the directory returned by the most
     * recent rebuild.
     */
    private var servingPath: Path? = null
    private val server: HttpServer

    init {
        // Port 0, which would request an ephemeral port, is rejected along with anything above
        // 65535.
        require(port in 1..65535)
        server = HttpServer.create(InetSocketAddress(port), 0)
        // With one worker thread, a slow rebuild or large download delays every other request.
        server.executor = Executors.newSingleThreadExecutor()
        server.createContext("/", StaticFileHandler())
        server.start()
    }

    override fun close() {
        // Waits up to one second for in-flight exchanges before shutting down.
        server.stop(1)
    }

    inner class StaticFileHandler : HttpHandler {
        override fun handle(exchange: HttpExchange) {
            try {
                if (exchange.requestMethod != "GET" && exchange.requestMethod != "HEAD") {
                    sendError(exchange, 501, "Unsupported method.")
                    return
                }
                val rawURI = exchange.requestURI.path
                if (rawURI[0] != '/') {
                    sendError(exchange, 400, "Request URL must start with /")
                    return
                }
                // Dropping leading slashes makes the path relative, so "/a/../b" normalizes to
                // "b". A path such as "/../x" keeps its leading "..", which the next check
                // rejects.
                val canonicalPath = Paths.get(rawURI.trimStart('/')).normalize()
                if (canonicalPath.any { it.fileName.toString() == ".." }) {
                    sendError(exchange, 400, "'..' is not allowed in file paths.")
                    return
                }
                // Only the last path segment is matched against the globs and passed to rebuild,
                // so directory names never trigger a rebuild.
                val requestedFile = canonicalPath.fileName

                if (servingPath == null) {
                    servingPath = rebuild(requestedFile.toString())
                } else {
                    val rebuildWasRequested = fileNamesThatTriggerRebuilds.any {
                        // The glob is matched against the bare file name, so "*.html" matches
                        // "docs/index.html".
                        FileSystems.getDefault().getPathMatcher("glob:$it").matches(requestedFile)
                    }
                    if (rebuildWasRequested) {
                        servingPath = rebuild(requestedFile.toString())
                    }
                }

                // This local value shadows the field. If rebuild returned null, the `!!` throws,
                // and the catch block below answers 500.
                val servingPath = servingPath!!
                servingPath.verifyIsExistingDirectory()
                val requestedPath = servingPath.resolve(canonicalPath)
                // A second, lexical containment check: the absolute, normalized target must lie
                // under the absolute, normalized serving directory.
                if (canonicalPath.root != null ||
                    !requestedPath.toAbsolutePath().normalize().startsWith(servingPath.toAbsolutePath().normalize())) {
                    sendError(exchange, 400, "Requested path is outside the served directory.")
                    return
                }
                if (!Files.exists(requestedPath)) {
                    PrintUtils.printError("404: $requestedPath")
                    sendError(exchange, 404, "Not found.")
                    return
                }

                val length = Files.size(requestedPath)

                // If the Range header appears more than once, singleOrNull yields null and the
                // whole file is served.
                val rangeRequest = exchange.requestHeaders["Range"]?.singleOrNull()
                var ranges: List<Pair<Long, Long>>? = null
                if (rangeRequest != null) {
                    // We support only single range requests for now.
                    ranges = rangeRequest.removePrefix("bytes=").split(", ").map {
                        val parts = it.split('-')
                        require(parts.size == 2)
                        val (startStr, endStr) = parts
                        val startIndex = if (startStr.isBlank()) {
                            check(endStr.isNotBlank())
                            // For a suffix range, "bytes=-200" on a 1000-byte file starts at 800
                            // and ends at 999.
                            length - endStr.toLong()
                        } else {
                            startStr.toLong()
                        }
                        // Range ends are inclusive, so an open range ends at the last byte.
                        val endIndex = if (startStr.isBlank() || endStr.isBlank())
                            length - 1
                        else
                            endStr.toLong()
                        Pair(startIndex, endIndex)
                    }
                    // For example, "bytes=0-9, 20-29" parses into two pairs and is refused.
                    if (ranges.size > 1) {
                        sendError(exchange, 400, "Cannot handle multipart ranges yet.")
                        return
                    }
                }
                // If-Range isn't implemented, so just warn about it.
                if (exchange.requestHeaders.containsKey("If-Range"))
                    println("If-Range header not supported!")

                val contentType = when (requestedPath.extension) {
                    "sh" -> "text/plain"
                    "ps1" -> "text/plain"
                    "msix" -> "application/vns.ms-appx"
                    "appx" -> "application/vns.ms-appx"
                    "appxbundle" -> "application/vns.ms-appx"
                    "html" -> "text/html"
                    "css" -> "text/css"
                    "txt" -> "text/plain"
                    "xml" -> "application/xml"
                    else -> "application/octet-stream"
                }
                exchange.responseHeaders.set("Content-Type", contentType)
                exchange.responseHeaders.set("Accept-Ranges", "bytes")
                if (ranges != null)
                    // The header uses the parsed inclusive bounds; for example, "bytes=100-" on
                    // 1000 bytes gives "bytes 100-999/1000".
                    exchange.responseHeaders.set("Content-Range", "bytes ${ranges[0].first}-${ranges[0].second}/$length")

                when (exchange.requestMethod) {
                    "GET" -> {
                        val contentLength = if (ranges != null) {
                            check(ranges.size == 1)
                            // Inclusive bounds add one, so 100 through 199 is 100 bytes.
                            ranges[0].second - ranges[0].first + 1
                        } else {
                            length
                        }
                        // A 206 status signals a partial body, while 200 sends the whole file with
                        // its full size.
                        exchange.sendResponseHeaders(if (ranges != null) 206 else 200, contentLength)
                        exchange.responseBody.use { output ->
                            Files.newInputStream(requestedPath).use { input ->
                                if (ranges != null) {
                                    check(ranges.size == 1)
                                    val (start, end) = ranges[0]
                                    check(start >= 0)
                                    check(end <= length)
                                    input.skipNBytes(start)
                                    // The whole range is read into memory and converted to Int
                                    // before it is written.
                                    output.write(input.readNBytes(contentLength.toInt()))
                                    output.flush()
                                } else {
                                    input.transferTo(output)
                                }
                            }
                        }
                    }
                    "HEAD" -> {
                        // HEAD ignores any Range header. A length of -1 tells HttpServer there is
                        // no body, so Content-Length is set by hand.
                        exchange.responseHeaders.set("Content-Length", length.toString())
                        exchange.sendResponseHeaders(200, -1)
                    }
                }
            } catch (e: Exception) {
                PrintUtils.printError("Failed to serve HTTP request: ${e.message}")
                Logger.error(e)
                // This reports the error using the exception message, in the same plain-text
                // format as other errors.
                sendError(exchange, 500, "Internal error: ${e.message}")
            }
        }

        /**
         * Writes a UTF-8 plain-text body with an exact length and closes the stream, which
         * completes the exchange.
         */
        private fun sendError(he: HttpExchange, rCode: Int, description: String) {
            val bs = "HTTP error $rCode: $description".toByteArray(Charsets.UTF_8)
            he.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            he.sendResponseHeaders(rCode, bs.size.toLong())
            val stream = he.responseBody
            stream.write(bs)
            stream.close()
        }
    }
}
