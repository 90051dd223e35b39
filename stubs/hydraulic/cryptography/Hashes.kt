// Stand-in for the maker's cryptography library: one-call hash functions.
package hydraulic.cryptography

import java.security.MessageDigest

/** Hashes of whole byte arrays, without the [MessageDigest] ceremony. */
object HashShortcuts {
    fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)
}

/** The SHA-256 hash of these bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** The SHA-512 hash of [bytes]. */
fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)
