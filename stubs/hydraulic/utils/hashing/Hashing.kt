// Stand-in for the maker's utilities: fast non-cryptographic hashes (XXH64) of bytes, and stable fingerprints of files and directories.
package hydraulic.utils.hashing

import net.jpountz.xxhash.StreamingXXHash64
import net.jpountz.xxhash.XXHashFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

private val xxhash: XXHashFactory = XXHashFactory.fastestJavaInstance()

/** XXH64 of these bytes, seed 0. */
fun ByteArray.xxhash64(): Long = xxhash.hash64().hash(this, 0, size, 0)

/**
 * A stable fingerprint of the contents (not the name) of this file: its XXH64 as 16 hex digits. For a directory, of
 * everything under it: relative paths with '/' separators in sorted order, the contents of files and the targets of
 * symbolic links, so the same tree gives the same fingerprint on any machine.
 */
fun Path.fingerprint(): String {
    val hash = xxhash.newStreamingHash64(0)
    if (isDirectory()) {
        val entries = Files.walk(this).use { s -> s.filter { it != this }.map { it to relativize(it).joinToString("/") }.toList() }
        for ((path, name) in entries.sortedBy { it.second }) {
            when {
                path.isSymbolicLink() -> hash.add("L", name, path.readSymbolicLink().toString().replace('\\', '/'))
                path.isDirectory(LinkOption.NOFOLLOW_LINKS) -> hash.add("D", name)
                path.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> { hash.add("F", name, Files.size(path).toString()); hash.addContents(path) }
                else -> hash.add("O", name)
            }
        }
    } else {
        hash.addContents(this)
    }
    return "%016x".format(hash.value)
}

private fun StreamingXXHash64.add(vararg fields: String) {
    for (f in fields) f.toByteArray().let { update(it, 0, it.size); update(byteArrayOf(0), 0, 1) }
}

private fun StreamingXXHash64.addContents(file: Path) {
    val buffer = ByteArray(256 * 1024)
    file.inputStream().use { input ->
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            update(buffer, 0, n)
        }
    }
}
