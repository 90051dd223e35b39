package hydraulic.conveyor.config.models

import hydraulic.cryptography.PGPClearSigner

import java.security.KeyPair
import java.time.OffsetDateTime

/** A key for OpenPGP signatures, as apt repositories use. The [creationDate] is part of the OpenPGP key. */
class PGPSigningKey(keyPair: KeyPair, private val creationDate: OffsetDateTime) : CodeSigningKey(keyPair) {
    /** Signs as the user ID [email]. */
    fun signer(email: String): PGPClearSigner = PGPClearSigner(keyPair, creationDate, email)
}
