// Stand-in for the maker's shell library: a working directory that copies, moves, archives and downloads files and runs programs.
package hydraulic.shell

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import dev.progress4j.utils.withProgress
import hydraulic.shell.impl.Archives
import hydraulic.shell.impl.EntryKind
import hydraulic.shell.impl.Globs
import hydraulic.shell.impl.Redirect
import hydraulic.shell.impl.WaitingForRetryProgress
import hydraulic.shell.impl.Word
import hydraulic.shell.impl.modeToPermissions
import hydraulic.shell.impl.parseRedirect
import hydraulic.shell.impl.permissionsString
import hydraulic.shell.impl.posixSupported
import hydraulic.shell.impl.shellQuote
import hydraulic.shell.impl.tokenize
import hydraulic.shell.impl.walkTree
import hydraulic.utils.hashing.fingerprint
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import java.io.BufferedWriter
import java.io.IOException
import java.io.PrintStream
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Collectors
import kotlin.math.min

/**
 * A current directory plus the commands that work relative to it. Paths given as strings or relative paths are
 * resolved against [dir]. A shell made by [at] with an `ssh://` or `sftp://` location works on another machine through
 * the `ssh` and `scp` programs; it can then only [invoke] programs, [cd], [mkdir], [rm], test with [exists] and [cp]
 * local files to that machine. Closing a shell deletes the directories [mktmp] made.
 */
class Shell private constructor(start: Path, private val remote: Remote?) : AutoCloseable, ProgressReport.Trackable {
    private class Remote(val host: String, val port: Int?) {
        var loggedIn = false
        fun sshArgs() = listOf("ssh", "-o", "BatchMode=yes") + (port?.let { listOf("-p", "$it") } ?: listOf()) + host
        fun scpArgs() = listOf("scp", "-o", "BatchMode=yes", "-r", "-p") + (port?.let { listOf("-P", "$it") } ?: listOf())
    }

    enum class CompressionLevel { NONE, STANDARD }

    /** Whether copies and archives follow symbolic links: by default only links that point outside the tree being copied are followed. */
    enum class SymlinkFollowing { FOLLOW_EXTERNAL, NEVER_FOLLOW }

    /** Whether [du] counts a file with several hard links once per link ([INCLUDED]) or once ([EXCLUDED]). */
    enum class HardLinkDiskUsageMode { INCLUDED, EXCLUDED }

    /** What [mark] records: sizes and modification times, or content hashes. */
    enum class MarkType { METADATA, CONTENTS }

    /** A download got HTTP status [statusCode]. */
    class HttpException(val statusCode: Int, uri: URI, message: String) : IOException(message)

    class RunOptions { var logWarningOnFailure = true }
    class WgetOptions { var maxRetries = 3; var connectTimeoutSeconds = 30 }
    class ExtractOptions { var skipSingleRoot = false }
    class CopyOptions { var remapSpec: RemapSpec? = null }

    /** Overrides for the owner and time that [tar] stores; null means the file's own. */
    class TarOptions {
        var userID: Long? = null
        var groupID: Long? = null
        var userName: String? = null
        var groupName: String? = null
        var mtime: Instant? = null
    }

    @Volatile private var cwd: Path = start
    private val temporaries = Collections.synchronizedList(ArrayList<Path>())

    val runOptions = RunOptions()
    val wgetOptions = WgetOptions()
    val extractOptions = ExtractOptions()
    val copyOptions = CopyOptions()
    val tarOptions = TarOptions()

    @set:JvmName("symLinkFollowingProperty")
    var symLinkFollowing: SymlinkFollowing = SymlinkFollowing.FOLLOW_EXTERNAL

    fun setSymLinkFollowing(value: SymlinkFollowing) { symLinkFollowing = value }

    /** The level the shell logs what it does at; [Level.OFF] keeps secrets that pass through it out of the log. */
    var loggingLevel: Level = Level.DEBUG

    /** Where programs are looked up, first to last. */
    var PATH: List<Path> = (System.getenv("PATH") ?: "").split(java.io.File.pathSeparator).filter { it.isNotBlank() }.map { Paths.get(it) }

    @Volatile var progressTracker: ProgressReport.Tracker = IgnoreProgress.INSTANCE
        private set

    override fun trackProgressWith(tracker: ProgressReport.Tracker): Shell {
        progressTracker = tracker
        return this
    }

    /** Runs [block] with progress going to [tracker], then back to the previous tracker. */
    inline fun <R> trackProgressWith(tracker: ProgressReport.Tracker, block: () -> R): R {
        val previous = progressTracker
        trackProgressWith(tracker)
        try {
            return block()
        } finally {
            trackProgressWith(previous)
        }
    }

    private fun log(message: () -> String) {
        when (loggingLevel) {
            Level.TRACE -> Logger.trace(message)
            Level.DEBUG -> Logger.debug(message)
            Level.INFO -> Logger.info(message)
            Level.WARN -> Logger.warn(message)
            Level.ERROR -> Logger.error(message)
            Level.OFF -> {}
        }
    }

    private fun local(what: String) {
        if (remote != null) throw UnsupportedOperationException("$what isn't supported by a shell on ${remote.host}")
    }

    // ---- Paths and directories ----

    fun dir(): Path = cwd

    fun path(path: String): Path = path(Paths.get(path))
    fun path(path: Path): Path = (if (path.isAbsolute) path else cwd.resolve(path)).normalize()

    /** [other] below this path; a leading slash on [other] doesn't make it absolute. */
    operator fun Path.div(other: String): Path = resolve(other.trimStart('/')).normalize()
    operator fun Path.div(other: Path): Path = resolve(other).normalize()

    @JvmName("divide")
    fun div(base: Path, other: String): Path = base / other

    /** Makes [dir] (created if missing) the current directory. */
    fun cd(dir: String): Path = cd(Paths.get(dir))
    fun cd(dir: Path): Path {
        val p = mkdir(dir)
        cwd = p
        return p
    }

    /** Runs [block] in [dir] (created if missing), then goes back. */
    inline fun <R> cd(dir: String, block: () -> R): R = cd(path(dir), block)
    inline fun <R> cd(dir: Path, block: () -> R): R {
        val previous = dir()
        cd(dir)
        try {
            return block()
        } finally {
            cd(previous)
        }
    }

    fun mkdir(dir: String): Path = mkdir(Paths.get(dir))
    fun mkdir(dir: Path): Path {
        val p = path(dir)
        if (remote != null) ssh("mkdir -p ${shellQuote(p.toString())}") else Files.createDirectories(p)
        return p
    }

    /** A new empty directory, deleted when the shell is closed. */
    fun mktmp(): Path {
        local("mktmp")
        return Files.createTempDirectory("shell-").toAbsolutePath().also { temporaries.add(it) }
    }

    fun exists(path: String): Boolean = exists(Paths.get(path))
    fun exists(path: Path): Boolean =
        if (remote != null) runCatching { ssh("test -e ${shellQuote(path(path).toString())}", warn = false); true }.getOrDefault(false)
        else Files.exists(path(path), LinkOption.NOFOLLOW_LINKS)

    // ---- Listing ----

    // The entries of a directory, a file itself, or what a glob matches (e.g. `icons/*.png`, `a/*.{rss,delta}`),
    // sorted. Nothing if it doesn't exist.
    fun ls(pattern: String = "."): List<Path> {
        local("ls")
        val segments = pattern.replace('\\', '/').split('/')
        val firstGlob = segments.indexOfFirst { Globs.hasGlobChars(it) }
        if (firstGlob < 0) return ls(path(pattern))
        val base = path(segments.take(firstGlob).joinToString("/").ifEmpty { if (pattern.startsWith("/")) "/" else "." })
        val glob = segments.drop(firstGlob).joinToString("/")
        if (!Files.isDirectory(base)) return listOf()
        val depth = if ("**" in glob) Int.MAX_VALUE else segments.size - firstGlob
        val regex = Globs.toRegex(glob)
        return Files.walk(base, depth).use { s ->
            s.filter { it != base && regex.matches(base.relativize(it).joinToString("/")) }.collect(Collectors.toList())
        }.sorted()
    }

    fun ls(dir: Path): List<Path> {
        local("ls")
        val p = path(dir)
        return when {
            Files.isDirectory(p) -> Files.list(p).use { it.collect(Collectors.toList()) }.sorted()
            Files.exists(p, LinkOption.NOFOLLOW_LINKS) -> listOf(p)
            else -> listOf()
        }
    }

    @JvmName("lsExtension")
    fun Path.ls(): List<Path> = this@Shell.ls(this)

    /** The files below the current directory whose relative paths match [glob] (e.g. `**.exe`), sorted. */
    fun find(glob: String): List<Path> {
        local("find")
        val regex = Globs.toRegex(glob)
        return Files.walk(cwd).use { s ->
            s.filter { Files.isRegularFile(it) && regex.matches(cwd.relativize(it).joinToString("/")) }.collect(Collectors.toList())
        }.sorted()
    }

    /** Runs [block] on every file and directory below this one, on several threads. */
    fun Path.parallelWalk(block: (Path) -> Unit) {
        Files.walk(this).use { s -> s.parallel().forEach(block) }
    }

    /** A drawing of the tree under [path], each entry followed by what [annotator] says about it. */
    fun tree(path: Path = dir(), annotator: ((Path) -> String)? = null): String {
        local("tree")
        val root = path(path)
        val sb = StringBuilder(root.toString()).append('\n')
        fun draw(dir: Path, indent: String) {
            val children = Files.list(dir).use { it.collect(Collectors.toList()) }.sortedBy { it.fileName.toString() }
            children.forEachIndexed { i, child ->
                val last = i == children.size - 1
                val isDir = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)
                sb.append(indent).append(if (last) "└── " else "├── ").append(child.fileName).append(if (isDir) "/" else "")
                annotator?.invoke(child)?.takeIf { it.isNotEmpty() }?.let { sb.append("  ").append(it) }
                sb.append('\n')
                if (isDir) draw(child, indent + if (last) "    " else "│   ")
            }
        }
        if (Files.isDirectory(root)) draw(root, "")
        return sb.toString()
    }

    /** An annotator for [tree] that shows POSIX permissions and link targets. */
    fun annotateWithPosix(): (Path) -> String = { p ->
        val perms = if (posixSupported && !Files.isSymbolicLink(p)) permissionsString(Files.getPosixFilePermissions(p, LinkOption.NOFOLLOW_LINKS)) else ""
        if (Files.isSymbolicLink(p)) "-> ${Files.readSymbolicLink(p)}" else perms
    }

    /** The bytes used by the files under [path]. */
    fun du(path: Path = dir(), hardLinkDiskUsageMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.INCLUDED): Long {
        local("du")
        val seen = HashSet<Any>()
        return Files.walk(path(path)).use { s ->
            s.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.collect(Collectors.toList())
        }.sumOf { f ->
            val key = if (hardLinkDiskUsageMode == HardLinkDiskUsageMode.EXCLUDED) Files.readAttributes(f, "basic:fileKey")["fileKey"] else null
            if (key != null && !seen.add(key)) 0L else Files.size(f)
        }
    }

    // ---- Copying, moving, deleting ----

    /**
     * Copies [from] to [to]. A directory's contents are copied into [to] (made if missing), renamed or left out by
     * [CopyOptions.remapSpec]. A file is copied into [to] if that is a directory or ends with a slash, else to [to]
     * itself. Returns where the copy went.
     */
    fun cp(from: Path, to: String): Path = if (remote != null) upload(from, to) else copy(path(from), path(to), to.endsWith("/"))
    fun cp(from: Path, to: Path): Path = if (remote != null) upload(from, to.toString()) else copy(path(from), path(to), false)

    private fun copy(src: Path, dest: Path, intoDirectory: Boolean): Path {
        log { "cp $src $dest" }
        if (!Files.exists(src, LinkOption.NOFOLLOW_LINKS)) throw java.nio.file.NoSuchFileException(src.toString())
        if (Files.isDirectory(src)) {
            copyTree(src, dest)
            return dest
        }
        val target = if (intoDirectory || Files.isDirectory(dest)) dest.resolve(src.fileName.toString()) else dest
        Files.createDirectories(target.toAbsolutePath().parent)
        copyFile(src, target)
        return target
    }

    private fun copyFile(src: Path, target: Path) {
        if (Files.isSymbolicLink(src) && symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW) {
            Files.deleteIfExists(target)
            Files.createSymbolicLink(target, Files.readSymbolicLink(src))
        } else {
            Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        }
    }

    private fun copyTree(src: Path, dest: Path) {
        val remap = copyOptions.remapSpec
        Files.createDirectories(dest)
        for (e in walkTree(src, symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW)) {
            if (e.kind == EntryKind.DIRECTORY) {
                if (remap == null) Files.createDirectories(dest.resolve(e.relative))
                continue
            }
            val rel = if (remap == null) e.relative else remap.map(e.relative) ?: continue
            val target = dest.resolve(rel)
            Files.createDirectories(target.parent)
            if (e.kind == EntryKind.SYMLINK) {
                if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) rmLocal(target) else Files.deleteIfExists(target)
                Files.createSymbolicLink(target, Files.readSymbolicLink(e.path))
            } else {
                Files.copy(e.path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    }

    private fun upload(from: Path, to: String): Path {
        val src = path(from)
        val dest = path(to)
        val remoteDir = if (to.endsWith("/") || Files.isDirectory(src)) dest else dest.parent ?: dest
        ssh("mkdir -p ${shellQuote(remoteDir.toString())}")
        val target = if (Files.isDirectory(src)) "$dest/." else if (to.endsWith("/")) "$dest/" else dest.toString()
        val sources = if (Files.isDirectory(src)) Files.list(src).use { it.collect(Collectors.toList()) }.map { it.toString() } else listOf(src.toString())
        if (sources.isNotEmpty()) runProcess(remote!!.scpArgs() + sources + "${remote.host}:$target", "scp $src $to", listOf(), arrayOf(), true)
        return if (to.endsWith("/") && !Files.isDirectory(src)) dest.resolve(src.fileName.toString()) else dest
    }

    /**
     * Moves a file into [to] if that is a directory, else to [to]. A directory becomes [to], or if that is an existing
     * directory its contents are moved into it, as [cp] copies them. Returns the new path.
     */
    fun mv(from: String, to: String): Path = mv(Paths.get(from), Paths.get(to))
    fun mv(from: Path, to: String): Path = mv(from, Paths.get(to))
    fun mv(from: Path, to: Path): Path {
        local("mv")
        val src = path(from)
        if (Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(path(to)) && !Files.isSameFile(path(to), src)) {
            log { "mv $src/* ${path(to)}" }
            for (entry in ls(src)) mv(entry, path(to).resolve(entry.fileName.toString()))
            rmLocal(src)
            return path(to)
        }
        val dest = path(to).let { if (Files.isDirectory(it) && !Files.isSameFile(it, src)) it.resolve(src.fileName.toString()) else it }
        log { "mv $src $dest" }
        if (src == dest) return dest
        Files.createDirectories(dest.parent)
        try {
            Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            if (!Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS) || e is FileAlreadyExistsException) throw e
            copyTree(src, dest)   // A directory that can't be renamed, e.g. across file systems.
            rmLocal(src)
        }
        return dest
    }

    /** Deletes [path] and everything under it; nothing happens if it doesn't exist. */
    fun rm(path: String) = rm(Paths.get(path))
    fun rm(path: Path) {
        val p = path(path)
        log { "rm $p" }
        if (remote != null) ssh("rm -rf ${shellQuote(p.toString())}") else rmLocal(p)
    }

    private fun rmLocal(p: Path) {
        if (!Files.exists(p, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
            if (posixSupported) runCatching { Files.setPosixFilePermissions(p, Files.getPosixFilePermissions(p) + PosixFilePermission.OWNER_WRITE + PosixFilePermission.OWNER_EXECUTE) }
            Files.list(p).use { it.collect(Collectors.toList()) }.forEach { rmLocal(it) }
        }
        Files.delete(p)
    }

    /** Makes [link] a hard link to [existing] (a copy where hard links can't be made). */
    fun hardLink(existing: Path, link: Path): Path {
        local("hardLink")
        val target = path(link)
        Files.createDirectories(target.parent)
        Files.deleteIfExists(target)
        try {
            Files.createLink(target, path(existing))
        } catch (e: IOException) {
            Files.copy(path(existing), target, StandardCopyOption.COPY_ATTRIBUTES)
        } catch (e: UnsupportedOperationException) {
            Files.copy(path(existing), target, StandardCopyOption.COPY_ATTRIBUTES)
        }
        return target
    }

    /** Makes [link] a symbolic link whose content is [target]. */
    fun symLink(target: String, link: String): Path {
        local("symLink")
        val l = path(link)
        Files.createDirectories(l.parent)
        Files.deleteIfExists(l)
        return Files.createSymbolicLink(l, Paths.get(target))
    }

    fun touch(path: String): Path {
        local("touch")
        val p = path(path)
        if (Files.exists(p)) Files.setLastModifiedTime(p, java.nio.file.attribute.FileTime.from(Instant.now()))
        else { Files.createDirectories(p.parent); Files.createFile(p) }
        return p
    }

    // ---- Permissions ----

    /**
     * Changes permissions: [filePerms] for files, [dirPerms] for directories, each empty (no change), octal (`755`), in
     * full (`rw-r--r--`) or as changes (`u+rw,g-w`, `+x`). A directory's whole tree is changed unless [recursive] is
     * false. Symbolic links and file systems without POSIX permissions are left alone.
     */
    fun chmod(path: String, filePerms: String, dirPerms: String = filePerms, recursive: Boolean = true) = chmod(Paths.get(path), filePerms, dirPerms, recursive)
    fun chmod(path: Path, filePerms: String, dirPerms: String = filePerms, recursive: Boolean = true) {
        local("chmod")
        val p = path(path)
        log { "chmod $filePerms $dirPerms $p" }
        if (!posixSupported) return
        applyPerms(p, recursive) { current, isDir -> applyMode(current, if (isDir) dirPerms else filePerms) }
    }

    /** Sets exactly [filePerms] on a file or [dirPerms] on a directory. */
    fun chmod(path: Path, filePerms: Set<PosixFilePermission>, dirPerms: Set<PosixFilePermission>) {
        local("chmod")
        if (!posixSupported) return
        applyPerms(path(path), false) { _, isDir -> if (isDir) dirPerms else filePerms }
    }

    private fun applyPerms(root: Path, recursive: Boolean, change: (Set<PosixFilePermission>, Boolean) -> Set<PosixFilePermission>) {
        fun one(p: Path) {
            if (Files.isSymbolicLink(p)) return
            val isDir = Files.isDirectory(p)
            val current = Files.getPosixFilePermissions(p)
            val new = change(current, isDir)
            if (new != current) Files.setPosixFilePermissions(p, new)
        }
        if (recursive && Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            // Parents first, so that a directory being made readable can then be walked.
            fun walk(p: Path) {
                one(p)
                if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) Files.list(p).use { it.collect(Collectors.toList()) }.forEach { walk(it) }
            }
            walk(root)
        } else one(root)
    }

    private fun applyMode(current: Set<PosixFilePermission>, spec: String): Set<PosixFilePermission> {
        val s = spec.trim()
        if (s.isEmpty()) return current
        if (s.all { it in '0'..'7' }) return modeToPermissions(s.toInt(8))
        if (s.length == 9 && s.all { it in "rwx-" }) return java.nio.file.attribute.PosixFilePermissions.fromString(s)
        val result = current.toMutableSet()
        for (clause in s.split(',')) {
            val m = Regex("^([ugoa]*)([+=-])([rwx]*)$").matchEntire(clause.trim()) ?: throw IllegalArgumentException("Bad permissions: $spec")
            val who = m.groupValues[1].ifEmpty { "a" }.let { if ('a' in it) "ugo" else it }
            val perms = who.flatMap { w -> m.groupValues[3].map { what -> permission(w, what) } }.toSet()
            when (m.groupValues[2]) {
                "+" -> result += perms
                "-" -> result -= perms
                "=" -> { result.removeAll(who.flatMap { w -> "rwx".map { permission(w, it) } }.toSet()); result += perms }
            }
        }
        return result
    }

    private fun permission(who: Char, what: Char): PosixFilePermission = PosixFilePermission.valueOf(
        (when (who) { 'u' -> "OWNER"; 'g' -> "GROUP"; else -> "OTHERS" }) + "_" + (when (what) { 'r' -> "READ"; 'w' -> "WRITE"; else -> "EXECUTE" }))

    private fun linkOptions() = if (symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW) arrayOf(LinkOption.NOFOLLOW_LINKS) else arrayOf()

    fun getPermissions(path: Path): Set<PosixFilePermission> {
        local("getPermissions")
        return Files.getPosixFilePermissions(path(path), *linkOptions())
    }

    fun permissions(path: Path): Set<PosixFilePermission> = getPermissions(path)

    /** The permissions of [path] in the form `rwxr-xr-x`. */
    fun getPermissionsAsString(path: Path): String = permissionsString(getPermissions(path))

    // ---- Reading and writing files ----

    /** Writes [content] to [path], making its directory if needed. Returns the path written. */
    fun write(path: String, content: String): Path = write(Paths.get(path), content)
    fun write(path: Path, content: String): Path = write(path, content.toByteArray())
    fun write(path: String, content: ByteArray): Path = write(Paths.get(path), content)
    fun write(path: Path, content: ByteArray): Path {
        local("write")
        val p = path(path)
        log { "write ${content.size} bytes to $p" }
        Files.createDirectories(p.toAbsolutePath().parent)
        Files.write(p, content)
        return p
    }

    /** Writes [lines], each followed by a new line. */
    fun write(path: String, lines: List<String>): Path = write(path, lines.joinToString("") { it + "\n" })

    fun read(path: String): String = read(Paths.get(path))
    fun read(path: Path): String {
        local("read")
        return Files.readString(path(path))
    }

    fun readLines(path: String): List<String> = readLines(Paths.get(path))
    fun readLines(path: Path): List<String> {
        local("readLines")
        return Files.readAllLines(path(path))
    }

    // ---- Hashing ----

    /**
     * The lower case hex hash of a file, or of a directory's tree (paths and contents). [algorithm] is a
     * MessageDigest name (MD5, SHA-1, SHA-256, SHA-512) or `fingerprint`, as
     * [hydraulic.utils.hashing.fingerprint] gives it.
     */
    fun hash(path: Path, algorithm: String): String {
        local("hash")
        if (algorithm.equals("fingerprint", ignoreCase = true)) return path(path).fingerprint()
        val digest = MessageDigest.getInstance(algorithm)
        val root = path(path)
        fun add(file: Path) = Files.newInputStream(file).use { input ->
            val buffer = ByteArray(65536)
            while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) }
        }
        if (Files.isDirectory(root)) {
            for (e in walkTree(root, true)) {
                digest.update((e.relative + "\u0000" + e.kind + "\u0000").toByteArray())
                when (e.kind) {
                    EntryKind.FILE -> add(e.path)
                    EntryKind.SYMLINK -> digest.update(Files.readSymbolicLink(e.path).toString().toByteArray())
                    EntryKind.DIRECTORY -> {}
                }
            }
        } else add(root)
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun sha256(path: Path): String = hash(path, "SHA-256")

    fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    // ---- Archives ----

    /** Zips [from] (a directory's contents, or a file) into the file [to]. */
    fun zip(from: Path, to: Path): Path {
        local("zip")
        val dest = path(to)
        log { "zip $from $dest" }
        Archives.writeZip(path(from), dest, true, symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW)
        return dest
    }

    /** Writes [from] (a directory's contents, or a file) to the tarball [to], compressed as its name says (.tar, .tar.gz, .tar.xz, .tar.bz2), with [tarOptions]. */
    fun tar(from: Path, to: Path): Path {
        local("tar")
        val dest = path(to)
        log { "tar $from $dest" }
        Archives.writeTar(path(from), dest, true, symLinkFollowing == SymlinkFollowing.NEVER_FOLLOW,
            Archives.TarOwnership(tarOptions.userID, tarOptions.groupID, tarOptions.userName, tarOptions.groupName, tarOptions.mtime))
        return dest
    }

    /** Unpacks a zip or tar archive into [to], dropping a single top directory if [ExtractOptions.skipSingleRoot]. */
    fun extract(archive: Path, to: Path = dir()): Path {
        local("extract")
        val src = path(archive)
        val dest = path(to)
        log { "extract $src $dest" }
        val message = "Extracting ${src.fileName}"
        progressTracker.report(ProgressReport.createIndeterminate(message))
        Archives.extract(src, dest, extractOptions.skipSingleRoot, null, copyOptions.remapSpec)
        progressTracker.report(ProgressReport.create(message, 1, 1))
        return dest
    }

    fun unzip(zip: Path, to: Path = dir()): Path = extract(zip, to)

    // ---- HTTP ----

    private fun httpClient(): HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(wgetOptions.connectTimeoutSeconds.toLong()))
        .build()

    /** GETs [url] as a string, whatever the status code. */
    fun stringGET(url: String): HttpResponse<String> = stringGET(URI(url))
    fun stringGET(url: URI): HttpResponse<String> {
        log { "GET $url" }
        return httpClient().send(HttpRequest.newBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * Downloads [url] to [dest], or into the current directory under the name the server gives (or the last part of
     * the final URL). Server errors and broken connections are retried up to [WgetOptions.maxRetries] times, reporting
     * [WaitingForRetryProgress] while waiting; other HTTP errors throw [HttpException] at once.
     */
    fun wget(url: String): Path = wget(URI(url), null)
    fun wget(url: URI, dest: Path? = null): Path {
        local("wget")
        log { "wget $url" }
        var attempt = 0
        while (true) {
            try {
                return download(url, dest)
            } catch (e: IOException) {
                if ((e is HttpException && e.statusCode < 500) || attempt >= wgetOptions.maxRetries) throw e
                val waitMillis = min(1000L shl min(attempt, 5), 30_000L)
                Logger.debug { "Download of $url failed (${e.message}), retrying in $waitMillis msec" }
                val message = "Waiting to retry download of $url"
                progressTracker.report(WaitingForRetryProgress(message, waitMillis, 0))
                Thread.sleep(waitMillis)
                progressTracker.report(WaitingForRetryProgress(message, waitMillis, waitMillis))
                attempt++
            }
        }
    }

    private fun download(url: URI, dest: Path?): Path {
        val response = httpClient().send(HttpRequest.newBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
        val status = response.statusCode()
        if (status >= 400) {
            response.body().close()
            throw HttpException(status, url, "HTTP status $status when downloading $url")
        }
        val name = response.headers().firstValue("Content-Disposition").orElse(null)
            ?.let { Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: response.uri().path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
            ?: "download"
        val target = path(dest ?: Paths.get(URLDecoder.decode(name, Charsets.UTF_8).substringAfterLast('/')))
        Files.createDirectories(target.parent)
        val part = target.resolveSibling(target.fileName.toString() + ".part-" + Thread.currentThread().id)
        val length = response.headers().firstValueAsLong("Content-Length").orElse(-1)
        val report = ProgressReport.create("Downloading ${target.fileName}", length, 0, ProgressReport.Units.BYTES)
        try {
            withProgress(response.body(), progressTracker, report).use { input -> Files.newOutputStream(part).use { input.transferTo(it) } }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(part)
        }
        return target
    }

    // ---- Running programs ----

    /** The files on [PATH] (or, for a name with a slash, relative to the current directory) that would run the first word of [command]. */
    fun which(command: String): List<Path> = tokenize(command).firstOrNull()?.let { lookUp(it.text) } ?: listOf()

    private fun lookUp(program: String): List<Path> {
        if ('/' in program || '\\' in program) return listOf(path(program)).filter { Files.isExecutable(it) }
        return PATH.map { it.resolve(program) }.filter { Files.isRegularFile(it) && Files.isExecutable(it) }.map { it.toAbsolutePath() }
    }

    /**
     * Runs [command] in the current directory. Each line is a command; words are split as a POSIX shell would, with
     * quotes, and unquoted globs are expanded. Redirections, which may repeat: `>file`, `>log:LEVEL`, `>System.out`,
     * `>System.err`, `>arg:N` (adds the lines to the N-th of [args], a collection), `>return:string` and
     * `>return:lines` (the result), each with `2>` for standard error. Output not redirected is logged at debug
     * level. A non-zero exit code throws [SubprocessFailed]. Returns the last line's `>return:` result, else null.
     */
    operator fun invoke(command: String, vararg args: Any?): Any? {
        var result: Any? = null
        for (line in command.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val words = tokenize(line)
            val redirects = words.mapNotNull { parseRedirect(it) }
            val argv = words.filter { parseRedirect(it) == null }
            require(argv.isNotEmpty()) { "No program in command: $line" }
            log { "$ $line" }
            result = if (remote != null) {
                val remoteCommand = "cd ${shellQuote(cwd.toString())} && " + argv.joinToString(" ") { if (it.quoted) shellQuote(it.text) else it.text }
                runProcess(remote.sshArgs() + remoteCommand, line, redirects, args, true)
            } else {
                runProcess(expand(argv), line, redirects, args, false)
            }
        }
        return result
    }

    /** Runs [command] as [invoke] does and returns its standard output: as lines if [T] is a list, else as a string. */
    @JvmName("invokeForOutput")
    inline operator fun <reified T> invoke(command: String, vararg args: Any?): T {
        val asLines = List::class.java.isAssignableFrom(T::class.java)
        return invoke(command.trimEnd() + if (asLines) " >return:lines" else " >return:string", *args) as T
    }

    private fun expand(words: List<Word>): List<String> {
        val out = ArrayList<String>()
        for ((i, w) in words.withIndex()) {
            when {
                i == 0 && '/' in w.text -> out += path(w.text).toString()
                i == 0 -> out += lookUp(w.text).firstOrNull()?.toString() ?: w.text
                !w.quoted && w.text.any { it == '*' || it == '?' } -> out += ls(w.text)
                    .filter { !it.fileName.toString().startsWith(".") || w.text.substringAfterLast('/').startsWith(".") }
                    .map { if (Paths.get(w.text).isAbsolute) it.toString() else cwd.relativize(it).toString() }
                    .ifEmpty { listOf(w.text) }
                else -> out += w.text
            }
        }
        return out
    }

    private fun ssh(command: String, warn: Boolean = true): Any? = runProcess(remote!!.sshArgs() + command, command, listOf(), arrayOf(), true, warn)

    private fun runProcess(argv: List<String>, display: String, redirects: List<Redirect>, args: Array<out Any?>, viaSsh: Boolean, warn: Boolean = true): Any? {
        val pb = ProcessBuilder(argv)
        if (remote == null) pb.directory(cwd.toFile())
        pb.environment()["PATH"] = PATH.joinToString(java.io.File.pathSeparator)
        pb.redirectInput(ProcessBuilder.Redirect.from(if (java.io.File("/dev/null").exists()) java.io.File("/dev/null") else java.io.File("NUL")))
        val process = try {
            pb.start()
        } catch (e: IOException) {
            throw SubprocessFailed(display, 127, e.message ?: "Could not start ${argv.first()}")
        }
        val tail = ArrayDeque<String>()
        val returned = ArrayList<String>()
        var returnKind: String? = null
        val writers = ConcurrentHashMap<String, BufferedWriter>()

        fun sinksFor(stderr: Boolean): List<(String) -> Unit> {
            val chosen = redirects.filter { it.stderr == stderr }.ifEmpty { listOf(Redirect(stderr, "log:debug")) }
            return chosen.map { r ->
                val t = r.target
                when {
                    t.startsWith("log:") -> when (t.removePrefix("log:").lowercase()) {
                        "trace" -> { line: String -> Logger.trace(line) }
                        "info" -> { line: String -> Logger.info(line) }
                        "warn", "warning" -> { line: String -> Logger.warn(line) }
                        "error" -> { line: String -> Logger.error(line) }
                        else -> { line: String -> Logger.debug(line) }
                    }
                    t == "System.out" -> { line: String -> synchronized(System.out) { (System.out as PrintStream).println(line) } }
                    t == "System.err" -> { line: String -> synchronized(System.err) { System.err.println(line) } }
                    t.startsWith("arg:") -> {
                        @Suppress("UNCHECKED_CAST")
                        val target = args[t.removePrefix("arg:").toInt() - 1] as MutableCollection<String>
                        val sink = { line: String -> synchronized(target) { target.add(line) }; Unit }
                        sink
                    }
                    t.startsWith("return:") -> {
                        returnKind = t.removePrefix("return:")
                        val sink = { line: String -> synchronized(returned) { returned.add(line) }; Unit }
                        sink
                    }
                    else -> {
                        val file = path(t)
                        val writer = writers.getOrPut(t) { Files.createDirectories(file.parent); Files.newBufferedWriter(file) }
                        val sink = { line: String -> synchronized(writer) { writer.write(line); writer.newLine() } }
                        sink
                    }
                }
            }
        }

        fun pump(stream: java.io.InputStream, sinks: List<(String) -> Unit>) {
            stream.bufferedReader().forEachLine { line ->
                synchronized(tail) { tail.addLast(line); if (tail.size > 200) tail.removeFirst() }
                for (sink in sinks) sink(line)
            }
        }

        val errSinks = sinksFor(true)
        val errThread = Thread { pump(process.errorStream, errSinks) }.apply { isDaemon = true; start() }
        pump(process.inputStream, sinksFor(false))
        errThread.join()
        val code = process.waitFor()
        writers.values.forEach { it.close() }
        val output = synchronized(tail) { tail.joinToString("\n") }
        if (viaSsh && remote != null) {
            if (code == 255 && !remote.loggedIn) throw ShellLoginFailedException("Could not log in to ${remote.host}: $output")
            remote.loggedIn = true
        }
        if (code != 0) {
            if (warn && runOptions.logWarningOnFailure) Logger.warn { "Command failed with exit code $code: $display\n$output" }
            throw SubprocessFailed(display, code, output)
        }
        return when (returnKind) {
            "string" -> returned.joinToString("\n").trimEnd()
            "lines" -> returned.toList()
            else -> null
        }
    }

    /** Runs [block] with a new shell in the same directory with the same settings, closed afterwards. */
    inline fun <R> subshell(block: (Shell) -> R): R = copyForSubshell().use(block)

    @PublishedApi
    internal fun copyForSubshell(): Shell = Shell(cwd, remote).also {
        it.loggingLevel = loggingLevel
        it.PATH = PATH
        it.progressTracker = progressTracker
        it.symLinkFollowing = symLinkFollowing
        it.runOptions.logWarningOnFailure = runOptions.logWarningOnFailure
        it.wgetOptions.maxRetries = wgetOptions.maxRetries
        it.wgetOptions.connectTimeoutSeconds = wgetOptions.connectTimeoutSeconds
        it.extractOptions.skipSingleRoot = extractOptions.skipSingleRoot
        it.copyOptions.remapSpec = copyOptions.remapSpec
    }

    // ---- Marks ----

    private fun markFile(dir: Path, name: String) = dir.resolve(".$name.mark")

    private fun snapshot(dir: Path, type: MarkType, followSymlinks: Boolean): String {
        val ownMarks = Regex("^\\.[^/]*\\.mark$")
        return walkTree(dir, !followSymlinks).filter { !ownMarks.matches(it.relative) }.joinToString("\n") { e ->
            val detail = when {
                e.kind != EntryKind.FILE -> e.kind.name
                type == MarkType.CONTENTS -> hash(e.path, "SHA-256")
                else -> "${Files.size(e.path)} ${Files.getLastModifiedTime(e.path).toMillis()}"
            }
            "${e.relative}\t$detail"
        }
    }

    /** Records the state of the directory [path] under [name], to be compared later by [modifiedSinceMark]. */
    fun mark(path: String, name: String, type: MarkType) = mark(Paths.get(path), name, type)
    fun mark(path: Path, name: String, type: MarkType) {
        local("mark")
        val dir = path(path)
        Files.writeString(markFile(dir, name), type.name + "\n" + snapshot(dir, type, false))
    }

    fun marked(path: Path, name: String): Boolean {
        local("marked")
        return Files.exists(markFile(path(path), name))
    }

    /** Whether anything under [path] was added, removed or changed since [mark] was called with [name]. */
    fun modifiedSinceMark(path: Path, name: String, followSymlinks: Boolean): Boolean {
        local("modifiedSinceMark")
        val dir = path(path)
        val recorded = runCatching { Files.readString(markFile(dir, name)) }.getOrNull() ?: return true
        val type = MarkType.valueOf(recorded.substringBefore('\n'))
        return recorded.substringAfter('\n', "") != snapshot(dir, type, followSymlinks)
    }

    /** Deletes the directories made by [mktmp]. */
    override fun close() {
        val toDelete = synchronized(temporaries) { temporaries.toList().also { temporaries.clear() } }
        for (t in toDelete) runCatching { rmLocal(t) }.onFailure { Logger.warn(it) { "Could not delete $t" } }
    }

    override fun toString() = if (remote != null) "Shell(${remote.host}:$cwd)" else "Shell($cwd)"

    companion object {
        /** A shell whose current directory is [dir] (made if missing). */
        @JvmStatic
        fun at(dir: Path): Shell = Shell(Files.createDirectories(dir.toAbsolutePath().normalize()), null)

        /** A shell at a local directory, a `file:` URL, or another machine as `ssh://[user@]host[:port][/dir]` or `sftp://…`. */
        @JvmStatic
        fun at(location: String): Shell {
            val l = location.trim()
            return when {
                l.startsWith("ssh://") || l.startsWith("sftp://") -> {
                    val uri = URI(l)
                    val host = (uri.userInfo?.let { "$it@" } ?: "") + (uri.host ?: throw IllegalArgumentException("No host in $location"))
                    val dir = uri.path?.takeIf { it.isNotEmpty() && it != "/" }?.let { Paths.get(it) } ?: Paths.get(".")
                    Shell(dir, Remote(host, uri.port.takeIf { it > 0 }))
                }
                l.startsWith("file:") -> at(Paths.get(URI(l)))
                else -> at(Paths.get(l))
            }
        }
    }
}
