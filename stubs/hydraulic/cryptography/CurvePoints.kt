// Stand-in for the maker's cryptography library: raw encodings of elliptic curve points.
package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey

object CurvePoints {
    /**
     * The RFC 8032 encoding of an EdDSA public key: the y coordinate little-endian, with the top bit of the last
     * byte set when x is odd. 32 bytes for Ed25519, 57 for Ed448.
     */
    fun encodeRaw(key: EdECPublicKey): ByteArray {
        val size = if (key.params.name.equals("Ed448", ignoreCase = true)) 57 else 32
        val point = key.point
        val bigEndian = point.y.toByteArray()
        require(bigEndian.size <= size + 1) { "The public key point is too large for ${key.params.name}." }
        val out = ByteArray(size)
        for (i in 0 until minOf(size, bigEndian.size)) out[i] = bigEndian[bigEndian.size - 1 - i]
        if (point.isXOdd) out[size - 1] = (out[size - 1].toInt() or 0x80).toByte()
        return out
    }
}
