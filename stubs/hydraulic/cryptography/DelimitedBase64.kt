// Stand-in for the maker's cryptography library: PEM-style armour ("-----BEGIN X-----", base64, "-----END X-----").
package hydraulic.cryptography

import java.util.Base64

/** Binary [data] written as base64 between BEGIN and END lines naming its [label], as in PEM files. */
class DelimitedBase64(val label: String, val data: ByteArray) {
    fun toASCII(): String = buildString {
        append("-----BEGIN $label-----\n")
        append(Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(data))
        if (data.isNotEmpty()) append('\n')
        append("-----END $label-----\n")
    }
}
