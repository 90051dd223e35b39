/*
 * Builds a resources.pri for a given identity name by streaming a template resources.pri from the
 * app.dir's windows folder into the output channel. On the way it patches sizes and shifted
 * offsets and rebuilds one section. generatePRI drives every write in file order, because output
 * is only appended to while input is read at absolute positions. All size changes derive from how
 * far the name's length is from 45 characters.
 */
package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.zip.CRC32
import org.tinylog.kotlin.Logger

/** Edit PRI file */
class PRIFileEditor(private val identityName: String, private val output: SeekableByteChannel) {

  /**
   * Opened on first use and closed when generatePRI returns, so each editor serves one generatePRI
   * call.
   */
  private val input: FileChannel by lazy {
    val appDir = Path.of(System.getProperty("app.dir"))
    val resourcesPri = appDir.resolve("windows/resources.pri")
    FileChannel.open(resourcesPri, StandardOpenOption.READ)
  }

  /**
   * Appends template bytes from `from` up to `to - 1` at the output's current position.
   */
  private fun copyData(from: Long, to: Long) {
    input.transferTo(from, to - from, output)
  }

  private fun instrumentFileHeader(fileSize: Int) {
    val buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
    input.read(buf, 0)
    buf.putInt(12, fileSize)  // file_size
    output.write(buf.flip())  // Write everything out to the new PRI file
  }

  private fun instrumentHSchemaTocEntry(hschemaSectionSize: Int) {
    val buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
    input.read(buf, 96)
    buf.putInt(28, hschemaSectionSize)
    output.write(buf.flip())
  }

  private fun instrumentTocEntry(pos: Long, sectionOffsetDelta: Int) {
    val buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
    input.read(buf, pos)
    // Adds sectionOffsetDelta to the int at byte 24 of this 32-byte entry.
    buf.putInt(24, buf.getInt(24) + sectionOffsetDelta)
    output.write(buf.flip())
  }

  private fun instrumentHschemaSection(hschemaSectionSize: Int, paddingBytes: Int) {
    val buf = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN)
    input.read(buf, 1056)
    buf.putInt(24, hschemaSectionSize)  // file_size
    val nameLen = identityName.length

    val mapName = "ms-appx://$identityName/"

    // Update the string lengths (including the terminating null) and the checksum.
    buf.putShort(34, (mapName.length+1).toShort())   // len(mapName)+null
    buf.putShort(36, (nameLen+1).toShort())          // len(identityName)+null
    buf.putInt(64, computeChecksum(identityName))
    output.write(buf.flip())

    // Write ms-appx://<identityName>/ and <identityName> to the pool.
    writeUTF16String(output, mapName)
    writeUTF16String(output, identityName)

    // Copy the remaining fixed strings.
    input.transferTo(1338, 218, output)

    // Add the padding in the strings to ensure alignment.
    val padding = ByteBuffer.allocate(paddingBytes)
    // The puts move the position to the limit so that flip() yields paddingBytes zeros; without
    // them the flipped buffer would be empty.
    for (i in 0 until paddingBytes)
      padding.put(0.toByte())
    output.write(padding.flip())

    // End the section with its magic value and its size.
    output.write((-554304802).toByteBuffer())
    output.write(hschemaSectionSize.toByteBuffer())
  }

  fun generatePRI() = input.use {
    // Each extra character of the identity name adds two UTF-16 bytes to each of the two pool strings.
    val nameDelta = (identityName.length - 45) * 4
    val paddingBytes = (nameDelta + 4).mod(8)
    val growth = nameDelta + paddingBytes
    val hschemaSectionSize = 508 + growth
    val sectionOffsetDelta = growth - 4

    val fileSize = 3500 + growth

    instrumentFileHeader(fileSize)
    copyData(32, 32*3)
    instrumentHSchemaTocEntry(hschemaSectionSize)

    run {
      var entryPos = 128L
      for (i in 0 until 14) {
        instrumentTocEntry(entryPos, sectionOffsetDelta)
        entryPos += 32
      }
    }
    // Copies bytes 576 to 1055, which follow the 14 patched entries that start at 128.
    copyData(4*32+32*14, 1056)  // From the end of the 14 TOC entries.
    instrumentHschemaSection(hschemaSectionSize, paddingBytes)
    // Skips the template's bytes 1056 to 1567, which instrumentHschemaSection replaced; with a
    // 45-character name it writes 76 + 114 + 92 + 218 + 4 + 8 = 512 bytes.
    copyData(1568, 3488)

    output.write((-553649442).toByteBuffer())
    output.write(fileSize.toByteBuffer())
    output.writeString("mrm_pri2")
  }

  private fun Int.toByteBuffer(): ByteBuffer =
    ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(this).flip()

  private fun writeUTF16String(channel: WritableByteChannel, str: String) {
    channel.write(ByteBuffer.wrap(str.plus(0.toChar()).toByteArray(Charsets.UTF_16LE)))
  }

  private fun WritableByteChannel.writeString(str: String) {
    write(ByteBuffer.wrap(str.toByteArray(Charsets.US_ASCII)))
  }

  /**
   * Computes CRC32 over lowercased strings, each preceded by its UTF-16LE byte length with the
   * null counted, mixed with fixed ints; only the first two strings depend on the name.
   */
  private fun computeChecksum(resourceMapName: String): Int {
    val crc = CRC32()
    crc.updateWithString("ms-appx://$resourceMapName/")
    crc.updateWithString(resourceMapName)
    crc.update(1.toByteBuffer())
    crc.updateWithNull()
    crc.update(1.toByteBuffer())
    crc.update(3.toByteBuffer())
    crc.updateWithString("")
    crc.updateWithString("Files")
    crc.updateWithString("Files/ConveyorMsixResources")
    crc.updateWithNull()
    crc.update(1.toByteBuffer())
    crc.update(3.toByteBuffer())
    crc.updateWithString("Files/ConveyorMsixResources/Square150x150Logo.png")
    crc.updateWithString("Files/ConveyorMsixResources/Square44x44Logo.png")
    crc.updateWithString("Files/ConveyorMsixResources/StoreLogo.png")
    Logger.trace { "CRC: ${crc.value.toString(16)}" }
    return crc.value.toInt()
  }

  private fun CRC32.updateWithString(str: String) {
    val bytes = str.lowercase().plus(0.toChar()).toByteArray(Charsets.UTF_16LE)
    update(bytes.size.toByteBuffer())
    update(bytes)
  }

  private fun CRC32.updateWithNull() {
    update(0.toByteBuffer())
    update(0.toByteBuffer())
  }
}
