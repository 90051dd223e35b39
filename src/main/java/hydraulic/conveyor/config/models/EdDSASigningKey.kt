/*
 * Wraps a key pair as a signing key whose text form is the hex-encoded public key.
 */
package hydraulic.conveyor.config.models

import hydraulic.kotlin.utils.text.toHexString

import java.security.KeyPair

class EdDSASigningKey(keyPair: KeyPair) : CodeSigningKey(keyPair, null) {
    override fun toString(): String = keyPair.public.encoded.toHexString()

}
