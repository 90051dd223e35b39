/*
 * Produces a Sparkle-style binary delta that turns a source directory tree into a destination
 * tree. Both trees are first hashed by hashTree, whose visitor also records each entry's path and
 * hash. createDeltaImpl compares the two resulting maps into a list of path-to-Command pairs, and
 * runs bsdiff for larger changed files in parallel through deltaCompress. The output is a short
 * uncompressed header followed by an XZ stream. That stream holds the version, both tree hashes,
 * the NUL-terminated path list, each command's code and parameters, an end marker, and then each
 * command's blob in the same order.
 */
package hydraulic.conveyor.mac

import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.ProgressGenerators
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import io.sigpipe.jbsdiff.Diff
import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.io.path.Path
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.io.FileUtils
import org.apache.poi.util.LittleEndianOutputStream
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Logger

/**
 * Compression defaults to LZMA and the init block rejects anything else, so the other enum entries
 * serve only as possible header values.
 */
class SparkleDeltaGenerator(private val compression: Compression = Compression.LZMA) {
    /**
     * An entry's mode and level are each written as a single byte after the magic in the delta
     * header; for the LZMA default that is 2, then 6.
     */
    enum class Compression(val mode: Int, val level: Int) {
        None(0, 0),
        Bzip2(1, 9),
        LZMA(2, 6),
        LZFSE(3, 0),
        LZ4(4, 0),
        ZLIB(5, 4)
    }

    init {
        check(compression == Compression.LZMA) { "Currently only Sparkle's default compression is supported." }
    }

    companion object {
        /**
         * Magic bytes that start every delta file, written before compression begins.
         */
        private val sparkleDeltaMagic = "spk!".toByteArray()
        /**
         * Written as the first four bytes inside the compressed stream.
         */
        private val encodedVersion = byteArrayOf(3, 0, 1, 0)
        private const val sha1HashSize = 20
        /**
         * Reported for every symlink instead of its real permissions; octal 755.
         */
        private const val DEFAULT_SYMLINK_PERMISSIONS: UShort = 0b111101101u // rwxr-xr-x
        /**
         * Changed regular files smaller than this many bytes are stored whole instead of diffed.
         */
        private const val MIN_FILE_SIZE_FOR_CREATING_DELTA = 4096

        /**
         * Maps the POSIX permission set to the nine-bit mode, with the owner bits highest.
         * Example: OWNER_READ, OWNER_WRITE, GROUP_READ and OTHERS_READ give 0b110100100, which is
         * octal 644. Symlinks skip the shell query and get the fixed 755 value. A new Shell is
         * opened and closed on each call.
         */
        private fun permissionsAsBits(path: Path): UShort {
            return Shell.at(Path(".")).use { shell ->
                if (path.isSymbolicLink())
                    return@use DEFAULT_SYMLINK_PERMISSIONS

                var bits = 0
                for (p in shell.getPermissions(path)) {
                    bits = bits or when (p) {
                        PosixFilePermission.OWNER_READ -> 0b100000000
                        PosixFilePermission.OWNER_WRITE -> 0b010000000
                        PosixFilePermission.OWNER_EXECUTE -> 0b001000000
                        PosixFilePermission.GROUP_READ -> 0b000100000
                        PosixFilePermission.GROUP_WRITE -> 0b000010000
                        PosixFilePermission.GROUP_EXECUTE -> 0b000001000
                        PosixFilePermission.OTHERS_READ -> 0b000000100
                        PosixFilePermission.OTHERS_WRITE -> 0b000000010
                        PosixFilePermission.OTHERS_EXECUTE -> 0b000000001
                        else -> 0
                    }
                }

                // Fits in a UShort because at most the nine low bits are set.
                bits.toUShort()
            }
        }

        @VisibleForTesting
        fun interface HashTreeVisitor {
            fun visit(relativePath: String, originalPath: Path, hash: ByteArray)
        }

        /**
         * Adds the file-type bits to the permission bits; for example, a regular file with 644
         * becomes octal 100644. Anything that is not a directory, symlink or regular file fails
         * the check. Used for Extract commands and for permission changes attached to binary
         * diffs.
         */
        private fun unixMode(path: Path): UShort {
            val bits = permissionsAsBits(path)
            // File type bits: S_IFDIR, S_IFLNK, S_IFREG.
            return bits or when {
                path.isDirectory(LinkOption.NOFOLLOW_LINKS) -> 0b0100000000000000.toUShort()
                path.isSymbolicLink() -> 0b1010000000000000.toUShort()
                else -> {
                    check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { unreachable() }
                    0b1000000000000000.toUShort()
                }
            }
        }

        /**
         * Type code folded into each entry of the tree hash; it uses the same three-way
         * classification as unixMode and does not follow links.
         */
        private fun fileType(path: Path): Short =
            when {
                path.isDirectory(LinkOption.NOFOLLOW_LINKS) -> 1
                path.isSymbolicLink() -> 12
                else -> {
                    check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { unreachable() }
                    8
                }
            }

        /**
         * Directories hash to a fixed 20-byte pattern of 0xDD, so they contribute only through
         * their path, type and permissions. Symlinks digest their normalized target string, not
         * the file it points to; regular files digest their contents.
         */
        private fun hashFile(path: Path): ByteArray {
            return when {
                path.isDirectory(LinkOption.NOFOLLOW_LINKS) -> ByteArray(sha1HashSize) { 0xDD.toByte() }
                path.isSymbolicLink() -> path.readSymbolicLink().normalizeForHFSPlus().digestToByteArray("SHA-1")
                else -> {
                    check(path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) { unreachable() }
                    path.digestToByteArray("SHA-1")
                }
            }
        }

        /**
         * Builds one SHA-1 over the whole tree, so a change to any entry's content, link target,
         * path, type or permissions changes the result. Entries are sorted before hashing, which
         * makes the digest independent of walk order. Because the separator becomes NUL, /a/b
         * sorts before /a-b. The whole walk is collected into a list first so it can be sorted and
         * reported with progress.
         */
        @VisibleForTesting
        fun hashTree(root: Path, progress: ProgressReport.Tracker? = null, message: String? = null,
                     visitor: HashTreeVisitor = HashTreeVisitor { _, _, _ -> }
        ): ByteArray {
            // Bytes are only fed to the digest; the null stream discards them. The little-endian
            // wrapper writes each of the two shorts per entry low byte first.
            DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-1")).use { digestOut ->
                LittleEndianOutputStream(digestOut).use { leOut ->
                    Shell.at(root).use { shell ->
                        val walk = Files.walk(shell.dir()).use { stream ->  stream.toList() }
                        // Path separators are mapped to NUL so that they sort before any other character.
                        ProgressGenerators.forEachWithProgress(walk.sortedWith(compareBy { it.normalizeForHFSPlus().replace("/", "\u0000") }), progress, message) { path ->
                            if (path == root) return@forEachWithProgress
                            // Other file kinds are skipped, so they neither affect the hash nor
                            // reach the visitor, and the later type checks never see them.
                            if (path.isDirectory(LinkOption.NOFOLLOW_LINKS) || path.isSymbolicLink() || path.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                                // Each entry contributes its hash, relative path, file type and permission bits.
                                val fileHash = hashFile(path)
                                leOut.write(fileHash)
                                // Relative paths always start with a slash; for example,
                                // root/Contents/Info.plist becomes /Contents/Info.plist. These
                                // strings are the map keys in createDeltaImpl and the entries of
                                // the written path list.
                                val relativePath = "/${path.relativeTo(root).normalizeForHFSPlus()}"
                                // The path is written with no terminator or length prefix,
                                // directly followed by the type short.
                                leOut.write(relativePath.toByteArray())
                                leOut.writeShort(fileType(path).toInt())
                                leOut.writeShort(permissionsAsBits(path).toInt())
                                visitor.visit(relativePath, path, fileHash)
                            }
                        }
                    }
                    // Taken after every entry has been written; the enclosing use blocks close the
                    // streams only afterwards.
                    return digestOut.messageDigest.digest()
                }
            }
        }
    }

    /**
     * Octal form of a mode for log messages; for example, 420 prints as 644.
     */
    private val UShort.octal: String
        get() = Integer.toOctalString(toInt())

    /**
     * Writes the delta from src to dest into the output file. The buffered stream is closed by use
     * even if generation throws.
     */
    fun createDelta(
        src: Path,
        dest: Path,
        output: Path,
        progress: ProgressReport.Tracker? = null,
        title: String = "",
    ) {
        Files.newOutputStream(output).buffered().use { output ->
            createDeltaImpl(src, dest, output, progress, title)
        }
    }

    /**
     * The steps run strictly in this order: header, tree hashes, command list, awaiting diffs,
     * path list, command records, end marker, blobs. This order is the layout of the written
     * delta.
     */
    private fun createDeltaImpl(
        src: Path,
        dest: Path,
        output: OutputStream,
        progress: ProgressReport.Tracker?,
        title: String,
    ) {
        Shell.at(Path(".")).use { shell ->
            val tmp = shell.mktmp()

            LittleEndianOutputStream(output).use { os ->
                os.write(sparkleDeltaMagic)
                // Mode and level go out uncompressed, before the XZ stream starts.
                os.write(compression.mode)
                os.write(compression.level)
                // Everything after the header is XZ-compressed; closing this stream at the end of
                // the block finishes the compressed data.
                LittleEndianOutputStream(XZCompressorOutputStream(os)).use { out ->
                    out.write(encodedVersion)
                    // Sorted in String order, so removals and the destination walk run in path
                    // order, and a directory's key precedes the keys of its contents.
                    val sourceMap = LinkedHashMap<String, Path>().toSortedMap()
                    // Used only for lookups, so insertion order does not matter here.
                    val sourceHashes = LinkedHashMap<String, ByteArray>()
                    val sourceHash = hashTree(src, progress, title + "Computing hash of source tree", object: HashTreeVisitor {
                        override fun visit(relativePath: String, originalPath: Path, hash: ByteArray) {
                            sourceMap[relativePath] = originalPath
                            sourceHashes[relativePath] = hash
                        }
                    })
                    val destMap = LinkedHashMap<String, Path>().toSortedMap()
                    val destHashes = LinkedHashMap<String, ByteArray>()
                    val destHash = hashTree(dest, progress, title + "Computing hash of destination tree", object: HashTreeVisitor {
                        override fun visit(relativePath: String, originalPath: Path, hash: ByteArray) {
                            destMap[relativePath] = originalPath
                            destHashes[relativePath] = hash
                        }
                    })
                    // Both 20-byte tree hashes follow the version bytes.
                    out.write(sourceHash)
                    out.write(destHash)
                    Logger.trace { "Source hash: ${sourceHash.toHexString()}" }
                    Logger.trace { "Destination hash: ${destHash.toHexString()}" }
                    // Pairs of relative path and command; the pair order becomes both the
                    // path-list order and the command order.
                    val commands = mutableListOf<Pair<String, Command>>()
                    // Removals
                    for (path in sourceMap.keys - destMap.keys) {
                        Logger.trace { "Deleting: $path" }
                        // The set difference keeps sourceMap's sorted order, so a removed
                        // directory's Delete comes before those of its contents.
                        commands += path to Command.Delete
                    }
                    // Additions / Changes
                    val changes = mutableListOf<CompletableFuture<Pair<String, Command>>>()
                    // Walks the destination in sorted order. Each path gets at most one
                    // synchronous command here or one diff future, or nothing when unchanged.
                    for ((path, file) in destMap) {
                        Logger.trace { "Processing: $path" }
                        val oldFile = sourceMap[path]
                        // Present only in the destination, so it is extracted whole, whatever its
                        // type.
                        if (oldFile == null) {
                            Logger.trace { "Adding: $path" }
                            commands += path to Command.Extract(file)
                        } else {
                            if (file.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                // Directory - if old wasn't a directory, make it be.
                                if (!oldFile.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                                    Logger.trace { "Changing to directory: $path" }
                                    // Combined(Delete, Extract) carries code 1 or 2, which is 3,
                                    // followed by Extract's parameters and blob.
                                    commands += path to Command.Combined(Command.Delete, Command.Extract(file))
                                } else {
                                    // Directory to directory - is just a metadata operation.
                                    val mode = permissionsAsBits(file)
                                    val oldMode = permissionsAsBits(oldFile)
                                    if (mode != oldMode) {
                                        Logger.trace { "Changing directory permissions: $path (${oldMode.octal} -> ${mode.octal})" }
                                        commands += path to Command.ModifyPermissions(mode)
                                    } else {
                                        Logger.trace { "No changes in directory: $path" }
                                    }
                                }
                            } else if (file.isSymbolicLink())  {
                                // Symlink.
                                if (!oldFile.isSymbolicLink()) {
                                    // Old wasn't a symlink, need to delete it and replace.
                                    Logger.trace { "Changing to symlink: $path" }
                                    commands += path to Command.Combined(Command.Delete, Command.Extract(file))
                                    // Only a former directory can have had entries below this
                                    // path. Those commands are the Deletes from the removal pass,
                                    // because the walk does not follow links and the destination
                                    // has no entries under a symlink or file.
                                    if (oldFile.isDirectory(LinkOption.NOFOLLOW_LINKS))
                                        commands.removeIf {
                                            // drop commands for entries inside the replaced directory
                                            it.first.startsWith("$path/")
                                        }
                                } else {
                                    // Symlink to symlink - need to compare their targets to decide if changed.
                                    val target = file.readSymbolicLink().normalizeForHFSPlus()
                                    val oldTarget = oldFile.readSymbolicLink().normalizeForHFSPlus()
                                    if (target != oldTarget) {
                                        // Update symlink target.
                                        Logger.trace { "Updating symlink: $path (from: $oldTarget to $target)" }
                                        // Extract writes the new target and replaces the link as a
                                        // whole.
                                        commands += path to Command.Extract(file)
                                    } else if (Shell.at(Path(".")).use {
                                            it.setSymLinkFollowing(Shell.SymlinkFollowing.NEVER_FOLLOW)
                                            // Only symlinks with the default permissions whose permission set differs are fixed.
                                            it.getPermissionsAsString(file) == "rwxr-xr-x" && it.getPermissions(file) != it.getPermissions(oldFile)
                                        }) {
                                        Logger.trace { "Fixing symlink permissions: $path" }
                                        // Always the fixed 755 value, the same value
                                        // permissionsAsBits reports for a symlink.
                                        commands += path to Command.ModifyPermissions(DEFAULT_SYMLINK_PERMISSIONS)
                                    } else {
                                        Logger.trace { "No changes in symlink: $path" }
                                    }
                                }
                            } else {
                                // Regular file.
                                check(file.isRegularFile(LinkOption.NOFOLLOW_LINKS))
                                if (!oldFile.isRegularFile(LinkOption.NOFOLLOW_LINKS)) {
                                    // Old wasn't a regular file, need to delete it and replace.
                                    Logger.trace { "Changing to regular file: $path" }
                                    commands += path to Command.Combined(Command.Delete, Command.Extract(file))
                                    // Same cleanup as in the symlink case: drops the Deletes
                                    // queued for the former directory's contents.
                                    if (oldFile.isDirectory(LinkOption.NOFOLLOW_LINKS))
                                        commands.removeIf {
                                            // drop commands for entries inside the replaced directory
                                            it.first.startsWith("$path/")
                                        }
                                } else {
                                    // Regular file to regular file.
                                    val sourceSha = sourceHashes[path]
                                    val destSha = destHashes[path]
                                    // A byte-for-byte comparison is required in addition to equal
                                    // SHA-1 hashes before the file counts as unchanged.
                                    if (sourceSha.contentEquals(destSha) && FileUtils.contentEquals(file.toFile(), oldFile.toFile())) {
                                        // Permissions can still change even though the contents match
                                        val mode = permissionsAsBits(file)
                                        val oldMode = permissionsAsBits(oldFile)
                                        if (mode != oldMode) {
                                            Logger.trace { "Changing file permissions: $path (${oldMode.octal} -> ${mode.octal})" }
                                            commands += path to Command.ModifyPermissions(mode)
                                        } else {
                                            Logger.trace { "No changes in file: $path" }
                                        }
                                    } else if (Files.size(file) < MIN_FILE_SIZE_FOR_CREATING_DELTA) {
                                        // Update file content
                                        Logger.trace { "Updating regular file: $path" }
                                        commands += path to Command.Extract(file)
                                    } else {
                                        // Diff file content
                                        Logger.trace { "Diffing regular file: $path" }
                                        // Runs on the common fork-join pool. Each diff reads both
                                        // files fully into memory, so several large pairs can be
                                        // held at once.
                                        changes += CompletableFuture.supplyAsync {
                                            val diffStart = System.nanoTime()
                                            // The finally block logs the duration whether or not
                                            // the diff throws. A failure leaves the future as a
                                            // DeltaException.
                                            var diffCmd: Command = try {
                                                Command.BinaryDiff(deltaCompress(oldFile, file, tmp))
                                            } finally {
                                                val msec = (System.nanoTime() - diffStart) / 1000000
                                                Logger.debug { "Diffing ${file.fileName} [finished, took $msec msec]" }
                                            }
                                            // Diff permissions
                                            val mode = unixMode(file)
                                            val oldMode = unixMode(oldFile)
                                            if (mode != oldMode) {
                                                Logger.trace { "Changing diff file permissions: $path (${oldMode.octal} -> ${mode.octal})" }
                                                // The combined code is 4 or 8, which is 12. The
                                                // parameters are the mode short, then the patch
                                                // length; only the patch contributes a blob.
                                                diffCmd = Command.Combined(Command.ModifyPermissions(mode), diffCmd)
                                            }
                                            path to diffCmd
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Await completion of all the bsdiff futures (if any).
                    try {
                        // Futures are awaited after all synchronous commands, so every diff
                        // command lands after the deletes, extracts and permission changes in the
                        // list.
                        for (future in ProgressGenerators.withProgressTrackedFutures(changes, progress, title + "Computing binary diffs")) {
                            commands += try {
                                future.get()
                            } catch (e: ExecutionException) {
                                // Unwraps the failure so the catch below can see the
                                // DeltaException thrown by deltaCompress.
                                throw e.cause!!
                            }
                        }
                    } catch (e: DeltaException) {
                        // Only out-of-memory failures get the report and the user-facing error;
                        // any other cause is rethrown unwrapped.
                        if (e.cause is OutOfMemoryError) {
                            // The heap snapshot is inserted through its toString into the %s
                            // placeholder of the report.
                            val heapUsage = ManagementFactory.getMemoryMXBean().heapMemoryUsage
                            // Cast to the com.sun.management subtype to read total and free
                            // physical memory.
                            val osBean = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
                            val app = ConveyorApplication.app
                            val report = """
                                Out of memory whilst computing bsdiff between ${e.before} and ${e.after}
                                
                                Sizes:
                                - Before: ${Files.size(e.before) / 1024.0 / 1024.0} MB
                                - After: ${Files.size(e.after) / 1024.0 / 1024.0} MB
                                
                                Memory:
                                - Total: ${osBean.totalMemorySize / 1024.0 / 1024.0} MB
                                - Free: ${osBean.freeMemorySize / 1024.0 / 1024.0} MB
                                
                                Heap:
                                %s
                            """.trimIndent().format(heapUsage)
                            app.submitAsTelemetry(
                                    report,
                                    "Out of memory report for binary delta computation."
                            )
                            // Thrown only after the telemetry submission returns.
                            throw UserError("Out of memory when trying to compute a binary delta for ${e.after.fileName}. Try using a machine, VM or container with more system RAM.")
                        } else {
                            // Rethrows the underlying failure from deltaCompress without the
                            // DeltaException wrapper.
                            throw e.cause!!
                        }
                    }

                    // NUL-terminated list of the paths the commands apply to, in command order.
                    val (files, cmds) = commands.unzip()
                    // Each path's bytes followed by a NUL; for example, /a and /b/c give /a, NUL,
                    // /b/c, NUL, which is 8 bytes.
                    val pathList = files.fold(ByteArray(0)) { acc, file -> acc + file.toByteArray() + 0.toByte() }
                    // Length prefix is the byte count of the whole list, written as a
                    // little-endian long.
                    out.writeLong(pathList.size.toLong())
                    out.write(pathList)

                    // Summary for the info log only; it does not affect the output.
                    val builder = StringBuilder()
                    builder.appendLine("Writing delta update with ${cmds.size} commands.")
                    var totalBytes = 0L
                    for ((index, command) in cmds.withIndex()) {
                        // Records carry the code and parameters only; the blobs come after the end
                        // marker.
                        command.writeCommand(out)
                        // Running total of blob bytes. It counts diff patches and extracted
                        // contents, but not deletes or permission changes.
                        totalBytes += command.sizeInBytes
                        builder.appendLine("- ${command::class.simpleName} for ${files[index]}   ($totalBytes bytes so far)")
                        if (command is Command.Combined) {
                            for (nestedCommand in command.commands) {
                                // One line per nested command, each repeating the running total.
                                builder.appendLine("- Combination command for ${files[index]}   ($totalBytes bytes so far)")
                                builder.appendLine("    - ${nestedCommand::class.simpleName}")
                            }
                        }
                    }
                    Logger.info { builder.toString() }
                    // Code 0 with no parameters ends the command list.
                    Command.EndMarker.writeCommand(out)
                    // Blobs are written in the same order as the records above; commands without a
                    // blob write nothing.
                    for (command in cmds) {
                        command.writeBlob(out)
                    }
                }
            }
        }
    }

    /**
     * The code is a bit flag per kind: 1 Delete, 2 Extract, 4 ModifyPermissions, 8 BinaryDiff, and
     * 0 for the end marker. Each command is written twice: writeCommand during the record pass and
     * writeBlob during the blob pass.
     */
    private sealed class Command(
        val code: Byte
    ) {
        /**
         * Bytes this command adds to the blob section; 0 for kinds that have no blob.
         */
        open val sizeInBytes: Long = 0

        fun writeCommand(output: LittleEndianOutputStream) {
            output.writeByte(code.toInt())
            writeParameters(output)
        }

        protected open fun writeParameters(output: LittleEndianOutputStream) {
        }

        open fun writeBlob(output: LittleEndianOutputStream) {
        }

        /**
         * The code is the OR of the nested codes. Parameters and blobs are written in nested
         * order, so the constructor's argument order is the order the reader sees. The nested
         * commands' own codes are not written.
         */
        class Combined(vararg val commands: Command): Command(commands.fold(0) { acc, c -> acc or c.code.toInt() }.toByte()) {
            override fun writeParameters(output: LittleEndianOutputStream) {
                for (command in commands) {
                    command.writeParameters(output)
                }
            }

            override fun writeBlob(output: LittleEndianOutputStream) {
                for (command in commands) {
                    command.writeBlob(output)
                }
            }

            // For example, Delete plus Extract of a 5000-byte file gives 5000.
            override val sizeInBytes: Long
                get() = commands.sumOf { it.sizeInBytes }
        }

        class BinaryDiff(private val patch: Path): Command(8) {
            /**
             * Read once when the command is created, so the patch file must already be complete at
             * that point.
             */
            override val sizeInBytes: Long = Files.size(patch)

            override fun writeParameters(output: LittleEndianOutputStream) {
                // Patch length as a little-endian long; the blob that follows has exactly this
                // many bytes.
                output.writeLong(sizeInBytes)
            }

            override fun writeBlob(output: LittleEndianOutputStream) {
                patch.inputStream().use {
                    it.fasterTransferTo(output)
                }
            }
        }

        object EndMarker: Command(0)
        object Delete: Command(1)

        class Extract(private val path: Path): Command(2) {
            /**
             * The mode is captured when the command is created, while the size and blob are read
             * from disk at write time.
             */
            private val mode = unixMode(path)

            /**
             * Matches the blob length: the target string's bytes for a symlink, the file size for
             * a regular file, and nothing for a directory.
             */
            override val sizeInBytes: Long
                get() = when {
                    path.isSymbolicLink() -> path.readSymbolicLink().normalizeForHFSPlus().toByteArray().size.toLong()
                    path.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> path.fileSize()
                    else -> 0
                }

            /**
             * Layout: the mode as a short, then a short target length for symlinks or a long file
             * size for regular files. Directories write only the mode.
             */
            override fun writeParameters(output: LittleEndianOutputStream) {
                output.writeShort(mode.toInt())
                when {
                    path.isSymbolicLink() -> {
                        val target = path.readSymbolicLink().normalizeForHFSPlus()
                        output.writeShort(target.toByteArray().size)
                    }
                    path.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> {
                        output.writeLong(path.fileSize())
                    }
                }
            }

            /**
             * Streams the contents of regular files; the byte count must equal the size written in
             * the parameters.
             */
            override fun writeBlob(output: LittleEndianOutputStream) {
                when {
                    path.isSymbolicLink() -> {
                        val target = path.readSymbolicLink().normalizeForHFSPlus()
                        output.write(target.toByteArray())
                    }
                    path.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> {
                        path.inputStream().use {
                            it.fasterTransferTo(output)
                        }
                    }
                }
            }
        }

        /**
         * Writes the mode as one short and has no blob.
         */
        class ModifyPermissions(private val permissions: UShort): Command(4) {
            override fun writeParameters(output: LittleEndianOutputStream) {
                output.writeShort(permissions.toInt())
            }
        }
    }

    /**
     * Carries the file pair so the out-of-memory report can name and size both files.
     */
    private class DeltaException(val before: Path, val after: Path,
                                 cause: Throwable
    )
        : Exception("Failed to generate delta for ${before.fileName}", cause)

    /**
     * Writes a bsdiff patch that turns before into after, into a new temp file under tmpDir, and
     * returns its path. Both files are read fully into memory first, and each read is timed for
     * trace logging. Any Throwable, including OutOfMemoryError, is rethrown as a DeltaException
     * that keeps the cause.
     */
    private fun deltaCompress(before: Path, after: Path, tmpDir: Path): Path {
        try {
            val output = Files.createTempFile(tmpDir, "tmp", ".delta")
            val oldStart = System.nanoTime()
            val oldData = try {
                before.readBytes()
            } finally {
                val msec = (System.nanoTime() - oldStart) / 1000000
                Logger.trace { "Reading previous version of ${after.fileName} [finished, took $msec msec]" }
            }
            val newStart = System.nanoTime()
            val newData = try {
                after.readBytes()
            } finally {
                val msec = (System.nanoTime() - newStart) / 1000000
                Logger.trace { "Reading new version of ${after.fileName} [finished, took $msec msec]" }
            }
            // The buffered stream is closed before returning, so the patch is complete when
            // BinaryDiff reads its size.
            output.outputStream().buffered().use {
                Diff.diff(oldData, newData, it)
            }
            return output
        } catch (e: Throwable) {
            throw DeltaException(before, after, e)
        }
    }
}
