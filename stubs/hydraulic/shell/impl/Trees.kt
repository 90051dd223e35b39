// Stand-in for the maker's shell library: walks a directory tree the way copies and archives see it.
package hydraulic.shell.impl

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

internal enum class EntryKind { DIRECTORY, FILE, SYMLINK }

/** A file, directory or symbolic link [relative] to the walked root ('/'-separated), found at [path]. */
internal class TreeEntry(val relative: String, val path: Path, val kind: EntryKind)

/**
 * Everything under [root], parents before children, sorted by name. A symbolic link is kept as a link when
 * [neverFollow] is set, when it points inside the root or when it is broken; otherwise what it points at is walked.
 */
internal fun walkTree(root: Path, neverFollow: Boolean): List<TreeEntry> {
    val out = ArrayList<TreeEntry>()
    val realRoot = root.toRealPath()
    fun visit(dir: Path, prefix: String, seen: Set<Path>) {
        val children = Files.list(dir).use { s -> s.toList() }.sortedBy { it.fileName.toString() }
        for (child in children) {
            val rel = prefix + child.fileName.toString()
            if (Files.isSymbolicLink(child)) {
                val target = runCatching { child.toRealPath() }.getOrNull()
                when {
                    neverFollow || target == null || target.startsWith(realRoot) -> out += TreeEntry(rel, child, EntryKind.SYMLINK)
                    Files.isDirectory(target) -> if (target !in seen) {
                        out += TreeEntry(rel, child, EntryKind.DIRECTORY)
                        visit(child, "$rel/", seen + target)
                    }
                    else -> out += TreeEntry(rel, child, EntryKind.FILE)
                }
            } else if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                out += TreeEntry(rel, child, EntryKind.DIRECTORY)
                visit(child, "$rel/", seen)
            } else {
                out += TreeEntry(rel, child, EntryKind.FILE)
            }
        }
    }
    visit(root, "", setOf(realRoot))
    return out
}

internal val posixSupported: Boolean by lazy { "posix" in java.nio.file.FileSystems.getDefault().supportedFileAttributeViews() }

/** The permission bits of [path] (following links), or a default when the file system has none. */
internal fun modeOf(path: Path, isDirectory: Boolean): Int {
    if (!posixSupported) return if (isDirectory) 0b111_101_101 else 0b110_100_100
    return permissionsToMode(Files.getPosixFilePermissions(path))
}

internal fun permissionsToMode(perms: Set<PosixFilePermission>): Int =
    PosixFilePermission.values().foldIndexed(0) { i, acc, p -> if (p in perms) acc or (1 shl (8 - i)) else acc }

internal fun modeToPermissions(mode: Int): Set<PosixFilePermission> =
    PosixFilePermission.values().filterIndexed { i, _ -> mode and (1 shl (8 - i)) != 0 }.toSet()

internal fun permissionsString(perms: Set<PosixFilePermission>): String = PosixFilePermissions.toString(perms)
