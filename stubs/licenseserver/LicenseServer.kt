// Stand-in for the licence server, on loopback: it serves the evidence template and refuses every authorization.
package licenseserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

/**
 * GET /auth answers with the evidence template (HOCON) that clients fill in from their config; POST /auth, a
 * request for an authorization, is always refused with a plain message. No licence can be issued here.
 */
class LicenseServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address to point Conveyor at, with the system property `conveyor.license-server`. */
    val url: URI get() = URI.create("http://127.0.0.1:${server.address.port}/")

    init {
        server.createContext("/auth") { exchange ->
            when (exchange.requestMethod) {
                "GET" -> reply(exchange, 200, EVIDENCE_TEMPLATE)
                "POST" -> {
                    exchange.requestBody.readAllBytes()
                    reply(exchange, 403, REFUSAL)
                }
                else -> reply(exchange, 405, "Method not allowed.")
            }
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    companion object {
        const val REFUSAL = "This licence server stand-in refuses every request: no licence can be issued here."

        val EVIDENCE_TEMPLATE = """
            evidence-template {
                license-key = ${'$'}{?conveyor.license-key}
                site = ${'$'}{app.site.base-url}
                fsname = ${'$'}{app.fsname}
                vcs-url = ${'$'}{?app.vcs-url}
            }
        """.trimIndent()

        /** Runs the stand-in on the given port (default 8123) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LicenseServer(args.firstOrNull()?.toInt() ?: 8123)
            println("Licence server stand-in listening at ${server.url}")
        }
    }
}
