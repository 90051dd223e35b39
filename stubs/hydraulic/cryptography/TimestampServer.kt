// Stand-in for the maker's cryptography library: a client for RFC 3161 time-stamping authorities.
package hydraulic.cryptography

import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TSPException
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse
import org.bouncycastle.tsp.TimeStampToken
import org.tinylog.kotlin.Logger

/**
 * A time-stamping authority reached over HTTP at [url], which signs statements that some data existed at a time.
 * [policy] is the OID of the TSA policy to ask for, or null for the server's default.
 */
class TimestampServer(private val url: URI, private val policy: String?) {
    private val client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    /** Gets a token over the SHA-256 hash of [data], trying up to three times. */
    internal fun timestamp(data: ByteArray): TimeStampToken {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        val request = TimeStampRequestGenerator().run {
            setCertReq(true)
            policy?.let { setReqPolicy(ASN1ObjectIdentifier(it)) }
            generate(TSPAlgorithms.SHA256, digest, BigInteger(64, SecureRandom()))
        }
        val httpRequest = HttpRequest.newBuilder(url)
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/timestamp-query")
            .POST(HttpRequest.BodyPublishers.ofByteArray(request.encoded))
            .build()
        var attempt = 1
        while (true) {
            try {
                val response = client.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
                if (response.statusCode() != 200) throw IOException("The time-stamping server $url replied with HTTP status ${response.statusCode()}.")
                val reply = TimeStampResponse(response.body())
                reply.validate(request)
                return reply.timeStampToken
                    ?: throw IOException("The time-stamping server $url refused the request: ${reply.statusString ?: "status ${reply.status}"}")
            } catch (e: Exception) {
                if (e !is IOException && e !is TSPException) throw e
                if (attempt == 3) throw IOException("Time-stamping with $url failed: ${e.message}", e)
                Logger.debug(e) { "Time-stamping attempt $attempt with $url failed, retrying." }
                Thread.sleep(1000L * attempt)
                attempt++
            }
        }
    }
}
