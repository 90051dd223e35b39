package hydraulic.conveyor.licensing.protocol

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.protobuf.ProtoBuf
import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature
import java.time.Instant

/** The encoding of the messages exchanged with the licence server. */
@OptIn(ExperimentalSerializationApi::class)
val licenseProtobufs: ProtoBuf = ProtoBuf { encodeDefaults = true }

/** Instants travel as milliseconds since the epoch. */
object InstantAsEpochMillis : KSerializer<Instant> {
    override val descriptor = PrimitiveSerialDescriptor("Instant", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeLong(value.toEpochMilli())
    override fun deserialize(decoder: Decoder): Instant = Instant.ofEpochMilli(decoder.decodeLong())
}

/** What a use of Conveyor is authorized for: a licence key (null without one) and the site the packages go to. */
@Serializable
data class UsageDomain(val licenseKey: String?, val siteURL: String, val switchSite: Boolean = false) {
    override fun toString() = "${licenseKey ?: "no licence key"} at $siteURL" + (if (switchSite) " (switching site)" else "")
}

/** Facts about the project that the server asks for, to decide on an authorization. */
@Serializable
sealed class Evidence

/** The values of the server's evidence template, resolved against the user's config. */
@Serializable
data class ConveyorEvidence(val properties: Map<String, String>) : Evidence()

@Serializable
data class AuthorizationRequest(
    val domain: UsageDomain,
    val evidence: Evidence,
    @Serializable(with = InstantAsEpochMillis::class) val requestedAt: Instant,
)

/** The server's answer: the domain it covers, until when, and messages for the user. */
@Serializable
data class Authorization(
    val forDomain: UsageDomain,
    @Serializable(with = InstantAsEpochMillis::class) val expiresAt: Instant,
    val messages: List<String> = emptyList(),
)

/** [bytes] signed with the private key matching the X.509-encoded [publicKey]. */
@Serializable
class SignedData(val bytes: ByteArray, val signature: ByteArray, val publicKey: ByteArray) {
    class SignatureException(message: String) : Exception(message)

    /** Returns this if it was signed by one of [trusted], else throws [SignatureException]. */
    fun checkPublicKeyIsIn(trusted: Set<PublicKey>): SignedData {
        val key = trusted.firstOrNull { it.encoded.contentEquals(publicKey) }
            ?: throw SignatureException("The data is signed by an unknown key.")
        val valid = try {
            Signature.getInstance(key.algorithm).run {
                initVerify(key)
                update(bytes)
                verify(signature)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
        if (!valid) throw SignatureException("The signature doesn't match the data.")
        return this
    }
}
