// Stand-in for the maker's disk cache: a directory of entries, each a directory found by a string key.
package hydraulic.diskcache

import org.tinylog.kotlin.Logger
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Entries live in [directory] under a hash of their key, with the key itself beside them in a `.key` file. An entry is
 * written in a temporary directory and renamed into place, so an entry that exists is complete.
 */
class DiskCache(directory: Path) {
    val directory: Path = Files.createDirectories(directory.toAbsolutePath().normalize())

    /** An entry that exists; [directory] holds its files. */
    class OpenedEntry(val directory: Path) : AutoCloseable {
        override fun close() {}
    }

    private val locks = ConcurrentHashMap<String, Any>()

    private fun nameFor(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(40)

    private fun entryPath(key: String) = directory.resolve(nameFor(key))

    /**
     * The entry for [key]. If there is none, [populate] fills a new empty directory, which becomes the entry; if it
     * throws, no entry is made. What [populate] returns is ignored.
     */
    fun get(key: String, populate: (Path) -> Any?): OpenedEntry = synchronized(locks.computeIfAbsent(nameFor(key)) { Any() }) {
        val entry = entryPath(key)
        if (Files.isDirectory(entry)) return OpenedEntry(entry)
        Logger.trace { "Cache miss: ${nameFor(key)} for $key" }
        write(key, populate, replace = false)
    }

    /** Makes a new entry for [key] from what [populate] puts in an empty directory, replacing any there was. */
    fun edit(key: String, populate: (Path) -> Any?): OpenedEntry = synchronized(locks.computeIfAbsent(nameFor(key)) { Any() }) {
        write(key, populate, replace = true)
    }

    private fun write(key: String, populate: (Path) -> Any?, replace: Boolean): OpenedEntry {
        val entry = entryPath(key)
        val tmp = Files.createTempDirectory(directory, "tmp-")
        try {
            populate(tmp)
            Files.writeString(directory.resolve(entry.fileName.toString() + ".key"), key)
            if (replace && Files.exists(entry)) {
                val old = directory.resolve("old-" + entry.fileName + "-" + System.nanoTime())
                Files.move(entry, old)
                delete(old)
            }
            try {
                Files.move(tmp, entry, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, entry)
            } catch (e: java.io.IOException) {
                if (!Files.isDirectory(entry)) throw e
                delete(tmp)   // Another process made it first.
            }
            return OpenedEntry(entry)
        } catch (e: Throwable) {
            delete(tmp)
            throw e
        }
    }

    private fun delete(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            path.toFile().setWritable(true)
            Files.list(path).use { s -> s.toList() }.forEach { delete(it) }
        }
        Files.delete(path)
    }

    override fun toString() = "DiskCache($directory)"
}
