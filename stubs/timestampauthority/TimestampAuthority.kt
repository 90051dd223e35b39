// Stand-in for Apple's time-stamping authority, on loopback: answers each RFC 3161 request with a token signed by a key it makes at start.
package timestampauthority

import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

/**
 * Starts an HTTP server on loopback when constructed and answers each request body, parsed as an
 * RFC 3161 request, with a token from one shared generator, locked per request, with serials
 * counting from 1. Unlike Apple's service, whose tokens chain to Apple's roots, the signer here is
 * self-signed, made at start, and every path is answered.
 */
class TimestampAuthority(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val serial = AtomicLong()

    /** The address to point Conveyor at, with the system property `conveyor.apple-timestamp-server`. */
    val url: URI get() = URI.create("http://127.0.0.1:${server.address.port}/ts01")

    private val tokens = run {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=Time-stamping authority stand-in")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 86_400_000), Date(now + 86_400_000), name, key.public)
            .addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
            .build(JcaContentSignerBuilder("SHA256withECDSA").build(key.private))
        val signer = JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", key.private, holder)
        val certDigest = JcaDigestCalculatorProviderBuilder().build().get(signer.digestAlgorithm)
        TimeStampTokenGenerator(signer, certDigest, ASN1ObjectIdentifier("1.3.6.1.4.1.0.1")).apply { addCertificates(JcaCertStore(listOf(holder))) }
    }

    init {
        server.createContext("/") { exchange ->
            val request = TimeStampRequest(exchange.requestBody.readAllBytes())
            val response = synchronized(tokens) {
                TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(serial.incrementAndGet()), Date())
            }.encoded
            exchange.responseHeaders.add("Content-Type", "application/timestamp-reply")
            exchange.sendResponseHeaders(200, response.size.toLong())
            exchange.responseBody.use { it.write(response) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** Runs the stand-in on the given port (default 8127) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = TimestampAuthority(args.firstOrNull()?.toInt() ?: 8127)
            println("Time-stamping authority stand-in listening at ${server.url}")
        }
    }
}
