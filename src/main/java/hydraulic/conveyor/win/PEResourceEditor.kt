package hydraulic.conveyor.win

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import net.jsign.pe.PEFile
import net.jsign.pe.Section

/** Find the PE resources section. */
internal val PEFile.rsrc: Section
    get() {
        val rsrc = sections.singleOrNull { it.name == ".rsrc"} ?: throw NoRSRCSectionException()
        check(rsrc.sizeOfRawData < Int.MAX_VALUE)
        return rsrc
    }

/** Read the entire contents of the section into a byte buffer. */
internal fun loadSection(section: Section, fromFile: FileChannel): ByteBuffer {
    val buf = ByteBuffer.allocate(section.sizeOfRawData.toInt()).order(ByteOrder.LITTLE_ENDIAN)
    fromFile.read(buf, section.pointerToRawData)
    buf.flip()
    return buf
}
