/*
 * Obtains a signed authorization for a usage domain from a licensing server and keeps it in a disk
 * cache between runs. evaluate opens a cache entry named after the domain and, when no cached file
 * exists or FORCE_AUTH_CHECK is set, POSTs an encoded request built from the supplied evidence and
 * stores the reply. It then decodes the stored bytes, checks them against the configured public
 * key and returns the authorization. An expired authorization is deleted and fetched again, for
 * three attempts in total. Evidence instructions come from the same auth endpoint and are fetched
 * lazily on first use.
 */
package hydraulic.conveyor.app.licensing

import hydraulic.conveyor.licensing.protocol.Authorization
import hydraulic.conveyor.licensing.protocol.AuthorizationRequest
import hydraulic.conveyor.licensing.protocol.Evidence
import hydraulic.conveyor.licensing.protocol.SignedData
import hydraulic.conveyor.licensing.protocol.UsageDomain
import hydraulic.conveyor.licensing.protocol.licenseProtobufs
import hydraulic.diskcache.DiskCache
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.security.PublicKey
import java.time.Clock
import java.time.Instant
import java.util.function.Supplier

import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.text.Charsets.UTF_8

import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

/** App-side Kotlin client for the licensing server. */
class LicenseAuthorizationClient(
    private val diskCache: DiskCache,
    private val server: URI,
    private val publicKey: PublicKey,
    private val clock: Clock = Clock.systemUTC(),
) {
    init {
        check(server.path?.endsWith("/") == true) { "Server URL must end in a / character" }
    }

    /**
     * Thrown directly for a domain mismatch; the subclass below covers server failures, so
     * catching this type handles both.
     */
    open class AuthorizationException(message: String) : Exception(message)
    class LicenseServerError(message: String) : AuthorizationException(message)

    private val evidenceInstructions: ByteArray by lazy {
        try {
            HTTP.requestAsBytes(server.resolve("auth"))
        } catch (e: HTTPException) {
            // Falls back to the status code when the exception carries no message.
            throw LicenseServerError(e.message ?: "HTTP error ${e.statusCode}")
        }
    }

    val evidenceInstructionsAsString: String get() = evidenceInstructions.toString(UTF_8)

    /**
     * NORMAL follows redirects except from HTTPS to HTTP.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    fun evaluate(domain: UsageDomain, evidence: Supplier<Evidence>): Authorization {
        var authBox: Authorization? = null
        // The lambda returns null, so the authorization is carried out of the cache edit through
        // authBox.
        diskCache.edit("Authorization request for $domain") { cacheDir ->
            val authBinFile = cacheDir.resolve("auth.bin")
            for (i in 1..3) {   // retries because maybe we downloaded an expired file
                // evidence.get() runs only when a request is sent, so a cache hit never gathers
                // evidence.
                if (authBinFile.notExists() || System.getenv("FORCE_AUTH_CHECK") != null) {
                    val authReqBytes = licenseProtobufs.encodeToByteArray<AuthorizationRequest>(
                        AuthorizationRequest(domain, evidence.get(), Instant.now())
                    )
                    requestAndWriteBytes(authReqBytes, authBinFile)
                }

                check(authBinFile.exists())
                val authFileBytes = authBinFile.readBytes()
                // The file holds SignedData; its inner bytes are decoded as an Authorization only
                // after checkPublicKeyIsIn accepts the client's key.
                val signedData = licenseProtobufs.decodeFromByteArray<SignedData>(authFileBytes)
                    .checkPublicKeyIsIn(setOf(publicKey))
                val auth = licenseProtobufs.decodeFromByteArray(Authorization.serializer(), signedData.bytes)

                // Expiry is judged by the injected clock.
                if (auth.expiresAt.isBefore(clock.instant())) {
                    // The cached authorization has expired. Delete it and try again (download a new one). If this
                    // happens repeatedly we give up.
                    authBinFile.deleteExisting()
                    // Expiries on attempts 1 and 2 delete the file and loop to refetch; an expiry
                    // on attempt 3 throws.
                    if (i < 3) continue
                    throw LicenseServerError("Repeatedly received expired authorizations.")
                }

                authBox = auth
                break
            }
            null
        }.close()
        // Inside the loop, authBox is either set before the break or an exception is thrown.
        val auth = authBox!!
        // Even a correctly signed authorization is rejected if it names another domain.
        if (auth.forDomain != domain)
            throw AuthorizationException("License usage domain mismatch")
        return auth
    }

    private fun requestAndWriteBytes(authReqBytes: ByteArray, authBinFile: Path) {
        val bodyPublisher = HttpRequest.BodyPublishers.ofByteArray(authReqBytes)
        val resp = httpClient.send(
            HTTP.httpRequest(server.resolve("auth")).POST(bodyPublisher).build(),
            HttpResponse.BodyHandlers.ofByteArray()
        )
        val body = resp.body()
        // A non-200 body becomes the error text, and nothing is written, so the next call requests
        // again.
        if (resp.statusCode() != 200)
            throw LicenseServerError(body.toString(UTF_8))
        authBinFile.writeBytes(body)
    }
}
