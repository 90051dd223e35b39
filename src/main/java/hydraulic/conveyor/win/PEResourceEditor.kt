package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import net.jsign.pe.PEFile
import net.jsign.pe.Section
import hydraulic.kotlin.utils.text.joinToLines
import java.util.LinkedList
import net.jsign.pe.DataDirectoryType
import org.tinylog.Logger

/** Find the PE resources section. */
internal val PEFile.rsrc: Section
    get() {
        // Throws NoRSRCSectionException when there is no .rsrc section and also when there is more
        // than one.
        val rsrc = sections.singleOrNull { it.name == ".rsrc"} ?: throw NoRSRCSectionException()
        // The whole section is loaded into one ByteBuffer, so its size must fit in an Int.
        check(rsrc.sizeOfRawData < Int.MAX_VALUE)
        return rsrc
    }

/** Read the entire contents of the section into a byte buffer. */
internal fun loadSection(section: Section, fromFile: FileChannel): ByteBuffer {
    // PE structures are little-endian, and every parser below checks this order.
    val buf = ByteBuffer.allocate(section.sizeOfRawData.toInt()).order(ByteOrder.LITTLE_ENDIAN)
    fromFile.read(buf, section.pointerToRawData)
    // After the flip, the buffer reads from 0 up to the bytes actually read.
    buf.flip()
    return buf
}

/** The file offset of the PE signature ("PE\0\0"), which jsign keeps private. */
internal val PEFile.peHeaderOffset: Long
    get() = PEFile::class.java.getDeclaredField("peHeaderOffset").also { it.isAccessible = true }.getLong(this)

/** The file offset of the section's header, which jsign keeps private. */
internal val Section.baseOffset: Long
    get() = Section::class.java.getDeclaredField("baseOffset").also { it.isAccessible = true }.getInt(this).toLong()

// The predefined resource types (winuser.h).
const val RT_CURSOR = 1
const val RT_BITMAP = 2
const val RT_ICON = 3
const val RT_MENU = 4
const val RT_DIALOG = 5
const val RT_STRING = 6
const val RT_FONTDIR = 7
const val RT_FONT = 8
const val RT_ACCELERATOR = 9
const val RT_RCDATA = 10
const val RT_MESSAGETABLE = 11
const val RT_GROUP_CURSOR = 12
const val RT_GROUP_ICON = 14
const val RT_VERSION = 16
const val RT_DLGINCLUDE = 17
const val RT_MANIFEST = 24

/** Allows editing of a PE file's resources directory, ie, icon, version info and manifest */
class PEResourceEditor private constructor(rsrcBuffer: ByteBuffer,
                                           private val rsrcVirtualAddress: Int,
                                           val fileAlignment: Int) {
    companion object {
        /**
         * Loads the resource section from the given PE file. See [saveTo] to save it back later.
         */
        fun loadFrom(file: FileChannel): PEResourceEditor {
            // Rewinds the channel before parsing, so the same channel can be loaded more than
            // once.
            file.position(0)
            val peFile = PEFile(file)

            // The resources live in the .rsrc section.
            val rsrcSect = peFile.rsrc
            val rsrcBuffer = loadSection(rsrcSect, file)
            // Resource data descriptors hold RVAs. Subtracting this address turns them into
            // offsets within rsrcBuffer.
            val rsrcVirtualAddress = peFile.rsrc.virtualAddress.toInt()
            return PEResourceEditor(rsrcBuffer, rsrcVirtualAddress, peFile.fileAlignment.toInt())
        }
    }

    /** The contents of the .rsrc section. */
    var rsrcBuffer = rsrcBuffer
        private set

    init {
        // A zero address would make every RVA-to-offset conversion in Table meaningless.
        require(rsrcBuffer.capacity() > 0)
        require(rsrcVirtualAddress > 0)
        require(fileAlignment > 0)
    }

    /**
     * Parsed once at construction. entriesByName is built from this tree, so it must be declared
     * after this line.
     */
    private val directoryTable = Table(rsrcVirtualAddress).also { it.readFrom(rsrcBuffer) }

    override fun toString(): String {
        return directoryTable.render()
    }

    /** Returns the data from the given resource */
    fun getResource(typeName: String, index: Int) = getResourceFile(typeName, index).data

    fun getResourceAsString(typeName: String, index: Int) = getResourceFile(typeName, index).asString

    /** Replaces the content of the given resource. The codePage should be set for text entries. */
    fun replaceResource(typeName: String, index: Int, newValue: ByteBuffer, codePage: Int? = null) {
        // Indexes the type's subdirectory. The chosen entry must hold exactly one data leaf, or
        // single() throws.
        val type = entriesByName[typeName] ?: throw IllegalStateException("No '$typeName' files in resource directory")
        val typeTable = type.data!! as Table
        val file = typeTable.entries[index].enter().entries.single()
        // When no code page is given, the old entry's code page is kept.
        file.data = File(newValue.duplicate().order(ByteOrder.LITTLE_ENDIAN), codePage ?: (file.data!! as File).codePage)
        // Re-serialized on every edit, so rsrcBuffer always matches the tree.
        rsrcBuffer = formatToBuffer()
    }

    /** Removes the type top level directory entry. No deletion is performed if it's not present */
    fun removeResource(typeName: String) {
        // The entry is removed from both the name map and the table, which keeps the two in step.
        val type = entriesByName.remove(typeName) ?: return
        directoryTable.entries.remove(type)
        rsrcBuffer = formatToBuffer()
    }

    private fun getResourceFile(name: String, index: Int): File {
        val type = entriesByName[name] ?: throw IllegalArgumentException("No entries of type '$name' in resource directory")
        return (type.data!! as Table).entries[index].enter().entries.single().data!! as File
    }

    /**
     * Written as UTF-8 with code page 65001, so asString decodes it as UTF-8 on the next read.
     */
    var manifest: String
        get() = getResourceAsString("Manifest", 0)
        set(value) = replaceResource("Manifest", 0, ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8)), codePage = 65001)

    /** Returns the first icon ID, typically used for the app icon. */
    val firstIconID: Int?
        get() = entriesByName["Group Icon"]?.enter()?.entries?.first()?.id

    /** Returns all the icon entries, reconstructed as .ICO files */
    val icons: List<ByteBuffer>
        get() {
            // Each group directory must hold exactly one data leaf.
            val iconGroups = ((entriesByName["Group Icon"] ?: return emptyList()).data!! as Table).entries.map { it.enter().entries.single() }
            val allIcons = (entriesByName["Icon"]!!.data!! as Table).entries
            val result = LinkedList<ByteBuffer>()
            Logger.debug { "Reconstructing ${iconGroups.size} icons" }
            for (iconGroup in iconGroups) {
                val data = (iconGroup.data!! as File).data.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                val (_, count) = readIconDirectoryTableHeader(data)
                Logger.debug { "Icon has $count sub-images" }
                // In a group resource, each image entry takes 14 bytes and ends in a 2-byte
                // resource ID. In an .ICO file it takes 16 bytes and ends in a 4-byte file offset.
                // For 3 images the .ICO header is 6 + 3*16 = 54 bytes.
                val headerSize = 6 + count*16

                val iconSizes = IntArray(count)
                val iconIDs = ShortArray(count)
                for (i in 0 until count) {
                    // Reads the first 8 bytes of the 14-byte group entry. The image size and the
                    // ID follow.
                    data.long  // width, height, colour count, reserved, planes and bits per pixel
                    val imageBytesCount = data.int
                    check(imageBytesCount >= 0)
                    iconSizes[i] = imageBytesCount
                    iconIDs[i] = data.short
                }

                // Sized exactly: the header plus all image bytes. The checks below confirm it is
                // filled completely.
                val ico = ByteBuffer.allocate(headerSize + iconSizes.sum()).order(ByteOrder.LITTLE_ENDIAN)
                // The 6-byte header is copied verbatim.
                data.position(0)
                data.limit(6)
                ico.put(data)
                var offset = headerSize
                for (i in 0 until count) {
                    // Copies the 8 descriptive bytes plus the 4-byte size. The 2-byte ID is then
                    // replaced by a 4-byte offset.
                    data.limit(data.position() + 12)
                    ico.put(data)   // 8 bytes plus 4 we'll rewrite:
                    // Offsets count from the start of the .ICO file, and the first image directly
                    // follows the header.
                    ico.putInt(offset)
                    offset += iconSizes[i]
                    data.limit(data.capacity())
                    data.short  // skip icon id.
                }
                check(ico.position() == headerSize)

                for (i in 0 until count) {
                    // Resource IDs are unsigned 16-bit, so IDs above 32767 do not turn negative.
                    val iconID = iconIDs[i].toUShort().toInt()
                    val icon = allIcons.singleOrNull { it.id == iconID }
                        ?.enter()?.entries?.single()
                    if (icon == null) {
                        val allIDs = allIcons.map { it.id }
                        throw IllegalStateException("Icon group references ID $iconID but cannot " +
                                "find it (have: $allIDs).")
                    }
                    // Images are appended in directory order, matching the offsets written above.
                    ico.put((icon.data as File).data.duplicate())
                }
                check(ico.position() == ico.capacity())
                ico.flip()
                result.add(ico)
            }
            return result
        }

    /** Replaces the icon list with a new set of .ICO images */
    fun setIcons(value: List<ByteBuffer>, initialGroupIconID: Int = firstIconID ?: 2000) {
        // Both directories are emptied, so every existing icon and group is replaced rather than
        // merged.
        val groupIconT = getDirectoryForRewriting(RT_GROUP_ICON)
        val iconT = getDirectoryForRewriting(RT_ICON)

        var groupID = initialGroupIconID
        // One counter runs across all icons, so image IDs stay unique across groups. The second
        // icon's images continue after the first icon's last ID.
        var iconID: Short = 1
        for (icon in value) {
            val ico = icon.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val (reserved, iconCount) = readIconDirectoryTableHeader(ico)
            Logger.debug { "Processing icon with $iconCount sub images" }

            // Rewrite the header to have new IDs.
            val result = ByteBuffer.allocate(6 + iconCount*14).order(ByteOrder.LITTLE_ENDIAN)
            result.putShort(reserved)
            // Type 1 marks an icon. readIconDirectoryTableHeader accepts only this type when
            // reading.
            result.putShort(1)
            result.putShort(iconCount.toShort())
            val iconSizes = IntArray(iconCount)
            val iconIDs = IntArray(iconCount)
            val offsets = IntArray(iconCount)
            for (i in 0 until iconCount) {
                result.putLong(ico.getLong())       // width, height, pixel count etc unchanged
                iconSizes[i] = ico.getInt()
                result.putInt(iconSizes[i])           // Size
                // This is the image's offset inside the source .ICO. It is not copied into the
                // group entry.
                offsets[i] = ico.getInt()
                result.putShort(iconID)         // New icon ID
                // Past 32767 the Short wraps negative, but toUShort keeps the stored ID in
                // 0..65535.
                iconIDs[i] = iconID++.toUShort().toInt()
                Logger.debug { "Subimage index $i (nid=${iconIDs[i].toShort()}) has ${iconSizes[i]} bytes at offset ${offsets[i]}"}
            }
            check(result.position() == result.capacity())
            result.flip()

            // Ok, now we know the icon sub-image IDs, so go create the group entry first.
            val groupIconEntry = directoryTable.Entry().also {
                it.id = 1033
                it.isSubDirectory = false
                it.data = File(result, codePage = 1252)
            }
            val groupIconEntryT = directoryTable.Entry().also {
                it.id = groupID++
                it.isSubDirectory = true
                it.data = Table(rsrcVirtualAddress).apply {
                    entries += groupIconEntry
                }
            }
            groupIconT.entries += groupIconEntryT

            // Icon count is known, so go create icon sub-entries.
            for (i in 0 until iconCount) {
                val sizeInBytes = iconSizes[i]
                val singleIcon = ByteBuffer.allocate(sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
                // An absolute bulk copy leaves both buffers' positions unchanged. It throws if
                // offset + size runs past the end of the .ICO.
                singleIcon.put(0, ico, offsets[i], sizeInBytes)
                val iconEntry = directoryTable.Entry().also {
                    it.id = 1033
                    it.data = File(singleIcon, codePage = 1252)
                    it.isSubDirectory = false
                }
                val iconEntryT = directoryTable.Entry().also {
                    it.id = iconIDs[i]
                    it.isSubDirectory = true
                    it.data = Table(rsrcVirtualAddress).apply {
                        entries += iconEntry
                    }
                }
                iconT.entries += iconEntryT
            }
            // Keep the icon entries in ascending ID order.
            iconT.entries.sortBy { it.id }
        }
        rsrcBuffer = formatToBuffer()
    }

    /** Returns the emptied top level directory with the given ID, creating it if it doesn't exist yet. */
    private fun getDirectoryForRewriting(newID: Int): Table {
        // If an entry with this ID exists but is not a subdirectory, enter() throws.
        val entry = directoryTable.entries.singleOrNull { it.id == newID }
            ?.enter()
            ?: directoryTable.Entry().also {
                it.id = newID
                it.isSubDirectory = true
                it.data = Table(rsrcVirtualAddress)
                directoryTable.entries += it
                // Registering the name lets getResource and icons find a newly created type. The
                // IDs used here have well-known names, so the !! holds.
                entriesByName[it.nameOrWellKnownName!!] = it
            }.enter()
        entry.entries.clear()
        return entry
    }

    /** Reads the header of an .ICO file, returning the reserved field and the number of images. */
    private fun readIconDirectoryTableHeader(data: ByteBuffer): Pair<Short, Int> {
        val reserved = data.short
        val type = data.short
        // Type 2 files, which are cursors, are rejected.
        if (type.toInt() != 1) throw IllegalStateException("Cannot process CUR files (type $type)")
        // The image count is unsigned 16-bit.
        val numberOfImages = data.short.toUShort().toInt()
        return Pair(reserved, numberOfImages)
    }

    /**
     * Returns a buffer containing a serialized form of the table. It expects exclusive ownership of
     * the table entries, and allocates buffers large enough for only what's in the table.
     */
    fun formatToBuffer(): ByteBuffer {
        // Calls the function for each directory in the tree, parents before children.
        fun walk(table: Table, function: (Table, List<Table>) -> Unit) {
            // Only subdirectory entries are recursed into. Data leaves are visited through their
            // parent's entries.
            val directories = table.entries.filter { it.isSubDirectory }.map { it.enter() }
            function(table, directories)
            for (directory in directories) {
                walk(directory, function)
            }
        }

        // We have to know how big the table will be in order to allocate a buffer for it so first we compute that.
        var dirEntriesSize = 0      // size of all table headers and entries
        var nameStringsSize = 0     // size of all name strings
        var descriptorsSize = 0     // size of all ResourceDataDescription structs
        var rawDataSize = 0L        // size of the raw data for each resource

        // This first pass only measures, so the buffer can be allocated once at its final size.
        walk(directoryTable) { dir, _ ->
            dirEntriesSize += 16
            for (entry in dir.entries.sortedBy { it.id }) {
                dirEntriesSize += 8   // IMAGE_RESOURCE_DIRECTORY_ENTRY
                // A name takes a 2-byte length plus 2 bytes per UTF-16 character. "Hello" takes 12
                // bytes.
                nameStringsSize += entry.name?.let { 2 + it.length*2 } ?: 0
                val data = entry.data!!
                if (data is File) {
                    rawDataSize += data.data.capacity()
                    // The running total is rounded up to 8 after each resource. A 5-byte resource
                    // followed by a 3-byte one gives 8 + 8 = 16. The write pass pads each resource
                    // the same way.
                    rawDataSize += align(rawDataSize, 8)  // Values are 8-byte aligned.
                    // Each data leaf needs one 16-byte data description.
                    descriptorsSize += 16
                }
            }
        }

        // The way the RSRC data lays out is that we first have directories, then after them is the string
        // pool, then the data descriptors and finally the actual resources, after some padding. So, now
        // we know what we're dealing with, we can allocate a buffer so it can be filled.
        val positionOfDescriptors = (dirEntriesSize + nameStringsSize)
        val positionOfData = positionOfDescriptors + descriptorsSize
        // Raw data starts on a 16-byte boundary. If the descriptors end at 100, padding is 12 and
        // data starts at 112.
        val padding = align(positionOfData.toLong(), 16).toInt()
        
        val unalignedSizeOfRsrc: Long = (dirEntriesSize + nameStringsSize + descriptorsSize + rawDataSize + padding)
        // The section is padded to the file alignment. With alignment 512, 1000 bytes become 1024.
        val sizeOfRsrc = unalignedSizeOfRsrc + align(unalignedSizeOfRsrc, fileAlignment.toLong()).toInt()
        if (sizeOfRsrc > Integer.MAX_VALUE)
            throw IllegalStateException("Can't edit file with >2GB of resources.")
        val resultBuf = ByteBuffer.allocate(sizeOfRsrc.toInt()).order(ByteOrder.LITTLE_ENDIAN)

        // Now we've allocated the write buffer, we walk the tree to assign offsets to the tables, copy the raw
        // data into place and write the data descriptors, which need the RVA of each copied resource.
        val dirsToOffsets = LinkedHashMap<Table, Int>()
        val descriptorsToOffsets = LinkedHashMap<File, Int>()
        var dirTableCursor = 0
        // Separate duplicates give independent cursors over one shared buffer, so descriptors and
        // data are written in parallel.
        val descriptorCursor = resultBuf.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(positionOfDescriptors)
        val dataCursor = resultBuf.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(positionOfData + padding)
        walk(directoryTable) { dir, _ ->
            dirsToOffsets[dir] = dirTableCursor
            // Each table takes a 16-byte header plus 8 bytes per entry, which matches the size
            // pass.
            dirTableCursor += 16 + dir.entries.size*8

            val sortedEntries = dir.entries.sortedBy { it.id }.filter { !it.isSubDirectory }
            for (entry in sortedEntries) {
                val data = entry.data as File
                // Now copy the actual data.
                val dataStartPos = dataCursor.position()
                // The position is reset before the copy and again after it, so the resource can be
                // read or serialized again.
                data.data.position(0)
                dataCursor.put(data.data)
                data.data.position(0)
                // Each resource is padded to 8 bytes, as in the size pass.
                val n = align(dataCursor.position().toLong(), 8)
                dataCursor.position(dataCursor.position() + n.toInt())
                // Fill out the descriptor.
                descriptorsToOffsets[data] = descriptorCursor.position()
                // The reader reverses this by subtracting rsrcVirtualAddress from the stored RVA.
                descriptorCursor.putInt(dataStartPos + rsrcVirtualAddress) // RVA value
                descriptorCursor.putInt(data.data.capacity())
                descriptorCursor.putInt(data.codePage)
                descriptorCursor.putInt(0)
            }
        }

        // Now the offsets of the tables and descriptors are known, record them in the entries.
        walk(directoryTable) { dir, _ ->
            for (entry in dir.entries.sortedBy { it.id }) {
                if (entry.isSubDirectory)
                    // Subdirectory entries point at table offsets. Data entries point at
                    // descriptor offsets. Both count from the section start.
                    entry.offsetToData = dirsToOffsets[entry.enter()]
                else
                    entry.offsetToData = descriptorsToOffsets[entry.data as File]
            }
        }

        // Right! Finally we have the info we need. Let's go write the new table data, serially.
        resultBuf.position(0)
        // The string pool begins right after all directory tables, so the name cursor starts at
        // dirEntriesSize.
        val state = WriteState(resultBuf, dirEntriesSize)
        for (dir in dirsToOffsets.keys) {
            writeDirectoryTable(dir, state)
        }

        resultBuf.position(0)
        // The limit covers the full aligned size, including trailing zero padding.
        resultBuf.limit(sizeOfRsrc.toInt())
        return resultBuf
    }

    /** Returns the padding needed to bring pos up to a multiple of alignment. */
    private fun align(pos: Long, alignment: Long): Long {
        // The padding needed to reach the next multiple. Position 13 with alignment 8 gives 3, and
        // position 16 gives 0.
        val n = alignment - pos.mod(alignment)
        return n.takeIf { it != alignment } ?: 0
    }

    /**
     * The name cursor is shared across all tables, so names from different tables never overlap in
     * the pool.
     */
    private data class WriteState(val buf: ByteBuffer, var namesCursor: Int)

    private fun writeDirectoryTable(directory: Table, writeState: WriteState) {
        // The high bit marks offsets that point to a subdirectory.
        fun writeOffsetToData(buffer: ByteBuffer, entry: Table.Entry) {
            val offset = entry.offsetToData!!
            if (entry.isSubDirectory) {
                // A subdirectory offset has bit 31 set. This is the flag that readUnnamed and
                // readNamed test with `< 0`.
                buffer.putInt(offset or (1 shl 31))
            } else {
                buffer.putInt(offset)
            }
        }

        val buf = writeState.buf
        check(buf.order() == ByteOrder.LITTLE_ENDIAN)
        /**
         * The header fields read from the original table are written back unchanged.
         */
        buf.putInt(directory.characteristics)
        buf.putInt(directory.timestamp)
        buf.putInt(directory.version)
        val namedEntryCount = directory.entries.count { it.name != null }
        val unnamedEntryCount = directory.entries.size - namedEntryCount
        buf.putShort(namedEntryCount.toShort())
        /**
         * The binary form lists named entries before ID entries. The two counts below tell readers
         * where each group ends.
         */
        buf.putShort(unnamedEntryCount.toShort())

        val (namedEntries, idEntries) = directory.entries.partition { it.name != null }

        // Named entries come first, their names going into the string pool.
        for (entry in namedEntries) {
            val name = entry.name!!
            // A name offset also carries bit 31 and counts from the section start.
            buf.putInt(writeState.namesCursor or (1 shl 31))
            val nameBytes = name.toByteArray(Charsets.UTF_16LE)
            // Data format is: Length in characters, then the actual chars as utf-16
            buf.putShort(writeState.namesCursor, name.length.toShort())
            writeState.namesCursor += 2
            buf.put(writeState.namesCursor, nameBytes)
            writeState.namesCursor += nameBytes.size
            writeOffsetToData(buf, entry)
        }

        // ID entries follow in ascending ID order.
        for (entry in idEntries.sortedBy { it.id }) {
            buf.putInt(entry.id!!)
            writeOffsetToData(buf, entry)
        }
    }

    fun saveTo(file: FileChannel) {
        file.position(0)
        val peFile = PEFile(file)
        // rsrcBuffer was padded using the alignment read at load time, so the target file must use
        // the same alignment.
        check(fileAlignment == peFile.fileAlignment.toInt())
        check(file.isOpen)

        val rsrcSec = peFile.rsrc
        val newLen = rsrcBuffer.capacity()
        // The virtual size is the used length rounded up to 8, excluding the file-alignment
        // padding.
        val newLenVirtual = rsrcBuffer.limit() + align(rsrcBuffer.limit().toLong(), 8)
        val fileAlign = peFile.fileAlignment.toInt()
        check(newLen.mod(fileAlign) == 0)
        // The grown section cannot stay in place, so it is moved to the end of the file.
        if (newLen > rsrcSec.sizeOfRawData) {
            // The section isn't big enough to hold the new resources. So the old section data is blanked out,
            // the new data is appended to the end of the file and the section header is pointed at it. The
            // sections following .rsrc then get new RVAs, as the section has grown in memory too.
            file.write(ByteBuffer.allocate(rsrcSec.sizeOfRawData.toInt()), rsrcSec.pointerToRawData)

            peFile.pad(fileAlign)

            // First write the actual data at the aligned end of the file.
            val where = file.size()
            // Appended data must start at a file-aligned offset, as the section's raw pointer
            // requires.
            check(file.size().mod(peFile.fileAlignment) == 0L)
            // The limit is raised to capacity so that the trailing alignment padding is written
            // too.
            val buf = rsrcBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).also { it.limit(it.capacity()) }
            file.write(buf, where)

            // Now update the section header.
            peFile.pad(8)
            // These are the section header fields from byte 8 onward, after the 8-byte name:
            // VirtualSize, VirtualAddress, SizeOfRawData and PointerToRawData.
            val descriptor = ByteBuffer.allocate(16).also { d ->
                d.order(ByteOrder.LITTLE_ENDIAN)
                d.putInt(newLenVirtual.toInt()) // VSize
                d.putInt(rsrcVirtualAddress)  // V address, no change
                d.putInt(newLen)        // RawSize
                d.putInt(where.toInt()) // Data pointer
            }
            check(where + newLen <= file.size())
            file.write(descriptor.flip(), rsrcSec.baseOffset + 8)
            // The resource data directory must report the new virtual size.
            peFile.getDataDirectory(DataDirectoryType.RESOURCE_TABLE).write(rsrcVirtualAddress.toLong(), newLenVirtual.toInt())

            // Every section after .rsrc is moved to follow the grown section in memory.
            val sectionAlignment = peFile.sectionAlignment
            // Example: .rsrc at 0x5000 with virtual size 0x1234 and section alignment 0x1000 puts
            // the next section at 0x7000.
            var nextStart = rsrcVirtualAddress + newLenVirtual + align(newLenVirtual, sectionAlignment)

            val sections = peFile.sections!!
            val rsrcIdx = sections.indexOfFirst { it.name == ".rsrc" }
            for (section in sections.drop(rsrcIdx + 1)) {
                val oldRva = section.virtualAddress
                val oldVirtualSize = section.virtualSize
                Logger.trace { "Relocating ${section.name} to new RVA 0x${nextStart.toString(16)} from 0x${oldRva.toString(16)}"  }
                // Offset 12 in a section header is VirtualAddress.
                file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(nextStart.toInt()).flip(),
                        section.baseOffset + 12)

                // Also patch any data directory that used to point into this section, eg, exports, debug symbols
                // etc.
                DataDirectoryType.values().filter { it != DataDirectoryType.CERTIFICATE_TABLE }.map { peFile.getDataDirectory(it) }
                        .filter { it.virtualAddress in oldRva until oldRva + oldVirtualSize }
                        .forEach { it.write(nextStart + it.virtualAddress - oldRva, it.size) }

                nextStart += oldVirtualSize + align(oldVirtualSize, sectionAlignment)
            }

            val sizeOfImage = computeSizeOfImage(peFile, nextStart)

            // Update SizeOfImage in the NT header
            file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(sizeOfImage.toInt()).flip(),
                    peFile.peHeaderOffset + 80)
        } else {
            Logger.debug { "Rewriting .rsrc section in place" }
            file.write(rsrcBuffer, rsrcSec.pointerToRawData)
            val gap = rsrcSec.sizeOfRawData - rsrcBuffer.limit()
            check(gap >= 0 && gap <= Integer.MAX_VALUE)
            // Zeroes the rest of the old section after the shorter new data.
            file.write(ByteBuffer.allocate(gap.toInt()), rsrcSec.pointerToRawData + newLen)
        }

        // This runs last, so the checksum covers every change written above.
        peFile.updateChecksum()
    }

    private fun computeSizeOfImage(pe: PEFile, nextStart: Long): Long {
        // The end of the last section, rounded up to the section alignment.
        val imageBase = pe.imageBase
        var imgSize = nextStart + imageBase
        // With an aligned imageBase, this rounds nextStart up to the section alignment. 0x7234
        // with 0x1000 gives 0x8000.
        imgSize += align(imgSize, pe.sectionAlignment)    // Round up to section alignment
        imgSize -= imageBase
        check(imgSize.mod(pe.sectionAlignment) == 0L)
        return imgSize
    }

    /**
     * Keyed by custom or well-known type name. Entries with neither are left out and cannot be
     * looked up by name.
     */
    private val entriesByName: MutableMap<String, Table.Entry> = directoryTable
            .entries
            .filter { it.nameOrWellKnownName != null }
            .associateBy { it.nameOrWellKnownName!! }
            .toMutableMap()

    // Resources are a tree of directories that eventually point at actual data.
    sealed class FileOrTable

    /** A resource directory table, read from the binary form in the .rsrc section. */
    class Table(private val rsrcVirtualAddress: Int) : FileOrTable() {
        var characteristics: Int = 0
        var timestamp: Int = 0
        var version: Int = 0
        val entries = mutableListOf<Entry>()

        fun readFrom(buf: ByteBuffer) {
            check(buf.order() == ByteOrder.LITTLE_ENDIAN)
            characteristics = buf.int
            timestamp = buf.int
            version = buf.int
            // Both counts are unsigned 16-bit. Named entries come before ID entries in the binary
            // form.
            val numberOfNameEntries = buf.short.toUShort().toInt()
            val numberOfIdEntries = buf.short.toUShort().toInt()
            entries.clear()

            repeat(numberOfNameEntries) { _ ->
                val entry = Entry()
                entry.readNamed(buf)
                entries.add(entry)
            }

            repeat(numberOfIdEntries) { _ ->
                val entry = Entry()
                entry.readUnnamed(buf)
                entries.add(entry)
            }
        }

        fun render(): String {
            fun Table.impl(indentLevel: Int): String {
                return entries.map { entry ->
                    val name = if (indentLevel != 0)
                        null
                    else
                        entry.nameOrWellKnownName
                    "• ${name ?: entry.id!!.toString()}" + (if (entry.isSubDirectory)
                        "\n" + (entry.data as Table).impl(indentLevel + 1).prependIndent("  ").trimEnd()
                    else
                        "  [file, codepage ${(entry.data as File).codePage}]")
                }.joinToLines(separator = "\n")
            }
            return impl(0)
        }

        /** One node of the tree: either a subdirectory or actual data */
        inner class Entry {
            var name: String? = null        // Set if it's a string
            var id: Int? = null             // Set otherwise
            var offsetToData: Int? = null   // Offset of the subdirectory or data descriptor
            var data: FileOrTable? = null
            var isSubDirectory: Boolean = false

            fun enter(): Table {
                check(isSubDirectory)
                return data!! as Table
            }

            /** If name is not set, returns a well-known type name or null */
            val nameOrWellKnownName: String?
                get() = name ?: when (id) {
                    RT_CURSOR -> "Cursor"
                    RT_BITMAP -> "Bitmap"
                    RT_ICON -> "Icon"
                    RT_MENU -> "Menu"
                    RT_DIALOG -> "Dialog"
                    RT_STRING -> "String"
                    RT_FONTDIR -> "Font directory"
                    RT_FONT -> "Font"
                    RT_ACCELERATOR -> "Accelerator"
                    RT_RCDATA -> "RCDATA"
                    RT_MESSAGETABLE -> "Message table"
                    RT_GROUP_CURSOR -> "Group cursor"
                    RT_GROUP_ICON -> "Group Icon"
                    RT_VERSION -> "Version"
                    RT_DLGINCLUDE -> "Dialog include"
                    RT_MANIFEST -> "Manifest"
                    else -> null
                }

            internal fun readNamed(buf: ByteBuffer) {
                // Bit 31 flags the name offset and is masked off. The offset counts from the
                // section start, and absolute reads leave the table cursor alone.
                val offsetToName = buf.int and 0x7FFFFFFF
                var offsetToData = buf.int
                // A set bit 31 makes the Int negative, which marks a subdirectory.
                isSubDirectory = offsetToData < 0
                offsetToData = offsetToData and 0x7FFFFFFF
                val nameLength = buf.getShort(offsetToName).toUInt().toInt()
                // The length counts UTF-16 characters, so the name occupies twice as many bytes.
                name = buf.slice(offsetToName + 2, nameLength * 2).order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString()
                this.offsetToData = offsetToData
                readRest(buf)
            }

            internal fun readUnnamed(buf: ByteBuffer) {
                id = buf.int
                offsetToData = buf.int
                isSubDirectory = offsetToData!! < 0
                readRest(buf)
            }

            private fun readRest(buf: ByteBuffer) {
                data = if (isSubDirectory) {
                    loadSubDirectory(buf)
                } else {
                    val (rva, size, codePage) = readResourceDataDescription(buf)
                    check(rva > 0)
                    check(size > 0)
                    check(rsrcVirtualAddress > 0)
                    // The data must lie inside this section. An RVA below the section start fails
                    // the check, and one past its end makes the slice throw.
                    val startOffset = rva - rsrcVirtualAddress
                    check(startOffset >= 0)
                    File(buf.slice(startOffset, size), codePage)
                }
            }

            private fun loadSubDirectory(buf: ByteBuffer): Table {
                val offset = (offsetToData ?: throw IllegalStateException("Not parsed")) and 0x7FFFFFFF // high bit set to indicate sub-directory
                return Table(rsrcVirtualAddress).also {
                    // A duplicate lets the child table be read without moving the parent's cursor
                    // off its next entry.
                    it.readFrom(buf.duplicate().order(ByteOrder.LITTLE_ENDIAN).also { it.position(offset) })
                }
            }

            private fun readResourceDataDescription(rsrc: ByteBuffer): ResourceEntryDescription {
                check(!isSubDirectory)
                // The 16-byte description holds RVA, size, code page and a reserved field, which
                // is not read.
                return rsrc.slice(offsetToData!!, 4*4).order(ByteOrder.LITTLE_ENDIAN).run {
                    ResourceEntryDescription(int, int, int)
                }
            }
        }

        private data class ResourceEntryDescription(val rva: Int, val size: Int, val codePage: Int)
    }

    /** The raw data of a resource, along with the code page used for text. */
    class File(val data: ByteBuffer, val codePage: Int) : FileOrTable() {
        /**
         * Decodes the whole buffer using absolute reads, so its position does not matter. 0 and
         * 1252 are read as ISO-8859-1, 1200 as UTF-16LE and 65001 as UTF-8. Any other code page
         * throws.
         */
        val asString: String
            get() = when (codePage) {
                0, 1252 -> {
                    val arr = ByteArray(data.capacity())
                    data.get(0, arr)
                    String(arr, Charsets.ISO_8859_1)
                }
                // UTF-16
                1200 -> data.duplicate().order(ByteOrder.LITTLE_ENDIAN).asCharBuffer().toString()
                65001 -> {
                    val arr = ByteArray(data.capacity())
                    data.get(0, arr)
                    String(arr, Charsets.UTF_8)
                }
                else -> throw UnsupportedOperationException("Unknown code page in text resource entry: $codePage")
            }
    }
}
