package hydraulic.conveyor.win

import com.typesafe.config.Config
import com.typesafe.config.ConfigUtil
import dev.progress4j.api.ProgressReport
import dev.progress4j.utils.IgnoreProgress
import hydraulic.conveyor.app.xmlEscape
import hydraulic.conveyor.win.signing.InternalWindowsSigner
import net.jsign.asn1.authenticode.SpcSipInfo
import net.jsign.asn1.authenticode.SpcUuid
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.DigestInfo
import org.bouncycastle.cms.CMSSignedData
import org.tinylog.kotlin.Logger
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Writes an MSIX package: a zip of the files under [root] plus [additionalFilesForRoot], the [manifest] as
 * `AppxManifest.xml`, the block map (`AppxBlockMap.xml`: the SHA-256 of every 64 KiB block of every file), the content
 * types (`[Content_Types].xml`, by file extension, see [setMimeMap]) and, when a signer is set, the Authenticode
 * signature (`AppxSignature.p7x`, the last file).
 *
 * Files are deflated one block at a time, each block ending with a full flush, so that every block can be inflated
 * on its own as the block map requires. Names in the zip are OPC part names (percent-encoded), names in the block
 * map are the plain paths with backslashes.
 */
class MSIXBuilder(private val root: Path) {
    /** A file to put into the package as [name], a path relative to the package root with '/' separators. */
    data class FileEntry(val path: Path, val name: String = path.fileName.toString())

    /** The contents of `AppxManifest.xml`. */
    lateinit var manifest: String

    /** Files to add besides those under the root directory, e.g. logos and `resources.pri`. They win over root files of the same name. */
    val additionalFilesForRoot = mutableListOf<FileEntry>()

    private var signer: InternalWindowsSigner? = null
    private val mimeTypes = TreeMap<String, String>()
    private var progress: ProgressReport.Tracker = IgnoreProgress.INSTANCE

    /** Signs the package with [signer]; without one the package is left unsigned. */
    fun setSigner(signer: InternalWindowsSigner) {
        this.signer = signer
    }

    /** Sets the MIME types of file extensions (keys without the dot) used in `[Content_Types].xml`. */
    fun setMimeMap(mimeMap: Config) {
        // Replaces any earlier map instead of merging with it.
        mimeTypes.clear()
        for ((key, value) in mimeMap.entrySet())
            // Keys are rejoined with dots, stripped of a leading dot and lowercased, so PNG and
            // ".png" both become "png", matching the lowercase extensions looked up in
            // renderContentTypes.
            mimeTypes[ConfigUtil.splitPath(key).joinToString(".").removePrefix(".").lowercase(Locale.ROOT)] = value.unwrapped().toString()
    }

    fun setProgress(tracker: ProgressReport.Tracker) {
        progress = tracker
    }

    /** Writes the package to [output], which mustn't exist yet. */
    fun build(output: Path) {
        val files = LinkedHashMap<String, FileEntry>()
        Files.walk(root).use { stream ->
            stream.filter { Files.isRegularFile(it) }.sorted().forEach { path ->
                val name = root.relativize(path).joinToString("/")
                // Keyed by lowercase name, so paths differing only in case count as one part and
                // the one that sorts last replaces the other. The name itself keeps its case and
                // uses '/' on every OS.
                files[name.lowercase(Locale.ROOT)] = FileEntry(path, name)
            }
        }
        for (entry in additionalFilesForRoot) {
            // Removing first moves the entry to the end of the map, so extra files follow the root
            // files in the zip rather than taking a replaced file's place.
            files.remove(entry.name.lowercase(Locale.ROOT))
            files[entry.name.lowercase(Locale.ROOT)] = entry
        }
        for (reserved in listOf(MANIFEST, BLOCK_MAP, CONTENT_TYPES, SIGNATURE))
            // Checked case-insensitively, as these names are written by the builder itself.
            require(reserved.lowercase(Locale.ROOT) !in files) { "The package may not contain a file called $reserved" }

        val manifestBytes = manifest.toByteArray(Charsets.UTF_8)
        // Only payload files and the manifest count towards progress; the block map, content types
        // and signature are untracked.
        val totalBytes = files.values.sumOf { Files.size(it.path) } + manifestBytes.size
        val progressMessage = "Creating ${output.fileName}"
        var doneBytes = 0L
        progress.report(ProgressReport.create(progressMessage, totalBytes, 0, ProgressReport.Units.BYTES))

        // CREATE_NEW fails if output exists. READ is needed to hash the written bytes back before
        // signing.
        FileChannel.open(output, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE).use { channel ->
            val zip = ZipWriter(channel)
            val blockMap = StringBuilder()
            blockMap.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
            blockMap.append("<BlockMap xmlns=\"http://schemas.microsoft.com/appx/2010/blockmap\" HashMethod=\"http://www.w3.org/2001/04/xmlenc#sha256\">\r\n")

            // Writes one entry and appends its block map record. Used for everything the block map
            // lists: all payload files and the manifest, but not the block map, content types or
            // signature.
            fun addPayload(name: String, size: Long, open: () -> InputStream) {
                val written = open().use { input ->
                    zip.add(partName(name), size, input) { bytes ->
                        doneBytes += bytes
                        progress.report(ProgressReport.create(progressMessage, totalBytes, doneBytes, ProgressReport.Units.BYTES))
                    }
                }
                // Block map names use backslashes and are not percent-encoded, unlike zip names.
                // LfhSize is the local header length including the name and any zip64 extra field.
                blockMap.append("  <File Name=\"${name.replace('/', '\\').xmlEscape()}\" Size=\"$size\" LfhSize=\"${written.localHeaderSize}\"")
                // An empty file has no blocks and gets a self-closing element.
                if (written.blocks.isEmpty()) {
                    blockMap.append("/>\r\n")
                } else {
                    blockMap.append(">")
                    for (block in written.blocks)
                        blockMap.append("<Block Hash=\"${Base64.getEncoder().encodeToString(block.hash)}\"" + (if (block.compressedSize != null) " Size=\"${block.compressedSize}\"" else "") + "/>")
                    blockMap.append("</File>\r\n")
                }
            }

            // Order matters: the block map must follow every entry it describes, and the signature
            // must be last because it hashes everything written before it.
            for (file in files.values)
                addPayload(file.name, Files.size(file.path)) { Files.newInputStream(file.path) }
            addPayload(MANIFEST, manifestBytes.size.toLong()) { manifestBytes.inputStream() }
            blockMap.append("</BlockMap>\r\n")

            val blockMapBytes = blockMap.toString().toByteArray(Charsets.UTF_8)
            zip.add(BLOCK_MAP, blockMapBytes.size.toLong(), blockMapBytes.inputStream()) {}
            val contentTypesBytes = renderContentTypes(files.values.map { it.name }).toByteArray(Charsets.UTF_8)
            zip.add(CONTENT_TYPES, contentTypesBytes.size.toLong(), contentTypesBytes.inputStream()) {}

            val signer = signer
            if (signer != null) {
                // The hashes cover the package as it is without the signature: the local files and the central directory.
                val localFilesHash = sha256(channel, 0, channel.position())
                // Rendered for a directory starting here, as it would be without the signature;
                // the real one, written by finish, also lists the signature entry.
                val centralDirectoryHash = MessageDigest.getInstance("SHA-256").digest(zip.centralDirectory(channel.position()))
                val signature = computeSignature(signer, localFilesHash, centralDirectoryHash, sha256(contentTypesBytes), sha256(blockMapBytes))
                zip.add(SIGNATURE, signature.size.toLong(), signature.inputStream()) {}
            }
            zip.finish()
        }
        progress.report(ProgressReport.create(progressMessage, totalBytes, totalBytes, ProgressReport.Units.BYTES))
        Logger.debug { "Wrote ${files.size + 1} files to $output" + if (signer != null) " and signed it" else "" }
    }

    /**
     * Signs the package's hashes, giving the contents of `AppxSignature.p7x`: "PKCX" followed by the DER encoded
     * PKCS#7 signature, whose content digest is the hashes blob itself.
     */
    private fun computeSignature(signer: InternalWindowsSigner, localFiles: ByteArray, centralDirectory: ByteArray, contentTypes: ByteArray, blockMap: ByteArray): ByteArray {
        // Fixed layout: "APPX", then four tagged SHA-256 digests in this order, each a 4-byte tag
        // and 32 bytes, so 4 + 4 * 36 = 148 bytes.
        val hashes = ByteArrayOutputStream().apply {
            writeBytes("APPX".toByteArray(Charsets.US_ASCII))
            writeBytes("AXPC".toByteArray(Charsets.US_ASCII)); writeBytes(localFiles)
            writeBytes("AXCD".toByteArray(Charsets.US_ASCII)); writeBytes(centralDirectory)
            writeBytes("AXCT".toByteArray(Charsets.US_ASCII)); writeBytes(contentTypes)
            writeBytes("AXBM".toByteArray(Charsets.US_ASCII)); writeBytes(blockMap)
        }.toByteArray()
        val sipInfo = DERSequence((SpcSipInfo(0x01010000, SpcUuid(APPX_SIP_UUID)).toASN1Primitive() as ASN1Sequence).toArray())
        val digestInfo = DigestInfo(AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), hashes)
        val cmsSignature = AtomicReference<CMSSignedData?>()
        signer.sign(MSIXHashesSignable(hashes, sipInfo, digestInfo, cmsSignature))
        // The result comes back through cmsSignature; if it is still null after sign returns, the
        // build fails.
        val signature = checkNotNull(cmsSignature.get()) { "The signer produced no signature" }
        return "PKCX".toByteArray(Charsets.US_ASCII) + signature.toASN1Structure().getEncoded("DER")
    }

    private fun renderContentTypes(names: List<String>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
        append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
        val extensions = TreeMap<String, String>()
        val overrides = ArrayList<Pair<String, String>>()
        for (name in names) {
            // Only the last segment's extension counts: "Assets/Logo.PNG" gives "png", while
            // "bin/README" and "a.b/c" give none.
            val extension = name.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension.isEmpty())
                // Files without an extension can't be matched by a Default, so each gets its own
                // Override.
                overrides += "/" + partName(name) to OCTET_STREAM
            else
                extensions.getOrPut(extension) { mimeTypes[extension] ?: OCTET_STREAM }
        }
        for ((extension, type) in extensions)
            append("<Default Extension=\"${partName(extension).xmlEscape()}\" ContentType=\"${type.xmlEscape()}\"/>")
        for ((part, type) in overrides)
            append("<Override PartName=\"${part.xmlEscape()}\" ContentType=\"${type.xmlEscape()}\"/>")
        // These three are covered by Overrides whatever their extensions, as the names passed in
        // are only the payload files.
        append("<Override PartName=\"/$MANIFEST\" ContentType=\"application/vnd.ms-appx.manifest+xml\"/>")
        append("<Override PartName=\"/$BLOCK_MAP\" ContentType=\"application/vnd.ms-appx.blockmap+xml\"/>")
        append("<Override PartName=\"/$SIGNATURE\" ContentType=\"application/vnd.ms-appx.signature\"/>")
        append("</Types>\r\n")
    }

    /** A zip that is written in one go, with the sizes patched into each local header after the data. */
    private class ZipWriter(private val channel: FileChannel) {
        class Block(val hash: ByteArray, val compressedSize: Int?)
        class Written(val localHeaderSize: Int, val blocks: List<Block>)
        private class Entry(val name: ByteArray, val method: Int, val crc: Long, val compressedSize: Long, val size: Long, val offset: Long)

        private val entries = ArrayList<Entry>()
        /**
         * nowrap gives raw deflate data with no zlib header or checksum, as zip entries hold. One
         * deflater is reused for every entry and released in finish.
         */
        private val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)

        /** Adds a file of [size] bytes read from [input], reporting the bytes read to [onRead]. */
        fun add(name: String, size: Long, input: InputStream, onRead: (Long) -> Unit): Written {
            val nameBytes = name.toByteArray(Charsets.UTF_8)
            val offset = channel.position()
            /**
             * Decided from the uncompressed size before compressing, because it fixes the header
             * length reserved below.
             */
            val zip64 = size >= ZIP64_THRESHOLD
            /**
             * An empty file is stored: there are no blocks and no deflate output at all.
             */
            val method = if (size == 0L) STORED else DEFLATED
            /**
             * 30 fixed bytes plus the name, plus 4 bytes of zip64 extra-field header and 16 of
             * sizes.
             */
            val headerSize = 30 + nameBytes.size + (if (zip64) 20 else 0)
            channel.write(ByteBuffer.allocate(headerSize), offset)   // Written properly once the sizes are known.
            /**
             * Writing at an absolute offset doesn't move the channel position, so it is set past
             * the header by hand.
             */
            channel.position(offset + headerSize)

            val crc = CRC32()
            val blocks = ArrayList<Block>()
            /**
             * Room for deflate output larger than its input; anything more is drained by the loops
             * below.
             */
            val out = ByteArray(BLOCK_SIZE + 1024)
            val block = ByteArray(BLOCK_SIZE)
            var read = 0L
            var compressed = 0L
            deflater.reset()
            while (read < size) {
                // readNBytes only returns short at end of stream; the next call then returns 0 and
                // fails the check. Bytes beyond size are never read.
                val n = input.readNBytes(block, 0, minOf(BLOCK_SIZE.toLong(), size - read).toInt())
                check(n > 0) { "$name is shorter than expected" }
                read += n
                crc.update(block, 0, n)
                var blockCompressed = 0
                deflater.setInput(block, 0, n)
                // The last block ends the deflate stream; finish needs repeated deflate calls
                // until all output is out.
                if (read == size) {
                    deflater.finish()
                    while (!deflater.finished()) {
                        val m = deflater.deflate(out)
                        blockCompressed += writeFully(out, m)
                    }
                } else {
                    do {
                        // FULL_FLUSH resets the compression state so no later block refers back
                        // into this one. A completely filled buffer may mean more output is
                        // pending, so it loops until a call returns less.
                        val m = deflater.deflate(out, 0, out.size, Deflater.FULL_FLUSH)
                        blockCompressed += writeFully(out, m)
                    } while (m == out.size)
                }
                compressed += blockCompressed
                // The block map hashes uncompressed bytes; copyOf trims the last, shorter block,
                // e.g. 100,000 bytes give blocks of 65,536 and 34,464.
                blocks += Block(MessageDigest.getInstance("SHA-256").digest(block.copyOf(n)), blockCompressed)
                onRead(n.toLong())
            }
            val end = channel.position()

            val header = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN)
            header.putInt(0x04034b50)
            header.putShort((if (zip64) 45 else 20).toShort())
            header.putShort(0)                      // flags
            header.putShort(method.toShort())
            header.putShort(DOS_TIME)
            header.putShort(DOS_DATE)
            header.putInt(crc.value.toInt())
            /**
             * 0xFFFFFFFF says the real value is in the zip64 extra field.
             */
            header.putInt(if (zip64) -1 else compressed.toInt())
            header.putInt(if (zip64) -1 else size.toInt())
            header.putShort(nameBytes.size.toShort())
            header.putShort((if (zip64) 20 else 0).toShort())
            header.put(nameBytes)
            if (zip64) {
                // Extra field 1 is the zip64 field; its 16 bytes are the size, then the compressed
                // size.
                header.putShort(1)
                header.putShort(16)
                header.putLong(size)
                header.putLong(compressed)
            }
            channel.write(header.flip(), offset)
            channel.position(end)
            entries += Entry(nameBytes, method, crc.value, compressed, size, offset)
            return Written(headerSize, blocks)
        }

        private fun writeFully(bytes: ByteArray, length: Int): Int {
            val buf = ByteBuffer.wrap(bytes, 0, length)
            while (buf.hasRemaining()) channel.write(buf)
            return length
        }

        /**
         * The central directory and end records of the entries so far, for a central directory starting at [start].
         * The zip64 end records are only written when needed, as the signature's hash of the central directory
         * (as osslsigncode computes it) covers the entries and the plain end record.
         */
        fun centralDirectory(start: Long): ByteArray {
            val out = ByteArrayOutputStream()
            for (e in entries) {
                val extra = ByteArrayOutputStream()
                // 0xFFFFFFFF is itself the marker, so a value equal to it also goes into the zip64
                // field. The field holds only the values that overflow, in the order size,
                // compressed size, offset; 24 bytes fits all three.
                val needSize = e.size >= 0xFFFFFFFFL || e.compressedSize >= 0xFFFFFFFFL
                val needOffset = e.offset >= 0xFFFFFFFFL
                if (needSize || needOffset) {
                    val fields = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                    if (needSize) { fields.putLong(e.size); fields.putLong(e.compressedSize) }
                    if (needOffset) fields.putLong(e.offset)
                    extra.writeBytes(le16(1) + le16(fields.position()) + fields.array().copyOf(fields.position()))
                }
                val header = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN)
                header.putInt(0x02014b50)
                header.putShort(45)                 // made by: MS-DOS, zip 4.5
                header.putShort((if (needSize || needOffset) 45 else 20).toShort())
                header.putShort(0)
                header.putShort(e.method.toShort())
                header.putShort(DOS_TIME)
                header.putShort(DOS_DATE)
                header.putInt(e.crc.toInt())
                header.putInt(if (needSize) -1 else e.compressedSize.toInt())
                header.putInt(if (needSize) -1 else e.size.toInt())
                header.putShort(e.name.size.toShort())
                header.putShort(extra.size().toShort())
                header.putShort(0)                  // comment length
                header.putShort(0)                  // disk number
                header.putShort(0)                  // internal attributes
                header.putInt(0)                    // external attributes
                header.putInt(if (needOffset) -1 else e.offset.toInt())
                out.writeBytes(header.array())
                out.writeBytes(e.name)
                out.writeBytes(extra.toByteArray())
            }
            val size = out.size().toLong()
            val end = start + size
            // Zip64 end records are added only when the count, the directory size or its offset
            // doesn't fit the plain record.
            if (entries.size >= 0xFFFF || size >= 0xFFFFFFFFL || start >= 0xFFFFFFFFL) {
                val zip64End = ByteBuffer.allocate(56 + 20).order(ByteOrder.LITTLE_ENDIAN)
                zip64End.putInt(0x06064b50)
                // Record size without the 4-byte signature and this 8-byte field: 56 - 12 = 44.
                zip64End.putLong(44)
                zip64End.putShort(45)
                zip64End.putShort(45)
                zip64End.putInt(0)
                zip64End.putInt(0)
                zip64End.putLong(entries.size.toLong())
                zip64End.putLong(entries.size.toLong())
                zip64End.putLong(size)
                zip64End.putLong(start)
                zip64End.putInt(0x07064b50)            // zip64 end of central directory locator
                zip64End.putInt(0)
                // The locator points at the zip64 end record, which starts right after the entries
                // at start + size.
                zip64End.putLong(end)
                zip64End.putInt(1)
                out.writeBytes(zip64End.array())
            }
            val eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            eocd.putInt(0x06054b50)
            eocd.putShort(0)
            eocd.putShort(0)
            // Counts above 0xFFFF are capped at the marker; the zip64 record holds the real count.
            eocd.putShort(minOf(entries.size, 0xFFFF).toShort())
            eocd.putShort(minOf(entries.size, 0xFFFF).toShort())
            eocd.putInt(if (size >= 0xFFFFFFFFL) -1 else size.toInt())
            eocd.putInt(if (start >= 0xFFFFFFFFL) -1 else start.toInt())
            eocd.putShort(0)
            out.writeBytes(eocd.array())
            return out.toByteArray()
        }

        fun finish() {
            val start = channel.position()
            // Written after any signature entry, so unlike the hashed directory it lists it.
            val bytes = centralDirectory(start)
            writeFully(bytes, bytes.size)
            // The deflater is released here, so no entry can be added after finish.
            deflater.end()
        }

        private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
    }

    companion object {
        private const val MANIFEST = "AppxManifest.xml"
        private const val BLOCK_MAP = "AppxBlockMap.xml"
        private const val CONTENT_TYPES = "[Content_Types].xml"
        private const val SIGNATURE = "AppxSignature.p7x"
        private const val OCTET_STREAM = "application/octet-stream"

        /** The SIP that verifies APPX/MSIX packages, as the bytes of its GUID {0AC5DF4B-CE07-4DE2-B76E-23C839A09FD1}. */
        private const val APPX_SIP_UUID = "4BDFC50A-07CE-E24D-B76E-23C839A09FD1"

        private const val BLOCK_SIZE = 64 * 1024
        private const val ZIP64_THRESHOLD = 0xFFFF0000L
        private const val STORED = 0
        private const val DEFLATED = 8

        // 1 January 1980, 00:00: the zip entries carry no real times, so that the same input gives the same package.
        private const val DOS_TIME: Short = 0
        /**
         * DOS date bits: day in 0-4, month in 5-8, years since 1980 in 9-15; day 1, month 1, year
         * 0 gives 33.
         */
        private const val DOS_DATE: Short = (1 shl 5 or 1).toShort()

        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        private fun sha256(channel: FileChannel, from: Long, to: Long): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            val buf = ByteBuffer.allocate(1024 * 1024)
            var pos = from
            while (pos < to) {
                buf.clear().limit(minOf(buf.capacity().toLong(), to - pos).toInt())
                // Reads at absolute positions, leaving the channel position at the end so later
                // entries still append. A read of 0 or less before reaching to fails the check.
                val n = channel.read(buf, pos)
                check(n > 0)
                digest.update(buf.flip())
                pos += n
            }
            return digest.digest()
        }

        /** The OPC part name of a path: each segment percent-encoded, except for the characters URIs allow in a segment. */
        private fun partName(name: String): String = name.split('/').joinToString("/") { segment ->
            buildString {
                for (b in segment.toByteArray(Charsets.UTF_8)) {
                    val c = b.toInt() and 0xFF
                    // The c < 0x80 test keeps every byte of a multi-byte UTF-8 character encoded;
                    // e.g. "my file é" becomes "my%20file%20%C3%A9".
                    if (c < 0x80 && (c.toChar().isLetterOrDigit() || c.toChar() in "-._~!$&'()*+,;=:@"))
                        append(c.toChar())
                    else
                        append('%').append("%02X".format(c))
                }
            }
        }
    }
}
