/*
 * Checks that LicenseAuthorizationClient verifies the licence server's answer against the one
 * public key it was constructed with. A loopback HttpServer answers /auth with a SignedData
 * holding a well-formed Authorization that is valid for an hour. That answer is signed by a
 * freshly made forger key and carries the forger's own public key. evaluate must throw
 * SignedData.SignatureException rather than accept it.
 */
package hydraulic.conveyor.app.licensing

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.licensing.protocol.Authorization
import hydraulic.conveyor.licensing.protocol.ConveyorEvidence
import hydraulic.conveyor.licensing.protocol.SignedData
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.conveyor.licensing.protocol.licenseProtobufs
import hydraulic.diskcache.DiskCache
import kotlinx.serialization.encodeToByteArray
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Instant

class LicenseAuthorizationClientTest {
    @TempDir
    lateinit var cache: Path

    /** An authorization signed by a key the client doesn't trust is rejected, however good it looks. */
    @Test
    fun authorizationsMustBeSignedByTheTrustedKey() {
        val domain = UsageDomain("key", "https://example.com/")
        // Two unrelated Ed25519 key pairs. The forger signs, and only the public half of the
        // second pair is trusted, so a key embedded in the answer can't vouch for itself.
        val forger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val trusted = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
        val auth = licenseProtobufs.encodeToByteArray(Authorization(domain, Instant.now().plusSeconds(3600)))
        val signature = Signature.getInstance("Ed25519").run { initSign(forger.private); update(auth); sign() }
        val answer = licenseProtobufs.encodeToByteArray(SignedData(auth, signature, forger.public.encoded))

        // Port 0 asks the OS for a free port, which the client URI reads back from server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/auth") { exchange ->
            exchange.requestBody.readAllBytes()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        try {
            val client = LicenseAuthorizationClient(DiskCache(cache), URI("http://127.0.0.1:${server.address.port}/"), trusted)
            assertThrows<SignedData.SignatureException> { client.evaluate(domain) { ConveyorEvidence(mapOf()) } }
        } finally {
            server.stop(0)
        }
    }
}
