// Stand-in for the maker's Kotlin utilities: the only entry of a directory, copying class-path resources to files, and moving bytes around.
package hydraulic.kotlin.utils

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.listDirectoryEntries

/** The one entry in this directory; throws [IllegalStateException] when there are none or several. */
val Path.singleEntry: Path
    get() {
        val entries = verifyIsExistingDirectory().listDirectoryEntries()
        return entries.singleOrNull()
            ?: throw IllegalStateException("Expected exactly one entry in $this but found ${entries.size}: ${entries.map { it.fileName }}")
    }

/**
 * Copies the resource at [resourcePath] to the file [destination], replacing it. As with [Class.getResource], a path
 * that doesn't start with / is relative to the package of [clazz].
 */
fun Class<*>.copyResourceTo(resourcePath: String, destination: Path) {
    val stream = getResourceAsStream(resourcePath)
        ?: throw FileNotFoundException("Resource $resourcePath not found (relative to $name)")
    stream.use { Files.copy(it, destination, StandardCopyOption.REPLACE_EXISTING) }
}

/** Copies the rest of this stream to [output] through a large buffer, returning the number of bytes copied. */
fun InputStream.fasterTransferTo(output: OutputStream): Long {
    val buffer = ByteArray(256 * 1024)
    var total = 0L
    while (true) {
        val n = read(buffer)
        if (n < 0) return total
        output.write(buffer, 0, n)
        total += n
    }
}

/** The contents of the file at [path], in a heap buffer positioned at its start. */
fun readToByteBuffer(path: Path): ByteBuffer = ByteBuffer.wrap(Files.readAllBytes(path))
