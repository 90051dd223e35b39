package hydraulic.conveyor

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.isRegularFile

/** Serves the files under [root] over HTTP on [address], as a published site, a Debian mirror or a download server would. */
fun serveFiles(root: Path, address: InetAddress = InetAddress.getLoopbackAddress()): HttpServer =
    HttpServer.create(InetSocketAddress(address, 0), 0).apply {
        createContext("/") { exchange ->
            val file = root.resolve(exchange.requestURI.path.removePrefix("/"))
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            when {
                // A length of -1 sends no body.
                !file.isRegularFile() -> exchange.sendResponseHeaders(404, -1)
                // HEAD gets the status with no body and no length.
                exchange.requestMethod == "HEAD" -> exchange.sendResponseHeaders(200, -1)
                else -> {
                    exchange.sendResponseHeaders(200, file.fileSize())
                    Files.copy(file, exchange.responseBody)
                }
            }
            // Closing ends the exchange, including the 404 and HEAD cases that never touch the
            // body.
            exchange.close()
        }
        start()
    }
