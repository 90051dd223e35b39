package hydraulic.conveyor.app

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.grabbag.BuffersAndStreams
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Properties

/**
 * This is the 8-character unit that fills the reserved space after the token.
 */
private const val PADDING_PATTERN = "+-------"

/**
 * Finds the UTF-8 encoded token in the given binary and returns the buffer positioned at the token, limited to
 * [bufferSpace] bytes.
 */
fun findTokenSliceInBuffer(binary: ByteBuffer, token: String, bufferSpace: Int): ByteBuffer {
    val start = BuffersAndStreams.findBytes(binary, token.toByteArray())
            ?: throw IllegalArgumentException("Could not locate $token in byte buffer.")
    // Throws IllegalArgumentException if bufferSpace runs past the end of the file.
    return start.limit(start.position() + bufferSpace)
}

fun String.xmlEscape(): String {
    // "&" is replaced first so the entities added afterwards are not escaped again.
    return replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;")
            .replace("'", "&apos;")
}

/** Returns a string suitable for insertion into a PowerShell script. */
fun String.powerShellQuoteAndEscape(): String {
    // Double the PowerShell escape character, escape double quotes, then escape variable expansion.
    return replace("`", "``").replace("\"", "\\`\"").replace("\$", "`\$")
}

fun patchBinary(binary: Path, token: String, bufferSpace: Int, block: (ByteBuffer) -> Unit) {
    FileChannel.open(binary, StandardOpenOption.READ, StandardOpenOption.WRITE).use { channel ->
        if (channel.size() > Integer.MAX_VALUE.toLong())
            throw IllegalArgumentException("File $binary is too big to be patched.")
        val contents = ByteBuffer.allocate(channel.size().toInt())
        channel.read(contents)
        val seg = findTokenSliceInBuffer(contents, token, bufferSpace)
        // Sanity check that we're replacing the right place.
        Charsets.UTF_8.decode(seg.duplicate()).toString().let {
            // The expected text is the token followed by the pattern, cut to exactly bufferSpace
            // characters. For example, a 3-character token with bufferSpace 20 gives the token,
            // "+-------" and then "+". The comparison is by characters, which matches bytes only
            // while the token is ASCII.
            val expected = buildString {
                append(token)
                while (length < bufferSpace - PADDING_PATTERN.length) {
                    append(PADDING_PATTERN)
                }
                // Pad out to the exact length with part of the pattern.
                val toAppend = bufferSpace - length
                if (toAppend > 0) {
                    append(PADDING_PATTERN.substring(range = 0 until toAppend))
                }
            }
            require(it == expected) { "The contents of the buffer aren't the expected padding. This could mean not enough bytes were reserved." }
        }
        // block writes through seg, which shares the backing array of contents.
        block(seg)
        // Update the file.
        contents.position(0)
        channel.write(contents, 0)
    }
}

/**
 * Returns a string that is usable in logs or config files, with a stable sort order.
 */
@Suppress("UNCHECKED_CAST")
fun Properties.stableToString(oneLine: Boolean = true): String {
    // Sorting by key keeps the output the same however the Properties were filled.
    return if (oneLine)
        (this as Map<String, Any?>).toSortedMap().toString()
    else
        (this as Map<String, Any?>).toSortedMap().entries.joinToLines { "${it.key}=${it.value}" }
}
