// Stand-in for the maker's shell library: writes and unpacks zip and tar archives (plain, gzip, xz or bzip2).
package hydraulic.shell.impl

import hydraulic.shell.RemapSpec
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.UnixStat
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipParameters
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.Date
import java.util.zip.Deflater

internal object Archives {
    /** "zip", "tar", "tar.gz", "tar.xz" or "tar.bz2" for an archive's file name, else null. */
    fun typeOf(fileName: String): String? {
        val n = fileName.lowercase()
        return when {
            n.endsWith(".zip") -> "zip"
            n.endsWith(".tar") -> "tar"
            n.endsWith(".tar.gz") || n.endsWith(".tgz") -> "tar.gz"
            n.endsWith(".tar.xz") || n.endsWith(".txz") -> "tar.xz"
            n.endsWith(".tar.bz2") || n.endsWith(".tbz2") -> "tar.bz2"
            else -> null
        }
    }

    class TarOwnership(val userID: Long?, val groupID: Long?, val userName: String?, val groupName: String?, val mtime: Instant?)

    private fun entriesOf(root: Path, neverFollow: Boolean): List<TreeEntry> =
        if (Files.isDirectory(root)) walkTree(root, neverFollow) else listOf(TreeEntry(root.fileName.toString(), root, EntryKind.FILE))

    /** Zips [root]'s contents (or [root] itself if it's a file) into [dest], calling [onSymlink] for each link stored. */
    fun writeZip(root: Path, dest: Path, compress: Boolean, neverFollow: Boolean, onSymlink: (String) -> Unit = {}) {
        Files.createDirectories(dest.toAbsolutePath().parent)
        ZipArchiveOutputStream(dest).use { zos ->
            zos.setLevel(if (compress) Deflater.DEFAULT_COMPRESSION else Deflater.NO_COMPRESSION)
            zos.setMethod(if (compress) ZipArchiveEntry.DEFLATED else ZipArchiveEntry.STORED)
            for (e in entriesOf(root, neverFollow)) {
                when (e.kind) {
                    EntryKind.DIRECTORY -> {
                        val entry = ZipArchiveEntry(e.relative + "/")
                        entry.unixMode = UnixStat.DIR_FLAG or modeOf(e.path, true)
                        entry.time = Files.getLastModifiedTime(e.path).toMillis()
                        zos.putArchiveEntry(entry)
                        zos.closeArchiveEntry()
                    }
                    EntryKind.FILE -> {
                        val entry = ZipArchiveEntry(e.relative)
                        entry.unixMode = UnixStat.FILE_FLAG or modeOf(e.path, false)
                        entry.time = Files.getLastModifiedTime(e.path).toMillis()
                        zos.putArchiveEntry(entry)
                        Files.newInputStream(e.path).use { it.transferTo(zos) }
                        zos.closeArchiveEntry()
                    }
                    EntryKind.SYMLINK -> {
                        onSymlink(e.relative)
                        val entry = ZipArchiveEntry(e.relative)
                        entry.unixMode = UnixStat.LINK_FLAG or 0b111_111_111
                        zos.putArchiveEntry(entry)
                        zos.write(Files.readSymbolicLink(e.path).toString().toByteArray())
                        zos.closeArchiveEntry()
                    }
                }
            }
        }
    }

    private fun compressorFor(dest: Path, out: OutputStream, compress: Boolean): OutputStream = when (typeOf(dest.fileName.toString())) {
        "tar.gz" -> GzipCompressorOutputStream(out, GzipParameters().apply { compressionLevel = if (compress) 6 else 0 })
        "tar.xz" -> XZCompressorOutputStream(out, if (compress) 6 else 0)
        "tar.bz2" -> BZip2CompressorOutputStream(out, if (compress) 9 else 1)
        "tar" -> out
        else -> throw IllegalArgumentException("Not a tar file name: ${dest.fileName}")
    }

    /** Writes [root]'s contents (or [root] itself if it's a file) to the tarball [dest], compressed as its name says. */
    fun writeTar(root: Path, dest: Path, compress: Boolean, neverFollow: Boolean, owner: TarOwnership) {
        Files.createDirectories(dest.toAbsolutePath().parent)
        compressorFor(dest, Files.newOutputStream(dest).buffered(), compress).use { out ->
            TarArchiveOutputStream(out).use { tos ->
                tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX)
                tos.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                for (e in entriesOf(root, neverFollow)) {
                    val entry = when (e.kind) {
                        EntryKind.DIRECTORY -> TarArchiveEntry(e.relative + "/").apply { mode = TarArchiveEntry.DEFAULT_DIR_MODE and 0b111_111_111.inv() or modeOf(e.path, true) }
                        EntryKind.FILE -> TarArchiveEntry(e.relative).apply { mode = TarArchiveEntry.DEFAULT_FILE_MODE and 0b111_111_111.inv() or modeOf(e.path, false); size = Files.size(e.path) }
                        EntryKind.SYMLINK -> TarArchiveEntry(e.relative, TarConstants.LF_SYMLINK).apply { linkName = Files.readSymbolicLink(e.path).toString() }
                    }
                    val time = owner.mtime ?: Files.getLastModifiedTime(e.path, LinkOption.NOFOLLOW_LINKS).toInstant()
                    entry.modTime = Date.from(time)
                    entry.setUserId(owner.userID ?: attribute(e.path, "unix:uid")?.toLong() ?: 0L)
                    entry.setGroupId(owner.groupID ?: attribute(e.path, "unix:gid")?.toLong() ?: 0L)
                    entry.userName = owner.userName ?: ""
                    entry.groupName = owner.groupName ?: ""
                    tos.putArchiveEntry(entry)
                    if (e.kind == EntryKind.FILE) Files.newInputStream(e.path).use { it.transferTo(tos) }
                    tos.closeArchiveEntry()
                }
            }
        }
    }

    private fun attribute(path: Path, name: String): Int? =
        runCatching { Files.getAttribute(path, name, LinkOption.NOFOLLOW_LINKS) as Int }.getOrNull()

    private class Entry(val name: String, val isDirectory: Boolean, val symlinkTarget: String?, val hardLinkTo: String?, val mode: Int?, val time: FileTime?, val open: () -> InputStream)

    private fun clean(name: String) = name.replace('\\', '/').removePrefix("./").trimStart('/').trimEnd('/')

    private fun zipEntries(archive: Path, block: (Sequence<Entry>) -> Unit) {
        ZipFile.builder().setPath(archive).get().use { zf ->
            block(zf.entries.asSequence().map { e ->
                val mode = if (e.platform == ZipArchiveEntry.PLATFORM_UNIX && e.unixMode != 0) e.unixMode and 0b111_111_111 else null
                Entry(clean(e.name), e.isDirectory, if (e.isUnixSymlink) zf.getUnixSymlink(e) else null, null, mode,
                    FileTime.fromMillis(e.time)) { zf.getInputStream(e) }
            })
        }
    }

    private fun tarEntries(archive: Path, type: String, block: (Sequence<Entry>) -> Unit) {
        val raw = Files.newInputStream(archive).buffered()
        val decompressed = when (type) {
            "tar.gz" -> GzipCompressorInputStream(raw, true)
            "tar.xz" -> XZCompressorInputStream(raw)
            "tar.bz2" -> BZip2CompressorInputStream(raw, true)
            else -> raw
        }
        TarArchiveInputStream(decompressed).use { tis ->
            val opener = { tis as InputStream }
            block(generateSequence { tis.nextEntry }.filter { !it.isGlobalPaxHeader && !it.isPaxHeader }.map { e ->
                val symlink = if (e.isSymbolicLink) e.linkName else null
                val hardLink = if (e.isLink) clean(e.linkName) else null
                Entry(clean(e.name), e.isDirectory, symlink, hardLink, e.mode and 0x1ff, FileTime.from(e.modTime.toInstant()), opener)
            })
        }
    }

    /** The type of an archive whose name doesn't say (such as a download named after its URL), from its first bytes. */
    private fun typeOfContent(archive: Path): String? = Files.newInputStream(archive).buffered().use { input ->
        when (runCatching { CompressorStreamFactory.detect(input) }.getOrNull()) {
            CompressorStreamFactory.GZIP -> "tar.gz"
            CompressorStreamFactory.XZ -> "tar.xz"
            CompressorStreamFactory.BZIP2 -> "tar.bz2"
            else -> when (runCatching { ArchiveStreamFactory.detect(input) }.getOrNull()) {
                ArchiveStreamFactory.ZIP -> "zip"
                ArchiveStreamFactory.TAR -> "tar"
                else -> null
            }
        }
    }

    private fun entries(archive: Path, block: (Sequence<Entry>) -> Unit) {
        when (val type = typeOf(archive.fileName.toString()) ?: typeOfContent(archive)) {
            "zip" -> zipEntries(archive, block)
            null -> throw IllegalArgumentException("Don't know how to unpack ${archive.fileName}: not a zip or tar file")
            else -> tarEntries(archive, type, block)
        }
    }

    /**
     * Unpacks [archive] into [dest]. The first [strip] path segments of each entry are dropped; if [strip] is null and
     * [skipSingleRoot] is set, a single directory that holds everything is dropped. [remap] then maps the paths of
     * files and links. Returns the number of files and links written.
     */
    fun extract(archive: Path, dest: Path, skipSingleRoot: Boolean, strip: Int? = null, remap: RemapSpec? = null): Int {
        val levels = strip ?: if (!skipSingleRoot) 0 else {
            val roots = HashSet<String>()
            var nested = false
            entries(archive) { seq -> seq.filter { it.name.isNotEmpty() }.forEach { roots.add(it.name.substringBefore('/')); if ('/' in it.name || it.isDirectory) nested = true } }
            if (roots.size == 1 && nested) 1 else 0
        }
        fun map(name: String): String? {
            val parts = name.split('/').filter { it.isNotEmpty() }
            if (parts.size <= levels) return null
            val rel = parts.drop(levels).joinToString("/")
            return rel
        }
        Files.createDirectories(dest)
        val root = dest.toAbsolutePath().normalize()
        fun target(rel: String): Path = root.resolve(rel).normalize().also {
            require(it.startsWith(root) && it != root) { "Archive entry $rel in ${archive.fileName} points outside the destination" }
        }
        val dirModes = ArrayList<Pair<Path, Int>>()
        var count = 0
        entries(archive) { seq ->
            for (e in seq) {
                val rel = map(e.name) ?: continue
                if (e.isDirectory) {
                    if (remap != null) continue   // Directories come into being as their files are written.
                    val dir = target(rel)
                    Files.createDirectories(dir)
                    if (e.mode != null) dirModes += dir to e.mode
                    continue
                }
                val mapped = if (remap == null) rel else remap.map(rel) ?: continue
                val out = target(mapped)
                Files.createDirectories(out.parent)
                Files.deleteIfExists(out)
                when {
                    e.symlinkTarget != null -> Files.createSymbolicLink(out, Paths.get(e.symlinkTarget))
                    e.hardLinkTo != null -> {
                        val other = map(e.hardLinkTo)?.let { r -> if (remap == null) r else remap.map(r) }?.let { target(it) }
                        if (other != null && Files.exists(other)) Files.copy(other, out, StandardCopyOption.COPY_ATTRIBUTES)
                    }
                    else -> {
                        e.open().let { input -> Files.newOutputStream(out).use { input.transferTo(it) }; if (input !is TarArchiveInputStream) input.close() }
                        if (e.time != null) Files.setLastModifiedTime(out, e.time)
                        if (e.mode != null && posixSupported) Files.setPosixFilePermissions(out, modeToPermissions(if (e.mode == 0) 0b110_100_100 else e.mode))
                    }
                }
                count++
            }
        }
        if (posixSupported) for ((dir, mode) in dirModes.reversed()) Files.setPosixFilePermissions(dir, modeToPermissions(mode or 0b111_000_000))
        return count
    }
}
