// Stand-in for the maker's utilities: searching buffers and streams for byte sequences, and writing C strings into buffers.
package hydraulic.utils.grabbag

import java.io.InputStream
import java.nio.ByteBuffer

object BuffersAndStreams {
    /**
     * Finds the first occurrence of [bytes] in [buffer], searching all of it from index 0 up to its limit whatever its
     * position. Returns a view of the same contents (same byte order and limit) positioned at the match, or null.
     */
    @JvmStatic
    fun findBytes(buffer: ByteBuffer, bytes: ByteArray): ByteBuffer? {
        fun at(index: Int) = buffer.duplicate().order(buffer.order()).position(index)
        if (bytes.isEmpty()) return at(0)
        val fail = failureTable(bytes)
        var matched = 0
        for (i in 0 until buffer.limit()) {
            matched = step(bytes, fail, matched, buffer.get(i))
            if (matched == bytes.size) return at(i - bytes.size + 1)
        }
        return null
    }

    /** Reads [stream] until [bytes] are found, returning the offset of their start from where reading began, or -1 at the end. */
    @JvmStatic
    fun findBytes(stream: InputStream, bytes: ByteArray): Long {
        if (bytes.isEmpty()) return 0
        val fail = failureTable(bytes)
        val chunk = ByteArray(64 * 1024)
        var matched = 0
        var offset = 0L
        while (true) {
            val n = stream.read(chunk)
            if (n < 0) return -1
            for (i in 0 until n) {
                matched = step(bytes, fail, matched, chunk[i])
                if (matched == bytes.size) return offset + i - bytes.size + 1
            }
            offset += n
        }
    }

    // Knuth-Morris-Pratt: fail[i] is the length of the longest proper prefix of bytes[0..i] that is also its suffix.
    private fun failureTable(bytes: ByteArray): IntArray {
        val fail = IntArray(bytes.size)
        var k = 0
        for (i in 1 until bytes.size) {
            while (k > 0 && bytes[i] != bytes[k]) k = fail[k - 1]
            if (bytes[i] == bytes[k]) k++
            fail[i] = k
        }
        return fail
    }

    private fun step(bytes: ByteArray, fail: IntArray, matched: Int, b: Byte): Int {
        var m = matched
        while (m > 0 && bytes[m] != b) m = fail[m - 1]
        return if (bytes[m] == b) m + 1 else m
    }
}

/** Writes [s] as UTF-8 followed by a zero byte. Throws BufferOverflowException if it doesn't fit. */
fun ByteBuffer.putNullTerminatedString(s: String): ByteBuffer {
    require('\u0000' !in s) { "String contains a NUL character: $s" }
    return put(s.toByteArray(Charsets.UTF_8)).put(0)
}
